package unnamed;

/**
 * The save slot a session offers (SessionState.slot). ActionProcessor.refreshCell marks it
 * highlighted while the cell the menu selects holds an entry, evaluates it and clears the mark
 * again: the slot counts (1) only while it is marked.
 */
public class Slot2 {
    public boolean highlighted;

    public int evaluate() {
        // 1 only while highlighted, else 0. The caller sets and clears the mark around this call.
        return this.highlighted ? 1 : 0;
    }
}
