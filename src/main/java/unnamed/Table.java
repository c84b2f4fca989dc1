package unnamed;

/**
 * The other name of DataTable.
 */
public final class Table extends DataTable {
    public Table(int kind) {
        // kind goes to DataTable unchanged.
        super(kind);
    }
}
