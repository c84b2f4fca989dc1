package unnamed;

// The tool table of a board: a value (tile) per slot, cleared by a new game, and the tile type
// and width the toggle tool fills a region with.
public class ScoreTable {
    public int[] values;
    public byte toggleMode;
    public byte toggleWidth;

    public ScoreTable(int count) {
        // One zero-filled entry per slot; a negative count throws.
        this.values = new int[count];
    }
}
