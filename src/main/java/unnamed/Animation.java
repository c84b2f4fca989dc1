package unnamed;

/**
 * The animation a screen keeps while it runs one; the screen only holds the reference.
 */
public final class Animation {
    public Animation() {
    }
}
