package unnamed;

/**
 * A steady motion driven by the clock: direction is the sign (1 or -1), speed the size in 16.16
 * fixed point, rate the step per clock sample (speed over 48000 samples).
 */
public final class Mixer {
    public int direction;
    public int speed;
    public int rate;

    public Mixer() {
        // Starts forward. speed and rate start at 0.
        this.direction = 1;
    }
}
