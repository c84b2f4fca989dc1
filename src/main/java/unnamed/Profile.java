package unnamed;

/**
 * The command (game stage) the active player runs, with what the screens read of it: its state
 * number (19: the state in which a dismissed hint silences the screen), its stage (0: the first),
 * whether its game was loaded (loadState 0: not yet, so the screen's icons are refreshed) and
 * the difficulty (0: easy).
 */
public class Profile extends Command {
    /**
     * 19 is the state where a dismissed hint silences the screen.
     */
    public int state;
    public int stage;
    /**
     * 0 means not loaded yet, and the screen then refreshes its icons.
     */
    public int loaded;
    public int level;

    public Profile(int code) {
        super(code);
    }

    public int getState() {
        return this.state;
    }

    public int getStage() {
        return this.stage;
    }

    public int loadState() {
        return this.loaded;
    }

    public int difficulty() {
        return this.level;
    }
}
