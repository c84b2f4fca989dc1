package unnamed;

// The 15 tile bitmaps of the map canvas, taken from the children of its frame's layout.
public class TileSet {
    public ResourceFrame frame;
    public Bitmap[] tiles;

    public TileSet() {
        this.tiles = new Bitmap[15];
    }
}
