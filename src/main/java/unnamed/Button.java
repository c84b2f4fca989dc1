package unnamed;

/**
 * A selectable option (the node layout type 97 builds, as Element): a container of its label and
 * icon with a key code reported when it is chosen, a pressed look (its content shifted one
 * pixel) and a target that takes the focus when it is activated.
 */
public class Button extends Entity {
	public short keyCode;
	/**
	 * The code under GameScreen's name: loaded with keyCode; GameScreen sets and reads it. A new
	 * value in either name is copied to the other before the option reports or draws (syncCode),
	 * so GameScreen's codes are the ones the menus match keys against.
	 */
	public short action;
	private short syncedCode;
	public boolean selectable = true;
	public boolean hidden;
	public boolean pressed;
	public Block focusTarget;
	/** A toggle option's state (CityFileWriter.setToggleState sets it and reports -127). */
	public boolean checked;
	/**
	 * Set while the option is armed: chosen once and waiting for its target (the city screen's
	 * cursor button applies its entity state on the next tap while it is set).
	 */
	public boolean flag;
	/** The move the option stands for (the city screen's cursor button), or null. */
	public Move move;
	/** The number shown with the option (0 = none) and the id of the item it selects. */
	public int count;
	public int itemId;
	/** The value the option stands for (the option checks test it): its key code when loaded. */
	public int value;
	/**
	 * The stream an effect is parsed from when the option is a control's source (SaveFile.element:
	 * ActionProcessor.readBlock/rebuildEffect): input and the position reading starts at (offset,
	 * rewound to 0 before the effect is parsed again).
	 */
	public Mode input;
	public int offset;

	/**
	 * Stream layout after the container fields: the key code and a flag byte (bit 0 selectable,
	 * bit 1 hidden).
	 */
	public void load(ScriptContext context) {
		super.load(context);
		this.keyCode = CityFileWriter.readVarShort(context);
		// action, syncedCode and value all start from the loaded code, so syncCode sees no change
		// at first.
		this.action = this.keyCode;
		this.syncedCode = this.keyCode;
		this.value = this.keyCode;
		byte flags = CityFileWriter.readByte(context.input);
		this.selectable = (flags & 1) != 0;
		this.hidden = (flags & 2) != 0;
	}

	/**
	 * Sets the pressed look; the option menus set it while the key that hit the option is down
	 * (events -120/-119) and clear it when the key goes up (-121).
	 */
	public final void syncCode() {
		// When both names changed since the last sync, action wins and keyCode is overwritten.
		if (this.action != this.syncedCode) {
			this.keyCode = this.action;
		} else if (this.keyCode != this.syncedCode) {
			this.action = this.keyCode;
		}
		this.syncedCode = this.keyCode;
	}

	public void update(int time, int delta) {
		this.syncCode();
		super.update(time, delta);
	}

	/**
	 * Redraws only when the pressed state actually changes.
	 */
	public void setPressed(boolean pressed) {
		if (this.pressed != pressed) {
			this.pressed = pressed;
			this.invalidate();
		}
	}

	public void setActive(boolean active) {
		this.setEnabled(active);
	}

	public void draw(PolyData g) {
		this.syncCode();
		// the option's highlight, a frame as its first child, shows while the option is selected
		if (this.head instanceof Frame) {
			this.head.visible = this.selected;
		}
		if (this.pressed) {
			// The one-pixel shift is undone after drawing, so the nodes drawn afterwards are not
			// moved.
			g.offsetX++;
			g.offsetY++;
			super.draw(g);
			g.offsetX--;
			g.offsetY--;
		} else {
			super.draw(g);
		}
	}

	/**
	 * The keys of an option that hands the focus on go where its focusTarget's go (a catalogue
	 * page to its soft-key list), and to the selected entry where the target is an entry of a list
	 * (an open folder).
	 */
	public Block getActiveChild() {
		if (this.focusTarget == null) {
			return super.getActiveChild();
		}
		// When the target is an entry of a list, the list's own active child (its selected entry)
		// takes the keys.
		Block target = this.focusTarget.parent instanceof GameMenu ? this.focusTarget.parent : this.focusTarget;
		return target.getActiveChild();
	}

	/**
	 * The fire key (5 in the key map) going up on an enabled option reports the option to its
	 * list as pressed (event -124 with 1, the one the option menus select by, as setToggleState
	 * reports a toggle; the lists around that list do not take it for one of theirs) and hands the
	 * focus to focusTarget; the key is used.
	 */
	public boolean handleCommand(Block source, int command, int value) {
		this.syncCode();
		// Only the release of fire counts, and each release toggles flag.
		if (command == -121 && value == 5 && this.enabled && !this.hidden) {
			this.flag = !this.flag;
			if (this.focusTarget != null) {
				this.setFocused(false);
				this.focusTarget.setFocused(true);
			}
			// Returns false, so the key is not used, when no list surrounds the option.
			return this.report(1);
		}
		// called as handleEvent(-118) from CityMidlet's pointer release over the option: a tap
		// reports it as fire does (-124), with 1 (chosen, the screen opens it) when it already is
		// its list's selection, else 0 (the list only selects it)
		if (command == -118 && this.enabled && !this.hidden) {
			return this.report(this.selected ? 1 : 0);
		}
		return false;
	}

	// The report goes to the option's own list, the nearest one around it; false without one.
	private boolean report(int value) {
		Container list = this.parent;
		// Climbs past plain containers to the nearest GameMenu.
		while (list != null && !(list instanceof GameMenu)) {
			list = list.parent;
		}
		if (list != null) {
			list.handleCommand(this, -124, value);
		}
		return list != null;
	}
}
