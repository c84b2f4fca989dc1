package unnamed;

/**
 * A growable array of ints. count is the number of ints in use; when the array has to grow it
 * grows by at least growth. Some callers keep rows of three ints in it. The callers read the
 * array as values or data and the count as count or size: both names of each pair hold the same.
 * CellList, Bytes and Bitmap are the same class under other names.
 */
public class IntList {
    public int[] values;
    public int[] data;
    public int count;
    public int size;
    public int growth;

    public IntList(int capacity, int growth) {
        this.values = new int[capacity];
        // data is the same array as values; a grow that reassigns one must reassign both. count
        // and size both start at 0.
        this.data = this.values;
        this.growth = growth;
    }
}
