package unnamed;

/**
 * The option list under the name the screens use for it (a GameMenu of the same kind). As the
 * scene root it carries the game data (data, the same object as script).
 */
public class ListBox extends GameMenu {
	public GameMidlet data;
	/** Set by the list layout when all entries fit without scrolling. */
	public boolean fits;

	public ListBox(int kind) {
		super(kind);
		this.data = this.script;
	}

	public boolean handle(Block source, int command, int value) {
		return this.handleCommand(source, command, value);
	}

	/**
	 * Takes the list off the screen with nothing selected.
	 */
	public void close() {
		this.selectedIndex = -1;
		this.setParent((Container) null);
	}
}
