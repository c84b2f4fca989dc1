package unnamed;

/**
 * The map whose tile codes say what building a cell holds, as the soft-key icon code reads it
 * (ActionProcessor.configureOutput: the tile code of the selected cell, high byte only).
 */
public class CostTable {
    public DungeonGenerator map;

    /**
     * Stores the given map as it is; a null map is kept without a check.
     */
    public CostTable(DungeonGenerator map) {
        this.map = map;
    }
}
