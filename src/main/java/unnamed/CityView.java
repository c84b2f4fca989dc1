package unnamed;

/**
 * The game state as the city map code reads it: the tasks queued for the map (taskQueue), how
 * many items still wait (pendingCount), whether the view is locked and the player state codes
 * are resolved against.
 */
public class CityView extends GameState {
    /**
     * A new view is unlocked, with nothing pending and no task queue.
     */
    public boolean locked;
    public int pendingCount;
    public PlayerState playerState;
    public TaskList taskQueue;
}
