package unnamed;

// The full-width layer over the info panel (240 x 158): a shadow node under the sprite that
// enter loads for it.
public class Overlay extends Container
{
    public Sprite sprite;
    public Widget shadow;
    // The node the overlay shows now (CityFileWriter.getCurrentBlock): its shadow node.
    public Block block;
    // The overlay's text; its resource is let go with the animation (releaseAnimation).
    public Font font = new Font((char) 0);

    public Overlay() {
        shadow = new Widget();
        // The shadow is attached first and becomes the current block, so block is set from
        // construction on.
        shadow.attach(this);
        block = shadow;
    }
}
