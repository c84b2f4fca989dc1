package unnamed;

/**
 * A list of units laid out in rows of width (an ObjectList).
 */
public final class Bag extends ObjectList {
    public Bag(int capacity, int growBy) {
        // capacity is the first room; growBy is the step the list grows by.
        super(capacity, growBy);
    }
}
