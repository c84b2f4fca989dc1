package unnamed;

/**
 * Root of the scene graph. Every node has bounds relative to its parent container (x, y, width,
 * height), a link to its next sibling, and visibility, enabled and focus flags. Nodes with
 * children are Containers; Widget, Box, Container, Entity and the widget names below them are
 * one chain, so each node is also a Block.
 */
public class Block {
	public short x;
	public short y;
	public short width;
	public short height;
	public Container parent;
	public Block next;
	public boolean visible = true;
	public boolean enabled = true;
	public boolean focusable;
	public boolean focused;
	public boolean selected;
	public boolean dirty;
	public boolean flipX;
	public Block anchor;
	/**
	 * The position under the names the hit tests and placements read (x and y mirrored): set
	 * with x/y by load, moved() (ActionProcessor.setPosition) and recalculate() (setBounds).
	 */
	public short left;
	public short top;
	/** The bounds again under the names the sprite nodes draw with (set with left/top). */
	public short posX;
	public short posY;
	public short sizeW;
	public short sizeH;
	/** parent under the name the menu code reads it by (set by setParent and by loading). */
	public Container parentContainer;
	/** The position the layout stream gave the node (readBlock); rows are placed from it. */
	public short baseX;
	public short baseY;
	/** Stream flags of readBlock: bit 0 active, bit 1 marked (the pursuit's group members). */
	public boolean active = true;
	public boolean marked;
	/** Set once the node was taken down (disposeControl): it draws nothing and takes no events. */
	public boolean disposed;
	/**
	 * The vertical scroll offset of the node's content (a Container's offsetY, mirrored here for
	 * the code that reads it on plain nodes); 0 for nodes that do not scroll.
	 */
	public short offset;
	/**
	 * The node this one works for (setOwner: a status panel's title and background belong to
	 * the panel): while the node is not attached, the events it does not use go to it.
	 */
	public Block ownerNode;
	/**
	 * The node this one acts on: for a menu or the scene root the node that takes the keys
	 * (CityFileWriter.handleKey, the selection code), for a slot widget the node it fills (a
	 * slot is filled while its target is active), for a cursor's owner the node it redraws.
	 */
	public Block target;

	/**
	 * Stream layout of a node: x, y, width, height as variable-length shorts, then a flag byte
	 * (bit 0 visible, bit 1 focusable). Subclasses read their own fields after this.
	 */
	public void load(ScriptContext context) {
		this.loadNode(context);
	}

	/**
	 * The node fields of the stream alone (load without what subclasses read after them).
	 */
	public final void loadNode(ScriptContext context) {
		this.x = CityFileWriter.readVarShort(context);
		this.y = CityFileWriter.readVarShort(context);
		this.width = CityFileWriter.readVarShort(context);
		this.height = CityFileWriter.readVarShort(context);
		// Rows are placed from the streamed position, which later moves do not change.
		this.baseX = this.x;
		this.baseY = this.y;
		// Refreshes the mirrored names straight after reading, so left/top and posX/posY match
		// x/y.
		this.syncPosition();
		byte flags = CityFileWriter.readByte(context.input);
		this.visible = (flags & 1) != 0;
		this.focusable = (flags & 2) != 0;
	}

	/**
	 * Draws the node at its position shifted by the draw state's offset. A plain node draws
	 * nothing; containers draw their children and subclasses their content.
	 */
	public void draw(PolyData g) {
		// A disposed node draws nothing, and neither do its subclasses that call up here.
		if (this.disposed) {
			return;
		}
		if (g instanceof ScreenBuffer) {
			this.paint((ScreenBuffer) g);
		}
	}

	/**
	 * The draw pass under its other name (Widget2 overrides it and calls it back); draw() lands
	 * here when the draw state is a ScreenBuffer.
	 */
	public void paint(ScreenBuffer buf) {
	}

	/**
	 * Time step: time is the current clock and delta the milliseconds since the last step.
	 */
	public void update(int time, int delta) {
	}

	/**
	 * Offers a command to this node alone; returns true when the node used it. Plain nodes use
	 * none.
	 */
	public boolean handleCommand(Block source, int command, int value) {
		return false;
	}

	/**
	 * An event arriving at this node: the node's own command handling first, then the event
	 * bubbles up to the parent until someone handles it (a node without parent hands it to its
	 * owner node, if any).
	 */
	public boolean handleEvent(Block source, int command, int value) {
		if (this.disposed) {
			return false;
		}
		if (this.handleCommand(source, command, value)) {
			return true;
		}
		if (this.parent != null) {
			return this.parent.handleEvent(source, command, value);
		}
		// Only a node with no parent reaches its owner; the check against this stops a node that
		// owns itself from calling itself without end.
		return this.ownerNode != null && this.ownerNode != this && this.ownerNode.handleEvent(source, command, value);
	}

	/**
	 * The event chain's first try (CityFileWriter.dispatchAll): the node's own handling.
	 */
	public boolean handle(Block source, int command, int value) {
		return !this.disposed && this.handleCommand(source, command, value);
	}

	/**
	 * The event chain's second try: the node's active child (the focused one below it) gets the
	 * event when it is another node than this one.
	 */
	public boolean handleFallback(Block source, int command, int value) {
		if (this.disposed) {
			return false;
		}
		Block child = this.getActiveChild();
		// A plain node is its own active child; skipping it keeps the node from handling the same
		// event twice.
		return child != null && child != this && child.handleCommand(source, command, value);
	}

	/**
	 * Key input routed to the focused node: pressed is false for a release. Plain nodes send the
	 * key as event -120 (key down) or -121 (key up), the codes the key router
	 * (CityFileWriter.handleKey) sends and the option menus react to.
	 */
	public boolean handleKey(boolean pressed, int keyCode) {
		return this.handleEvent(this, pressed ? -120 : -121, keyCode);
	}

	/**
	 * The node that receives input below this one; a plain node is its own active child.
	 */
	public Block getActiveChild() {
		return this;
	}

	/**
	 * The topmost visible node under the point (x, y), given in the parent's coordinates, or null.
	 */
	public Block findTarget(short x, short y) {
		if (this.visible && this.contains(x, y)) {
			return this;
		}
		return null;
	}

	/**
	 * Whether the node takes part on screen: visible, enabled and not taken down.
	 */
	public boolean isActive() {
		return this.visible && this.enabled && !this.disposed;
	}

	public boolean contains(int px, int py) {
		// Right and bottom edges are excluded: a node at x 10 with width 5 takes 10 to 14, and a
		// width of 0 takes nothing.
		return px >= this.x && py >= this.y && px < this.x + this.width && py < this.y + this.height;
	}

	/**
	 * Moves the node under another container (appended as the last child), or detaches it when
	 * parent is null. The old and the new area are marked dirty.
	 */
	public void setParent(Container parent) {
		// Setting the same parent again does nothing, so the node keeps its place among its
		// siblings and no area is marked.
		if (this.parent == parent) {
			return;
		}
		// Marks the old area while the node still sits in it; the second call marks the new one.
		ActionProcessor.updateBounds(this);
		Container old = this.parent;
		if (old != null) {
			old.unlink(this);
		}
		// The old sibling link is cleared before appending, so the node does not drag its former
		// siblings into the new container.
		this.next = null;
		this.parent = parent;
		this.parentContainer = parent;
		if (parent != null) {
			parent.append(this);
		}
		ActionProcessor.updateBounds(this);
	}

	/**
	 * Events go to the owner only while the node has no parent.
	 */
	public void setOwner(Block owner) {
		this.ownerNode = owner;
	}

	/**
	 * Shows the node in a container of the screen (the scene code loads its menus into the
	 * screen's progress bar and caption this way; release() takes them out again).
	 */
	public void load(Container parent) {
		this.setParent(parent);
	}

	public void attach(Container parent) {
		this.setParent(parent);
	}

	public void bindTo(Container parent) {
		this.setParent(parent);
	}

	public void attachTo(Container parent) {
		this.setParent(parent);
	}

	public void dismiss() {
		this.setParent((Container) null);
	}

	public void moveTo(int x, int y) {
		ActionProcessor.setPosition((short) x, (short) y, this);
	}

	public void setFocused(boolean focused) {
		if (this.focused != focused) {
			this.focused = focused;
			this.invalidate();
		}
	}

	public void setEnabled(boolean enabled) {
		if (this.enabled != enabled) {
			this.enabled = enabled;
			this.invalidate();
		}
	}

	/**
	 * Marks the node's screen area for redrawing.
	 */
	public void invalidate() {
		this.dirty = true;
		ActionProcessor.updateBounds(this);
	}

	public void layout() {
		this.recalculate();
	}

	/**
	 * Hooks run after the position, the size or the visibility changed.
	 */
	public void moved() {
		this.syncPosition();
	}

	public void recalculate() {
		this.syncPosition();
	}

	/**
	 * Copies x/y/width/height and parent into their other names (left/top, posX/posY/sizeW/sizeH,
	 * parentContainer); subclasses that override moved() or recalculate() call it too.
	 */
	public final void syncPosition() {
		this.left = this.x;
		this.top = this.y;
		this.posX = this.x;
		this.posY = this.y;
		this.sizeW = this.width;
		this.sizeH = this.height;
		this.parentContainer = this.parent;
	}

	/**
	 * After the visibility changed (ActionProcessor.setNodeEnabled, which marks the area): the
	 * node is redrawn; a hidden node loses the focus.
	 */
	public void visibilityChanged() {
		this.dirty = true;
		// A hidden node cannot keep the focus; a visible one keeps it.
		if (!this.visible && this.focused) {
			this.focused = false;
		}
	}

	/**
	 * Back to the state after loading: no focus, no pressed look.
	 */
	public void reset() {
		this.focused = false;
		this.selected = false;
		// Marks the area so the unfocused, unpressed look is drawn.
		this.invalidate();
	}

	public void refresh() {
		this.recalculate();
		this.invalidate();
	}

	/**
	 * Removes the node from the scene and drops its links.
	 */
	public void release() {
		// Detaching first marks the area the node leaves; anchor is dropped after that.
		this.setParent((Container) null);
		this.anchor = null;
	}
}
