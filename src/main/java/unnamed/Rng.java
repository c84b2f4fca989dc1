package unnamed;

/**
 * The city's own random sequence, a RandomSource.
 */
public final class Rng extends RandomSource {
    /**
     * No state of its own; the whole sequence is RandomSource's.
     */
    public Rng() {
    }
}
