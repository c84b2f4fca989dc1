package unnamed;

/**
 * A layer of the board (CityFileWriter.markRange): its cells by board index (occupants count
 * what stands on them) and the map objects placed on it.
 */
public class MapLayer {
    public Cell[] cells;
    public MapData objects;

    public MapLayer(MapData objects) {
        this.objects = objects;
        // One Cell for each square of the 56 x 56 board: 3136 in all, none null.
        this.cells = new Cell[56 * 56];
        for (int i = 0; i < this.cells.length; i++) {
            this.cells[i] = new Cell();
        }
    }
}
