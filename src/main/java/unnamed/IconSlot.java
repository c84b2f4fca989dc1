package unnamed;

// One of the three icon slots of the soft-key bar a Cursor moves over: the node the icon is shown
// in (a tap on it selects the slot), and whether the slot is linked to the entity view of the
// info panel (which is then cleared when the screen leaves the slot).
public class IconSlot {
    /**
     * Null until the slot is bound to a node; linked starts false.
     */
    public Block owner;
    public boolean linked;
}
