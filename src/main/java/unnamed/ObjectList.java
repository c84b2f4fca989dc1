package unnamed;

/**
 * A growable array of objects: size of them are in use in capacity slots, and a full list grows
 * by growBy (a list with growBy 0 stays fixed). count and blocks are size and items under the
 * names other callers use; width is the row length of lists laid out as a table.
 */
public class ObjectList {
    public Object[] items;
    public Object[] blocks;
    public int size;
    public int count;
    public int capacity;
    public int growBy;
    public int width;

    public ObjectList() {
        this(8, 8);
    }

    public ObjectList(int capacity, int growBy) {
        this.items = new Object[capacity];
        this.blocks = this.items;
        this.capacity = capacity;
        this.growBy = growBy;
    }
}
