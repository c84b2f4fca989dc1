package unnamed;

/**
 * The world's story events: the stage event now running and the step reached in it, and the one
 * event waiting for the screen (pending is its code, -1 when none waits).
 */
public final class EventQueue {
    public Event stage;
    public int step;
    public byte pending;

    public EventQueue() {
        // Starts at -1, the no-event mark, and stage starts null.
        this.pending = -1;
    }
}
