package unnamed;

/**
 * The global state (CityFileWriter.gameState): a GameMidlet whose MIDlet field has the MIDlet's
 * type (a script's midlet is another record). Its one instance is the AppState the MIDlet builds.
 */
public class Bounds extends GameMidlet {
    public CityMidlet midlet;
}
