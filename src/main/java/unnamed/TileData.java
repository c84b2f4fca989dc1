package unnamed;

// A frame table of a tile set: eight shorts per frame, width at offset 4 and height at offset 6.
public class TileData {
    public short[] values;

    public TileData(int frames) {
        this.values = new short[frames << 3];
    }
}
