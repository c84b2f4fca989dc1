package unnamed;

// A bit mask over the cells of a zone (Rect.mask).
public class BlockMap extends BitArray {
    public BlockMap(int count) {
        // count is the number of bits, one per cell of the zone.
        super(count);
    }
}
