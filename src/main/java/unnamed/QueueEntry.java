package unnamed;

/**
 * A queue node that is also kept in the queue's hash slots under its two keys.
 */
public final class QueueEntry extends Node {
    /**
     * Both keys are kept so the entry is found under either hash slot.
     */
    public int keyA;
    public int keyB;

    public QueueEntry(Object value, int keyA, int keyB) {
        super(value);
        this.keyA = keyA;
        this.keyB = keyB;
    }
}
