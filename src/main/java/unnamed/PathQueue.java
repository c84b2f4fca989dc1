package unnamed;

/**
 * The open or closed list of a path search over a grid: cells linked through Cell.next from
 * head to tail, count of them, and an index from grid cell to the cell in the list (null when
 * the cell is not in it).
 */
public class PathQueue {
    public Cell head;
    public Cell tail;
    public int count;
    public Cell[] index;
    public TileGrid grid;

    public PathQueue() {
    }

    public PathQueue(TileGrid grid) {
        this.grid = grid;
        // One slot per grid cell. The no-argument constructor leaves grid and index null.
        this.index = new Cell[grid.cols * grid.rows];
    }
}
