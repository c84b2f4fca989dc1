/*
 * Grid cell state created visible, with a zero-byte marker, a two-entry position at 0,0 and a
 * one-slot block array left empty.
 */
package unnamed;

public final class GridState {
    public short[] position;
    public boolean dirty;
    public boolean visible;
    public Marker marker;
    public Block[] blocks;

    public GridState() {
        this.visible = true;
        this.marker = new Marker((byte) 0);
        this.position = new short[2];
        this.blocks = new Block[1];
        int i = 0;
        while (i <= 0) {
            this.blocks[i] = null;
            ++i;
        }
    }
}
