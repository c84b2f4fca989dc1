package unnamed;

/**
 * Offsets to pick from at random, added to base.
 */
public final class OffsetTable {
    public int[] values;
    public int base;

    public OffsetTable(int[] values, int base) {
        // The array is stored as given, not copied, so later changes to it show here.
        this.values = values;
        this.base = base;
    }
}
