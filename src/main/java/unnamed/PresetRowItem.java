/*
 * A RowItem built with its first argument fixed at 1 and the rest passed through.
 */
package unnamed;

public final class PresetRowItem extends RowItem {

    public PresetRowItem(byte column, int col_idx, int row_idx, int hgap, int vgap) {
        super(1, column, col_idx, row_idx, hgap, vgap);
    }
}
