package unnamed;

import java.util.Vector;

/**
 * A list of items (texts, screens) in the order they were added; ready is set while the list
 * has something to show.
 */
public class ItemList {
    public Vector items;
    public boolean ready;

    public ItemList() {
        this.items = new Vector();
    }

    public final void add(Object item) {
        this.items.addElement(item);
        // Set by any add, including null or repeated items; nothing here clears it.
        this.ready = true;
    }
}
