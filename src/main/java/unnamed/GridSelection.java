package unnamed;

// The cell chosen in a grid three columns wide: its row and column, and whether the help page or
// a hint is waiting to be shown for it.
public class GridSelection {
    public byte row;
    public byte column;
    public boolean helpPending;
    public boolean hintPending;
}
