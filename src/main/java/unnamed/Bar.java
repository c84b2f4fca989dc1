package unnamed;

// The bounds a budget bar is shown between.
public class Bar {
    public byte min;
    public byte max;
}
