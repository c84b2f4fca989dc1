package unnamed;

public final class Pool extends ObjectList {

    public Object[] slots;
    // The stored stats: 26 values and 12 flags, read from a save block; dirty until written.
    public short[] values;
    public short[] flags;
    public boolean dirty;

    public Pool() {
        this.slots = new Object[5];
        // The slots are the list's items.
        this.items = this.slots;
        this.blocks = this.slots;
        this.capacity = 5;
        this.growBy = 5;
        this.values = new short[26];
        this.flags = new short[12];
    }
}
