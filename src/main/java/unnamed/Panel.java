package unnamed;

/**
 * A screen panel: a root container that holds the exchangeable content, three parts and three
 * extra parts plus a footer that hideParts hides, a frame and a group of store entries; the
 * screen that shows it is owner.
 */
public class Panel extends Reader {
	public Container root;
	public Container container;
	public Block[] parts = new Block[3];
	public Block[] extraParts = new Block[3];
	public Block footer;
	public Frame frame;
	public Group group;
	public Group items;
	public StoreInfo source;
	/**
	 * The screen the panel is shown on under the name the action code reads (owner's value):
	 * copied from owner whenever the panel updates, draws or takes an event.
	 */
	public GameScreen cursor;
	/** The battle model the panel shows when it is the battle panel (set by the battle screen). */
	public BattleView battle;
	/**
	 * The node kind as an int, the way the panel code sets it (initPanelSlots); Container's byte
	 * kind is the same value: a new value in either is copied to the other by syncNames.
	 */
	public int kind;
	/**
	 * The kind both names agreed on at the last sync; it tells which of the two changed since.
	 */
	private int syncedKind;

	// The option-menu state, declared here so the code that holds a menu as a Panel reads it:
	// the two arrow options, the item count (phase) and capacity (subMode), the gap between
	// items, the step direction (reversed), the scrolled node (neighbor) and the item that owns
	// the menu (ownerItem). GameMenu reads and sets them.
	public Block neighbor;
	public int phase;
	public Element firstOption;
	public Element secondOption;
	public short gap;
	public int subMode;
	public boolean reversed;
	public Entity ownerItem;

	public final void syncOwner() {
		this.cursor = this.owner;
	}

	/**
	 * Copies the values read under several names (subclasses add theirs); run with syncOwner.
	 */
	public void syncNames() {
		this.syncOwner();
		// If both changed since the last sync, the int wins; it is cut to a byte on the way.
		if (this.kind != this.syncedKind) {
			super.kind = (byte) this.kind;
		} else if (super.kind != this.syncedKind) {
			this.kind = super.kind;
		}
		// Recorded only after both names hold the same value.
		this.syncedKind = this.kind;
	}

	public void update(int time, int delta) {
		// Synced before the base runs, so it sees the current owner and kind.
		this.syncNames();
		super.update(time, delta);
	}

	public void draw(PolyData g) {
		this.syncNames();
		super.draw(g);
	}

	public boolean handleEvent(Block source, int command, int value) {
		this.syncNames();
		return super.handleEvent(source, command, value);
	}

	/**
	 * A command that reaches the panel goes to the screen that it shows (owner): key events that
	 * the focused list and its active entry left unused and the list's own events come to the
	 * screen this way.
	 */
	public boolean handleCommand(Block source, int command, int value) {
		// Commands -121 to -119 are key events; only these are offered to the active entry chain
		// first.
		boolean key = command <= -119 && command >= -121;
		if (key) {
			// from the active entry up to the panel (an entry's own list takes what it leaves)
			for (Block b = this.getActiveChild(); b != this && b != null; b = b.parent) {
				if (b.handleCommand(source, command, value)) {
					return true;
				}
			}
		}
		if (this.owner == null) {
			// a list in an entry of another list hands its choice (-105) on up to that list's screen
			return command == -105 && this.parent != null
					&& !(this.parent instanceof Panel) && this.parent.handleEvent(source, command, value);
		}
		// The screen's answer is the panel's answer.
		return this.owner.handleEvent(source, command, value);
	}
}
