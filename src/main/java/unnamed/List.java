package unnamed;

import java.util.Vector;

/**
 * A list of entries kept in a Vector; a removed entry leaves a null slot and marks the list
 * dirty until it is compacted.
 */
public final class List {
    /**
     * Holds plain Objects. A null element is a removed entry.
     */
    public Vector entries;
    public boolean dirty;

    public List() {
        this.entries = new Vector();
    }
}
