package unnamed;

/**
 * The seed of a linear congruential random sequence (seed * 214013 + 2531011 per step). It starts
 * from the clock; a generator that must repeat sets it.
 */
public class RandomSource {
    public int seed;

    public RandomSource() {
        // The clock millis are cut to an int, so runs differ unless the seed is set.
        this.seed = (int) System.currentTimeMillis();
    }
}
