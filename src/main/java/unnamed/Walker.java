package unnamed;

/**
 * A cursor over a Queue: next is the node the next step returns, current the node the last
 * step returned (so it can be removed), cursor where the walk restarts from. Some callers name
 * next index and current node.
 */
public final class Walker {
    public Queue list;
    public Node next;
    public Node current;
    public Node cursor;
    public Node index;
    public Node node;

    public Walker(Queue list) {
        this.list = list;
        // next and cursor both start at the head; current stays null until the first step, so
        // nothing can be removed before it.
        this.next = list.head;
        this.cursor = list.head;
    }
}
