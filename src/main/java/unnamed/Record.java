package unnamed;

/**
 * A stored map cursor (Cursor2): its cell and, for kind 1 records, an extra array of shorts read
 * after the body. The kind and state are the cursor's.
 */
public final class Record extends Cursor2 {
    public int x;
    public int y;
    public short[] extra;

    public Record() {
        super(null);
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }
}
