package unnamed;

public final class CityFileWriter
{
  public static ScreenBuffer canvas;
  public static boolean ready;
  public static short[] charWidths;
  public static byte[][] tileData;
  public static short[][] tileOffsets;
  public static byte[] buffer;
  public static byte[] extraBuffer;
  public static byte currentLayer;
  public static short[][] codeTables;
  public static short[] dirOffsets;
  public static short[] dataLengths;
  public static short[] cellMasks;
  public static byte[] headerBuffer;
  public static byte[] levelMap;
  public static int counter;
  public static String[] labelNames;
  public static byte[] spareBuffer;
  public static byte currentLang;
  private static byte[] scratch;
  private static boolean busy;
  public static int highest;
  public static int lowest;
  public static boolean autoSave;
  public static simcitydeluxe game;
  public static int[] cityStats;
  public static int threadIndex;
  public static Thread[] workerThreads;
  private static boolean[] threadDone;
  public static int[] cachedFlags;
  public static int[] depth;
  public static GameCanvas gameCanvas;
  public static simcitydeluxe midlet;
  public static GameMidlet gameState;
  public static GameMenu activeSession;
  public static short limit;
  public static short[] sectorOffsets;
  private static short[] middleOffsets;

  static
  {
    // sine table for 0..90 degrees, scaled to 1024
    int[] sineTable = {
      0, 18, 36, 54, 71, 89, 107, 125, 143, 160,
      178, 195, 213, 230, 248, 265, 282, 299, 316, 333,
      350, 367, 384, 400, 416, 433, 449, 465, 481, 496,
      512, 527, 543, 558, 573, 587, 602, 616, 630, 644,
      658, 672, 685, 698, 711, 724, 737, 749, 761, 773,
      784, 796, 807, 818, 828, 839, 849, 859, 868, 878,
      887, 896, 904, 912, 920, 928, 935, 943, 949, 956,
      962, 968, 974, 979, 984, 989, 994, 998, 1002, 1005,
      1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024,
      1024 };
    ready = true;
    busy = false;
    scratch = new byte[2];
    currentLang = 0;
    highest = Integer.MIN_VALUE;
    lowest = Integer.MAX_VALUE;
    autoSave = true;
    short[] sizePair = {11, 1};
    cityStats = new int[8];
    threadIndex = 0;
    workerThreads = new Thread[3];
    threadDone = new boolean[3];
    cachedFlags = new int[3];
    depth = new int[3];
    new Object();
    short[] emptyQuad = {-1, -1, -1, -1};
    limit = (short)Math.max(Math.max(Math.max(15, 15), 15), 1);
    short[] slotTable = {-1, -1, -1, -1, -1, 1, -1, -1, -1, -1, -1, -1};
    short[] emptyOctet = {-1, -1, -1, -1, -1, -1, -1, -1};
    short[] firstPair = {-1, 0};
    short[] secondPair = {-1, 0};
    sectorOffsets = new short[] {-1, 0, -1, -1, 3, -1};
    short[] edgeQuad = {2, -1, -1, 2};
    short[] emptyPair = {-1, -1};
    middleOffsets = new short[] {-1, 2, -1};
    short[] spareQuad = {-1, -1, -1, -1};
    short[] extraQuad = {-1, -1, -1, -1};
    short[] tailFive = {-1, -1, -1, 2, 2};
    short[] codeList = {10, -1, 12, 11, 14, 12, 11, 1, 11, 11, 7, 7, 1, 7, 1};
    short[] emptyFive = {-1, -1, -1, -1, -1};
    short[] thirdPair = {-1, 0};
    short[] blankPair = {-1, -1};
    short[] fourthPair = {-1, 0};
    short[] zeroRun = {-1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    short[] emptyTriple = {-1, -1, -1};
    short[] lastBlankPair = {-1, -1};
    short[] sixPattern = {-1, 0, 6, 6, 0, 6, 0};
    short[] stepPattern = {-1, 0, 1, 2, 1, 1, 0};
    short[] zeroTail = {-1, 0, 0, 0};
    short[] flipPair = {1, -1};
  }

  /**
   * Type picks which slot of the first save file is written: 0 for page settings, 1 for move
   * slots, 2 for the full session; other types write nothing.
   */
  public static final void writeCityState(int type, CityState state) {
    SaveFile saveFile = state.saveFiles[0];
    switch (type)
    {
    case 0:
    {
      CityState page = ActionProcessor.getPageA();
      Mode file = ActionProcessor.getSlot(0, 1, saveFile);
      CityState current = ((GameMenu)gameState.menu).script.state;
      boolean soundOn = current.soundOn;
      Link link = current.cityLink.link;

      beginRecord();
      short cursorX = link.cursorX;
      ActionProcessor.releaseLock();
      byte mode = (byte)page.mode;

      writeFlag(soundOn, file);
      ActionProcessor.writeShort(cursorX, file);
      ActionProcessor.appendByte((byte)0, file);
      writeFlag(false, file);
      ActionProcessor.writeShort((short)0, file);
      ActionProcessor.writeShort((short)0, file);
      writeFlag(false, file);
      ActionProcessor.appendByte(mode, file);
      writeInt(1, file);
      writeInt(1, file);
      writeInt(0, file);

      SeqState seq = page.seq;
      // Seven enable flags are written in index order; the sequence array must hold at least
      // seven.
      for (int i = 0; i < 7; i++) {
        writeFlag(seq.enabled[i], file);
      }
      writeBool(true, file);
      return;
    }
    case 1:
    {
      Mode file = ActionProcessor.getSlot(1, 1, saveFile);
      Move move = ((GameMenu)gameState.menu).script.session.move;
      ActionProcessor.appendByte((byte)move.cursorY, file);
      for (int i = 0; i < 3; i++) {
        ActionProcessor.writeShort(move.slots[i], file);
        writeFlag(move.slotFlags[i], file);
      }
      writeBool(true, file);
      return;
    }
    case 2:
    {
      GameMidlet session = ((GameMenu)gameState.menu).script.session;
      Mode file = ActionProcessor.getSlot(2, 1, saveFile);
      boolean complete = false;
      if (session.mode == 5) {
        Move move = session.move;
        boolean ok = true;
        boolean engaged = isEngaged(move) && !ActionProcessor.hasPendingEntry(move);
        int targetY;
        if (engaged) {
          targetY = move.target.cursorY;
        } else {
          targetY = -1;
        }
        byte cursorY;
        // The saved cursor row is also written back into the move, so the live session ends with
        // -1 when not engaged.
        move.cursorY = cursorY = (byte)targetY;
        ActionProcessor.appendByte(cursorY, file);
        if (engaged)
        {
          ActionProcessor.writeShort(move.target.count, file);
          ActionProcessor.appendByte((byte)move.facing, file);
        }
        else {
          // A target count of 0 or 4 while not fully engaged marks the save as incomplete through
          // the trailing flag.
          if (isEngaged(move)) {
            Move target = move.target;
            if (target.count == 0 || target.count == 4) {
              ok = false;
            }
          }
          // When not engaged the same bytes are still written as -1 and 0 so the layout stays
          // fixed-length.
          ActionProcessor.appendByte((byte)-1, file);
          ActionProcessor.appendByte((byte)0, file);
        }
        writeFlag(move.status.active, file);
        complete = ok;

        // run a pending route timer to its end before saving
        Timer timer = session.route.timer;
        // The timer is stepped in 250-unit ticks until done so the saved phase and running flag
        // reflect a finished route; a timer that never reports done would loop forever here.
        if (ActionProcessor.hasActiveTimer(timer)) {
          Timer current = timer.current;
          while (!isTimerDone(current)) {
            current.advance(250);
          }
        }

        Grid grid = session.grid;
        writeInt(grid.spawnIndex, file);
        writeFlag(grid.avoidHazards, file);

        Battle battle = session.battle;
        Counter counts = battle.world.counts;
        for (int i = 0; i < 15; i++) {
          writeInt(counts.counters[i], file);
        }
        writeInt(counts.buckets[0].size(), file);

        int visible = ActionProcessor.countVisible(battle);
        ActionProcessor.writeShort((short)visible, file);
        if (visible > 0) {
          Iterator cells = new Iterator(battle.world.cells);
          while (hasNext(cells.walker)) {
            Span span = (Span)next(cells.walker);
            Region region;
            if (span.isInside() && !isBlockedCell(region = (Region)span) && !region.isLocked()) {
              int index = ActionProcessor.toIndex(((Span)region).x, ((Span)region).y);
              // Region values are stored relative to 36 in one byte, followed by the packed cell
              // index as a short.
              ActionProcessor.appendByte((byte)(region.value - 36), file);
              ActionProcessor.writeShort((short)index, file);
            }
          }
        }
        // pad the cell block to 300 entries of 3 bytes each
        ActionProcessor.appendZeros(file, 900 - visible * 3);

        Buffer lists = battle.lists;
        Queue rooms = new Queue();
        Batch batch = new Batch();
        // Rooms from all three lanes are gathered into one queue and ordered before writing, so
        // the packed levels and room records follow that order.
        for (int i = 0; i < 3; i++) {
          Walker lane = lists.lanes[i];
          lane.current = null;
          lane.cursor = lane.list.head;
          while (hasNext(lane)) {
            add(next(lane), rooms);
          }
        }
        order(batch, rooms);

        Walker roomWalker = new Walker(rooms);
        PackedNibbles levels = new PackedNibbles();
        roomWalker.current = null;
        roomWalker.cursor = roomWalker.list.head;
        while (hasNext(roomWalker)) {
          Rect room = (Rect)next(roomWalker);
          Walker members = room.contents.walker;
          members.current = null;
          members.cursor = members.list.head;
          while (hasNext(room.contents.walker)) {
            Region region = (Region)next(room.contents.walker);
            if (!region.isLocked()) {
              TileSet tiles = ActionProcessor.currentTileSet();
              byte value = region.value;
              // Level is the tile's offset inside its group plus one, so 0 in the packed map
              // always means no region; e.g. value 40 in a group based at 38 stores 3.
              int level = value - groupBase(ActionProcessor.groupOf(value, tiles), (byte)attribute(value, 19, false, tiles), ActionProcessor.currentTileSet()) + 1;
              int index = ActionProcessor.toIndex(((Span)region).x, ((Span)region).y);
              int slot = index / 2;
              // two 4-bit values per byte, even cells in the low nibble
              if (index % 2 == 0) {
                levels.cells[slot] |= level;
                continue;
              }
              levels.cells[slot] |= level << 4;
            }
          }
        }
        // 1568 bytes hold two 4-bit levels each, 3136 cells; a level above 15 spills into the
        // neighbouring nibble because slots are ORed, not masked.
        for (int i = 0; i < 1568; i++) {
          ActionProcessor.appendByte(levels.cells[i], file);
        }

        ActionProcessor.writeShort((short)rooms.size, file);
        roomWalker.current = null;
        roomWalker.cursor = roomWalker.list.head;
        while (hasNext(roomWalker)) {
          Rect room = (Rect)next(roomWalker);
          // Room positions are stored relative to the area origin (56, 28), each in a single byte.
          int dx = room.x - 56;
          int dy = room.y - 28;
          ActionProcessor.appendByte((byte)room.w, file);
          ActionProcessor.appendByte((byte)room.h, file);
          ActionProcessor.appendByte((byte)room.kx, file);
          ActionProcessor.writeShort(room.ky, file);
          ActionProcessor.appendByte((byte)dx, file);
          ActionProcessor.appendByte((byte)dy, file);
          writeInt(room.value, file);
        }
        // Each room record is 1+1+1+2+1+1 bytes plus an int, padded to 200 records of 10 bytes;
        // this assumes writeInt emits three bytes and at most 200 rooms.
        ActionProcessor.appendZeros(file, (200 - rooms.size) * 10);

        // one bit per tile over the 56x56 area starting at (56, 28)
        Context context = battle.context;
        int bit = 0;
        byte bits = 0;
        // Columns run outermost: bit k of each byte is tile y = 28 + (k mod 56) of the current
        // column, and 56*56 = 3136 bits flush as exactly 392 whole bytes with no remainder.
        for (int x = 56; x < 112; x++) {
          for (int y = 28; y < 84; y++) {
            if (isFlaggedTile(tileAt(x, y, context.grid))) {
              bits |= 1 << bit;
            }
            if (++bit == 8) {
              ActionProcessor.appendByte(bits, file);
              bits = 0;
              bit = 0;
            }
          }
        }

        Route route = session.route;
        Progress progress = route.progress;
        ActionProcessor.writeShort((short)progress.portals, file);
        writeInt(progress.steps, file);
        Policy policy = route.policy;
        writeInt(policy.sourceX, file);
        writeInt(policy.score, file);
        writeInt(policy.health, file);
        ActionProcessor.appendByte((byte)policy.finalCount, file);
        Selection selection = route.selection;
        byte code = 0;
        GameMidlet activeGame;
        // The selection code is saved only when the session is inactive or its move has no pending
        // entry; otherwise 0 is written.
        if (selection.current != null && (!isGameActive(activeGame = ((GameMenu)gameState.menu).script.session) || !ActionProcessor.hasPendingEntry(activeGame.move))) {
          code = selection.current.code();
        }
        ActionProcessor.appendByte(code, file);
        ActionProcessor.appendByte(selection.index, file);
        Timer routeTimer = route.timer;
        writeFlag(routeTimer.running, file);
        ActionProcessor.appendByte((byte)routeTimer.phase, file);
        writeFlag(route.fastSpeed, file);

        Stats stats = session.stats;
        Mode record = openRecord(((GameMenu)gameState.menu).script.storedState);
        // Stats are written into the stored record at a fixed offset of 4961, separately from the
        // slot file, as 26 count shorts followed by 12 total shorts.
        record.offset += 4961;
        for (int i = 0; i < 26; i++) {
          ActionProcessor.writeShort(stats.counts[i], record);
        }
        for (int i = 0; i < 12; i++) {
          ActionProcessor.writeShort(stats.totals[i], record);
        }
      }
      // For type 2 the trailing flag stays false unless the session is in mode 5 and the target
      // check passed.
      writeBool(complete, file);
      break;
    }
    default:
      break;
    }
  }
}
