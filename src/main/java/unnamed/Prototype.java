package unnamed;

/**
 * A group of the army as a walk over its list (ActionProcessor.isActionAllowed): the list, the
 * node the walk goes on from (position) and the one it returned last (current).
 */
public class Prototype {
    public Queue list;
    public Node position;
    public Node current;

    public Prototype(Queue list) {
        this.list = list;
        // The walk starts at the list's head; current stays null until the first step.
        this.position = list.head;
    }
}
