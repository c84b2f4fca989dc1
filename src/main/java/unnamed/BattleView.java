package unnamed;

// The battle panel's model: the units taking part in the battle and the selection of unit kinds
// the player has made (selection.kinds[0]: the kind the map cursor moves, which sets its move
// cost, see Cursor2.getMoveCost).
public class BattleView {
    public UnitSet battleUnits;
    public KindSelection selection;

    public BattleView() {
        // Made here, so selection is non-null from the start; battleUnits stays null until set.
        this.selection = new KindSelection();
    }
}
