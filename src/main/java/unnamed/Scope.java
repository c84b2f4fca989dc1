package unnamed;

// The two frame tables a map layer draws from: primary for layer 0, secondary for the others.
public class Scope {
    public TileData primary;
    public TileData secondary;
}
