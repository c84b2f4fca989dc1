package unnamed;

// The map's scenery: the atlas of building and ground images and the background behind them.
public class Scenery
{
    /**
     * Both are made with the scenery and never start null.
     */
    public Atlas atlas = new Atlas();
    public Backdrop background = new Backdrop();
}
