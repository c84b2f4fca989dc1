package unnamed;

/**
 * The game state as the session code reads it (a script's state, GameMenu.session): also the
 * session's task, its phase and the slot being placed.
 */
public class SessionState extends CityView {
    public Task task;
    public int phase;
    /**
     * slot starts null, so a session offers no save slot until one is set.
     */
    public Slot2 slot;
    // the session's cost limit (StageConfig)
    public int limit;
}
