package unnamed;

// The city screen's map view, a panel owned by the screen: the tile set and the scenery it draws,
// the status overlay (its node, six status images and the placement brush made from the first)
// and the pause banner. The HUD comes with the canvas layer it is.
public class MapCanvas extends CanvasLayer
{
    public TileSet tileSet = new TileSet();
    public Scenery scenery = new Scenery();
    public Backdrop overlay = new Backdrop();
    public Container statusNode;
    public Bitmap[] images = new Bitmap[6];
    public Brush brush;
    public Banner banner = new Banner();

    public MapCanvas(GameScreen owner) {
        this.owner = owner;
    }

    // The scroll cursor of the map: right and bottom hold the view's offset in 16.16 fixed point
    // (ActionProcessor's placement test adds their integer parts to the screen point).
    public Cursor focus;

    // ---- the map's drawing
    // What the map is drawn with: context is drawTile's (the map and, as its palettes, the tile
    // set's pictures: drawTile picks palettes 0 to 16, and the kinds past the set's 15 draw with
    // its last), marker drawTileArea's (the map cursor, the one the arrows move, and its picture,
    // the plain image /map/cursor.png).
    public DrawContext context;
    public RenderContext marker;

    // The canvas's own look, under its children (Frame.draw): the part of the city map in the
    // pass's clip, on black where there is no map (fillClipped), each cell from the tile set
    // (drawTile's isometric view: cell (x, y) has its top corner at ((x - y) * 8, (x + y) * 4)
    // less offsetX, offsetY, and its picture is 16 x 8 from 8 left of it), rows from the back,
    // then the map cursor over its cell (drawTileArea draws it 56 left of and 207 above the
    // corner; its frames, 48 and 207, move it back onto the cell's picture).
    public void render(PolyData g) {
        DungeonGenerator map = ActionProcessor.getFlagTable();
        // Both contexts are built on the first pass only. Later passes just rebind the map and its
        // cursor below.
        if (this.context == null) {
            Sheet[] sheets = this.tileSet.sheets();
            this.context = new DrawContext(1, 17);
            for (int i = 0; i < this.context.palettes.length; i++) {
                // An index past the end of the sheets repeats the last sheet.
                this.context.palettes[i] = sheets[i < sheets.length ? i : sheets.length - 1];
            }
            this.marker = new RenderContext(map.dungeonListener, TileSet.plainSheet("/map/cursor.png", 4, 48, 207));
        }
        this.context.map = map;
        this.marker.cursor = map.dungeonListener;
        // the pass's clip (screen coordinates) within the canvas
        short ox = g.offsetX;
        short oy = g.offsetY;
        // PolyData keeps the clip's x and y in maxX and maxY, and its width and height in minX and
        // minY.
        short clipX = g.maxX;
        short clipY = g.maxY;
        short clipWidth = g.minX;
        short clipHeight = g.minY;
        int screenX = ox + this.x;
        int screenY = oy + this.y;
        // Takes the intersection of the clip with the canvas, in screen coordinates. A clip of 0,
        // 0, 240 x 320 and a 100 x 50 canvas at 10, 20 give 10..110 across and 20..70 down.
        int left = clipX > screenX ? clipX : screenX;
        int top = clipY > screenY ? clipY : screenY;
        int right = clipX + clipWidth < screenX + this.width ? clipX + clipWidth : screenX + this.width;
        int bottom = clipY + clipHeight < screenY + this.height ? clipY + clipHeight : screenY + this.height;
        // With no overlap nothing is drawn, and the caller's clip and offsets are left untouched.
        if (right <= left || bottom <= top) {
            return;
        }
        // Narrows the clip to the intersection and moves the offsets onto the canvas, so the fill
        // and tiles draw in canvas coordinates.
        ActionProcessor.drawClipped((short) left, (short) top, (short) (right - left), (short) (bottom - top), g);
        g.syncClip();
        g.offsetX = (short) screenX;
        g.offsetY = (short) screenY;
        CityFileWriter.fillClipped((short) 0, (short) 0, this.width, this.height, 0, 0, 0, g);
        ActionProcessor.processCommand(g);
        int scrollX = this.offsetX;
        int scrollY = this.offsetY;
        // the rows (x + y) and diagonals (x - y) whose pictures meet the clip
        int firstRow = (top - screenY + scrollY - 8) >> 2;
        int lastRow = (bottom - screenY + scrollY) >> 2;
        int firstColumn = (left - screenX + scrollX - 8) >> 3;
        int lastColumn = (right - screenX + scrollX + 8) >> 3;
        for (int row = firstRow; row <= lastRow; row++) {
            for (int column = firstColumn; column <= lastColumn; column++) {
                // Only an even row-column pair is a cell, with x = (row + column) / 2 and y = (row
                // - column) / 2. Row 5, column 1 is cell (3, 2).
                if (((row ^ column) & 1) == 0) {
                    CityFileWriter.drawTile(g, (row + column) >> 1, (row - column) >> 1, scrollX, scrollY, this.context);
                }
            }
        }
        // its back edges, then its front edges
        CityFileWriter.drawTileArea(g, scrollX, scrollY, (byte) 1, this.marker);
        CityFileWriter.drawTileArea(g, scrollX, scrollY, (byte) 0, this.marker);
        // Restores the caller's offsets and clip, so the drawing that follows is placed as before.
        g.offsetX = ox;
        g.offsetY = oy;
        ActionProcessor.drawClipped(clipX, clipY, clipWidth, clipHeight, g);
        g.syncClip();
        ActionProcessor.processCommand(g);
    }
}
