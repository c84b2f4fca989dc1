package unnamed;

// An action of the player: the command its action code built (ActionProcessor.applyActionCode
// drops the old one and builds the new one, bound to the current player), the item the panel
// selects once it is shown again (-1: none; cleared after use), the action it is linked to (a
// charged move of kind 2 overrides the bonus of stat 7, see CityFileWriter.scaleByLayer), its
// kind, whether it is active, and its flag bits (CityFileWriter.copyFlags: 1 any per-index flag,
// 2 the source is active, 4 flag 2048, 8 flag 4096).
public class Action {
    public Command command;
    public int pendingItem;
    public Action linked;
    public byte kind;
    public boolean active;
    public int flags;

    public Action() {
        // -1 means no item is waiting to be selected; a new action starts with none.
        this.pendingItem = -1;
    }
}
