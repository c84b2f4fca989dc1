package unnamed;

/**
 * A row layout: blocks placed one after the other, block i taking sizes[i] pixels along the
 * row (vertical or not); the selection marker (item) is moved onto the selected block
 * (selection.index, -1 when none); an expandable button keeps its three sprite frames here
 * (normal, pressed, released).
 */
public class Layout extends Entity {
	public Selector selection = new Selector();
	public Block[] blocks;
	public short[] sizes;
	public boolean vertical;
	public Item item;
	public Sheet normalFrame;
	public Sheet pressFrame;
	public Sheet releaseFrame;
	/** The frame the layout sits in (its nearest Frame ancestor, found when it is attached). */
	public Frame owner;
	/**
	 * The three selection markers of a slot layout: its first three Bitmap2 children, in order
	 * (resetSelection parks and hides them).
	 */
	public Bitmap2[] items = new Bitmap2[3];
	/** The node that has the layout's focus, the text sink typing goes to, the layout's cells and
	 * the resource it keeps loaded; the session's reset drops them. */
	public Block focus;
	public Sink sink;
	public Cell[] cells = new Cell[0];
	public Transaction buffer;

	/**
	 * Records a Bitmap2 child in the first free marker slot unless it already holds one. A fourth
	 * Bitmap2 gets no slot.
	 */
	public void append(Block child) {
		super.append(child);
		if (child instanceof Bitmap2) {
			for (int i = 0; i < this.items.length; i++) {
				if (this.items[i] == child) {
					break;
				}
				if (this.items[i] == null) {
					this.items[i] = (Bitmap2) child;
					break;
				}
			}
		}
	}

	/**
	 * Clears every slot that holds the child. The gap is filled by the next Bitmap2 appended.
	 */
	public void unlink(Block child) {
		super.unlink(child);
		for (int i = 0; i < this.items.length; i++) {
			if (this.items[i] == child) {
				this.items[i] = null;
			}
		}
	}

	public void setParent(Container parent) {
		super.setParent(parent);
		// Cleared first, so a layout detached with a null parent, or placed under no Frame, keeps
		// no frame from before.
		this.owner = null;
		for (Container c = parent; c != null; c = c.parent) {
			if (c instanceof Frame) {
				this.owner = (Frame) c;
				break;
			}
		}
	}

	/**
	 * Places each block at the running sum of the sizes before it.
	 */
	public void apply() {
		if (this.blocks == null || this.sizes == null) {
			return;
		}
		int position = 0;
		// Stops at the shorter array. A null block still moves the position on by its size: sizes
		// {10, 20, 5} put the blocks at 0, 10 and 30.
		for (int i = 0; i < this.blocks.length && i < this.sizes.length; i++) {
			Block b = this.blocks[i];
			if (b != null) {
				if (this.vertical) {
					// A vertical row keeps x and sets y. Otherwise y is kept and x is set.
					ActionProcessor.setPosition(b.x, (short) position, b);
				} else {
					ActionProcessor.setPosition((short) position, b.y, b);
				}
			}
			position += this.sizes[i];
		}
	}
}
