package unnamed;

// A building or zone on the city map: a span with per-side balances (index 0 and 1), its
// stats, and the animation state (timer, frame, offset) of its sprite. Its kind is also read as
// typeId, type and value (set together in the constructor, never changed).
public class Region extends Entry {
    public Region owner;
    public int typeId;
    public byte type;
    public byte value;
    public byte cell;
    public int occupants;
    public boolean changed;
    public boolean selected;
    public boolean blocked;
    public boolean hidden;
    public boolean protectedFlag;
    public int timer;
    public int frame;
    public int offset;
    public int[] balance;
    public int[] counts;
    public int[] distances;
    public int[] progress;
    public int[] amounts;
    public int[] limits;
    public int[] used;
    public int[] weights;
    public int[] origin;
    public int[] stats;
    public boolean[] flags;
    public PlayerState source;
    public Buffer buffer;

    public Region(byte kind, int x, int y) {
        super(x, y);
        // kind, typeId, type and value all start from this one byte.
        this.kind = kind;
        this.typeId = kind;
        this.type = kind;
        this.value = kind;
        this.balance = new int[2];
        this.counts = new int[2];
        this.distances = new int[2];
        this.progress = new int[2];
        this.amounts = new int[3];
        this.limits = new int[3];
        this.used = new int[3];
        this.weights = new int[3];
        this.origin = new int[2];
        // Sixteen stats, indexes 0 to 15.
        this.stats = new int[16];
        this.flags = new boolean[3];
        // Distances start unreached (negative) so the network fill visits the region.
        for (int i = 0; i < 2; i++) {
            this.distances[i] = -1;
        }
    }

    public boolean isRegion() {
        return true;
    }

    public final boolean isEmpty() {
        return this.occupants == 0;
    }

    public final boolean isHidden() {
        // Hidden by its own flag, or when the entry is not visible.
        return this.hidden || !this.visible;
    }

    // Idle: built (state 3) and not animating.
    public final boolean isIdle() {
        return this.state == 3 && this.timer == 0 && this.frame == 0;
    }

    public final boolean isProtected() {
        return this.protectedFlag;
    }

    public final void setSelected(boolean selected) {
        if (this.selected != selected) {
            this.selected = selected;
            // changed is raised only when the selection actually flips.
            this.changed = true;
        }
    }

    public final void setBlocked(boolean blocked) {
        this.blocked = blocked;
        // active is always the opposite of blocked, and changed is set even when blocked already
        // held this value.
        this.active = !blocked;
        this.changed = true;
    }

    // Cuts every amount down to the given limit.
    public final void apply(int limit) {
        // Example: amounts {5, 12, 3} with limit 8 become {5, 8, 3}. changed is set even when
        // nothing is cut.
        for (int i = 0; i < this.amounts.length; i++) {
            if (this.amounts[i] > limit) {
                this.amounts[i] = limit;
            }
        }
        this.changed = true;
    }
}
