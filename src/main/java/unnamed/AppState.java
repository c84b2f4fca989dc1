package unnamed;

/**
 * The global state under the name the sound and menu code use (CityFileWriter.appState); the
 * MIDlet builds the one instance and sets it as gameState, appState, session and app.
 */
public class AppState extends Bounds {
}
