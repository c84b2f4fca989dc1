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

	public Command(int code) {
		this.code = code;
		this.type = code;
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

	public void start() {
		this.resetMode();
		this.setupLayout();
	}
}
