package unnamed;

// A range of values from start to end (the budget board shows end - start).
public class Range {
    public int start;
    public int end;
    // The same two values as bounds[0] = end and bounds[1] = start (the counter's ranges are read
    // that way); set() keeps both forms together.
    public int[] bounds = new int[2];

    public final void set(int start, int end) {
        this.start = start;
        this.end = end;
        // Reversed order: bounds holds end first and start second.
        this.bounds[0] = end;
        this.bounds[1] = start;
    }
}
