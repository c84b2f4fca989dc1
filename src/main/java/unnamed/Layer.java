package unnamed;

// A layer of the city map as the drawing and cell tests take it: the vertical pixel offset its
// tiles are drawn at (tested against the frame in CityFileWriter.isVisibleAt), and one cell value
// per cell of the 56x56 playable area at (56, 28) (0: nothing there). MapData keeps the ground
// and overlay layers; Scope (the frame tables of a layer) is one too.
public class Layer {
    public int offset;
    public short[] cells;

    public Layer() {
        this.cells = new short[56 * 56];
    }

    // The value of map cell (x, y); 0 outside the playable area.
    public final short cellAt(int x, int y) {
        if (x < 56 || x >= 112 || y < 28 || y >= 84) {
            return 0;
        }
        // Stored by column from the area's corner: (57, 30) is index 1*56 + 2 = 58.
        return this.cells[(x - 56) * 56 + (y - 28)];
    }

    public final void setCell(int x, int y, short value) {
        // Writes outside the playable area are dropped without notice.
        if (x >= 56 && x < 112 && y >= 28 && y < 84) {
            this.cells[(x - 56) * 56 + (y - 28)] = value;
        }
    }
}
