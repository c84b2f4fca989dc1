package unnamed;

/**
 * A framed node (layout type 53): a container whose first child container is its scrolling
 * content, laid out along one axis (vertical or not) and aligned to the start (align 1) or the
 * end (align 2) of that axis. sheet holds its sprite frames: it shows frame number look, and
 * ActorNode positions itself by them.
 */
public class Frame extends SoftKey {
	public Sheet sheet;
	public Entity content;
	public boolean vertical;
	public boolean wide;
	public boolean flipY;
	public boolean fixedX;
	public boolean fixedY;
	/**
	 * Starts at 1, the start of the axis. In recalculate, any value other than 2 places the
	 * content at the start.
	 */
	public byte align = 1;
	public int look;
	/**
	 * The script (game data) the node runs with; on the scene root (a GameMenu of kind 1) the
	 * start-up screen's root script. world is the same object under the name the save and
	 * session code reads it by on the root (set with script by the root).
	 */
	public GameMidlet script;
	public GameMidlet world;
	/**
	 * Where the content's children start along the frame's axis (x, or y when vertical),
	 * relative to the frame; refreshed by recalculate().
	 */
	public short[] offsets;
	/**
	 * The panel the frame belongs to: itself when it is a Panel, else its nearest Panel ancestor
	 * (refreshed whenever the frame is attached).
	 */
	public Panel panel;

	public Frame() {
		// findPanel runs again in setParent; here it still finds the frame itself when it is a
		// Panel.
		this.findPanel();
	}

	/**
	 * A frame built in code; look is the sheet frame it shows (the panel code uses 5).
	 */
	public Frame(int look) {
		this.look = look;
		this.findPanel();
	}

	public void setParent(Container parent) {
		super.setParent(parent);
		// Runs after super.setParent, so the search starts from the new parent.
		this.findPanel();
	}

	private void findPanel() {
		if (this instanceof Panel) {
			this.panel = (Panel) this;
			return;
		}
		// Cleared first, so a frame that is no longer under any panel holds none.
		this.panel = null;
		for (Container c = this.parent; c != null; c = c.parent) {
			if (c instanceof Panel) {
				this.panel = (Panel) c;
				return;
			}
		}
	}

	/**
	 * Stream layout after the container fields: the sprite sheet (type 37, may be null) and a flag
	 * byte (bit 0 vertical, bit 1 wide, bit 2 flipped vertically, bits 3/4 fixed x/y, bit 5 the
	 * first child is the scrolling content).
	 */
	public void load(ScriptContext context) {
		super.load(context);
		// A null read keeps the sheet the frame already had instead of clearing it.
		Sheet loaded = (Sheet) CityFileWriter.readValue((byte) 37, true, context);
		if (loaded != null) {
			this.sheet = loaded;
		}
		// The flag byte comes right after the sheet; reading them in another order would shift the
		// rest of the stream.
		byte flags = CityFileWriter.readByte(context.input);
		this.vertical = (flags & 1) != 0;
		this.wide = (flags & 2) != 0;
		this.flipY = (flags & 4) != 0;
		this.fixedX = (flags & 8) != 0;
		this.fixedY = (flags & 16) != 0;
		// Bit 5 only counts when the first child is an Entity; otherwise content keeps its earlier
		// value.
		if ((flags & 32) != 0 && this.head instanceof Entity) {
			this.content = (Entity) this.head;
		}
		// Runs last, because vertical and content decide where things go.
		this.recalculate();
	}

	/**
	 * Draws the frame's own sprite, then the children on top.
	 */
	public void draw(PolyData g) {
		// The sprite is drawn with the synced bounds (posX/posY/sizeW/sizeH, ActorNode's names).
		this.syncPosition();
		this.render(g);
		// The children are drawn after render, so they appear over the frame's sprite.
		super.draw(g);
	}

	/**
	 * The frame's own look: sheet frame number look over its bounds (subclasses draw others).
	 */
	public void render(PolyData g) {
		if (this.sheet != null) {
			CityFileWriter.drawSprite(this.look, g, this.x, this.y, this.width, this.height, this.flipX, this.flipY, this.sheet);
		}
	}

	/**
	 * Places the content at the start or the end of the frame's axis.
	 */
	public void recalculate() {
		// super runs first, so the frame's own size is settled before the content is placed
		// against it.
		super.recalculate();
		Container c = this.content;
		if (c != null) {
			if (this.vertical) {
				// With end alignment, a frame 100 high and content 30 high puts the content at y
				// 70; content taller than the frame gets a negative y.
				c.y = this.align == 2 ? (short) (this.height - c.height) : 0;
			} else {
				c.x = this.align == 2 ? (short) (this.width - c.width) : 0;
			}
			c.syncPosition();
		}
		// Measured after the content is placed, because the offsets add its position.
		this.measureOffsets();
	}

	/**
	 * Fills offsets: for each child of the content (or of the frame itself when it has no
	 * content) where it starts along the axis, relative to the frame. With no children there is
	 * one entry, the start of the content.
	 */
	public void measureOffsets() {
		Container c = this.content != null ? this.content : this;
		int base = c == this ? 0 : (this.vertical ? c.y : c.x);
		int n = c.childCount();
		// A new array is made only when the entry count changes; otherwise the old one is reused.
		if (this.offsets == null || this.offsets.length != (n == 0 ? 1 : n)) {
			this.offsets = new short[n == 0 ? 1 : n];
		}
		// Holds the base when there are no children; the loop overwrites it otherwise. When the
		// frame has no content, the base is 0.
		this.offsets[0] = (short) base;
		int i = 0;
		for (Block b = c.head; b != null; b = b.next) {
			// Subtracts the content's scroll offset: with base 70, a child at y 40 under offsetY
			// 10 gives 100.
			this.offsets[i++] = (short) (base + (this.vertical ? b.y - c.offsetY : b.x - c.offsetX));
		}
	}

	/**
	 * Script events on the frame. Event 1 is the position: as a callback it moves the frame to
	 * values[0], values[1]; otherwise it stores the current position there. Other events are
	 * not the frame's and are left to the subclasses.
	 */
	public void handleEvent(int type, boolean isCallback, Event event) {
		if (type == 1) {
			if (isCallback) {
				// Cast to short, so values outside the short range wrap.
				ActionProcessor.setPosition((short) event.values[0], (short) event.values[1], this);
			} else {
				event.values[0] = this.x;
				event.values[1] = this.y;
			}
		}
	}
}
