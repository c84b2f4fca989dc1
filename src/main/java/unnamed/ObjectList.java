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
        // Eight slots, growing by eight.
        this(8, 8);
    }

    public ObjectList(int capacity, int growBy) {
        this.items = new Object[capacity];
        this.blocks = this.items;
        this.capacity = capacity;
        this.growBy = growBy;
    }

    /**
     * Appends an item, growing the array by growBy when it is full (a full list with growBy 0
     * drops the item); size and count stay equal.
     */
    public final void add(Object item) {
        if (this.size == this.capacity) {
            if (this.growBy <= 0) {
                // The item is dropped silently. size is unchanged, which is how a caller can tell.
                return;
            }
            // With capacity 8 and growBy 8, the ninth add makes a 16-slot array.
            Object[] grown = new Object[this.capacity + this.growBy];
            System.arraycopy(this.items, 0, grown, 0, this.size);
            this.items = grown;
            // blocks is repointed so it keeps naming the live array.
            this.blocks = grown;
            this.capacity = grown.length;
        }
        this.items[this.size++] = item;
        this.count = this.size;
    }
}
