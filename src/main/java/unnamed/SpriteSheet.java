package unnamed;

/**
 * A sprite sheet: one picture and its frames, 8 shorts per frame (source x, y, width, height,
 * the x and y offset added to the draw position, then the two values the flipped path uses; the
 * low byte of the last is the character code in a font's sheet). The frame array is read as
 * frames, values, tileTable or data by different callers and the picture as shape or image;
 * setFrames and setImage keep all names of each on the same object. Sheet is the same class
 * under its other name.
 */
public class SpriteSheet {
    public short[] frames;
    public short[] values;
    public short[] tileTable;
    public short[] data;
    public Shape shape;
    public Shape image;
    // The resource context the sheet was loaded from.
    public ScriptContext context;

    public SpriteSheet() {
    }

    public final void setFrames(short[] frames) {
        this.frames = frames;
        // Every caller's name for the table points at this one array; set it only through here.
        this.values = frames;
        this.tileTable = frames;
        this.data = frames;
    }

    public final void setImage(Shape image) {
        // shape and image are always the same picture.
        this.shape = image;
        this.image = image;
    }

    /**
     * The number of frames (8 shorts each); 0 when the sheet has none.
     */
    public final int size() {
        // length / 8, rounding down: 20 shorts give 2 frames, and the last 4 shorts are never
        // read.
        return this.frames == null ? 0 : this.frames.length >> 3;
    }
}
