package unnamed;

/**
 * Fifteen int slots and the number in use (ActionProcessor.clearSlots empties them).
 */
public class SlotBuffer {
    /**
     * count must stay within 0 to 15 to index these slots.
     */
    public int[] slots = new int[15];
    public int count;
}
