package unnamed;

public final class MenuBoard extends Reader {
	public Container container;
	public Dispatcher layout;
	public StoreInfo[] entries;
	public ActorNode label;
	public ActorNode caption;
	public Cursor3 source;
	public Block focus;
	public Cursor3 sink;
	public ScriptContext context;
	// The twelve entries under the name the board layout reads them by (the same array).
	public StoreInfo[] tiles;
	// The resource of the launcher the board opened (released when the board is reset) and the
	// picture taken of the board (dropped with it).
	public Transaction launcher;
	public Image2 snapshot;

	/**
	 * Always holds twelve empty slots after construction, never null.
	 */
	public MenuBoard() {
		this.entries = null;
		this.entries = new StoreInfo[12];
		this.tiles = this.entries;
	}
}
