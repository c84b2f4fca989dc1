package unnamed;

// A frame table of a tile set: eight shorts per frame, width at offset 4 and height at offset 6.
// It is a sprite sheet (frames, values and tileTable are the one table; the tile drawing takes
// its image from the sheet).
public class TileData extends SpriteSheet {
    public TileData(int frames) {
        // 8 shorts per frame: 10 frames make 80 shorts.
        setFrames(new short[frames << 3]);
    }
}
