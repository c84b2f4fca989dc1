package unnamed;

/**
 * A growable list of map regions (an ObjectList) filled by the path renderer.
 */
public final class Sink extends ObjectList {
    public Sink(int capacity, int growBy) {
        // Capacity and growth step are passed straight to ObjectList.
        super(capacity, growBy);
    }
}
