package unnamed;

/**
 * An item a context or dispatcher brings up to date each step (update, or update(delta) with the
 * time passed) or back to its start (reset).
 */
public interface Updatable {
    void update();

    /**
     * delta is the time passed since the last step.
     */
    void update(int delta);

    void reset();
}
