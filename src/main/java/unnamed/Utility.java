package unnamed;

// A utility line on the city map (power or water): its type and variant choose its tile
// (0x2a00 | type * 3 + variant); changed is set when its tile was rewritten.
public class Utility {
    public byte type;
    /**
     * Tile code: type 1, variant 2 give 0x2a00 | 5 = 0x2a05.
     */
    public byte variant;
    public boolean changed;
}
