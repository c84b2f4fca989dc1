package unnamed;

public final class DungeonGenerator extends Grid {
  /**
   * Indexed as y * 168 + x, so each row holds 168 tiles and there are 112 rows.
   */
  public short[] tiles = null; // Tile data for a 168x112 map.
  public BitArray tileFlags;
  public RandomSource randomSource;
  public Cursor2 dungeonListener;
  public int startX;
  public int startY;
  public boolean lit;
  // The screen mode the map asks for next (4: enter mode 4 on the next screen pass, which sets
  // it to 8 while entering).
  public byte mode;
  // The map as the screen's flag table (ActionProcessor.getFlagTable): which of the modes 0..8
  // are switched off, the current mode and step (resetFlags: 8 and 1), and the count and level
  // a new flag pass starts with.
  public boolean[] flags = new boolean[9];
  public int current;
  public int step;
  public int count;
  public int level;

  public DungeonGenerator() {
    tiles = new short[168 * 112];
    tileFlags = new BitArray(168 * 112); // One flag per tile.
    randomSource = new RandomSource();
    dungeonListener = new Cursor2(this);
    startX = -1;
    startY = -1;
    new Bitmap(512, 512);
    spawnIndex = -1;
  }

  // called as setFlag(seed, landmark) from the city loader (loadBoardState) and startTurn: the
  // map keeps the seed and landmark flag that the city save writes (spawnIndex, avoidHazards) and
  // is made from them
  public final void setFlag(int spawnIndex, boolean avoidHazards) {
    super.setFlag(spawnIndex, avoidHazards);
    generate(spawnIndex, avoidHazards);
  }

  public final void generate(int seedValue, boolean landmark) {
    // Setup generator parameters.
    avoidHazards = landmark;
    randomSource.seed = seedValue;
    // Start is the centre of the 168x112 map.
    startX = 84;
    startY = 56;
    boolean isBorder;
    // Initialize tiles: walls on the dividing lines and where neighbours require them, open tiles elsewhere.
    for (int y = 0; y < 112; y++) {
      for (int x = 0; x < 168; x++) {
        int idx = y * 168 + x;
        short tileVal = 0; // Default: nothing outside the region
        if (GameHelper.isInRegion(x, y, 1, 1)) {
          // Row 28 and column 56 are always walls inside the region.
          isBorder = y == 28 || x == 56;

          if (isBorder
              || CityFileWriter.isSolidAt(x, y + 1)
              || GameHelper.isInPanelRange(x + 1, y))
            tileVal = (short) 0x3500; // Place a wall
          else if (CityFileWriter.rollPercent(randomSource, 10)) tileVal = (short) 0x3501;
          else tileVal = (short) 0x7500; // Default tile
        }

        tiles[idx] = tileVal;
        // Set a flag if the tile value has bit 12 set.
        GameHelper.setBit(
            idx, GameHelper.isInRegion(x, y, 1, 1) && (tileVal & 0x1000) != 0, tileFlags);
      }
    }
    // Build random rooms.
    short chosenRooms = CityFileWriter.nextRandomShort((short) 2, (short) 6, randomSource);
    // 2304 is 48 * 48, so rooms are spread along a 48x48 grid at (60, 32). With 4 rooms, step is
    // 576; room 1 starts at index 576, which is (60, 44), before jitter of up to ±288.
    int step = 2304 / chosenRooms;
    for (int i = 0; i < chosenRooms; i++) {
      int baseIdx = step * i;
      // Jitter the room position within its slot.
      baseIdx = baseIdx + CityFileWriter.nextRandomShort((short) (-step / 2), (short) (step / 2), randomSource);
      // Only negative indices are clamped; anything too far down is rejected by the region check
      // below.
      if (baseIdx < 0) baseIdx = 0;
      int rx = 60 + baseIdx % 48;
      int ry = 32 + baseIdx / 48;

      // Each size is the roll shifted left by 2; a roll of 5 gives 20 tiles, which keeps whole
      // 4-wide columns.
      int rw = CityFileWriter.nextRandomShort((short) 4, (short) 12, randomSource) << 2; // Multiple of 4
      int rh = CityFileWriter.nextRandomShort((short) 4, (short) 12, randomSource) << 2; // Multiple of 4
      // Check that the room fits and keeps a margin of 4 tiles to existing room tiles.
      boolean canPlace;
      if (GameHelper.isInRegion(rx, ry, 1, 1) && GameHelper.isInRegion(rx + rw, ry + rh, 1, 1)) {
        canPlace = true;
        check:
        for (int dx = -4; dx < rw + 4; dx++) {
          for (int dy = -4; dy < rh + 4; dy++) {
            int tx = rx + dx;
            int ty = ry + dy;
            int kind = CityFileWriter.getTileAt(tx, ty, this) & 0xff00;
            if (kind == 0x2700 || kind == 0x6700) {
              canPlace = false;
              break check;
            }
            if (landmark && GameHelper.isReserved(tx, ty)) {
              canPlace = false;
              break check;
            }
          }
        }
      } else {
        canPlace = false;
      }
      if (!canPlace) continue;

      // Carve the room in columns of 4 tiles with a wandering offset and height.
      boolean goToEast = CityFileWriter.rollPercent(randomSource, 50);
      int curHeight = CityFileWriter.nextRandomShort((short) 4, (short) 6, randomSource);
      curHeight = (rh < curHeight) ? rh : curHeight;
      int oy_pixel = (rh - curHeight) / 2;
      int sizeCup = 4;
      for (int ox_pixel = 0; ox_pixel < rw; ox_pixel += sizeCup) {
        // Going west mirrors the column, so carving starts at the far edge.
        int _ox = goToEast ? ox_pixel : (rw - ox_pixel - sizeCup);
        // Grow, shrink or keep the column height.
        int delta;
        if (CityFileWriter.rollPercent(randomSource, 50)) {
          delta = 1;
        } else if (CityFileWriter.rollPercent(randomSource, 50)) {
          delta = -1;
        } else {
          delta = 0;
        }
        curHeight = curHeight + delta;
        curHeight = (rh < curHeight) ? rh : curHeight;
        curHeight = (sizeCup > curHeight) ? sizeCup : curHeight;
        int dist = CityFileWriter.nextRandomShort((short) 0, (short) 1, randomSource);
        // When the column grows, its top moves up by 0 or 1, and when it shrinks, the top moves
        // down.
        dist = (delta > 0) ? -dist : ((delta < 0) ? dist : 0);
        oy_pixel = oy_pixel + dist;

        // Keeps the column top between 0 and rh - 4 so a 4-high column still fits.
        oy_pixel = (rh - sizeCup < oy_pixel) ? (rh - sizeCup) : oy_pixel;
        oy_pixel = (0 < oy_pixel) ? oy_pixel : 0;

        // Trims the height so the column never runs below the room's bottom edge.
        curHeight = (curHeight > (rh - oy_pixel)) ? (rh - oy_pixel) : curHeight;
        for (int y = 0; y < curHeight; y++) {
          for (int x = 0; x < sizeCup; x++) {
            int tx = rx + _ox + x;
            int ty = ry + oy_pixel + y;
            // Set tile to room floor.
            tiles[ty * 168 + tx] = 0x6700;
            int index = ty * 168 + tx;
            // Floor tiles never keep the bit-12 flag.
            GameHelper.setBit(index, false, tileFlags);
          }
        }
      }
      // Outline with walls shaped by the neighbour mask.
      for (int dx = -1 * sizeCup; dx < rw + sizeCup; dx++) {
        for (int dy = -1 * sizeCup; dy < rh + sizeCup; dy++) {
          int tx = rx + dx;
          int ty = ry + dy;
          int t = CityFileWriter.getTileAt(tx, ty, this) & 0xff00;
          if (t == 0x2700 || t == 0x6700) {
            short _tile = CityFileWriter.sumNeighbors(this, (byte) 0, tx, ty);
            // A mask of 0xff leaves the tile unchanged.
            if (_tile != 0xff) {
              int _tile1 = 26;
              if ((_tile & 0x02) == 0 && (_tile & 0x20) == 0 && (_tile & 0x80) == 0) _tile1 = 21;
              else if ((_tile & 0x02) == 0 && (_tile & 0x10) == 0 && (_tile & 0x40) == 0) _tile1 = 22;
              else if ((_tile & 0x01) == 0 && (_tile & 0x20) == 0 && (_tile & 0x08) == 0) _tile1 = 23;
              else if ((_tile & 0x01) == 0 && (_tile & 0x10) == 0 && (_tile & 0x04) == 0) _tile1 = 24;
              else if ((_tile & 0x20) != 0 && (_tile & 0x10) != 0 && (_tile & 0x02) == 0) _tile1 = 25;
              else if ((_tile & 0x20) != 0 && (_tile & 0x10) != 0 && (_tile & 0x01) == 0) _tile1 = 26;
              else if ((_tile & 0x02) != 0 && (_tile & 0x01) != 0 && (_tile & 0x10) == 0) _tile1 = 27;
              else if ((_tile & 0x02) != 0 && (_tile & 0x01) != 0 && (_tile & 0x20) == 0) _tile1 = 28;
              else if ((_tile & 0x01) != 0 && (_tile & 0x10) != 0 && (_tile & 0x04) == 0) _tile1 = 29;
              else if ((_tile & 0x01) != 0 && (_tile & 0x20) != 0 && (_tile & 0x08) == 0) _tile1 = 30;
              else if ((_tile & 0x02) != 0 && (_tile & 0x10) != 0 && (_tile & 0x40) == 0) _tile1 = 31;
              else if ((_tile & 0x02) != 0 && (_tile & 0x20) != 0 && (_tile & 0x80) == 0) _tile1 = 32;
              // Set the tile to the chosen shape with the wall bits.
              tiles[tx + ty * 168] = (short) (0x2700 | _tile1 - 21);
            }
          }
        }
      }
    }
  }
}
