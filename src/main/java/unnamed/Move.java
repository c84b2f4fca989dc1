package unnamed;

// Kind 1 and 2 only set a mode; any other kind gets flag arrays and a
// kind-2 child.
public final class Move {
    public short kind;
    public Move next;
    public int index;
    public int count;
    public boolean enabled;
    public byte[] flags;
    public boolean[] states;
    public Move child;
    public ScriptContext context;
    public Transaction transaction;
    public byte mode;
    public int[] values;

    public Move(int kind) {
        this.kind = (short) kind;
        if (kind != 1) {
            if (kind == 2) {
                this.values = new int[10];
                this.mode = -1;

                for (int i = 0; i < 10; ++i) {
                    this.values[i] = 0;
                }
            } else {
                this.flags = null;
                this.states = null;
                this.index = -1;
                this.enabled = true;
                this.flags = new byte[3];
                this.states = new boolean[3];
                this.child = new Move(2);
            }
        } else {
            this.mode = 2;
            this.index = -1;
        }
    }
}
