package unnamed;

// The two frame tables a map layer draws from: primary for layer 0, secondary for the others (a
// Layer, so the tile drawing reads its offset).
public class Scope extends Layer {
    /**
     * Both tables start null. Layer 0 needs primary, and every other layer needs secondary.
     */
    public TileData primary;
    public TileData secondary;
}
