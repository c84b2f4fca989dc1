package unnamed;

/**
 * Runs a layout change on a target as one step: start takes the target and holds its redraws,
 * finish lets it redraw once with the change in place. Kind 1 animators are made stopped.
 */
public final class Animator {
    public byte kind;
    public Block target;
    public boolean running;

    public Animator(byte kind) {
        this.kind = kind;
        this.running = false;
    }

    public final void start(Block target) {
        this.target = target;
        this.running = true;
    }

    public final void finish() {
        this.running = false;
        if (this.target != null) {
            this.target.invalidate();
            this.target = null;
        }
    }

    /**
     * Ends the run without the redraw finish makes: the target is dropped as it is.
     */
    public final void stop() {
        this.running = false;
        this.target = null;
    }

    public final void setRunning(boolean running) {
        this.running = running;
    }
}
