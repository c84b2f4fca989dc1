package unnamed;

// The spans placed on the city map, kept twice: in a list in placement order and in a hash table
// keyed by their corner cell (see ActionProcessor.insertEntry). state is the tile map they stand on;
// it is marked dirty when they change.
public class SpanGrid {
    public SpanList spans;
    public HashTable index;
    public TileGrid grid;
    public TileMap state;

    public SpanGrid(TileMap state) {
        this.state = state;
        this.spans = new SpanList();
        // The index starts with 64 buckets; list and index hold the same spans, so every add or
        // removal has to touch both.
        this.index = new HashTable(64);
        this.grid = new TileGrid();
    }
}
