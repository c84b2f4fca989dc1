package unnamed;

// A region's visit state: its kind, flag bits, a cursor (-1 none), the target cell it heads
// for, and the state of each slot (2 = visited).
public class Region2 {
    public byte kind;
    public byte flags;
    public int cursor;
    public Cell target;
    public byte[] slotStates;

    public Region2(int slots) {
        // -1: no cursor. kind, flags and target start empty.
        this.cursor = -1;
        // Every slot starts at 0, so none is visited yet.
        this.slotStates = new byte[slots];
    }
}
