package unnamed;

/**
 * The action slot of a region table: the player's action whose pending item the panel selects
 * once it shows again (ActionProcessor, pendingItem -1 = none).
 */
public class ActionSlot {
    /**
     * Built with its action, so a slot starts with pendingItem -1.
     */
    public Action action = new Action();
}
