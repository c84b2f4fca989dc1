package unnamed;

// Orders two objects for a sort: negative, zero or positive like a compareTo.
public abstract class AbstractComparator {
    /**
     * Only the sign matters; equal objects must give zero.
     */
    public abstract int compare(Object o1, Object o2);
}
