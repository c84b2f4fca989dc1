package unnamed;

/**
 * A linked list node holding a value and links to its neighbours.
 */
public class Node {
    public Object value;
    public Node previous;
    public Node next;

    // A node that loads data: its owner, the source it is attached to and the loaded child,
    // whether a load is pending and how far it got, and where the owner is placed.
    public Node owner;
    public Node source;
    public Node child;
    public byte[] data;
    public boolean pending;
    public int progress;
    public int position;


    /**
     * Links start null; the caller sets previous and next.
     */
    public Node(Object val) {
        value = val;
    }
}
