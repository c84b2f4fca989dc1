package unnamed;

public class Task extends EventBase {
    public short kind;
    public GameScreen screen;
    public int elapsed;
    public boolean finished;
    public int repeat;

    public Container target;
    // The id of what a prompt task acts on (the node above is what a task moves).
    public int targetId;

    public SeqState sequence;

    public ScreenControl control;
    public ScreenControl nextControl;

    public Task(GameScreen screen, int target) {
        this.kind = (short) 1;
        this.screen = screen;
        this.elapsed = 0;
        this.repeat = 3;
        this.targetId = target;
    }

    public Task(int kind) {
        this.kind = (short) kind;
        this.elapsed = 0;
        this.repeat = 3;
    }

    public Task(GameScreen screen, int kind, byte flag) {
        this.kind = (short) kind;

        switch (kind) {
            case 2:
            case 3:
            case 5:
            case 6:
                this.screen = screen;
                this.elapsed = 0;
                this.repeat = 3;
                break;

            case 4:
                this.screen = screen;
                this.elapsed = 0;
                this.repeat = 3;
                if (Engine.isActive(ActionProcessor.getPaletteState())) {
                    this.sequence = ActionProcessor.getPaletteState();
                }
                break;

            default:
                this.screen = screen;
                this.elapsed = 0;
                this.repeat = 3;
                break;
        }
    }

    /**
     * Events that reach a task outside its own stages go to its screen: a key press (event 1)
     * is handled as that screen's key.
     */
    public final void handleEvent(int keyCode, int event) {
        if (event == 1 && this.screen != null) {
            this.screen.handleKey(keyCode);
        }
    }

    /**
     * The stored result for an index after the given number of turns; 0 where none is stored.
     */
    public final int lookup(byte index, int turns) {
        if (this.results == null || index < 0 || index >= this.results.length) {
            return 0;
        }
        byte[] row = this.results[index];
        if (row == null || turns < 0 || turns >= row.length) {
            return 0;
        }
        return row[turns];
    }
}
