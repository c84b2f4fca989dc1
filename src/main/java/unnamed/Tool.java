package unnamed;

/**
 * A tool bar's model: its icon, a row of tool buttons and a row of slots taken from the layout
 * (one button per grid column, one slot per grid row), and a flag per group and slot (for
 * instance "usable"), refreshed for the groups startIndex() to endIndex().
 */
public class Tool extends Widget {
	public Bitmap icon;
	public Element[] buttons;
	public Element[] slots;
	public byte[][] flags;
	/** The number of slots of each group (values[group] = flags[group].length). */
	public IntList counts;

	public Tool(GameScreen window, int columns, int rows) {
		super(window, columns, rows);
		this.buttons = new Element[columns];
		this.slots = new Element[rows];
		this.flags = new byte[columns][rows];
		this.counts = new IntList(columns, 1);
		for (int i = 0; i < columns; i++) {
			this.counts.values[i] = rows;
		}
		this.counts.count = columns;
		this.counts.size = columns;
	}

	public int count() {
		return this.buttons.length;
	}

	public int countB() {
		return this.slots.length;
	}

	public int startIndex() {
		return 0;
	}

	public int endIndex() {
		return this.count();
	}

	public void setFlag(byte group, int slot, byte flag) {
		if (group < 0 || group >= this.flags.length || slot < 0 || slot >= this.flags[group].length) {
			return;
		}
		if (this.flags[group][slot] != flag) {
			this.flags[group][slot] = flag;
			this.invalidate();
		}
	}
}
