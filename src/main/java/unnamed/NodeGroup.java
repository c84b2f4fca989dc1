package unnamed;

/**
 * A group of nodes an event is passed to (ActionProcessor.propagate): the group's own block gets it
 * only while the group is enabled; children holds the member nodes.
 */
public class NodeGroup {
    /**
     * Starts enabled, so a new group's block receives events.
     */
    public boolean enabled = true;
    public ItemList children = new ItemList();
}
