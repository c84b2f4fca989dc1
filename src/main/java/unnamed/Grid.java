package unnamed;

// What the map grids share: the coarse cell grid of the network fill (TileGrid: cells of
// cellSize map tiles from originX, originY) and the terrain generator's saved settings.
public class Grid extends Agent {
   public Cell[] cells;
   public int cellSize;
   // The grid's origin (TileGrid sets it; nothing moves a grid afterwards).
   public int originX;
   public int originY;
   // Scratch for the city loader: the saved spawn index read before setFlag stores it.
   public int value;
   // When set, rooms are not placed over reserved tiles.
   public boolean avoidHazards;
   public int spawnIndex;

   // Restores the two settings a city save keeps (written by CityFileWriter's save as spawnIndex
   // then avoidHazards).
   public void setFlag(int spawnIndex, boolean avoidHazards) {
      // Only the two saved settings change here; the scratch value stays as the loader left it.
      this.spawnIndex = spawnIndex;
      this.avoidHazards = avoidHazards;
   }
}
