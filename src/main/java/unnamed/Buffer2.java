/*
 * Steps progress toward ActionProcessor's target by a shrinking share on each run, reporting each
 * step to Engine.setValue as a negated amount shifted by offset; finish reports what is left and
 * resets progress to 0.
 */
package unnamed;

public final class Buffer2 extends BaseAction {
    public int offset;
    public int step;
    public int[] history;
    public int progress;
    public int limit;
    public int mode;

    public Buffer2() {
        history = null;
        offset = 25000;
        history = new int[5];
        limit = 9;

        // fill the 5-slot history with zeros
        int fill_slot = 0;
        do {
            this.history[fill_slot] = 0;
            fill_slot++;
        } while (fill_slot < 5);
    }

    // Each call moves the progress 1/(10 - speed) of the remaining way
    // toward the target.
    public final void run() {
        Engine.setValue(ActionProcessor.getStart(this) + offset, this);

        int gap = ActionProcessor.getTarget(this) - progress;

        int threshold = 10 - Engine.getSettings().scroll.speed;
        // Example: target 100, progress 0, speed 5 gives 100 / 5 = 20; speed must stay below 10 or
        // the divisor is zero or negative.
        int inc = gap / threshold;

        progress += inc;

        Engine.setValue(-inc + offset, this);
    }

    public final void finish() {
        Engine.setValue(-(ActionProcessor.getTarget(this) - progress) + offset, this);
        progress = 0;
    }
}
