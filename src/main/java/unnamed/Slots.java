package unnamed;

/**
 * A set of child slots (ActionProcessor.clearSlots detaches slot 0 and switches the set off).
 */
public class Slots {
    public boolean active;
    /**
     * A single slot, so slot 0 is the only child there is.
     */
    public Block[] slots = new Block[1];
}
