package unnamed;

/**
 * The palette a task steps through (ActionProcessor, event 5 of a kind-4 task): the current
 * index, its level and the level limit of each index. The task's sequence (SeqState) is meant
 * to extend it.
 */
public class PaletteState {
    /**
     * The level limit of each palette index, read by index.
     */
    public int index;
    public int level;
    public int[] levelLimits;
}
