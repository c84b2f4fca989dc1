package unnamed;

// A span kept in a map's hash table (CityFileWriter.findCell returns the entry at a cell): the
// regions. Entries of one bucket are chained through next.
public class Entry extends Span {
    /**
     * Passes the cell position to Span; the chain link next belongs to Span.
     */
    public Entry(int x, int y) {
        super(x, y);
    }
}
