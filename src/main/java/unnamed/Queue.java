package unnamed;

/**
 * A doubly linked list of Nodes from head to tail with its size; Walkers step through it. Some
 * queues also keep their entries in hash slots by key, or in an array of items (items, entries)
 * laid out width to a row. A queue made over a grid is a path list (PathQueue), whose cells are
 * linked apart from the nodes.
 */
public class Queue extends PathQueue {
    /**
     * These hide PathQueue's head and tail: nodes are linked here and cells there, apart from each
     * other.
     */
    public Node head;
    public Node tail;
    public int size;

    public Object[] items;
    public Object[] entries;
    public int width;
    public QueueEntry[] slots;
    public Table table;
    // The entry a list of moves is at.
    public Move current;

    public Queue() {
    }

    /**
     * Only a grid queue gets PathQueue's per-cell index.
     */
    public Queue(TileGrid grid) {
        super(grid);
    }
}
