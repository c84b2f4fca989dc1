package unnamed;

// Kind 1 and 2 only set a mode; any other kind gets flag arrays and a
// kind-2 child.
// A move (a card of the map) is an Actor: its attribute list is the actor's values list (entry 0,
// read by CityFileWriter.getValueFor / getLayoutValue); its own values are the int[] below.
public final class Move extends Actor {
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
    // Members read under these names by ActionProcessor/CityFileWriter:
    // the unit move this move steps (beginMove marks its flag slot and visited cell, getStatA
    // reads its stat) and its step state (1 once begun).
    public Move unit;
    public byte stepState;
    // The move that owns this one (a child's parent; resetPending cuts it) and its state, which
    // the current command checks: 2 = to be checked, 3 = to be reset. Context.state copies it.
    public Move owner;
    public byte state;
    // The session record of the current record: its target and its status (5 once command 13
    // has ended it; isComplete treats status 5 as not complete).
    public Move session;
    public int status;
    // Saved stats of the record (size byte and the move count, read by the city loader).
    public Stats stats;
    // The current entry, whose slot indexes pending (hasPendingEntry), and the slot itself.
    public Move current;
    public int slot;
    // The node that owns the cursor a queued request goes to (queueRequest).
    public Block cursorOwner;
    // The zone the move is complete in (kind other than 1: isComplete tests it).
    public Rect area;
    // The record's code (mapped to a picture index) and its header record (type 1: scripted
    // penalty 5).
    public byte code;
    public Move header;
    // The checksum of the record's data (StageConfig mixes the first move's into its hash).
    public int checksum;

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
                // Per slot: its count, unlock flag and pending entry; the ten counters a reset
                // clears; and the recorded key events of the input sequence (index into it is
                // reset once a pattern ends or fails, patterns are a few keys long).
                this.counts = new int[3];
                // the slots' counts and flags as the save reads them back (readState)
                this.values = this.counts;
                this.unlocked = this.states;
                this.pending = new int[3];
                this.counters = new int[10];
                this.buffer = new int[32];
                // the move the city loader clears and gives the saved flag, which the save writes
                // from this move's own active flag
                this.pos2 = this;
            }
        } else {
            this.mode = 2;
            this.index = -1;
        }
    }
}
