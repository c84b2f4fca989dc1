package unnamed;

/**
 * A walk over a list from its head; the steps are taken through its walker.
 */
public class Iterator {
    public Walker walker;
    public Walker node;

    public Iterator(Queue list) {
        this.walker = new Walker(list);
        // node starts as the walker itself, so the first step is taken from the head.
        this.node = this.walker;
    }
}
