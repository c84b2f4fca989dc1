package unnamed;

// The cell chosen in a grid three columns wide: its row and column, and whether the help page or
// a hint is waiting to be shown for it.
public class GridSelection {
    public byte row;
    public byte column;
    public boolean helpPending;
    public boolean hintPending;
    // The codes chosen for the cell (codes[0] the placed one) and the counter of the selection.
    public byte[] codes;
    public Counter cursor;

    public GridSelection() {
        // Room for two codes; both read 0 until a code is chosen.
        this.codes = new byte[2];
        this.cursor = new Counter();
    }
}
