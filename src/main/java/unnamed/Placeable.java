package unnamed;

// The map position shared by everything placed on the city grid: the bottom-right cell (x, y)
// of the square it covers.
public class Placeable {
    /**
     * Bottom-right corner; the covered square extends left and up from it.
     */
    public short x;
    public short y;
}
