package unnamed;

// The 15 tile bitmaps of the map canvas, taken from the children of its frame's layout.
public class TileSet {
    public ResourceFrame frame;
    public Bitmap[] tiles;

    public TileSet() {
        // 15 slots; sheets() builds one sheet per slot.
        this.tiles = new Bitmap[15];
    }

    // ---- the pictures of the tiles (MapCanvas.render)
    // The picture of each tile of the set, as CityFileWriter.drawTile takes it (a palette: the
    // tile kind picks the sheet, the low byte of its code the frame): tile i is drawn from the
    // image /map/tile<i>.png, each of the 256 frames the whole image, its top centre on the
    // cell's top corner (x - 8). The art is placeholder: each image is one plain colour.
    public Sheet[] sheets;

    // The sheets, read once (CityFileWriter.loadImage); a missing image draws nothing.
    public final Sheet[] sheets() {
        // Built on the first call and kept: later calls return the same array and read no image
        // again.
        if (this.sheets == null) {
            Sheet[] sheets = new Sheet[this.tiles.length];
            for (int i = 0; i < sheets.length; i++) {
                // Sheet i reads /map/tile<i>.png and has 256 frames, each drawn 8 pixels left of
                // the point.
                sheets[i] = plainSheet(new StringBuffer().append("/map/tile").append(i).append(".png").toString(), 256, -8, 0);
            }
            this.sheets = sheets;
        }
        return this.sheets;
    }

    // A sheet of count frames that are all the whole image at path, each drawn dx, dy from the
    // point it is drawn at (drawSprite adds the frame's offsets 4 and 5); with no image, frames
    // of size 0.
    public static Sheet plainSheet(String path, int count, int dx, int dy) {
        Sheet sheet = new Sheet();
        Image2 image = CityFileWriter.loadImage(path);
        // 8 shorts per frame; source x and y (0 and 1) stay 0, so every frame starts at the
        // image's corner.
        short[] frames = new short[count << 3];
        for (int i = 0; i < count; i++) {
            int base = i << 3;
            // Without an image the frames are 0 by 0, so nothing is drawn.
            frames[base + 2] = image == null ? 0 : image.width;
            frames[base + 3] = image == null ? 0 : image.height;
            // dx and dy are cut to short; values outside -32768..32767 wrap.
            frames[base + 4] = (short) dx;
            frames[base + 5] = (short) dy;
        }
        sheet.setFrames(frames);
        sheet.setImage(image);
        return sheet;
    }
}
