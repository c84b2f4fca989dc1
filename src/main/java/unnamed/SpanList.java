package unnamed;

/**
 * A list of spans (map cells and regions).
 */
public class SpanList extends Queue {
    /**
     * Adds nothing to Queue; the type only names a list of spans.
     */
    public SpanList() {
    }
}
