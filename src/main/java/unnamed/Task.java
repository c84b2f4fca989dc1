package unnamed;

public final class Task extends EventBase {
    public short kind;
    public GameScreen screen;
    public int elapsed;
    public boolean finished;
    public int repeat;

    public int target;

    public SeqState sequence;

    public ScreenControl control;
    public ScreenControl nextControl;

    public Task(GameScreen screen, int target) {
        this.kind = (short) 1;
        this.screen = screen;
        this.elapsed = 0;
        this.repeat = 3;
        this.target = target;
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
                if (Engine.isActive(ActionProcessor.getSequence())) {
                    this.sequence = ActionProcessor.getSequence();
                }
                break;

            default:
                this.screen = screen;
                this.elapsed = 0;
                this.repeat = 3;
                break;
        }
    }
}
