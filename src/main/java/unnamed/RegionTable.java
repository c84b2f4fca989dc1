package unnamed;

/**
 * The region table of a script (script.flagBits; ActionProcessor.getRegionTable): the move being
 * placed (currentMove), the battle it belongs to, the next menu item to show, and its update state
 * (3 keeps the last tick's values; needsRefresh asks for a new pass).
 */
public class RegionTable {
    public Move currentMove;
    public Battle battle;
    public GameMenu nextItem;
    public int state;
    public boolean needsRefresh;
}
