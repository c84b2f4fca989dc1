package unnamed;

/**
 * A queue node holding an item (CityFileWriter.appendItem).
 */
public class Item2 extends Node {
    public Item2(Object item) {
        // Passes the item straight to Node's constructor.
        super(item);
    }
}
