package unnamed;

/**
 * The city's three lists of placed rects (zones) with a walker over each; groups, counters and
 * queues are the same three lists under the names other callers use (a list's count is how
 * many rects it holds, 200 at most over all three). It also keeps the generated map, the path
 * renderer over it, the board and per-row tables. Buffer is the name it is made under.
 */
public class BuildList {
    public Zone[] queues;
    public Zone[] groups;
    public Zone[] counters;
    public Walker[] walkers;
    public Walker[] lanes;
    // Walks over the same three lists under the name the action check steps them by.
    public Prototype[] walks;

    public DungeonGenerator grid;
    public DungeonGenerator map;
    public BoardRenderer renderer;
    public Boardgame board;
    public IntList[] rows;
    public Rect[] values;
    public Object target;
    public Object handle;
    public int size;

    public BuildList() {
        this.queues = new Zone[3];
        this.walkers = new Walker[3];
        for (int i = 0; i < 3; i++) {
            this.queues[i] = new Zone();
            this.walkers[i] = new Walker(this.queues[i]);
        }
        // groups and counters share the queues array, so a change through any one of the three
        // names shows in all of them.
        this.groups = this.queues;
        this.counters = this.queues;
        this.lanes = this.walkers;
        this.walks = new Prototype[3];
        for (int i = 0; i < 3; i++) {
            this.walks[i] = new Prototype(this.queues[i]);
        }
    }

    /**
     * Adds a rect to the list of its kind (0 to 2): at the tail, or at the head when atEnd is
     * false. Returns the rect.
     */
    public final Rect add(Rect rect, boolean atEnd) {
        // The kind picks the list and must be 0 to 2, or the lookup throws.
        Zone list = this.queues[rect.kind];
        Node node = new Node(rect);
        // In an empty list the node becomes both head and tail, whatever atEnd says.
        if (list.head == null) {
            list.head = node;
            list.tail = node;
        } else if (atEnd) {
            node.previous = list.tail;
            list.tail.next = node;
            list.tail = node;
        } else {
            node.next = list.head;
            list.head.previous = node;
            list.head = node;
        }
        list.size++;
        // count is kept equal to size, so the readers of either name see the same number.
        list.count = list.size;
        return rect;
    }
}
