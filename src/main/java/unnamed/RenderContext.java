package unnamed;

/**
 * What a map cursor is drawn with (CityFileWriter.drawTileArea): the cursor and the sprite sheet
 * of its frames.
 */
public class RenderContext {
    /**
     * Both references are stored as given; nothing here checks them for null.
     */
    public Cursor2 cursor;
    public Sheet sheet;

    public RenderContext(Cursor2 cursor, Sheet sheet) {
        this.cursor = cursor;
        this.sheet = sheet;
    }
}
