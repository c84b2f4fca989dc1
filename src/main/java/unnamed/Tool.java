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

	public Tool(GameScreen window, int columns, int rows) {
		super(window, columns, rows);
		this.buttons = new Element[columns];
		this.slots = new Element[rows];
		this.flags = new byte[columns][rows];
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
