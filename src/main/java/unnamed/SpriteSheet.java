package unnamed;

/**
 * A sprite sheet: one picture and its frames, 8 shorts per frame (source x, y, width, height,
 * two reserved values, then the offset x and y at which the frame is drawn). The frame array is
 * read as frames, values or tileTable by different callers and the picture as shape or image;
 * both names of each hold the same. Sheet is the same class under its other name.
 */
public class SpriteSheet {
    public short[] frames;
    public short[] values;
    public short[] tileTable;
    public Shape shape;
    public Shape image;
    // The resource context the sheet was loaded from.
    public ScriptContext context;

    public SpriteSheet() {
    }
}
