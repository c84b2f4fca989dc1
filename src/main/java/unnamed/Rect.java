package unnamed;

// A zone of the simulation: width x height cells whose corner is stored at the maximum edge
// (right, bottom), so it covers columns right - width + 1 .. right. It holds an amount that the
// tick grows or shrinks up to area() * multiplier, per-side forces and ratios (index 0 and 1),
// and cell masks read row by row from the corner (index = (right - x) + (bottom - y) * width).
//
// The corner and size are read under other names by other files; they are set together in the
// constructor and never change: x/maxX/originX = right, y/maxY/originY = bottom, w/stride =
// width, h = height. values is the ratios array, contents the regions iterator.
public class Rect {
    public byte kind;
    public byte state;
    public byte count;
    public int kindCode;
    public int serial;
    public int value;
    public int amount;
    public int tier;
    public int base;
    public int multiplier;
    public int reserved;
    public int remaining;
    public int pendingCount;
    public int idleTurns;
    public int kx;
    public short ky;
    public boolean dirty;

    public int right;
    public int bottom;
    public int width;
    public int height;
    public int x;
    public int y;
    public int maxX;
    public int maxY;
    public int originX;
    public int originY;
    public int w;
    public int h;
    public int stride;

    public int[] forces;
    public int[] ratios;
    public int[] values;
    public int[] stats;
    public int[] levels;
    public int[] offsets;
    public BlockMap mask;
    public BitArray occupied;
    public BitArray free;
    public BitArray planes;
    public Iterator regions;
    public Iterator contents;
    // The tier again under the name the row items read it by (set with tier, never changed).
    public int rowSpan;
    // The middle cell of the zone (set by place()): the battle's damage pass starts from its
    // top-left corner, centerX - width / 2, centerY - height / 2.
    public int centerX;
    public int centerY;
    // The walker over the zone's regions (regions.walker; the battle tests area.list.size).
    public Walker area;
    // The value a saved sequence gave the zone (setRange), the label that shows its value, and
    // the session state whose grid selection a region spawned in the zone resets.
    public int saved;
    public Label label;
    public GameState session;
    // The battle configuration the zone stands on, under the two names it is read by: grid.map
    // is the terrain (isClear tests the area on it), cells.table the hashed spans (findPlaceable
    // looks for a free region in it). Set by whoever puts the zone into the battle's lists.
    public Config grid;
    public Config cells;

    public Rect() {
        // Default: an unplaced 1x1 zone of kind 0 and tier 0, with capacity 1.
        this(0, (byte) 0, 0, 0, 1, 1);
    }

    // value: the zone's value (written to the save record); edge and side: width and height.
    public Rect(int value, byte kind, int amount, int tier, int edge, int side) {
        this.value = value;
        this.kind = kind;
        // kindCode and rowSpan copy kind and tier once; a later change to either does not reach
        // them.
        this.kindCode = kind;
        this.amount = amount;
        this.tier = tier;
        this.rowSpan = tier;
        this.width = edge;
        this.height = side;
        this.w = edge;
        this.h = side;
        this.stride = edge;
        // Width and height are set first because place derives the center from them; -1 marks the
        // zone as not placed.
        place(-1, -1);
        // One unit per cell and tier step: a 3x3 zone of tier 1 holds at most 9 * 2 = 18.
        this.multiplier = tier + 1;
        this.forces = new int[2];
        this.ratios = new int[2];
        // values and ratios are one array, so reset clears both names.
        this.values = this.ratios;
        this.stats = new int[2];
        this.levels = new int[3];
        this.offsets = new int[2];
        // Every mask has one entry per cell, indexed from the corner as in set.
        int cells = edge * side;
        this.mask = new BlockMap(cells);
        this.occupied = new BitArray(cells);
        this.free = new BitArray(cells);
        this.planes = new BitArray(cells);
        this.regions = new Iterator(new SpanList());
        this.contents = this.regions;
        // Taken once, so area stays the walker of this regions iterator.
        this.area = this.regions.walker;
    }

    // Puts the zone's corner at (right, bottom) under all the names it is read by. A zone is
    // placed once, when it is built; -1 means not placed yet.
    public final void place(int right, int bottom) {
        this.right = right;
        this.bottom = bottom;
        this.x = right;
        this.y = bottom;
        this.maxX = right;
        this.maxY = bottom;
        this.originX = right;
        this.originY = bottom;
        // Example: width 3 at right 10 gives 9; width 4 also gives 9, the right of the two middle
        // columns 8 and 9.
        this.centerX = right - (this.width - 1) / 2;
        this.centerY = bottom - (this.height - 1) / 2;
    }

    public final int area() {
        return this.width * this.height;
    }

    // Capacity of one free cell.
    public final int getValue() {
        return this.multiplier;
    }

    // Forces and ratios start each recalculation from zero.
    public final void reset() {
        // Only forces and ratios are reset; stats, levels and offsets keep their values.
        for (int i = 0; i < 2; i++) {
            this.forces[i] = 0;
            this.ratios[i] = 0;
        }
    }

    // The zone is offered offer units (negative: it has to give some up). It takes what fits
    // below its capacity, or gives up at most what it holds, and returns its new amount.
    public int allocate(int offer) {
        // Example: amount 10 with cap 18 becomes 18 for an offer of 12, and 0 for an offer of -15.
        int cap = area() * this.multiplier;
        int next = this.amount + offer;
        if (next > cap) {
            next = cap;
        }
        // Checked after the cap, so any result below zero is raised to zero.
        if (next < 0) {
            next = 0;
        }
        this.amount = next;
        return next;
    }

    // Marks cell (x, y) as occupied (flag) or free again.
    public final void set(int x, int y, boolean flag) {
        // Example: width 3 with the corner at (10, 5) puts cell (9, 4) at 1 + 1 * 3 = 4. x must
        // lie in right - width + 1 .. right.
        int index = this.right - x + (this.bottom - y) * this.width;
        ActionProcessor.setBit(index, flag, this.occupied);
        // This method never clears dirty.
        this.dirty = true;
    }

    // Puts the zone's forces on the board prepared for the current side.
    public void apply(Boardgame board) {
        for (int side = 0; side <= 1; side++) {
            // Only positive forces are applied, and each is passed negated.
            if (this.forces[side] > 0) {
                // Side 0 is passed as 1 and side 1 as 2. For even widths the point is not centerX:
                // width 4 at right 10 gives 8 here and 9 in centerX.
                ActionProcessor.applyDamage((byte) (side + 1), this.right - this.width / 2, this.bottom - this.height / 2, -this.forces[side], board);
            }
        }
    }

    // Starts an update of this zone's flows: the renderer is not blocked until a path fails.
    public void updateWith(BoardRenderer renderer) {
        renderer.blocked = false;
    }

    // Puts the zone on the renderer's cell grid: every cell it covers is marked, so routes do
    // not run through it.
    public void attach(BoardRenderer renderer) {
        // Covers columns right - width + 1 .. right and the same span of rows; width 3 at right 10
        // covers 8 to 10.
        for (int px = this.right - this.width + 1; px <= this.right; px++) {
            for (int py = this.bottom - this.height + 1; py <= this.bottom; py++) {
                ActionProcessor.incrementCounter(px, py, renderer.grid);
            }
        }
    }
}
