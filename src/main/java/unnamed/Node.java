package unnamed;

/**
 * A linked list node holding a value and links to its neighbours.
 */
public final class Node {
    public Object value;
    public Node previous;
    public Node next;


    /**
     * Links start null; the caller sets previous and next.
     */
    public Node(Object val) {
        value = val;
    }
}
