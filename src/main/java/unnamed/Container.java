package unnamed;

/**
 * A node with children: a singly linked list from head to tail through Block.next, drawn in list
 * order (the tail on top) and scrolled by offsetX/offsetY. Children's coordinates are relative
 * to the container's top-left corner minus the scroll offset.
 */
public class Container extends Widget {
	public Block head;
	public Block tail;
	/**
	 * The ends of the Box list of CityFileWriter's appendChild/findPrevious (first-commit helpers
	 * nothing calls; see Box.next). The children are head/tail.
	 */
	public Box first;
	public Box last;
	public short offsetX;
	public short offsetY;
	/**
	 * The scroll offset under the names the position helpers read (CityFileWriter's walk to
	 * screen coordinates): mirrors of offsetX/offsetY, refreshed by setScroll, every update and
	 * every draw, so code that writes offsetX/offsetY directly is seen by the next frame.
	 */
	public short scrollX;
	public short scrollY;
	public byte kind;
	/**
	 * The kind under GameScreen's name (it only reads it); set with kind when loading and copied
	 * from kind on every update and draw (so a kind set later by the panel code shows too).
	 */
	public byte role;
	/** When set, children are clipped to the container's bounds. */
	public boolean clip;
	/** The text a titled container shows (a Label's text; null for other containers). */
	public Font text;
	/**
	 * kind under the name the option and layout code compares it by (the same byte, set with
	 * kind and role by load).
	 */
	public byte type;
	/** Set while a fold-out container (an expandable panel) is folded out. */
	public boolean expanded;

	/**
	 * Appends a child at the tail; the child's parent field is set by the caller (setParent).
	 */
	public void append(Block child) {
		// next is cleared so a node taken from another list does not bring its old followers
		// along; the child must not already be in this list.
		child.next = null;
		if (this.tail == null) {
			this.head = child;
		} else {
			this.tail.next = child;
		}
		this.tail = child;
	}

	/**
	 * Removes a child from the list without touching its parent field; unknown nodes are ignored.
	 */
	public void unlink(Block child) {
		Block previous = null;
		for (Block b = this.head; b != null; b = b.next) {
			if (b == child) {
				if (previous == null) {
					this.head = b.next;
				} else {
					previous.next = b.next;
				}
				// Removing the last node moves tail back to the node before it, or to null when
				// the list empties.
				if (this.tail == b) {
					this.tail = previous;
				}
				b.next = null;
				return;
			}
			previous = b;
		}
	}

	/**
	 * Detaches every child and then attaches the given one (none when null).
	 */
	public void setChild(Block child) {
		// The loop ends only because setParent(null) takes the head out of this list.
		while (this.head != null) {
			this.head.setParent((Container) null);
		}
		if (child != null) {
			child.setParent(this);
		}
	}

	/**
	 * Scrolls the children so that child number index starts at the top edge (vertical) or the
	 * left edge; bar is the screen's soft-key bar, which the scroll leaves as it is.
	 */
	public void scroll(int index, boolean vertical, Scrollable bar) {
		Block b = this.head;
		// index 2 stops at the third child; an index past the end leaves the scroll unchanged.
		for (int i = 0; i < index && b != null; i++) {
			b = b.next;
		}
		if (b == null) {
			return;
		}
		if (vertical) {
			// Child positions are in this container's coordinates, so scrolling to b.y puts the
			// child's top at the edge.
			this.setScroll(this.offsetX, b.y);
		} else {
			this.setScroll(b.x, this.offsetY);
		}
	}

	/**
	 * Scrolls the children to the offset (x, y) and marks the container for redrawing.
	 */
	public void setScroll(int x, int y) {
		// Only a real change marks the container for redrawing; the mirror fields are synced every
		// time.
		if (this.offsetX != x || this.offsetY != y) {
			this.offsetX = (short) x;
			this.offsetY = (short) y;
			this.invalidate();
		}
		this.syncScroll();
	}

	/**
	 * Copies offsetX/offsetY into their other names (scrollX/scrollY and Block.offset).
	 */
	public final void syncScroll() {
		this.scrollX = this.offsetX;
		this.scrollY = this.offsetY;
		this.offset = this.offsetY;
		this.role = this.kind;
		this.type = this.kind;
	}

	/**
	 * Attaches a node as the last child (setParent: the old and the new area are redrawn).
	 */
	public void add(Block item) {
		item.setParent(this);
	}

	public int childCount() {
		int n = 0;
		for (Block b = this.head; b != null; b = b.next) {
			n++;
		}
		return n;
	}

	/**
	 * Reads the node fields, the kind byte and then the children: a count followed by that many
	 * node values (each with its type byte).
	 */
	public void load(ScriptContext context) {
		super.load(context);
		this.kind = CityFileWriter.readByte(context.input);
		this.role = this.kind;
		this.type = this.kind;
		// A count of 0 leaves the children list as it was.
		int count = CityFileWriter.readVarShort(context);
		for (int i = 0; i < count; i++) {
			Block child = (Block) CityFileWriter.readValue((byte) 67, true, context);
			// Linked directly: nothing is on screen while a layout loads, so no area is marked. A
			// node that an earlier copy of the layout held (an entry a dependency shares with it)
			// moves to this copy.
			if (child != null && child.parent != this) {
				if (child.parent != null) {
					child.parent.unlink(child);
				}
				child.parent = this;
				child.parentContainer = this;
				this.append(child);
			}
		}
	}

	/**
	 * Draws the own content, then the visible children shifted to this container's origin.
	 */
	public void draw(PolyData g) {
		this.syncScroll();
		super.draw(g);
		short ox = g.offsetX;
		short oy = g.offsetY;
		// The clip in force is saved here and put back after the children are drawn.
		short clipX = (short) (g.maxX - ox);
		short clipY = (short) (g.maxY - oy);
		short clipWidth = g.minX;
		short clipHeight = g.minY;
		if (this.clip) {
			// The clip fields are in screen coordinates (offset plus relative), as in GameMenu.draw.
			int left = this.x > clipX ? this.x : clipX;
			int top = this.y > clipY ? this.y : clipY;
			int right = this.x + this.width < clipX + clipWidth ? this.x + this.width : clipX + clipWidth;
			int bottom = this.y + this.height < clipY + clipHeight ? this.y + this.height : clipY + clipHeight;
			// An empty intersection skips the children too; g has not been changed yet, so nothing
			// needs restoring.
			if (right <= left || bottom <= top) {
				return;
			}
			CityFileWriter.drawAt((short) left, (short) top, (short) (right - left), (short) (bottom - top), g);
		}
		// Children draw from this origin minus the scroll: ox 5, x 20 and offsetX 8 give 17.
		g.offsetX = (short) (ox + this.x - this.offsetX);
		g.offsetY = (short) (oy + this.y - this.offsetY);
		ActionProcessor.drawNodes(g, this);
		g.offsetX = ox;
		g.offsetY = oy;
		if (this.clip) {
			CityFileWriter.drawAt(clipX, clipY, clipWidth, clipHeight, g);
		}
	}

	public void update(int time, int delta) {
		this.syncScroll();
		Block b = this.head;
		while (b != null) {
			// The next link is read first, so a child may detach itself during its update.
			Block following = b.next;
			b.update(time, delta);
			b = following;
		}
	}

	/**
	 * The topmost visible child under the point (later children lie on top), else this node
	 * itself when the point is inside it.
	 */
	public Block findTarget(short x, short y) {
		// An invisible container hides its children from hits as well.
		if (!this.visible || !this.contains(x, y)) {
			return null;
		}
		// The point is moved into child coordinates in the same way draw moves the origin.
		short cx = (short) (x - this.x + this.offsetX);
		short cy = (short) (y - this.y + this.offsetY);
		Block found = null;
		for (Block b = this.head; b != null; b = b.next) {
			Block hit = b.findTarget(cx, cy);
			if (hit != null) {
				found = hit;
			}
		}
		return found != null ? found : this;
	}

	/**
	 * The focused (or focusable) child's active node, or this container when no child has the
	 * focus.
	 */
	public Block getActiveChild() {
		for (Block b = this.head; b != null; b = b.next) {
			// The first visible focused or focusable child wins, and the search goes down through
			// it.
			if ((b.focused || b.focusable) && b.visible) {
				return b.getActiveChild();
			}
		}
		return this;
	}

	// The values the node carries for the actors placed in it (CityFileWriter.hasSubEntry: an
	// actor has a sub entry while its parent still holds a nonzero value); null for plain nodes.
	public IntList values;
}
