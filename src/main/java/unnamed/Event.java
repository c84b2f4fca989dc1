package unnamed;

/**
 * A script event: its type, and its arguments in values (0 is the position, 4 the offset); mode
 * is non-zero when the event sets instead of adds.
 */
public final class Event {
    public byte type;
    public int mode;
    public int[] values;

    public Event() {
        // Five values, indexes 0 to 4: 0 holds the position and 4 the offset.
        this.values = new int[5];
    }

    public final byte getType() {
        return this.type;
    }
}
