/*
 * Prepares the path-search board of a battle. The constructor ties a 14-by-14 TileGrid to two path
 * queues, a fill state and the map's zones and walkers for sides 1 and 2, and takes the two sides'
 * region lists from the current battle config. drawPaths rebuilds the grid in three passes: it
 * clears every cell, then raises counters on marked tiles, then raises them on the outline and
 * centre cross of each walker rectangle. For actor 1 or 2 it then hands the regions and the open
 * units to CityFileWriter.fillColumn, with the grid left in that state.
 */
package unnamed;

public final class BoardRenderer {
   public Buffer map;
   private DungeonGenerator resources;
   public TileGrid grid;
   public Queue pathA;
   public Queue pathB;
   public Sink queue;
   public FillState fill;
   public Sink[] regions;
   public int[] dirs;
   public Zone[] sources;
   public Walker[] sinks;
   public boolean blocked;
   // The path search's four (dx, dy) pairs: the dirs array itself (set once, never replaced).
   public int[] turnCode;
   // The placed spans of the battle whose cells the path search must not raise (the battle's
   // buildings; buildRoutes hands them over after making the renderer).
   public SpanGrid occupants;

   public BoardRenderer(Buffer map, DungeonGenerator resources) {
      this.regions = new Sink[2];
      this.dirs = new int[8];
      this.turnCode = this.dirs;
      this.sources = new Zone[2];
      this.sinks = new Walker[2];
      this.map = map;
      this.resources = resources;
      this.grid = new TileGrid();
      this.pathA = new Queue(this.grid);
      this.pathB = new Queue(this.grid);
      this.queue = new Sink(20, 20);
      this.fill = new FillState();
      // The four (dx, dy) pairs, in order, are (0,-1), (1,0), (0,1) and (-1,0).
      this.dirs[0] = 0;
      this.dirs[1] = -1;
      this.dirs[2] = 1;
      this.dirs[3] = 0;
      this.dirs[4] = 0;
      this.dirs[5] = 1;
      this.dirs[6] = -1;
      this.dirs[7] = 0;
      int index = 0;

      // Map slots 1 and 2 land at indexes 0 and 1, so sources and sinks are indexed by side number
      // minus one, as Unit.updateWith reads them.
      for(int slot = 1; slot <= 2; ++slot) {
         this.sources[index] = map.queues[slot];
         this.sinks[index] = map.walkers[slot];
         ++index;
      }

      // The two sides' region lists are the current battle's (its config's sink table).
      Config config = CityFileWriter.currentBattleConfig();

      for(int i = 0; i <= 1; ++i) {
         this.regions[i] = config.sinkTable[(byte)i];
      }

   }

   public final void drawPaths(byte actor, boolean team, UnitList unit) {
      // reset every cell covering the board area
      for(int x = 56; x < 112; ++x) {
         for(int y = 28; y < 84; ++y) {
            TileGrid grid = this.grid;
            // With the TileGrid defaults, pixel (x, y) maps to cell ((x - 56) / 4, (y - 28) / 4).
            // The range 56..111 by 28..83 therefore covers all 14 by 14 cells, and each cell is
            // cleared 16 times, once per pixel in it.
            int col = (x - grid.originX) / grid.cellSize;
            int row = (y - grid.originY) / grid.cellSize;
            Cell cell;
            (cell = grid.cells[CityFileWriter.cellIndexAt(col, row, grid)]).occupant = null;
            cell.col = col;
            cell.row = row;
            cell.x = col;
            cell.y = row;
            cell.flags = 0;
            cell.count = 0;
         }
      }

      for(int x = 56; x < 112; ++x) {
         for(int y = 28; y < 84; ++y) {
            int tile;
            boolean marked;
            // Only tiles whose high byte is 0x86 or 0xA6 raise the counter. The low byte is masked
            // off, so 0x86FF counts and 0x8500 does not.
            if((tile = CityFileWriter.tileFlagsAt(x, y, this.resources) & 0xff00) != 0x8600 && tile != 0xa600) {
               marked = false;
            } else {
               marked = true;
            }

            if(marked) {
               ActionProcessor.incrementCounter(x, y, this.grid);
            }
         }
      }

      // All three walkers (slots 0 to 2) are rewound to their list head before walking, so no
      // earlier walk leaves a position behind.
      for(int i = 0; i < 3; ++i) {
         Walker walker;
         (walker = this.map.walkers[(byte)i]).current = null;
         walker.next = walker.list.head;

         while(CityFileWriter.walkerHasNext(walker)) {
            Rect rect;
            // Rect stores its right and bottom edges, so left = right - width + 1: right 10 and
            // width 3 give columns 8 to 10, with centre column 9.
            int left = (rect = (Rect)CityFileWriter.nextValue(walker)).right - rect.width + 1;
            int right = rect.right;
            int top = rect.bottom - rect.height + 1;
            int bottom = rect.bottom;
            int centerX = (left + right) / 2;
            int centerY = (top + bottom) / 2;

            // mark the outline and the center cross of the rectangle
            for(int px = left; px <= right; ++px) {
               for(int py = top; py <= bottom; ++py) {
                  if(px == left || px == right || py == top || py == bottom || px == centerX || py == centerY) {
                     ActionProcessor.incrementCounter(px, py, this.grid);
                  }
               }
            }
         }
      }

      // Paths are filled only for actor 1 or 2, which map to side 0 or 1. Any other actor leaves
      // the grid with counters only.
      if(actor > 0 && actor <= 2) {
         byte side = (byte)(actor - 1);

         for(int i = 0; i < 2; ++i) {
            Sink region = this.regions[i];
            boolean own;
            // A region is passed as own only when team is set and the region list is the actor's
            // own side. Every region of both lists is still filled for the actor's side.
            if(team && i == side) {
               own = true;
            } else {
               own = false;
            }

            for(int j = 0; j < region.count; ++j) {
               CityFileWriter.fillColumn(side, (Region)CityFileWriter.elementAt(j, region), own, this);
            }
         }

         if(unit != null) {
            Iterator iterator = new Iterator(unit);

            while(CityFileWriter.walkerHasNext(iterator.walker)) {
               Span span;
               Region target;
               // From the unit list, only active spans that are not locked and whose distance for
               // this side is still negative are filled, and always as own.
               if((span = (Span)CityFileWriter.nextValue(iterator.walker)).isActive() && !CityFileWriter.isLocked(target = (Region)span) && target.distances[side] < 0) {
                  CityFileWriter.fillColumn(side, target, true, this);
               }
            }
         }
      }

   }
}
