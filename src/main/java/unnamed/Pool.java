package unnamed;

public final class Pool {

    public Object[] slots;
    public int count;
    // The stored stats: 26 values and 12 flags, read from a save block; dirty until written.
    public short[] values;
    public short[] flags;
    public boolean dirty;

    public Pool() {
        this.slots = new Object[5];
        this.values = new short[26];
        this.flags = new short[12];
    }
}
