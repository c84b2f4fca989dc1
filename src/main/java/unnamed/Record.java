package unnamed;

/**
 * A stored map cursor (Cursor2): its cell and an extra array of shorts read after the body, which
 * kind 1 (the kind a record is made with) carries. The kind and state are the cursor's.
 */
public final class Record extends Cursor2 {
    public int x;
    public int y;
    public short[] extra;

    public Record() {
        super(null);
        // Kind 1 is the kind that carries the extra array of shorts.
        this.kind = 1;
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }
}
