package unnamed;

// The utility layer of the city map (ground of the route context), handed to the map helpers
// of CityFileWriter that look up and mark its cells.
public class TileLayer {
}
