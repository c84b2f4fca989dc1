package unnamed;

/**
 * The grid and tool-bar part of the widgets (every Widget is a Tool, so ToolBar, a Widget, is
 * the Tool the action code takes): transaction is the layout resource a widget was built from,
 * layout the row of entries it places its parts with; a widget built with the grid constructor
 * has columns x rows cells with one selected (index), and as a tool bar its icon, a row of tool
 * buttons and a row of slots taken from the layout (one button per grid column, one slot per
 * grid row), and a flag per group and slot (for instance "usable"), refreshed for the groups
 * startIndex() to endIndex(). Plain nodes built with the no-argument constructor have no grid.
 */
public class Tool extends BaseElement {
	public Transaction transaction;
	public Layout layout;
	public GameScreen window;
	public int columns;
	public int rows;
	/**
	 * -1 on plain nodes (no cell selected); the grid constructor starts at cell 0.
	 */
	public int index = -1;
	public Bitmap icon;
	public Element[] buttons;
	public Element[] slots;
	public byte[][] flags;
	/** The number of slots of each group (values[group] = flags[group].length). */
	public IntList counts;

	public Tool() {
	}

	public Tool(GameScreen window, int columns, int rows) {
		this.window = window;
		this.columns = columns;
		this.rows = rows;
		this.index = 0;
		this.buttons = new Element[columns];
		this.slots = new Element[rows];
		// flags[group][slot]: one group per column, one slot per row, all 0 at start.
		this.flags = new byte[columns][rows];
		this.counts = new IntList(columns, 1);
		for (int i = 0; i < columns; i++) {
			// counts mirrors flags: each of the columns groups has rows slots. With 3 columns and
			// 4 rows, values 0..2 are 4.
			this.counts.values[i] = rows;
		}
		// count and size are set by hand to the columns filled above.
		this.counts.count = columns;
		this.counts.size = columns;
	}

	public int getIndex() {
		return this.index;
	}

	/**
	 * Kind of widget; 0 is a plain grid, subclasses give their own.
	 */
	public byte getType() {
		return 0;
	}

	/**
	 * Gap in pixels between grid cells.
	 */
	public int getMargin() {
		return 0;
	}

	public int getColumnCount() {
		return this.columns;
	}

	public int getRowCount() {
		return this.rows;
	}

	public int count() {
		// 0 for plain nodes, which have no buttons.
		return this.buttons == null ? 0 : this.buttons.length;
	}

	public int countB() {
		return this.slots == null ? 0 : this.slots.length;
	}

	public int startIndex() {
		return 0;
	}

	public int endIndex() {
		return this.count();
	}

	public void setFlag(byte group, int slot, byte flag) {
		// An out-of-range group or slot, or a plain node without flags, is ignored. group is a
		// byte, so only groups 0..127 can be reached.
		if (this.flags == null || group < 0 || group >= this.flags.length || slot < 0 || slot >= this.flags[group].length) {
			return;
		}
		// Only a real change redraws, so setting the same flag again does not invalidate.
		if (this.flags[group][slot] != flag) {
			this.flags[group][slot] = flag;
			this.invalidate();
		}
	}
}
