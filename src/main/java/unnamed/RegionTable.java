package unnamed;

/**
 * The region table of a script (script.flagBits; ActionProcessor.getRegionTable): the move being
 * placed (currentMove), the battle it belongs to, the next menu item to show, the action slot, the
 * map a triggered action works on, and its update state (3 keeps the last tick's values;
 * needsRefresh asks for a new pass).
 */
public class RegionTable {
    public Move currentMove;
    public Battle battle;
    public GameMenu nextItem;
    /**
     * At 3 the table keeps the last tick's values; needsRefresh asks for a new pass.
     */
    public int state;
    public boolean needsRefresh;
    /**
     * Made with the table, so the slot exists from the start.
     */
    public ActionSlot actionSlot = new ActionSlot();
    // the map whose cursor a triggered action restarts (CityFileWriter.triggerAction)
    public DungeonGenerator pendingItem;
}
