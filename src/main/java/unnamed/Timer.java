package unnamed;

/**
 * A count-up timer: advance adds elapsed time while it runs; at duration it stops and phase
 * counts one more completed run. A timer can carry a child timer (ActionProcessor.initTimer) and
 * points to the timer now running in its chain (current, itself unless set otherwise).
 */
public class Timer {
    public boolean running;
    public int elapsed;
    public int duration;
    public int phase;
    public int speed = 1;
    public Timer child;
    public Timer current;

    public Timer(boolean running) {
        this.running = running;
        this.current = this;
    }

    public void advance(int delta) {
        // A finished timer (elapsed at duration) takes no more time, and a duration of 0 never
        // counts a phase.
        if (this.elapsed < this.duration) {
            this.elapsed += delta;
            if (this.elapsed >= this.duration) {
                // Clamped: with duration 100, elapsed 90 and delta 25 the result is 100, not 115.
                this.elapsed = this.duration;
                this.running = false;
                ++this.phase;
            }
        }
    }
}
