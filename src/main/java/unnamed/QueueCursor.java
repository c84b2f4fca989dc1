package unnamed;

/**
 * A walk over a queue of items, stepped through its walker (node).
 */
public final class QueueCursor extends Iterator {
    public QueueCursor(Queue list) {
        // Stepping is done by the Iterator base over this list.
        super(list);
    }
}
