package unnamed;

/**
 * A stack of ints (CityFileWriter.nextIndex pops the top; modified is cleared on each pop and set
 * on each push).
 */
public class IntStack {
    public int[] items;
    public int count;
    public boolean modified;

    public IntStack(int capacity) {
        this.items = new int[capacity];
    }

    public void push(int value) {
        if (this.count == this.items.length) {
            // Doubling plus one lets even a stack made with capacity 0 grow: 0, then 1, 3, 7.
            int[] grown = new int[this.items.length * 2 + 1];
            System.arraycopy(this.items, 0, grown, 0, this.count);
            this.items = grown;
        }
        this.items[this.count++] = value;
        // Set on every push, even of a value already on top.
        this.modified = true;
    }
}
