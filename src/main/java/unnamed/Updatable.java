package unnamed;

/**
 * An item a context or dispatcher brings up to date each step (update) or back to its start
 * (reset).
 */
public interface Updatable {
    void update();

    void reset();
}
