package unnamed;

/**
 * The cell-group name of IntList.
 */
public class CellList extends IntList {
    public CellList(int capacity, int growth) {
        // Capacity and growth pass to IntList unchanged.
        super(capacity, growth);
    }
}
