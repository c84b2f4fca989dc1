package unnamed;

/**
 * A picture panel that also keeps gauge entries for the values it shows; entry 0 is the main
 * value.
 */
public final class Event2 extends Bitmap2 {
    public Gauge[] entries;

    public Event2() {
        // A single slot, left null; entry 0 has to be set before it is read.
        this.entries = new Gauge[1];
    }

    // called as view.renderer.flush() from ActionProcessor.handleAction once the old cursor
    // graphic was dropped: the panel is drawn again.
    public final void flush() {
        // Recomputes the panel's bounds so the panel is drawn again.
        ActionProcessor.updateBounds(this);
    }
}
