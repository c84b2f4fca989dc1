package unnamed;

/**
 * A walk over a list of spans, stepped through its walker (node).
 */
public final class SpanIterator extends Iterator {
    public SpanIterator(Queue list) {
        // The list passed here is the one walked, through Iterator's walker.
        super(list);
    }
}
