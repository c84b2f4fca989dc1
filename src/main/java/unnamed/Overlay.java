package unnamed;

// The full-width layer over the info panel (240 x 158): a shadow node under the sprite that
// enter loads for it.
public class Overlay extends Container
{
    public Sprite sprite;
    public Widget shadow;

    public Overlay() {
        shadow = new Widget();
        shadow.attach(this);
    }
}
