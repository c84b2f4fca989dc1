package unnamed;

// The terrain cell map of the route context (Context.cells), read through the cell helpers of
// CityFileWriter (cellAt, isCellValid): one Cell per cell of the 56x56 playable area at (56, 28),
// indexed as ActionProcessor.toIndex(x, y), each counting what occupies it.
public class TerrainMap extends TileMap {
    public Cell[] cells;

    public TerrainMap() {
        this.cells = new Cell[56 * 56];
        for (int i = 0; i < this.cells.length; i++) {
            // Every cell exists from the start, so cellAt gives null only off the area.
            this.cells[i] = new Cell();
        }
    }

    // The cell at (x, y), null off the playable area.
    public final Cell cellAt(int x, int y) {
        // The area is x 56..111 and y 28..83; any other cell would index outside the 3136 entries.
        if (x < 56 || x >= 112 || y < 28 || y >= 84) {
            return null;
        }
        return this.cells[ActionProcessor.toIndex(x, y)];
    }
}
