package unnamed;

/**
 * The option list under the name the screens use for it (a GameMenu of the same kind). As the
 * scene root it carries the game data (data, the same object as script).
 */
public class ListBox extends GameMenu {
	public GameMidlet data;
	/** Set by the list layout when all entries fit without scrolling. */
	public boolean fits;
	/**
	 * The game data of the scene root under the name the city code reads it by (the same object
	 * as data and script).
	 */
	public GameMidlet content;
	/**
	 * selectedIndex under the names the screens read: selection (GameScreen) and host (the
	 * option checks); copied whenever the list updates, draws or takes an event, so a handler
	 * that the list's own event reaches sees the new selection.
	 */
	public int selection;
	public int host;
	/**
	 * A rewind request for a marquee list (kind 5): the scroll distance to restart from (0 = the
	 * start); the next update applies it and sets it back to -1.
	 */
	public int offset = -1;

	public ListBox(int kind) {
		super(kind);
		// These are copied after super(kind), so they take the script the GameMenu constructor
		// left. A later change to script does not reach them.
		this.data = this.script;
		this.content = this.script;
		// Makes selection and host match selectedIndex from the start.
		this.syncNames();
	}

	public void syncNames() {
		super.syncNames();
		this.selection = this.selectedIndex;
		this.host = this.selectedIndex;
	}

	/**
	 * Applies a pending rewind (offset): the marquee starts its run again from that distance.
	 */
	public void applyRewind() {
		// -1 means no request. 0 is a real rewind to the start.
		if (this.offset >= 0) {
			this.velocity = this.offset;
			this.offset = -1;
			this.invalidate();
		}
	}

	public boolean handle(Block source, int command, int value) {
		boolean handled = this.handleCommand(source, command, value);
		// the selection the event left is read under the screens' names from here on
		this.syncNames();
		return handled;
	}

	/**
	 * Takes the list off the screen with nothing selected.
	 */
	public void close() {
		// The index is cleared before the list is detached. selection and host keep their old
		// value until the next syncNames.
		this.selectedIndex = -1;
		this.setParent((Container) null);
	}
}
