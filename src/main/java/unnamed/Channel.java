package unnamed;

/**
 * The value one info-panel slot shows; the controller redraws the slot when the value changed.
 */
public final class Channel {
    public SlotView slot;
    /**
     * The value starts at 0.
     */
    public int value;

    public Channel(SlotView slot) {
        this.slot = slot;
    }
}
