package unnamed;

/**
 * A game command or stage, chosen by its number (code; type is the same number under the name
 * other helpers read). The task that runs it is owner; player is the player it acts for.
 * start() sets the game mode for the command and lays the screen out; subclasses such as
 * StageConfig give their own kind, mode and layout. A screen's soft-key commands are also
 * Commands, so the command is a SaveFile (marker, element) as the soft-key code reads it.
 */
public class Command extends SaveFile {
	public int code;
	public int type;
	/** The command's kind (getKind(): the code for plain commands, StageConfig 14). */
	public byte kind;
	public Task owner;
	public GameMidlet player;
	/**
	 * The player record whose session the command changes (the dispatcher writes the new game
	 * mode to plan.state.mode): player when it is set, else the current session's player.
	 */
	public GameMidlet plan;
	/** The area of the screen control the command opens (setArea). */
	public short left;
	public short top;
	public short width;
	public short height;

	public Command(int code) {
		this.code = code;
		this.type = code;
		// A virtual call in the constructor: a subclass's getKind runs before that subclass's own
		// fields are set.
		this.kind = this.getKind();
		// plan is taken at construction; it is null while there is no game state, no current
		// screen or no session.
		this.plan = currentPlayer();
	}

	private static GameMidlet currentPlayer() {
		GameMenu current = CityFileWriter.gameState != null ? CityFileWriter.gameState.currentScreen : null;
		return current != null && current.session != null ? current.session.player : null;
	}

	/**
	 * Points plan at the player the command acts for (player, else the current session's).
	 */
	public final void bindPlan() {
		if (this.player != null) {
			this.plan = this.player;
		} else if (this.plan == null) {
			this.plan = currentPlayer();
		}
	}

	public void setArea(int left, int top, int width, int height) {
		this.left = (short) left;
		this.top = (short) top;
		this.width = (short) width;
		this.height = (short) height;
	}

	public short getLeft() {
		return this.left;
	}

	public short getTop() {
		return this.top;
	}

	public short getWidth() {
		return this.width;
	}

	public short getHeight() {
		return this.height;
	}

	/**
	 * The command's number as the byte a save keeps (CityFileWriter's route save).
	 */
	public byte code() {
		// Only the low 8 bits are kept: code 300 saves as 44.
		return (byte) this.code;
	}

	public byte getKind() {
		return (byte) this.code;
	}

	public byte getSubKind() {
		return 0;
	}

	/**
	 * Sets the game mode this command stands for (CityFileWriter.dispatchCommand writes it to
	 * the session state of plan).
	 */
	public void resetMode() {
		this.bindPlan();
		CityFileWriter.dispatchCommand(this);
	}

	public int computeHash() {
		return this.code;
	}

	public int getPriority() {
		return 0;
	}

	/**
	 * Packed id of the layout resource the command needs (0 = none).
	 */
	public int getMask() {
		return 0;
	}

	public int getLimit() {
		return 0;
	}

	/**
	 * Prepares the screen for the command; the plain command only has it redrawn.
	 */
	public void setupLayout() {
		CityFileWriter.getScreen().dirty = true;
	}

	/**
	 * Sets the game mode the command stands for (resetMode) for its player.
	 */
	public final void applyMode() {
		this.bindPlan();
		this.resetMode();
	}

	public void start() {
		// The mode is set before the layout, so setupLayout sees the new mode.
		this.applyMode();
		this.setupLayout();
	}
}
