package unnamed;

/**
 * A tile of the ground layer (ActionProcessor: getTile(column, row, ground) and initArray): the
 * configuration its region is damaged under, its type, its count and the steps it holds.
 */
public class Tile {
    public Config config;
    public short type;
    public short count;
    public int stepCount;
    public Step[] steps;

    public Tile(int capacity) {
        // stepCount counts the used slots of steps; the array does not grow here.
        this.steps = new Step[capacity];
    }
}
