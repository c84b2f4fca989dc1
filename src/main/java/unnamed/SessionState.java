package unnamed;

/**
 * The game state as the session code reads it (a script's state).
 */
public class SessionState extends CityView {
}
