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

    // ---- P5
    // The scroll cursor of the map: right and bottom hold the view's offset in 16.16 fixed point
    // (ActionProcessor's placement test adds their integer parts to the screen point).
    public Cursor focus;
}
