package unnamed;

// A cell of the coarse network grid (TileGrid): its column and row, and a mark count that the
// path drawing raises from 0 to 1 on cells a route may not cross.
public class MapCell {
    /**
     * Nothing here keeps col and row equal to x and y. Whoever sets one pair sets both.
     */
    public int col;
    public int row;
    public int count;
    // The cell's flag bits (cleared with the mark count when the grid is laid out again).
    public int flags;
    // The column and row again under the names the path search reads (set with col and row).
    public int x;
    public int y;
}
