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
    // Input sequence state: events are recorded into buffer and matched against buffer2 up to
    // length; lookup and tileOffsetValue are the code and opcode the sequence resolves to.
    public boolean active;
    public int[] buffer;
    public int[] buffer2;
    public int length;
    public short lookup;
    public int tileOffsetValue;
    // Session move state as the city save keeps it: the target move it heads for, its cursor
    // row and facing, the slots (the flag bytes) and their slot flags (the states), and the
    // cells visited (also the states).
    public Move target;
    public Move first;
    public Move second;
    public Move pos2;
    public byte cursorY;
    public byte facing;
    public byte pos;
    public byte level;
    public byte type;
    public int cursorIndex;
    public int baseline;
    public int cost;
    public int timer;
    public int value;
    public boolean ready;
    public boolean dirty;
    public boolean extra;
    public byte[] slots;
    public boolean[] slotFlags;
    public boolean[] visited;
    public boolean[] unlocked;
    public int[] counts;
    public int[] counters;
    public int[] pending;
    public GameScreen host;
    public Block childLink;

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
                this.slots = this.flags;
                this.slotFlags = this.states;
                this.visited = this.states;
            }
        } else {
            this.mode = 2;
            this.index = -1;
        }
    }
}
