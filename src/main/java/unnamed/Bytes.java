package unnamed;

/**
 * The byte-value name of IntList.
 */
public class Bytes extends CellList {
    public Bytes(int capacity, int growth) {
        // Capacity and growth pass to CellList unchanged; nothing else is added.
        super(capacity, growth);
    }
}
