package unnamed;

/**
 * The map scenery pictures taken from one layout resource: 55 images, then a shadow and a
 * highlight.
 */
public final class Atlas {
    public ResourceFrame frame;
    public Bitmap[] images;
    public Bitmap shadow;
    public Bitmap highlight;

    public Atlas() {
        // All 55 slots start null until the layout resource fills them.
        this.images = new Bitmap[55];
    }
}
