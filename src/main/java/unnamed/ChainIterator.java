package unnamed;

/**
 * A walk that goes through several lists in turn: the caller points its walker at the next list
 * when one is done.
 */
public final class ChainIterator extends Iterator {
    public ChainIterator(Queue list) {
        // The walk starts on the list given; the caller switches it to the next list.
        super(list);
    }
}
