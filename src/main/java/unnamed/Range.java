package unnamed;

// A range of values from start to end (the budget board shows end - start).
public class Range {
    public int start;
    public int end;
}
