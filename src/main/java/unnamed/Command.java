package unnamed;

/**
 * A game command or stage, chosen by its number (code; type is the same number under the name
 * other helpers read). The task that runs it is owner; player is the player it acts for.
 * start() sets the screen mode for the command and lays the screen out; subclasses such as
 * StageConfig give their own kind, mode and layout.
 */
public class Command {
	public int code;
	public int type;
	public Task owner;
	public GameMidlet player;
	/**
	 * The command's plan under the name the command dispatcher writes through
	 * (command.plan.state.mode): the command itself, whose state is the screen it runs on.
	 * A mode written there is handed to the screen as its pending state once resetMode returns.
	 */
	public Command plan;
	public GameScreen state;
	/** The area of the screen control the command opens (setArea). */
	public short left;
	public short top;
	public short width;
	public short height;

	public Command(int code) {
		this.code = code;
		this.type = code;
		this.plan = this;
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
		return (byte) this.code;
	}

	public byte getKind() {
		return (byte) this.code;
	}

	public byte getSubKind() {
		return 0;
	}

	/**
	 * Sets the screen mode this command stands for.
	 */
	public void resetMode() {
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
	 * The screen the command runs on: its task's screen, else the screen that shows the current
	 * scene root (Panel.owner).
	 */
	public GameScreen getTargetScreen() {
		if (this.owner != null && this.owner.screen != null) {
			return this.owner.screen;
		}
		GameMenu current = CityFileWriter.gameState != null ? CityFileWriter.gameState.currentScreen : null;
		return current != null ? ((Panel) current).owner : null;
	}

	/**
	 * Sets the screen mode the command stands for: resetMode() writes it to the screen's mode
	 * (13 = none; through plan.state for the dispatcher), and from there it becomes the screen's
	 * pending state, applied on the screen's next tick.
	 */
	public final void applyMode() {
		GameScreen screen = this.getTargetScreen();
		this.state = screen;
		if (screen != null) {
			screen.mode = 13;
		}
		this.resetMode();
		if (screen != null && screen.mode != 13) {
			screen.pendingState = (byte) screen.mode;
			screen.mode = 13;
		}
	}

	public void start() {
		this.applyMode();
		this.setupLayout();
	}
}
