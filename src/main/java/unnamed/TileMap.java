package unnamed;

// A map of tiles; dirty is set when tiles change and the view has to be redrawn.
public class TileMap {
    /**
     * Nothing in this class clears the flag.
     */
    public boolean dirty;
}
