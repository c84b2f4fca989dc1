package unnamed;

/**
 * A stored map object: its kind, its state (2 to 4 are the active states) and its cell. Kind 1
 * records carry an extra array of shorts after their body.
 */
public final class Record {
    public byte kind;
    public int state;
    public int x;
    public int y;
    public short[] extra;

    public Record() {
        this.kind = 1;
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }
}
