package unnamed;

/**
 * The icon nodes of a row of channel slots (ActionProcessor.updateSlot moves node i to the row its
 * channel now sits in, or hides it).
 */
public class IconSet {
    /**
     * Null until the row is built; node i belongs to channel slot i.
     */
    public ActorNode[] nodes;
}
