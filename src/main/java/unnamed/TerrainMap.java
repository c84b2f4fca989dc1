package unnamed;

// The terrain cell map of the route context (Context.cells), read through the cell helpers of
// CityFileWriter (cellAt, isCellValid).
public class TerrainMap extends TileMap {
}
