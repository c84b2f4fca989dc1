package unnamed;

// A zone as the city loader rebuilds it from a saved record: its position in the loaded list
// (index), the range of tile values its sprites are drawn from (low to high), and the bits of the
// cells a later zone of the list also covers.
public class Placement extends Rect {
    public int index;
    public byte low;
    public byte high;
    public BitArray bits;

    public Placement(byte kind, byte style, int width, int height, int right, int bottom) {
        // Value and amount start at 0; style becomes Rect's tier, so each cell holds style + 1.
        super(0, kind, 0, style, width, height);
        place(right, bottom);
        // One bit per covered cell.
        this.bits = new BitArray(width * height);
    }
}
