package unnamed;

// The slots of a scroll pane: an upper and a lower row of slot nodes, and up to three bars.
public class SlotModel {
    public int upperCount;
    public Block[] upperSlots;
    public int lowerCount;
    public Block[] lowerSlots;
    public ProgressBar[] bars;

    public SlotModel() {
        // Each row holds up to eight slots, with three bars. The counts must stay within these
        // lengths.
        this.upperSlots = new Block[8];
        this.lowerSlots = new Block[8];
        this.bars = new ProgressBar[3];
    }
}
