package unnamed;

import java.io.IOException;
import java.io.InputStream;
import javax.microedition.rms.RecordStore;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.media.Controllable;
import javax.microedition.media.control.VolumeControl;

/**
 * Static state and helpers shared across the game: text resources and language switching, byte
 * streams, grid lookups and menu/session teardown.
 */
public class CityFileWriter extends ActionProcessor
{
  public static PolyData canvas;
  public static boolean ready;
  public static short[] charWidths;
  public static byte[][] tileData;
  public static short[][] tileOffsets;
  public static byte[] byteBuffer;
  public static byte[] buffer;
  public static byte currentLayer;
  public static short[][] codeTables;
  public static short[] tileCounts;
  public static short[] dataLengths;
  public static short[] slotOffsetCounts;
  public static byte[] headerBuffer;
  public static byte[] levelMap;
  public static int charmapMask;
  public static String[] labelNames;
  public static byte[] buffer2;
  public static byte currentLang;
  private static byte[] bitBuffer;
  private static boolean busy2;
  public static int highest;
  public static int lowest;
  public static boolean autoSave;
  public static CityMidlet game;
  public static int[] cityStats;
  public static int threadIndex;
  public static Thread[] workerThreads;
  private static boolean[] choosing;
  public static int[] tickets;
  public static int[] lockDepth;
  public static GameCanvas gameCanvas;
  public static CityMidlet midlet;
  public static Bounds gameState;
  public static short[] sectorOffsets;
  private static short[] middleOffsets;
  // The global state as an AppState, which CityMidlet sets with gameState.
  public static AppState appState;
  // Set by ActionProcessor.parseHeader from the text header: the header's 24-bit counter and,
  // per section group, one more than the largest section index in it.
  public static int headerCounter;
  public static short[] bestDist;
  public static short limit;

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
    busy2 = false;
    bitBuffer = new byte[2];
    currentLang = 0;
    highest = Integer.MIN_VALUE;
    lowest = Integer.MAX_VALUE;
    autoSave = true;
    short[] sizePair = {11, 1};
    cityStats = new int[8];
    threadIndex = 0;
    workerThreads = new Thread[3];
    choosing = new boolean[3];
    tickets = new int[3];
    lockDepth = new int[3];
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
      // the page's mode is the view mode the options keep
      page.mode = (byte) settings().viewMode;
      Mode file = ActionProcessor.getSlot(0, 1, saveFile);
      SessionState current = ((GameMenu)gameState.currentScreen).script.state;
      boolean soundOn = current.soundOn;
      Link link = current.cityLink.link;

      enterLock();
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

      SeqState seq = page.sequence;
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
      Move move = ((GameMenu)gameState.currentScreen).script.session.move;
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
      GameMidlet session = ((GameMenu)gameState.currentScreen).script.session;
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
        writeFlag(move.active, file);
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
        Context context = battle.pathfinder;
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
        if (selection.current != null && (!isGameActive(activeGame = ((GameMenu)gameState.currentScreen).script.session) || !ActionProcessor.hasPendingEntry(activeGame.move))) {
          code = selection.current.code();
        }
        ActionProcessor.appendByte(code, file);
        ActionProcessor.appendByte(selection.index, file);
        Timer routeTimer = route.timer;
        writeFlag(routeTimer.running, file);
        ActionProcessor.appendByte((byte)routeTimer.phase, file);
        writeFlag(route.fastSpeed, file);

        Stats stats = session.stats;
        Mode record = openRecord(((GameMenu)gameState.currentScreen).script.storedState);
        // Stats are written into the stored record at a fixed offset of 4961, as 26 count bytes
        // followed by 12 total bytes.
        record.position += 4961;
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

// Reads stored values, restores a saved city and lays out text lines.
    public static final Object readValue(byte typeHint, boolean forceRead, ScriptContext ctx) {
        short ref = readVarShort(ctx);
        Object result = null;
        // A reference of 0 means a new object follows in the stream; 1 means null; any larger
        // value points back to an object already read.
        if (ref != 0) {
            if (ref != 1) {
                // Back-references are numbered from 2, so subtracting 2 gives a zero-based index;
                // for example 7 becomes 5.
                ref -= 2;
                int childCount = ctx.childCount;
                // Each non-null child context covers the next block of indices, in array order;
                // the index is reduced by each child's size until it falls inside one. With child
                // sizes 3 and 4, index 5 resolves to entry 2 of the second child.
                for (int i = 0; i < childCount; i++) {
                    ScriptContext child = ctx.children[i];
                    if (child == null) {
                        continue;
                    }
                    if (ref < child.size) {
                        return child.entries[ref];
                    }
                    ref -= child.size;
                }
                // An index beyond every child's range and not below limit resolves to null.
                if (ref < ctx.limit) {
                    result = ctx.values[ref];
                }
            }
            return result;
        }
        // When forceRead is false the caller already knows the type and the stream carries no type
        // byte.
        byte type = typeHint;
        if (forceRead) {
            type = readByte(ctx.stream);
        }
        // The slot is reserved before the body is read, so nested reads made while loading this
        // object take later slots and the numbering matches the writer's order.
        int slot = ctx.count++;
        Object[] values = ctx.values;
        switch (type) {
            case 1: {
                boolean flag = false;
                byte b = readByte(ctx.stream);
                if (b != 0) {
                    flag = true;
                }
                result = new Boolean(flag);
                break;
            }
            case 2: {
                byte b = readByte(ctx.stream);
                result = new Byte(b);
                break;
            }
            case 3: {
                short s = readVarShort(ctx);
                result = new Short(s);
                break;
            }
            case 5: {
                int v = GameHelper.readInt(ctx.stream);
                result = new Integer(v);
                break;
            }
            case 88: {
                Record rec = new Record();
                result = rec;
                // rec.kind is tested straight after construction, before any data is read, so this
                // branch depends only on what the Record constructor sets.
                if (rec.kind == 1) {
                    readRecord(ctx, rec);
                    // The extra array is read as type 89 without a type byte, so the stream must
                    // hold it immediately after the record body.
                    rec.extra = (short[]) readValue((byte) 89, false, ctx);
                    break;
                }
                readRecord(ctx, rec);
                break;
            }
            case 68: {
                Entity ent = new Entity();
                result = ent;
                ent.load(ctx);
                break;
            }
            case 43: {
                Message msg = new Message(1);
                result = msg;
                msg.load(ctx);
                break;
            }
            case 52: {
                int len = readVarShort(ctx);
                // Each unit of the length stands for 8 items, so a length of 3 reads 24; the frame
                // code further down reads these arrays in groups of 8 shorts.
                result = ctx.readBytes(len * 8);
                break;
            }
            case 33: {
                int len = readVarShort(ctx);
                // The array holds len * 3 + 4 bytes; a length of 2 reads 10 bytes.
                byte[] arr = new byte[len * 3 + 4];
                readFully(arr, 0, arr.length, ctx.stream);
                result = arr;
                break;
            }
            case 37: {
                Sheet sh = new Sheet();
                result = sh;
                // Frames are read before the shape, with the frames untyped and the shape carrying
                // its own type byte; this order must match the stream.
                sh.frames = (short[]) readValue((byte) 52, false, ctx);
                sh.shape = (Shape) readValue((byte) 21, true, ctx);
                // The frame table and the image under the names the draw code reads them by.
                sh.setFrames(sh.frames);
                sh.setImage(sh.shape);
                break;
            }
            case 36: {
                Message msg = new Message(0);
                result = msg;
                msg.table = (Table) readValue((byte) 112, true, ctx);
                msg.sheet = (Sheet) readValue((byte) 37, true, ctx);
                // The text layout reads the table as the message's font.
                msg.font = msg.table;
                if (msg.table instanceof Table) {
                    short idx = ((Table) msg.table).head;
                    boolean found;
                    // follow the chain until it reaches 1 (found) or -1 (not found)
                    while (true) {
                        found = true;
                        if (idx != 1) {
                            if (idx != -1) {
                                idx = middleOffsets[idx];
                                continue;
                            }
                            found = false;
                        }
                        break;
                    }
                    if (found) {
                        // On a match the sheet takes the table's key array as its frame array,
                        // replacing the frames it read.
                        msg.sheet.frames = ((Table) msg.table).keys;
                        msg.sheet.setFrames(msg.sheet.frames);
                        short[] frames = msg.sheet.frames;
                        // Each frame takes 8 shorts, so a 40-element array holds 5 frames.
                        int count = msg.sheet.frames.length >> 3;
                        Table t = (Table) msg.table;
                        // links[1] holds the span of the key range and stays 0 until this block
                        // fills it, so the mapping is built only once per table.
                        if (t.links[1] == 0) {
                            // The key sits at offset 7 of each 8-short frame. Only its low byte is
                            // used, and first and last come from the first and last frames.
                            int first = frames[3 + 4] & 0xFF;
                            int last = frames[((count - 1) << 3) + 3 + 4] & 0xFF;
                            short[] links = t.links;
                            for (int i = first; i <= last; i++) {
                                // Every slot in the key range is first marked -1 so keys without a
                                // frame read as absent; slots start at index 2, after the two
                                // header entries.
                                links[i + 2 - first] = -1;
                            }
                            for (int j = 0; j < count; j++) {
                                int key = frames[(j << 3) + 3 + 4] & 0xFF;
                                links[key + 2 - first] = (short) j;
                            }
                            // Header: links[0] is the lowest key and links[1] the number of keys
                            // in the range; keys 10 to 14 give 10 and 5.
                            links[0] = (short) first;
                            links[1] = (short) ((last - first) + 1);
                        }
                        // The character map lookupByte reads (LookupTable.data) is this table's
                        // links array.
                        ((LookupTable) t).data = t.links;
                    }
                }
                break;
            }
            case 41: {
                Table t = new Table(0);
                result = loadData(ctx, t);
                break;
            }
            case 51: {
                Table t = new Table(1);
                result = loadData(ctx, t);
                break;
            }
            case 53: {
                Frame frm = new Frame();
                result = frm;
                frm.load(ctx);
                break;
            }
            case 71: {
                Cursor3 cur = new Cursor3();
                result = cur;
                cur.load(ctx);
                break;
            }
            case 76: {
                ColorTable ct = new ColorTable();
                result = ct;
                ColorTable target = ct;
                ScriptContext src = ctx;
                GameHelper.readEntry(ctx, ct);
                short[] colors = target.colors;
                byte v1 = readByte(src.stream);
                // Each color component is masked to 0 to 255 so bytes above 127 are not stored as
                // negative shorts.
                colors[0] = (short) (v1 & 0xFF);
                byte v2 = readByte(src.stream);
                colors[1] = (short) (v2 & 0xFF);
                byte v3 = readByte(src.stream);
                colors[2] = (short) (v3 & 0xFF);
                break;
            }
            case 83: {
                Link lnk = new Link(2);
                result = lnk;
                int typeIdx = GameHelper.readInt(ctx.stream);
                String mime = "Undefined";
                // The index picks a media type string; indices with no known type, and any outside
                // 0 to 12, stay "Undefined".
                switch (typeIdx) {
                    case 0:
                        mime = "audio/x-wav";
                        break;
                    case 1:
                        mime = "audio/midi";
                        break;
                    case 2:
                        mime = "Undefined";
                        break;
                    case 3:
                        mime = "audio/vnd.qcelp";
                        break;
                    case 4:
                        mime = "audio/aac";
                        break;
                    case 5:
                        mime = "audio/x-tone-seq";
                        break;
                    case 6:
                        mime = "application/x-smaf";
                        break;
                    case 7:
                        mime = "text/x-imelody";
                        break;
                    case 8:
                        mime = "audio/mpeg";
                        break;
                    case 9:
                        mime = "Undefined";
                        break;
                    case 10:
                        mime = "audio/amr";
                        break;
                    case 11:
                        mime = "Undefined";
                        break;
                    case 12:
                        mime = "Undefined";
                        break;
                }
                lnk.next = new Link(0);
                lnk.next.mime = mime;
                Link next = lnk.next;
                // The payload belongs to the inner link, which carries the media type; the outer
                // link only holds it.
                next.payload = readPayload(ctx, next.payload);
                // The player reads the media type and data under these names.
                next.mimeType = next.mime;
                next.resource = next.payload;
                break;
            }
            case 89: {
                int len = readVarShort(ctx);
                result = ctx.readBytes(len);
                break;
            }
            case 35: {
                Font f = new Font('\0');
                result = f;
                Font font = f;
                short len = readVarShort(ctx);
                font.data = null;
                byte[] payload = new byte[len];
                readFully(payload, 0, len, ctx.stream);
                font.data = payload;
                font.setArray(font.data);
                break;
            }
            case 90: {
                ActorNode an = new ActorNode();
                result = an;
                an.load(ctx);
                break;
            }
            case 91: {
                Image2 img = new Image2();
                result = img;
                img.load(ctx);
                break;
            }
            case 93: {
                Bitmap b = new Bitmap();
                result = b;
                Bitmap bmp = b;
                b.size = GameHelper.readInt(ctx.stream);
                int size = bmp.size;
                // The stream holds size big-endian 32-bit values, 4 bytes each; a size of 3 reads
                // 12 bytes.
                int byteLen = size << 2;
                byte[] bytes = new byte[byteLen];
                readFully(bytes, 0, byteLen, ctx.stream);
                int[] data = new int[size];
                int bi = 0;
                for (int i = 0; i < byteLen; i += 4) {
                    // The top byte is shifted without a mask because its sign bits are shifted out
                    // anyway; the lower three bytes need & 0xFF so sign extension cannot set
                    // higher bits.
                    int val = bytes[i] << 24;
                    val |= (bytes[i + 1] & 0xFF) << 16;
                    val |= (bytes[i + 2] & 0xFF) << 8;
                    val |= bytes[i + 3] & 0xFF;
                    data[bi++] = val;
                }
                bmp.data = data;
                break;
            }
            case 96: {
                GameMenu gm = new MenuList(4);
                result = gm;
                gm.load(ctx);
                break;
            }
            case 97: {
                Element elem = new OptionItem();
                result = elem;
                elem.load(ctx);
                break;
            }
            case 98: {
                GameMenu menu = new MenuList(3);
                result = menu;
                menu.load(ctx);
                break;
            }
            case 111: {
                // Always reads exactly 8 bytes, as two big-endian ints.
                byte[] buf = new byte[8];
                readFully(buf, 0, 8, ctx.stream);
                int[] ints = new int[2];
                int bi = 0;
                for (int i = 0; i < 8; i += 4) {
                    int bv = buf[i] << 24;
                    bv |= (buf[i + 1] & 0xFF) << 16;
                    bv |= (buf[i + 2] & 0xFF) << 8;
                    bv |= buf[i + 3] & 0xFF;
                    ints[bi++] = bv;
                }
                result = ints;
                break;
            }
        }
        // The result is stored in its reserved slot even when the type is unknown, in which case
        // it is null.
        values[slot] = result;
        return result;
    }

    /**
     * Fields are read in a fixed order from the save block; reordering any read shifts every later
     * field.
     */
    public static final void loadBoardState(SaveBlock data, GameMidlet midlet) {
        if (!data.active) {
            return;
        }
        Move move = midlet.move;
        // A leading -1 byte means no stats value was saved; that byte is then skipped.
        if (readByte(data) != -1) {
            // This read takes the byte after the marker, not the marker itself.
            move.stats.size = readByte(data);
            move.stats.count = move.count;
        } else {
            data.position++;
        }
        move.pos = readByte(data);
        Move pos2 = move.pos2;
        GameHelper.clearCounters(pos2);
        if (GameHelper.getRecord().count != -1) {
            pos2.extra = GameHelper.isNonZero(data);
        } else {
            data.position++;
        }
        Grid grid = midlet.grid;
        grid.value = GameHelper.readInt(data);
        boolean hasBit = GameHelper.isNonZero(data);
        grid.setFlag(grid.value, hasBit);
        Battle battle = midlet.battle;
        resetBattle(battle);
        Counter counter = battle.world.counter;
        // Exactly 15 counter values are read.
        for (int i = 0; i < 15; i++) {
            counter.values[i] = GameHelper.readInt(data);
        }
        counter.slots[0].set(GameHelper.readInt(data));
        short count = readShort(data);
        for (int j = 0; j < count; j++) {
            byte kind = (byte) (readByte(data) + 36);
            short raw = readShort(data);
            // The short packs a 56x56 position as x * 56 + y, shifted to start at (56, 28); 200
            // gives x = 59 and y = 36.
            int x = raw / 56 + 56;
            int y = 28 + (raw % 56);
            createNode(kind, x, y, battle);
        }
        // The node area is fixed at 900 bytes, 3 per node, and the unused part is skipped; 10
        // nodes skip 870 bytes.
        data.position += 900 - (count * 3);
        Buffer buf = battle.lists;
        buf.size = 0;
        NibbleGrid grid2 = new NibbleGrid();
        // 1568 bytes at two 4-bit cells each give 3136 cells, the 56x56 area.
        for (int i = 0; i < 1568; i++) {
            grid2.data[i] = readByte(data);
        }
        int rectCount = readShort(data);
        Placement[] rects = new Placement[rectCount];
        for (int i = 0; i < rectCount; i++) {
            byte itemKind = readByte(data);
            byte itemStyle = readByte(data);
            byte itemWidth = readByte(data);
            byte itemHeight = readByte(data);
            // Saved positions are relative to the area's origin at (56, 28).
            int newX = 56 + readByte(data);
            int newY = 28 + readByte(data);
            Placement r = GameHelper.createItem(itemWidth, itemHeight, newX, newY, itemKind, itemStyle, buf);
            GameHelper.setRange(data, r);
            rects[i] = r;
        }
        // A cell is marked in a placement's bit array when a placement later in the list, down to
        // just past r.index, also covers it.
        for (int i = 0; i < rectCount; i++) {
            Placement r = rects[i];
            int leftX = r.x - r.w;
            for (int x = leftX + 1; x <= r.x; x++) {
                int topY = r.y - r.h;
                for (int y = topY + 1; y <= r.y; y++) {
                    boolean inAny = false;
                    int check = rectCount - 1;
                    while (true) {
                        inAny = false;
                        if (check <= r.index) {
                            break;
                        }
                        if (GameHelper.containsPoint(x, y, rects[check])) {
                            inAny = true;
                            break;
                        }
                        check--;
                    }
                    if (inAny) {
                        BitArray arr = r.bits;
                        GameHelper.setBit(indexAt(x, y, r), true, arr);
                    }
                }
            }
            // The placement is added to the buffer before its sprites are spawned.
            buf.add(rects[i], true);
            Placement rect = rects[i];
            leftX = rect.x - rect.w;
            for (int x = leftX + 1; x <= rect.x; x++) {
                int topY = rect.y - rect.h;
                for (int y = topY + 1; y <= rect.y; y++) {
                    if (!isCellFilled(x, y, rect)) {
                        byte min = (byte) rect.low;
                        byte max = rect.high;
                        // each byte of the grid holds two 4-bit cells
                        int cell = GameHelper.cellIndex(x, y);
                        int nibble;
                        if (cell % 2 == 0) {
                            nibble = grid2.data[cell / 2] & 0xF;
                        } else {
                            nibble = grid2.data[cell / 2] >> 4 & 0xF;
                        }
                        byte fill;
                        if (nibble != 0) {
                            // A nibble of 0 means no sprite; otherwise the value counts up from 1
                            // on top of the smallest table entry in the placement's range.
                            fill = (byte) ((nibble + minByteInList(min, max, GameHelper.getPrimaryTable())) - 1);
                        } else {
                            fill = -1;
                        }
                        if (fill != -1) {
                            GameHelper.spawnSprite(x, y, fill, false, rect);
                        }
                    }
                }
            }
        }
        // Placement records take a fixed 200 slots of 10 bytes each, and the unused slots are
        // skipped.
        data.position += (200 - rectCount) * 10;
        Context terrain = battle.pathfinder;
        byte bitmask = readByte(data);
        int bitIndex = 0;
        // The bit mask walks the 56x56 area column by column, with the lowest bit first and a new
        // byte every 8 cells.
        for (int ux = 56; ux < 112; ux++) {
            for (int uy = 28; uy < 84; uy++) {
                if (bitIndex == 8) {
                    bitIndex = 0;
                    bitmask = readByte(data);
                }
                if (((bitmask >> bitIndex++) & 1) == 1) {
                    processEntry(ux, uy, false, terrain);
                    GameHelper.updateArea(ux, uy, true, terrain.map);
                }
            }
        }
        Route route = midlet.route;
        Stats stats = route.stats;
        stats.count = readShort(data);
        stats.total = GameHelper.readInt(data);
        GameHelper.updateAll(stats);
        Buffer2 buf2 = route.buffer2;
        buf2.start = GameHelper.readInt(data);
        buf2.middle = GameHelper.readInt(data);
        buf2.end = GameHelper.readInt(data);
        buf2.mode = readByte(data);
        Bar bar = route.bar;
        bar.min = readByte(data);
        bar.max = readByte(data);
        Timer timer = route.timer;
        timer.running = GameHelper.isNonZero(data);
        timer.speed = readByte(data);
        route.active = GameHelper.isNonZero(data);
        Pool pool = midlet.pool;
        // Pool data comes from another save block at offset 4961; without that block the pool is
        // cleared instead.
        SaveBlock blk = GameHelper.pickSlot(gameState.currentScreen.script.saveData);
        if (blk.active) {
            blk.position += 4961;
            for (int i = 0; i < 26; i++) {
                pool.values[i] = readByte(blk);
            }
            for (int i = 0; i < 12; i++) {
                pool.flags[i] = readByte(blk);
            }
        } else {
            GameHelper.clearArrays(pool);
        }
    }

    public static void layoutLines(Cursor3 cur) {
        int START_DECORATION = 4;
        int END_DECORATION = 8;
        int CHECK = 2;
        int CHARACTER = 16;
        // Without measuring, the text stays on one line with trailing spaces trimmed; empty text
        // gets length 0.
        if (cur.measured == false) {
            cur.lineCount = (short) 1;
            Font font = cur.text;
            int dataLen = cur.length;
            if (font != null && cur.font != null) {
                while (dataLen > 0) {
                    if (font.data[dataLen - 1] != ' ') {
                        break;
                    }
                    dataLen--;
                }
                cur.length = dataLen;
                cur.widths = new short[]{(short) GameHelper.measureText(font, dataLen, cur.font)};
                return;
            } else if (font == null) {
                cur.length = 0;
                return;
            }
            return;
        }
        short right = cur.maxWidth;
        Message curFont = cur.font;
        if (right != 0 && curFont != null) {
            // Scratch table with three ints per row: the row's start position, its end position
            // and its pixel width.
            Bitmap tab = new Bitmap(192, 192);
            Font text = cur.text;
            short rowCount = 1;
            int state = 4;
            short edge = -1;
            int lineWidth = 0;
            int edgeWidth = 0;
            boolean afterReturn = false;
            short skip = 0;
            ensureCapacityList(tab, 2);
            GameHelper.setEntry(tab, 0, 0);
            short pos = 0;
            byte ch = text.data[0];
            int carry = mapKeyCode(ch);
            // An empty string still yields one empty line.
            if (ch == 0) {
                setLink(tab, 0, 0);
                GameHelper.setEntry(tab, 1, 1);
                rowCount = 2;
            }
            while (ch != 0) {
                byte c = ch;
                int prevClass = carry;
                // Reading one character ahead requires the text to end in a 0 byte.
                ch = text.data[pos + 1];
                carry = mapKeyCode(ch);
                boolean fits = true;
                // The width with the character's final-form flag decides whether it fits; a
                // character that lands exactly on the edge fits only if the next one has the
                // END_DECORATION class.
                int nextWidth = lineWidth + GameHelper.findIndex(c, lineWidth == 0, true, curFont);
                if (nextWidth > right) {
                    fits = false;
                } else if (nextWidth == right) {
                    fits = GameHelper.hasBits(carry, END_DECORATION);
                }
                lineWidth += GameHelper.findIndex(c, lineWidth == 0, false, curFont);
                boolean marked = false;
                // CR LF counts as a single break, and the following blank is then two characters
                // wide.
                if (c == 13 && ch == 10) {
                    afterReturn = true;
                } else {
                    if (GameHelper.hasBits(prevClass, CHARACTER)) {
                        short blankW = (short) (afterReturn ? 2 : 1);
                        if (state == 1 && edge == pos - blankW) {
                            skip += blankW;
                        } else {
                            skip = blankW;
                        }
                        state = 0;
                        marked = true;
                    } else if (state > 0 && GameHelper.hasBits(prevClass, END_DECORATION)) {
                        if (state == 1 && edge == pos - 1) {
                            skip++;
                        } else {
                            skip = 1;
                        }
                        state = 1;
                        marked = true;
                    }
                    if (fits) {
                        if (state >= CHECK && GameHelper.hasBits(prevClass, START_DECORATION) && GameHelper.hasBits(carry, CHECK)) {
                            state = CHECK;
                            skip = 0;
                            marked = true;
                        }
                        if (state != 0 && ch == 0) {
                            state = 0;
                            if (!marked) {
                                skip = 0;
                            }
                            marked = true;
                        }
                    } else if (state == 4) {
                        edge = (short) (pos - 1);
                        edgeWidth = lineWidth - GameHelper.findIndex(c, lineWidth == 0, false, curFont);
                    }
                    if (marked) {
                        edge = pos;
                        edgeWidth = lineWidth;
                    }
                    // When a break is taken, or the text overflows, the line ends at the last
                    // break point, and skipped blank characters are not counted in its width.
                    if (state == 0 || !fits) {
                        pos = edge;
                        byte last = text.data[edge];
                        // step back over the characters that do not stay on this line
                        while (pos - skip < edge) {
                            edgeWidth -= GameHelper.findIndex(last, edgeWidth == 0, false, curFont);
                            if (--edge >= 0) {
                                last = text.data[edge];
                            }
                        }
                        // The last kept character is measured again in its final form, so the
                        // stored width matches how it is drawn at the end of the line.
                        if (edge > getNode(tab, rowCount - 1)) {
                            int trimmed = edgeWidth - GameHelper.findIndex(last, edgeWidth == 0, false, curFont);
                            edgeWidth = trimmed + GameHelper.findIndex(last, trimmed == 0, true, curFont);
                        }
                        ensureCapacityList(tab, rowCount + 1);
                        tab.data[2 + (rowCount - 1) * 3] = edgeWidth;
                        setLink(tab, rowCount - 1, edge);
                        GameHelper.setEntry(tab, rowCount, pos + 1);
                        rowCount++;
                        ch = text.data[pos + 1];
                        carry = mapKeyCode(ch);
                        edge = -1;
                        lineWidth = 0;
                        afterReturn = false;
                        state = 4;
                        skip = 0;
                    }
                }
                pos++;
            }
            ensureCapacityList(tab, rowCount + 1);
            GameHelper.setEntry(tab, rowCount, pos);
            setLink(tab, rowCount, -1);
            int lines = rowCount - 1;
            int[] breaks = new int[lines + 1];
            for (int i = 0; i <= lines; i++) {
                // Each entry packs the row start in the low 16 bits and the row end in the high 16
                // bits.
                breaks[i] = breaks[i] & ~0xFFFF | (short) getNode(tab, i);
                breaks[i] = (breaks[i] & 0xFFFF) | (tab.data[1 + i * 3] << 16);
            }

            short[] widths = new short[lines];
            for (int i = 0; i < lines; i++) {
                widths[i] = (short) tab.data[2 + i * 3];
            }
            cur.breaks = breaks;
            cur.widths = widths;
            cur.wrapWidth = right;
            cur.lineCount = (short) lines;
            // The total height is lines times the line height, minus the font metric at index 2.
            GameHelper.setWrapped(right, (short) (lines * measureWidth(cur) - cur.font.table.metrics[2]), cur);
        }
    }

	/**
	 * Recomputes the code of each step's neighbour cell from the tile code there; data 1 also
	 * marks placement and sets flags, data 2 takes a separate rewrite path.
	 */
	public static final void applyTransitions(ItemSlots slots, int startX, int startY, byte data, Context ctx) {
		boolean applyFlags = data == 1;

		for(int i = 0; i < slots.slotCount; ++i) {
			Step step = slots.slots[i];
			int x = startX;
			int y = startY;
			short direction = step.direction;
			// Directions are bit values: 1 and 2 move along y, 16 and 32 along x; any other value
			// leaves the step on the start cell.
			switch (direction) {
				case 1:
					y = startY + 1;
					break;
				case 2:
					y = startY - 1;
					break;
				case 16:
					x = startX + 1;
					break;
				case 32:
					x = startX - 1;
					break;
			}

			int ptrnDir;
			// Only tile codes 0 to 15 have a pattern; anything else maps to -1.
			switch (tileCodeAt(x, y, ctx.map) & 255) {
				case 0:
					ptrnDir = 0;
					break;
				case 1:
					ptrnDir = 40;
					break;
				case 2:
					ptrnDir = 38;
					break;
				case 3:
					ptrnDir = 36;
					break;
				case 4:
					ptrnDir = 41;
					break;
				case 5:
					ptrnDir = 129;
					break;
				case 6:
					ptrnDir = 130;
					break;
				case 7:
					ptrnDir = 70;
					break;
				case 8:
					ptrnDir = 73;
					break;
				case 9:
					ptrnDir = 68;
					break;
				case 10:
					ptrnDir = 72;
					break;
				case 11:
					ptrnDir = 31;
					break;
				case 12:
					ptrnDir = 28;
					break;
				case 13:
					ptrnDir = 29;
					break;
				case 14:
					ptrnDir = 30;
					break;
				case 15:
					ptrnDir = 67;
					break;
				default:
					ptrnDir = -1;
			}

			short code = step.code;
			if (data == 2) {
				// Bit 128 and bit 16 of the step code choose the rewrite family; bit 64 of the
				// pattern marks the 67 to 73 group.
				if ((code & 128) == 128) {
					if ((ptrnDir & 64) == 64) {
						code = 67;
					} else {
						switch (direction) {
							case 1:
								code = 73;
								break;
							case 2:
								code = 72;
								break;
							case 16:
								code = 68;
								break;
							case 32:
								code = 70;
								break;
						}
					}
				} else if ((code & 16) == 16) {
					if (isPassableCode((short)ptrnDir)) {
						byte axis;
						if (direction != 32 && direction != 16) {
							axis = 2;
						} else {
							axis = 1;
						}

						code = ActionProcessor.transformCode(code, axis);
					} else {
						switch (direction) {
							case 1:
							case 2:
								if ((ptrnDir & 2) == 2) {
									code = 68;
								} else {
									code = 70;
								}
								break;
							case 16:
							case 32:
								if (ActionProcessor.isOdd((short)ptrnDir)) {
									code = 72;
								} else {
									code = 73;
								}
						}
					}
				} else if (isPassableCode(code)) {
					if (ptrnDir == 0) {
						switch (direction) {
							case 1:
								code = 40;
								break;
							case 2:
								code = 41;
								break;
							case 16:
								code = 38;
								break;
							case 32:
								code = 36;
								break;
						}
					} else {
						switch (direction) {
							case 1:
							case 2:
								code = 130;
								break;
							case 16:
							case 32:
								code = 129;
						}
					}
				}
			} else if (ptrnDir != code) {
				if (ptrnDir == 0) {
					code = 0;
				} else if ((code & 128) == 128 && ptrnDir == 67) {
					switch (direction) {
						case 1:
							code = 72;
							break;
						case 2:
							code = 73;
							break;
						case 16:
							code = 70;
							break;
						case 32:
							code = 68;
					}
				} else if ((code & 128) == 128 && (ptrnDir & 64) == 64) {
					switch (direction) {
						case 1:
							if (ptrnDir == 72) {
								code = (short)ptrnDir;
							}
							break;
						case 2:
							if (ptrnDir == 73) {
								code = (short)ptrnDir;
							}
							break;
						case 16:
							if (ptrnDir == 70) {
								code = (short)ptrnDir;
							}
							break;
						case 32:
							if (ptrnDir == 68) {
								code = (short)ptrnDir;
							}
					}
				} else if (isPassableCode(code) && isPassableCode((short)ptrnDir)) {
					code = 0;
				} else if ((code & 16) == 16 && isPassableCode((short)ptrnDir)) {
					code = (short)ptrnDir;
				} else if ((code & 16) == 16 && (ptrnDir & 16) == 16) {
					if (ActionProcessor.isOdd(code) && ActionProcessor.isOdd((short)ptrnDir)) {
						code = 41;
					} else if ((code & 2) == 2 && (ptrnDir & 2) == 2) {
						code = 38;
					} else if (ActionProcessor.isOdd(code) || ActionProcessor.isOdd((short)ptrnDir)) {
						code = 36;
					} else {
						code = 40;
					}
				}
			}

			short newCode = code;
			Counter counter = ctx.counter;
			boolean markPlaced;
			// Placement is marked only when flags apply and the tile at the target is not
			// blocking.
			if (applyFlags && !isBlockingCode(tileCodeAt(x, y, ctx.map))) {
				markPlaced = true;
			} else {
				markPlaced = false;
			}

			placeStep(newCode, x, y, markPlaced, counter);
			ActionProcessor.setFlagsFor(ctx.counter, applyFlags, ctx.map);
		}

	}

	public static boolean handleEvent(Block block, int event, int param, GameScreen screen) {
		boolean result = false;
		// These five events are passed to onAction before the switch, in addition to any handling
		// below.
		if (event == -127 || event == -126 || event == -128 || event == -125 || event == -122) {
			ActionProcessor.onAction(screen, block, event, param);
		}

		switch (event) {
			case -125:
				Element element = (Element) block;
				boolean selected = false;
				if (param == 0) {
					selected = screen.select(element.itemId);
				}
				result = selected;
				break;
			case -121:
			case -120:
			case -119:
				if (screen.mode != 4) {
					result = ActionProcessor.applyCommand(event, param, screen);
					break;
				}
				result = ActionProcessor.applyCommand(event, param, screen);
				break;
			case -118:
			case -117:
			case -116:
			case -115:
				// In these screen modes the command bypasses pursuit handling and is returned
				// directly.
				switch (screen.mode) {
					case 1:
					case 2:
					case 4:
					case 5:
					case 12:
					case 14:
						result = ActionProcessor.handleCommand(block, event, param, screen);
						return result;
					default:
						break;
				}

				result = true;
				if (ActionProcessor.isPassable(screen)) {
					if (screen.pursuit != null) {
						Pursuit pursuit = screen.pursuit;
						// the event parameter packs two 14-bit coordinates
						short row = (short)(param >> 18 & 16383);
						short col = (short)(param >> 4 & 16383);
						if (event == -117) {
							if (isBlockedBy(pursuit.source, gameState.currentScreen.map)) {
								ActionProcessor.clearBuffer(pursuit.source, gameState.currentScreen.map);
								clampScroll(pursuit);
							}

							// Flags are cleared before the mode change and set again after it so
							// they follow the new mode.
							if (pursuit.active) {
								ActionProcessor.setAllFlags(false, pursuit);
								int mode;
								if (gameState.currentScreen.getTile(row, col) instanceof Element) {
									mode = 1;
								} else {
									mode = 0;
								}

								pursuit.mode = mode;
								ActionProcessor.setAllFlags(true, pursuit);
								// A blocked pursuit skips the command, and mode 1 is raised to 2.
								if (!isPursuitBlocked(pursuit, gameState.currentScreen.map)) {
									ActionProcessor.applyPursuitCommand(event, param, pursuit);
								} else if (pursuit.mode == 1) {
									pursuit.mode = 2;
								}
							} else {
								int mode;
								if (block == pursuit.actor) {
									mode = 2;
								} else {
									mode = 0;
								}

								pursuit.mode = mode;
							}

							pursuit.lastPos = col;
						} else if (pursuit.mode != 0 && (event == -115 || event == -116)) {
							moved: {
								if (pursuit.actor.count > 0 && getMoveCost(pursuit.actor) > ActionProcessor.getCurrentCost(pursuit.actor) - pursuit.speed) {
									int delta = col - pursuit.lastPos;
									if (pursuit.mode == 1) {
										int distance = delta;
										if (delta < 0) {
											distance = -delta;
										}

										// In mode 1 a jump of more than 3 columns switches to mode
										// 2 and rebases lastPos without moving the actor on this
										// event.
										if (distance > 3) {
											pursuit.mode = 2;
											pursuit.lastPos = col;
											break moved;
										}
									}

									if (pursuit.mode >= 2) {
										int distance = delta;
										if (delta < 0) {
											distance = -delta;
										}

										if (distance > 0) {
											if (ActionProcessor.isNegativeCost(pursuit.actor) || ActionProcessor.canFit(pursuit.actor, pursuit.speed)) {
												if ((delta & 1) == 1) {
													int sign;
													if (delta > 0) {
														sign = 1;
													} else {
														sign = -1;
													}

													if (pursuit.carry == 0) {
														pursuit.carry = sign;
													} else {
														// An odd delta leaves half a step over; the first
														// one is kept in carry and the next odd delta of
														// either sign absorbs it, so halving loses no motion
														// over two moves, e.g. deltas 3 then 5 move 1 then
														// 3.
														delta += sign + pursuit.carry;
														pursuit.carry = 0;
													}
												}

												// Halving only applies when the actor has negative
												// cost or can fit at its speed; otherwise the full
												// column delta is applied.
												delta /= 2;
											}

											int magnitude = delta;
											if (delta < 0) {
												magnitude = -delta;
											}

											pursuit.magnitude = magnitude;
											// The offset is the negated delta, and the sign of
											// delta picks mode 4 for negative and mode 3 for
											// positive, which then suppresses the pursuit command
											// below.
											ActionProcessor.applyOffset(pursuit.actor, (short)(-delta));
											int mode;
											if (delta < 0) {
												mode = 4;
											} else {
												mode = 3;
											}

											pursuit.mode = mode;
											if (pursuit.active) {
												releaseResource(pursuit);
											}

											pursuit.lastPos = col;
										}
									}
								}
							}

							if (pursuit.active && pursuit.mode != 4 && pursuit.mode != 3) {
								ActionProcessor.applyPursuitCommand(event, param, pursuit);
							}
						} else if (event == -118 && pursuit.active) {
							ActionProcessor.applyPursuitCommand(event, param, pursuit);
							// The held item is released only when it is an Element in state 0;
							// otherwise the reference is dropped.
							if (pursuit.held != null && pursuit.held instanceof Element && ((Entity)pursuit.held).state == 0) {
								releaseResource(pursuit);
							} else {
								pursuit.held = null;
							}
						}
					}

					boolean handled;
					if (ActionProcessor.handleCommand(block, event, param, screen)) {
						handled = true;
					} else {
						handled = false;
					}

					result = handled;
				}
				return result;
			default:
				break;
		}

		return result;
	}

	// searches the grid from the start cell to the target cell and spreads the cost along the found route
	public static final int findPath(byte mode, int fromX, int fromY, int toX, int toY, int budget, BoardRenderer renderer) {
		Grid grid = renderer.grid;
		// Pixel coordinates are converted to cells by subtracting the grid origin and dividing by
		// cell size.
		int startCol = (fromX - grid.originX) / grid.cellSize;
		Grid grid2 = renderer.grid;
		int startRow = (fromY - grid2.originY) / grid2.cellSize;
		Grid grid3 = renderer.grid;
		int endCol = (toX - grid3.originX) / grid3.cellSize;
		Grid grid4 = renderer.grid;
		int endRow = (toY - grid4.originY) / grid4.cellSize;
		// Start and target in the same cell costs nothing, so the whole budget is returned without
		// searching.
		if (startCol == endCol && startRow == endRow) {
			return budget;
		}

		int result = -1;
		clearQueue(renderer.pathA);
		clearQueue(renderer.pathB);
		Grid startGrid = renderer.grid;
		Cell startCell = startGrid.cells[indexOf(startCol, startRow, startGrid)];
		addCell(startCell, renderer.pathA);
		ActionProcessor.insertEntry(startCell, renderer.queue);

		while (renderer.pathA.count > 0) {
			PathQueue open = renderer.pathA;
			Cell cell = open.head;
			// The event parameter packs two 14-bit fields: bits 18 to 31 give the row and bits 4
			// to 17 give the column; e.g. param 0x00140050 yields row 5 and column 5.
			open.head = open.head.next;
			if (open.head == null) {
				open.tail = null;
			}

			open.count--;
			open.index[indexOf(cell.x, cell.y, open.grid)] = null;
			addCell(cell, renderer.pathB);
			if (cell.x != endCol || cell.y != endRow) {
				// In mode 0 a cell whose cost already reached 8001 is closed but not expanded, so
				// saturated cells block the search.
				if (mode == 0 && cell.cost >= 8001) {
					continue;
				}

				int cols = renderer.grid.cols;
				int rows = renderer.grid.rows;
				int cellX = cell.x;
				int cellY = cell.y;
				int bestDir = 0;
				int bestDist = lowest;

				for(int dir = 0; dir < 4; ++dir) {
					int offset = dir << 1;
					int dx = endCol - (cellX + renderer.turnCode[offset]);
					int dy = endRow - (cellY + renderer.turnCode[offset + 1]);
					int dist = dx * dx + dy * dy;
					if (dist < bestDist) {
						bestDist = dist;
						bestDir = dir;
					}
				}

				// turnCode holds four dx,dy pairs; expansion starts one pair after the direction
				// closest to the target and wraps with & 7, visiting all four neighbours, e.g.
				// bestDir 3 gives offsets 0, 2, 4, 6.
				int firstOffset = bestDir + 1 << 1 & 7;

				for(int k = 0; k < 8; k += 2) {
					int offset = firstOffset + k & 7;
					int nextX = cellX + renderer.turnCode[offset];
					int nextY = cellY + renderer.turnCode[offset + 1];
					if (nextX >= 0 && nextX < cols && nextY >= 0 && nextY < rows) {
						Grid cellGrid = renderer.grid;
						Cell neighbour = cellGrid.cells[indexOf(nextX, nextY, cellGrid)];
						// Cells with cost 0 or less are impassable, and a cell already in either
						// queue is never re-parented.
						if (neighbour.cost > 0 && !ActionProcessor.hasEntry(neighbour, renderer.pathB) && !ActionProcessor.hasEntry(neighbour, renderer.pathA)) {
							neighbour.parent = cell;
							addCell(neighbour, renderer.pathA);
							ActionProcessor.insertEntry(neighbour, renderer.queue);
						}
					}
				}
				continue;
			}

			// The found route may add at most 8000 minus the area cost along the parent chain,
			// capped by the budget; a result of 0 or less adds nothing but is still returned.
			int remaining = 8000 - getAreaCost(renderer.grid, cell.parent);
			int amount = budget;
			if (remaining < budget) {
				amount = remaining;
			}

			result = amount;
			if (amount > 0) {
				int added = amount;
				// Walks from the target cell back through parents to the start, adding the amount
				// only to cells with no occupant at their pixel position.
				do {
					Grid gridX = renderer.grid;
					Grid gridY = renderer.grid;
					if (occupantAt(cell.x * gridX.cellSize + gridX.originX, cell.y * gridY.cellSize + gridY.originY, renderer.occupants) == null) {
						cell.cost += added;
					}
				} while ((cell = cell.parent) != null);
			}
			break;
		}

		return result;
	}

	public static final void buildRoutes(Battle battle) {
		Buffer buffer = battle.lists;
		DungeonGenerator map;
		buffer.grid = map = battle.config.map;
		buffer.renderer = new BoardRenderer(buffer, map);
		Buffer routeBuffer = battle.lists;
		Holder holder = battle.stats;
		holder.renderState = ActionProcessor.getRenderState();
		holder.buffer = routeBuffer;
		Context context = battle.pathfinder;
		Config config = battle.config;
		Buffer contextBuffer = battle.lists;
		context.map = config.map;
		ItemSlots slots = context.slots;
		slots.current = 0;
		slots.previous = -1;
		Step[] steps = new Step[4];

		for(int i = 0; i < 4; ++i) {
			steps[i] = new Step();
		}

		// Route data is a flat list: start code, start direction, step count, then that many code
		// and direction pairs.
		int pos = 0;
		while (pos < context.data.count) {
			short startCode = (short)context.data.values[pos];
			short startDir = (short)context.data.values[pos + 1];
			int stepCount = context.data.values[pos + 2];
			pos += 3;

			// steps holds four entries, so a record with more than four steps overflows it.
			for(int i = 0; i < stepCount; ++i) {
				short code = (short)context.data.values[pos];
				steps[i] = new Step(code, (short)context.data.values[pos + 1]);
				pos += 2;
			}

			Sink sink = context.sink;
			ItemSlots route = new ItemSlots();
			ActionProcessor.initArray(startCode, startDir, steps, stepCount, route);
			ActionProcessor.sumLengths(route, sink);
			short[] variantCodes = new short[7];
			byte[] variants = new byte[7];
			variants[0] = 1;
			variants[1] = 2;
			variants[2] = 3;
			variants[3] = 4;
			variants[4] = 5;
			variants[5] = 6;
			variants[6] = 7;

			// Each of the seven variants is summed only when it yields a code differing from the
			// start code and from every earlier variant, so duplicates are skipped.
			for(int v = 0; v < 7; ++v) {
				int unique = 1;
				variantCodes[v] = lookupCode(route.current, variants[v]);
				if (startCode != variantCodes[v]) {
					for(int j = 0; j < v; ++j) {
						if (variantCodes[v] == variantCodes[j]) {
							unique = 0;
							break;
						}
					}
				} else {
					unique = 0;
				}

				if (unique != 0) {
					byte variant = variants[v];
					ItemSlots variantRoute = new ItemSlots();
					short current = lookupCode(route.current, variant);
					short previous = ActionProcessor.transformCode(route.previous, variant);
					Step[] variantSteps = new Step[4];
					int slotCount;
					// A route with no slots keeps just the transformed current and previous codes.
					if ((slotCount = route.slotCount) > 0) {
						for(int j = 0; j < route.slotCount; ++j) {
							Step step = route.slots[j];
							short code = ActionProcessor.transformCode(step.code, variant);
							short direction = lookupCode(step.direction, variant);
							variantSteps[j] = new Step(code, direction);
						}

						ActionProcessor.initArray(current, previous, variantSteps, slotCount, variantRoute);
					} else {
						variantRoute.current = current;
						variantRoute.previous = previous;
					}

					ActionProcessor.sumLengths(variantRoute, sink);
				}
			}
		}

		context.state = getCurrentRecord().state;
		context.buffer = contextBuffer;
		ActionProcessor.setTarget(battle, getCurrentRecord().session.target);
	}

	public static boolean dispatchCommand(Command command) {
		switch (command.code) {
			case 3:
				command.plan.state.mode = 9;
				return true;
			case 7:
				Move move;
				// Command 7 picks mode 15 only for a non-special selected move of kind 3,
				// otherwise mode 10.
				if (isNotSpecial(move = gameState.currentScreen.menu.list.selection.move) && move.kind == 3) {
					command.plan.state.mode = 15;
				} else {
					command.plan.state.mode = 10;
				}

				return true;
			case 9:
				command.plan.state.mode = 5;
				return true;
			case 11:
				command.plan.state.mode = 3;
				return true;
			case 13:
				command.plan.state.mode = 0;
				// Command 13 also sets the current record's session status to 5.
				ActionProcessor.getRecord().session.status = 5;
				return true;
			case 14:
				command.plan.state.mode = 8;
				return true;
			case 15:
				command.plan.state.mode = 0;
				return true;
			case 16:
				command.plan.state.mode = 14;
				return true;
			case 19:
				command.plan.state.mode = 7;
				return true;
			default:
				return handleDefault(command);
		}
	}

	/**
	 * 画城市地形
	 */
	public static final void drawTileArea(PolyData g,int i,int j,byte byte0,RenderContext renderctx)
	{
		Cursor2 textbox = renderctx.cursor;
		if(canBeUsed(textbox))
			return;

		int k = 23;
		int l = 0;
		boolean useLargeMap = false;
		// A sheet with 32 data bytes (length >> 3 == 4) selects the large-map style, which skips
		// the mid-range sprite choices and the fill pass.
		if(renderctx.sheet.data.length >> 3 == 4)
			useLargeMap = true;
		if(!useLargeMap && ActionProcessor.isMidRange(textbox))
			if(ActionProcessor.canMoveTo(textbox))
			{
				k = byte0 != 0 ? 23 : 20;
				l = 4;
			} else
			{
				k = byte0 != 0 ? 23 : 21;
				l = 12;
			}
		int i1 = textbox.getWidth();
		int j1 = textbox.getHeight();
		int k1 = 0;
		int i2 = 0;
		// Screen origin of the area in isometric form: x grows 8 per width step and shrinks 8 per
		// height step, y grows 4 for each.
		int j2 = (i1 << 3) - (j1 << 3) - i - 56;
		int k2 = (i1 << 2) + (j1 << 2) - j - 207;
		int l2 = textbox.getMoveCost() - 1;
		int j3 = textbox.getMoveCost() - 1;
		// A negative extent moves into the start index and the end becomes 0, so the loops still
		// run from the smaller value to the larger.
		if(l2 < 0)
		{
			k1 = l2;
			l2 = 0;
		}
		if(j3 < 0)
		{
			i2 = j3;
			j3 = 0;
		}
		Sheet sprite = renderctx.sheet;
		boolean useLargeMap1 = false;
		if(renderctx.sheet.data.length >> 3 == 4)
			useLargeMap1 = true;
		if(!useLargeMap1 && k != 23)
		{
			for(int l3 = k1; l3 <= l2; l3++)
			{
				for(int i4 = i2; i4 <= j3; i4++)
					drawSprite(k, g, (short)(j2 + ActionProcessor.computeOffset(l3, i4)), (short)(k2 + computeOffsetY(l3, i4)), (short)0, (short)0, false, false, sprite);
				
			}
			
		}
		int j4 = l;
		int k3 = j3;
		int l3 = k1;
		Sheet sprite1 = renderctx.sheet;
		// Draws the edges: with byte0 set, the row at i2 and the column at l3 use sprites +2 and
		// +3; otherwise the far row k3 and the far column l2 use the base sprite and +1.
		for(; k1 <= l2; k1++)
			if(byte0 != 0)
				drawSprite(j4 + 2, g, (short)(j2 + ActionProcessor.computeOffset(k1, i2)), (short)(k2 + computeOffsetY(k1, i2)), (short)0, (short)0, false, false, sprite1);
			else
				drawSprite(j4, g, (short)(j2 + ActionProcessor.computeOffset(k1, k3)), (short)(k2 + computeOffsetY(k1, k3)), (short)0, (short)0, false, false, sprite1);
		
		// i2 still holds its start value here because the first edge loop advances only k1.
		for(; i2 <= k3; i2++)
			if(byte0 != 0)
				drawSprite(j4 + 3, g, (short)(j2 + ActionProcessor.computeOffset(l3, i2)), (short)(k2 + computeOffsetY(l3, i2)), (short)0, (short)0, false, false, sprite1);
			else
				drawSprite(j4 + 1, g, (short)(j2 + ActionProcessor.computeOffset(l2, i2)), (short)(k2 + computeOffsetY(l2, i2)), (short)0, (short)0, false, false, sprite1);
		
		ActionProcessor.processCommand(g);
	}

	/**
	 * 保存或读取城市存档
	 */
	public static final boolean persistCity(int i,SaveFile citysection)
	{
		// A non-zero i saves; zero loads. Both paths return true whatever happens.
		if(i != 0)
		{
			boolean flag = false;
			// Writes only when at least one section is marked changed, so an unchanged city costs
			// no record-store write.
			for(int k2 = 0;k2 < citysection.count;k2++)
			if(citysection.entries[k2].changed)
			{
				flag = true;
				break;
			}

			if(flag)
			{
				int k = computeSaveSize(citysection);
				Mode savegame = new Mode(citysection.name, (byte)1, k);
				// The file starts with a fixed magic int, then the revision, then per section a
				// has-value int followed by its raw bytes; loading reads in exactly this order.
				writeInt(0xC00A841C, savegame);
				// The revision is bumped before writing, so each save stores a higher number than
				// the last.
				citysection.revision++;
				writeInt(citysection.revision, savegame);
				for(int l2 = 0;l2 < citysection.count;l2++)
				{
					Mode section = citysection.entries[l2];
					section.mark = 1;
					section.position = 0;
					writeInt(section.hasValue ? 1 : 0, savegame);
					writeBytes(section.bytes, section.length, savegame);
					section.changed = false;
				}

				ActionProcessor.closeStream(savegame);
			}
			return true;
		}
		boolean flag1 = true;
		RecordStore record = null;
		try
		{
			// Opening without create only checks that the store exists; any failure means no save
			// to load.
			record = RecordStore.openRecordStore(ActionProcessor.decodeString(citysection.name), false);
		}
		catch(Exception exception)
		{
			flag1 = false;
		}
		try
		{
			if(record != null)
				record.closeRecordStore();
		}
		catch(Exception exception1)
		{
			flag1 = false;
		}
		if(flag1)
		{
			int i1 = computeSaveSize(citysection);
			Mode savecheck = new Mode(citysection.name, (byte)0, i1);
			resetSaveBlocks(citysection);
			boolean flag2 = savecheck.kind == 2 || (savecheck.kind == 3 ? savecheck.payload != null : savecheck.hasValue);
			if(flag2)
			{
				int i2 = ActionProcessor.readInt(savecheck);
				// Data is accepted only behind the expected magic value; otherwise the sections
				// keep the state resetSaveBlocks gave them.
				if(i2 == 0xC00A841C)
				{
					citysection.revision = ActionProcessor.readInt(savecheck);
					// the loaded revision is what the newer-save check compares (GameMenu start-up step 4)
					citysection.timestamp = citysection.revision;
					for(int k1 = 0;k1 < citysection.count;k1++)
					{
						Mode section1 = citysection.entries[k1];
						section1.mark = 0;
						section1.position = 0;
						boolean flag3 = ActionProcessor.readInt(savecheck) == 1;
						setHasValue(flag3, section1);
						// Each section copies exactly its own length, so section lengths must
						// match those used when saving, or later sections shift.
						System.arraycopy(savecheck.bytes, savecheck.position, section1.bytes, 0, section1.length);
						savecheck.position += section1.length;
						section1.changed = false;
					}

				}
			}
			ActionProcessor.closeStream(savecheck);
		}
		return true;
	}


	public static final void arrangeSlots(RandomState pl, byte byte0, byte c, Bitmap2 picturewell)
	{
		ActionProcessor.drawAllTriples(picturewell);
		resetPanel(picturewell);
		int ai[] = new int[3];
		int ai1[] = new int[3];
		for(int k1 = 0; k1 < 3; k1++)
		{
			ai[k1] = -1;
			ai1[k1] = 0;
		}

		int l1 = 0;
		// For byte0 40 the first entry is reserved with weight 10 and index -1, later shown via
		// mainActor.
		if(byte0 == 40)
		{
			ai1[l1] = byte0 == 40 ? 10 : 5;
			l1++;
		}
		for(int i1 = 5; i1 <= c; i1++)
		{
			int j1 = 0;
			if(i1 >= 5 && i1 <= 10)
				j1 = scoreCandidate(byte0, i1 - 5, true, pl);
			else
			if(i1 == 11)
				j1 = applyScale(byte0, 12, true, pl);
			else
			if(i1 == 12)
				j1 = applyScale(byte0, 13, true, pl);
			// Only candidates whose score magnitude exceeds 2 are kept; at most three fit because
			// the arrays hold three.
			if((j1 >= 0 ? j1 : -j1) > 2)
			{
				ai[l1] = i1;
				ai1[l1] = j1;
				l1++;
			}
		}

		int i2 = l1;
		// A fixed three-element sort into descending weight: swap the first pair, then bubble the
		// third up.
		if(l1 >= 2 && ai1[1] > ai1[0])
		{
			int i = ai[0];
			ai[0] = ai[1];
			ai[1] = i;
			int l2 = ai1[0];
			ai1[0] = ai1[1];
			ai1[1] = l2;
		}
		if(i2 == 3 && ai1[2] > ai1[1])
		{
			int j = ai[1];
			ai[1] = ai[2];
			ai[2] = j;
			int i3 = ai1[1];
			ai1[1] = ai1[2];
			ai1[2] = i3;
			if(ai1[1] > ai1[0])
			{
				int k = ai[0];
				ai[0] = ai[1];
				ai[1] = k;
				int j3 = ai1[0];
				ai1[0] = ai1[1];
				ai1[1] = j3;
			}
		}
		for(int k = 0; k < l1; k++)
		{
			ActionProcessor.setNodeEnabled(true, picturewell.widgets[k]);
			// Entries with index -1 exist only when byte0 is 40, so they show mainActor with level
			// 3 times the weight.
			if((0 | (byte0 == 40 ? 1 : 0)) != 0 && ai[k] == -1)
			{
				ActionProcessor.setNodeEnabled(true, picturewell.mainActor);
				ActorNode viewitem = picturewell.mainActor;
				Block drawable = picturewell.actorNodes[k];
				short aword0[] = pointOf(drawable.x, drawable.y);
				placeAt(aword0[0], aword0[1], viewitem);
				ActionProcessor.updateLevel((byte)1, 3 * ai1[k], k, picturewell);
			} else
			{
				ActionProcessor.updateCursor(ai[k] - 5, picturewell.actorNodes[k]);
				ActionProcessor.setNodeEnabled(true, picturewell.actorNodes[k]);
				ActionProcessor.updateLevel((byte)ai[k], ai1[k], k, picturewell);
			}
		}

	}


	public static void updatePanelState(Bitmap2 picturewell)
	{
		switch(picturewell.state)
		{
		case 1: // '\001'
			ActionProcessor.initSprites(picturewell);
			Transaction evalctx = ActionProcessor.getOrCreateNode(0x16002C, (short)11, 0, ActionProcessor.getBufferB());
			picturewell.message = (Message)ActionProcessor.nextOrIndexed(6, evalctx.context);
			ActionProcessor.releaseRef(evalctx);
			break;

		case 2: // '\002'
		{
			ActionProcessor.initSprites(picturewell);
			Transaction evalctx2 = ActionProcessor.getOrCreateNode(0x16002C, (short)11, 0, ActionProcessor.getBufferB());
			picturewell.message = (Message)ActionProcessor.nextOrIndexed(6, evalctx2.context);
			Transaction evalctx5 = ActionProcessor.getOrCreateNode(0xC8019, (short)11, 0, ActionProcessor.getBufferB());
			ScriptContext rta = evalctx5.context;
			for(int i = 0; i < 3; i++)
			{
				Sheet plantsprite = (Sheet)ActionProcessor.nextOrIndexed(230, rta);
				picturewell.actorNodes[i].model = plantsprite;
				ActionProcessor.updateCursor(picturewell.actorNodes[i].slot, picturewell.actorNodes[i]);
				plantsprite = (Sheet)ActionProcessor.nextOrIndexed(15, rta);
				picturewell.secondaryNodes[i].model = plantsprite;
				ActionProcessor.updateCursor(picturewell.secondaryNodes[i].slot, picturewell.secondaryNodes[i]);
			}

			Sheet widgetsprite = (Sheet)ActionProcessor.nextOrIndexed(237, rta);
			for(int i1 = 0; i1 < 3; i1++)
				picturewell.widgets[i1] = new Widget2(widgetsprite);

			Sheet leadersprite = (Sheet)ActionProcessor.nextOrIndexed(202, rta);
			picturewell.mainActor.model = leadersprite;
			ActionProcessor.updateCursor(picturewell.mainActor.slot, picturewell.mainActor);
			ActionProcessor.updateCursor(1, picturewell.mainActor);
			Transaction evalctx3 = ActionProcessor.getOrCreateNode(0x18003, (short)11, 0, ActionProcessor.getBufferB());
			Transaction evalctx6 = ActionProcessor.getOrCreateNode(0xF801F, (short)11, 0, ActionProcessor.getBufferB());
			picturewell.title = (Font)ActionProcessor.nextOrIndexed(0, evalctx6.context);
			ActionProcessor.releaseRef(evalctx2);
			ActionProcessor.releaseRef(evalctx5);
			ActionProcessor.releaseRef(evalctx3);
			ActionProcessor.releaseRef(evalctx6);
			break;
		}

		default:
			ActionProcessor.initSprites(picturewell);
			break;
		}
	}

	public static void layoutRow(GameMenu partof,int i,int j,int k)
	{
		Entity highlight = (Entity)ActionProcessor.nodeAt(0, (Entity)partof);
		Entity scrolltrack = (Entity)ActionProcessor.nodeAt(1, (Entity)partof);
		Element trackheight = (Element)ActionProcessor.nodeAt(0, scrolltrack);
		Element scrollhandle = (Element)ActionProcessor.nodeAt(1, scrolltrack);
		short textW = ((Block)partof).width;
		short trackW = ((Block)trackheight).width;
		short trackH = trackheight.height;
		short handleW = ((Block)highlight).width;
		short handleH = highlight.height;
		int listH = handleH;
		short scrollH = scrolltrack.height;
		partof.firstOption = scrollhandle;
		partof.secondOption = trackheight;
		partof.ownerItem = highlight;
		int l = partof.phase;
		Block entrydrawable = ActionProcessor.getSlotBlock(0, partof);
		short rowH = entrydrawable.height;
		// Rows are rowH tall with gap i between them; only when all phase rows overflow the list
		// height is the layout trimmed.
		if(l * rowH + (l - 1) * i > listH)
		{
			int j1 = rowH + i;
			// Number of whole rows that fit, e.g. a height of 100 with rows of 18 plus a gap of 2
			// gives 5.
			int k1 = listH / j1;
			switch(k)
			{
			case 0: // '\0'
				listH = j1 * k1;
				placeAt((short)(textW - trackW), (short)0, scrolltrack);
				ActionProcessor.setNodeValues(trackW, (short)listH, (Block)scrolltrack);
				placeAt((short)0, (short)0, trackheight);
				placeAt((short)0, (short)(listH - trackH), scrollhandle);
				break;

			case 1: // '\001'
				listH = j1 * k1;
				break;

			case 2: // '\002'
			{
				listH = j1;
				int trackLen = 2 * trackheight.height + listH;
				placeAt(((Block)scrolltrack).x, (short)0, scrolltrack);
				ActionProcessor.setNodeValues(trackW, (short)trackLen, (Block)scrolltrack);
				break;
			}

			case 3: // '\003'
				// Mode 3 keeps room for the scroll track height before fitting whole rows.
				listH = j1 * ((listH - scrollH) / j1);
				break;
			}
		}
		ActionProcessor.setNodeValues(handleW, (short)listH, (Block)highlight);
		int offset = 0;
		
		for(int entryIdx = 0;entryIdx < l;entryIdx++)
		{
			entrydrawable = ActionProcessor.getSlotBlock(entryIdx, partof);
			placeAt((short)0, (short)offset, entrydrawable);
			entrydrawable.bindTo(highlight);
			offset += rowH + i;
		}

		ActionProcessor.alignElement(partof);
		scrollTo(j, false, partof);
	}

	public static final void readTable(byte data[], MenuData res)
	{
		int i = 2;
		byte tabCount = data[1];
		res.labels = new String[tabCount];
		res.lefts = new short[tabCount];
		res.tops = new short[tabCount];
		res.rights = new short[tabCount];
		for(byte idx = 0; idx < tabCount; idx++)
		{
			// Lengths are signed bytes, so labels longer than 127 bytes cannot be read.
			int labelLen = data[i++];
			res.labels[idx] = new String(data, i, labelLen);
			i += labelLen;
		}

		// The lefts, tops and rights arrays are stored one after another, each tabCount shorts
		// long, so tops lie 2*tabCount bytes and rights 4*tabCount bytes past lefts.
		int secTabCount = tabCount << 1;
		int secLeftCount = tabCount << 2;
		for(byte idx = 0; idx < tabCount; idx++)
		{
			res.lefts[idx] = readShort(data, i);
			res.tops[idx] = readShort(data, i + secTabCount);
			res.rights[idx] = readShort(data, i + secLeftCount);
			i += 2;
		}

		// After the loop i points past the lefts; adding 4*tabCount skips the tops and rights.
		i += secLeftCount;
		// res.extras is filled by the length of res.slotIds, so both must exist already with
		// matching lengths.
		for(int idx = 0; idx < res.slotIds.length; idx++)
		{
			res.extras[idx] = readShort(data, i);
			i += 2;
		}

		byte catCount = data[i++];
		res.frames = new short[catCount][];
		res.frameIds = new short[catCount][];
		for(byte tIdx = 0; tIdx < tabCount; tIdx++)
		{
			for(byte cIdx = 0; cIdx < catCount; cIdx++)
			{
				short f1 = readShort(data, i);
				short f2 = readShort(data, i + 2);
				i += 4;
				// A pair with -1 marks a tab without this category, and the category array is
				// created only when first needed.
				if(f1 == -1 || f2 == -1)
					continue;
				if(res.frames[cIdx] == null)
				{
					res.frames[cIdx] = new short[tabCount];
					res.frameIds[cIdx] = new short[tabCount];
					for(byte z = 0; z < tabCount; z++)
					{
						res.frames[cIdx][z] = -1;
						res.frameIds[cIdx][z] = -1;
					}

				}
				res.frames[cIdx][tIdx] = f1;
				res.frameIds[cIdx][tIdx] = f2;
			}

		}

		byte i2 = data[i++];
		res.flags = new short[i2];
		res.variants = new short[i2][];
		res.hints = new String[i2][];
		for(byte j2 = 0; j2 < i2; j2++)
		{
			int j1 = data[i++];
			res.flags[j2] = readShort(data, i);
			i += 2;
			res.variants[j2] = new short[j1];
			res.hints[j2] = new String[j1];
			for(byte l2 = 0; l2 < j1; l2++)
			{
				res.variants[j2][l2] = readShort(data, i);
				i += 2;
				int l1 = data[i++];
				res.hints[j2][l2] = new String(data, i, l1);
				i += l1;
			}

		}

	}

	/**
	 * 读取图块数据，返回图块的偏移数量
	 */
	public static int loadTile(int i)
	{
		// Returns the cached offset count when this tile already sits in its slot; forceReload
		// bypasses the cache so the stream is read again even if the slot matches.
		if(isCached(i) && !busy2)
			return tileCounts[i];
		InputStream stream = null;
		try
		{
			byte set;
			// Tiles with flag bit 0x40 set always come from tile set 0; all others come from the
			// current tileSetIndex.
			if((buffer[i] & 0x40) == 0)
				set = currentLang;
			else
				set = 0;
			if(currentLayer == 0)
			{
				// 所有图块在同一个文件中，跳过前面的图块
				stream = System.out.getClass().getResourceAsStream(new StringBuffer().append("/t_").append(labelNames[set]).toString());
				// In single-file mode each earlier tile occupies (tileCounts[j] + 1) two-byte
				// offsets followed by tileSizes[set][j] data bytes, e.g. 3 offsets and 100 data
				// bytes skip 8 + 100 = 108 bytes. Tile indices start at 1, so tile i skips tiles 1
				// to i-1.
				for(int j = 1; j < i; j++)
					if((buffer[j] & 0x40) == 0 || set == 0)
						skipBytes(stream, (tileCounts[j] + 1 << 1) + (codeTables[set][j] & 0xffff));
			} else
			if(currentLayer == 1)
			{
				// 每个图块一个文件
				stream = System.out.getClass().getResourceAsStream(new StringBuffer().append("/t_").append(labelNames[set]).append(i).toString());
			}
			// Several tiles share one slot, so loading a tile overwrites whatever tile the slot
			// held before; loadedTiles records the current owner.
			byte slot = byteBuffer[i];
			if(tileOffsets[slot] == null)
				tileOffsets[slot] = new short[slotOffsetCounts[slot]];
			// Reads tileCounts[i] + 1 big-endian shorts, one more than the count, so each entry
			// has both a start and an end offset.
			for(int j = 0; j < tileCounts[i] + 1; j++)
			{
				bitBuffer[0] = (byte)stream.read();
				bitBuffer[1] = (byte)stream.read();
				tileOffsets[slot][j] = readShort(bitBuffer, 0);
			}

			if(tileData[slot] == null)
				tileData[slot] = new byte[dataLengths[slot] & 0xffff];
			byte data[] = tileData[slot];
			// Sizes are stored as signed shorts and masked to read them as unsigned, allowing up
			// to 65535 bytes.
			int size = codeTables[set][i] & 0xffff;
			int read;
			// Stops early at end of stream, leaving the rest of the buffer with old data.
			for(int j = 0; j < size && (read = stream.read()) != -1; j++)
				data[j] = (byte)read;

			headerBuffer[slot] = (byte)i;
			stream.close();
		}
		catch(IOException ioexception) { }
		return tileCounts[i];
	}

	public static void addPanel(Entity ds, ScreenControl ef)
	{
		Bitmap2 picturewell = ef.anchor;
		drawPanel(ef.flags, picturewell);
		clearPanel(picturewell);
		ActionProcessor.relinkNode((Block)picturewell);
		updatePanelState(ef.renderer);
		ActionProcessor.clearScreen(false, ef);
		ef.owner.onAttach(ef);
		ef.attach(ds);
		switch(ef.mode)
		{
		case 3: // '\003'
			ActionProcessor.finishScreen(ef);
			break;

		default:
			ActionProcessor.prepareScreen(ef);
			break;
		}
		switch(ef.mode)
		{
		case 4: // '\004'
			Transaction evalctx1 = ActionProcessor.getOrCreateNode(0x140028, (short)11, 0, ActionProcessor.getBufferB());
			drawText((Font)ActionProcessor.nextOrIndexed(169, evalctx1.context), ef.anchor);
			ActionProcessor.releaseRef(evalctx1);
			ef.animator.start(ef.target);
			ef.target.bind(ef.anchor);
			ef.animator.finish();
			break;

		case 5: // '\005'
			Bitmap2 picturewell2 = (Bitmap2)ef.anchor;
			ActionProcessor.setNodeEnabled(false, picturewell2.listCursor);
			ActionProcessor.setNodeEnabled(false, picturewell2.optionCursor);
			byte byte1 = (byte)ActionProcessor.mapIndex(ActionProcessor.getRecord().code);
			Transaction evalctx2 = ActionProcessor.getOrCreateNode(0x140028, (short)11, 0, ActionProcessor.getBufferB());
			RandomState plantentry = ActionProcessor.getPrimaryTable();
			drawPanel(getItem(evalctx2, byte1, 0), picturewell2);
			layoutEntry(getItem(evalctx2, byte1, 1), picturewell2);
			arrangeSlots(plantentry, byte1, (byte)10, picturewell2);
			ActionProcessor.releaseRef(evalctx2);
			break;

		default:
			break;
		}
	}

	public static void layoutColumn(GameMenu partof,int i)
	{
		Entity highlight = partof.ownerItem;
		Entity scrollbar = (Entity)ActionProcessor.nodeAt(1, (Entity)partof);
		Block entrydrawable = ActionProcessor.getSlotBlock(i, partof);
		Block trackdrawable = (Element)ActionProcessor.nodeAt(0, scrollbar);
		Element handledrawable = (Element)ActionProcessor.nodeAt(1, scrollbar);
		short listW = ((Block)partof).width;
		short listH = ((Block)partof).height;
		short entryW = entrydrawable.width;
		short entryH = entrydrawable.height;
		short iconY = entrydrawable.y;
		short trackW = trackdrawable.width;
		// Vertical position that centres the arrows on the entry row.
		int iconOffsetX = iconY + ((entryH - trackdrawable.height) / 2);
		int iconX = ((listW - entryW) / 2);
		placeAt((short)iconX, (short)0, highlight);
		ActionProcessor.setNodeValues(entryW, entryH, (Block)highlight);
		partof.ownerItem = highlight;
		ActionProcessor.setNodeValues(listW, listH, (Block)scrollbar);
		placeAt((short)0, (short)0, scrollbar);
		placeAt((short)(iconX - trackW), (short)iconOffsetX, trackdrawable);
		placeAt((short)(iconX + entryW), (short)iconOffsetX, handledrawable);
		//l是菜单数量
		int l = partof.phase;
		int offset = 0;
		// Entries are laid out side by side, each entryW wide, so only the highlight-sized window
		// shows at once.
		for(int entryIdx = 0;entryIdx < l;entryIdx++)
		{
			Element entryitem = ActionProcessor.getSlotBlock(entryIdx, partof);
			entryitem.bindTo(highlight);
			placeAt((short)offset, (short)iconY, entryitem);
			offset += entryW;
			if(ActionProcessor.childAt(0, entryitem) instanceof Cursor3)
			{
				Block iconActor = (Cursor3)ActionProcessor.childAt(0, entryitem);
				placeAt(iconActor.x, (short)((entryH - iconActor.height) / 2), iconActor);
			}
		}

	}

	public static void drawPanel(short byte1, Bitmap2 picturewell)
	{
		byte panelWidth = 47;
		byte panelHeight = 23;
		byte marginX = 7;
		byte marginY = 120;
		switch(picturewell.state)
		{
		case 1: // '\001'
			layoutEntry(byte1, picturewell);
			Cursor3 titlebar = picturewell.listCursor;
			titlebar.bindTo(picturewell);
			titlebar.bindTo(picturewell.message);
			titlebar.refresh();
			placeAt((short)(marginX + 0), (short)34, titlebar);
			ActionProcessor.setNodeValues((short)(byte1 - 2 * titlebar.x), titlebar.height, titlebar);
			return;

		case 2: // '\002'
			layoutEntry(byte1, picturewell);
			Widget2 widget;
			for(int j = 0; j < 3; j++)
			{
				widget = picturewell.widgets[j];
				widget.bindTo(picturewell);
				ActionProcessor.setNodeValues(panelWidth, panelHeight, widget);
				// Three widgets sit 77 pixels apart starting at marginX.
				placeAt((short)(marginX + 0 + j * 77), marginY, widget);
				ActionProcessor.setNodeEnabled(false, widget);
			}

			for(int k = 0; k < 3; k++)
			{
				ActorNode viewitem = picturewell.actorNodes[k];
				ActionProcessor.setNodeEnabled(false, viewitem);
				viewitem.bindTo(picturewell);
				placeAt((short)(4 + 0 + 7 + k * 77), (short)122, viewitem);
				viewitem = picturewell.secondaryNodes[k];
				ActionProcessor.setNodeEnabled(false, viewitem);
				viewitem.bindTo(picturewell);
				placeAt((short)(32 + 0 + 7 + k * 77), (short)122, viewitem);
			}

			ActionProcessor.setNodeEnabled(false, picturewell.mainActor);
			picturewell.mainActor.bindTo(picturewell);
			titlebar = picturewell.listCursor;
			titlebar.bindTo(picturewell);
			titlebar.bindTo(picturewell.message);
			// Bounds are recalculated only when the state really changes.
			if(titlebar.state != 0)
			{
				titlebar.state = 0;
				ActionProcessor.updateBounds(titlebar);
			}
			placeAt((short)(marginX + 0), (short)33, titlebar);
			ActionProcessor.setNodeValues((short)100, (short)15, titlebar);
			titlebar = picturewell.optionCursor;
			titlebar.bindTo(picturewell);
			titlebar.bindTo(picturewell.message);
			if(titlebar.state != 2)
			{
				titlebar.state = 2;
				ActionProcessor.updateBounds(titlebar);
			}
			placeAt((short)((marginX + 0) + 100), (short)33, titlebar);
			ActionProcessor.setNodeValues((short)100, (short)15, titlebar);
			Cursor3 contenttext = picturewell.footerCursor;
			contenttext.bindTo(picturewell);
			contenttext.bindTo(picturewell.message);
			contenttext.refresh();
			placeAt((short)(marginX + 0), (short)54, contenttext);
			ActionProcessor.setNodeValues((short)200, (short)60, contenttext);
			break;

		default:
			layoutEntry(byte1, picturewell);
			break;
		}
	}

	public static final void runScript(ScriptContext context) {
		CityState state = context.page;
		
		loadHeader(state);
		
		
		Mode parser = state.reader;
		
		if(context.stage == 1) {			
			ActionProcessor.loadInto(state.sources[context.index], parser);
		}
		
		context.reader = parser;
		context.setStream(parser);
				
		int count = context.valueCount;
		
		if(context.stage == 1) {
			// A nonzero flag leaves stage 2 for later calls; only stage 3 continues into parsing
			// here.
			context.stage = (byte) (readFlag(context.reader) != 0 ? 2 : 3);
		}
		
		// Stage 3 reads the declarations, stage 4 the values.
		if(context.stage == 3) {		
			for(int i = 0, length = ActionProcessor.readInt(context.reader); i < length; i++) {
				readVarShort(context);
			}
			
			count = context.valueCount = ActionProcessor.readInt(context.reader);
			context.values = new Object[count];
			context.limit = count;
		
			context.poolSize = ActionProcessor.readInt(context.reader);
			context.pool = new Object[context.poolSize];
			context.poolIndex = 0;
		
			context.valueIndex = 0;
			
			context.stage = 4;
		}
		
		if(context.stage == 4) {
			// The values loop resumes at valueIndex, so a stage-4 call can pick up after an
			// earlier partial run.
			while(context.valueIndex < count) {
				context.values[context.valueIndex] = readValue((byte) 0, true, context);
				
				context.valueIndex++;
			}
			
			context.cursor = 0;
			context.pool = null;
			
			context.stage = 6;
			context.entries = context.values;
			context.size = context.count;
		}
		
		context.reader = null;
		
		// A collection is requested only while active, after the reader and the pool have been
		// dropped.
		if(ready) {
			Runtime.getRuntime().gc();
		}
	}
	
	public static final boolean processEntry(int index, int count, boolean dir, Context context) {
		boolean delta = false;
		
		if(ActionProcessor.isInRegion(index, count, context)) {
			
			ItemSlots object = findItemSlot(findPlaceable(context.map, (byte) 1, index, count), context);
			
			applySlot(object.slots, index, count, false, context.cursor);
			
			if(dir) {
				int horizontal = tileCodeAt(index, count, context.map);
				
				horizontal &= 0xFF00;
				
				// These two prefixes are treated as road tiles and skip the zero padding.
				boolean left = horizontal == 11264;
				
				if(!left) {
					left = horizontal == 11520;
				}
				
				
				if(!left && !isInRect(tileCodeAt(index, count, context.map))) {
					ActionProcessor.appendZeros(10, context.stats);
				}
				
				Buffer2 buffer = context.stats;
				
				// Only the part of the buffer not yet pending is committed, and pending is cleared
				// first.
				int length = (buffer.total - buffer.pending);
				
				buffer.pending = 0;
				
				commitBuffer(length, buffer);
			}
			
			Counter state = context.cursor;
			
			int x = state.x;
			int y = state.y;
			
			int side = state.flipped ? 1 : 0;
			
			if(!state.flipped) {
				markCell(x, y, true, true, context.layer);
			}
			
			if(ActionProcessor.canProceed(state, true, context.map)) {
				applyTransitions(object, x, y, (byte) side, context);
				
				delta = true;
			}			
		}
		
		// The counter goes up on every call, even when the entry is outside the region.
		context.stats.counters[4]++;
		
		return delta;
	}
	
	public static void openRecord(Font backedUp, byte state, int size, Mode buffer) {
		buffer.header = new byte[4];
		buffer.accessMode = state;
		
		buffer.recordSize = -1;
		buffer.name = new Font(backedUp);
		
		switch(buffer.accessMode) {
			case 1:
			case 2:
				// Four extra bytes are reserved ahead of the payload for the checksum header, so
				// position and length start at 4.
				buffer.capacity = (size + 4);
				buffer.data = new byte[buffer.capacity];
				
				buffer.recordSize = 4;
				buffer.position = 4;
				buffer.length = 4;
				
				buffer.valid = true;
				
				break;
			
			case 0:
				
				// recordSize was set to -1 above, so in mode 0 this branch always runs and sizes
				// the buffer from the newest record in the store.
				if(buffer.recordSize < 0) {
					int g = 0;
					RecordStore store = null;
					
					try {
						RecordStore opened = RecordStore.openRecordStore(ActionProcessor.recordName(buffer.name), true);
						store = opened;
						// Only the last record id is measured; if the store is empty or the call
						// throws, g stays 0 and recordSize keeps -1.
						g = opened.getRecordSize(opened.getNextRecordID() - 1);
					} catch(Exception e) {}
					
					try {
						if(store != null) {
							store.closeRecordStore();
						}
					} catch(Exception e) {}
					
					// A size of 0 or less leaves capacity non-positive, so no data array is
					// allocated and the buffer is left invalid.
					if(g > 0) {
						buffer.recordSize = g;
					}
				}
				
				buffer.capacity = buffer.recordSize;
				
				if(buffer.capacity > 0) {
					buffer.data = new byte[buffer.capacity];
				}
				
				boolean f = false;
				
				if(buffer.data != null) {
					buffer.data = readWriteRecord(buffer.name, null, 0, false);
					
					int u;
					
					if(buffer.data == null) {
						u = -1;
					} else {
						buffer.capacity = buffer.data.length;
						buffer.recordSize = buffer.capacity;
						buffer.length = u = buffer.capacity;
						buffer.position = 4;
					}
					
					// Compare the checksum stored at the start with the one computed over the data.
					if(u != -1 && buffer.recordSize > 4) {
						// The first four bytes hold a stored checksum, so the CRC runs over length
						// - 4 bytes; a record of 4 bytes or less is never marked valid.
						int g = (int) crc32(buffer.data, buffer.length - 4);
						
						buffer.position = 0;
						int j = ActionProcessor.readInt(buffer);
						buffer.position = 4;
						
						if(g == j) {
							f = true;
						}
					}
				}
				
				buffer.valid = f;
				
				break;
		}
		
	}
	
	public static final void drawTile(PolyData canvas, int i, int j, int g, int h, DrawContext context) {
		short data = tileCodeAt(i, j, context.map);
		
		// Isometric projection: each tile step moves 8 pixels across and 4 down. Example: i=2, j=1
		// gives x = 16 - 8 - g and y = 8 + 4 - h.
		int x = ((i << 3) - (j << 3)) - g;
		int y = ((i << 2) + (j << 2)) - h;
		
		if(data != 0) {
			// The tile's high byte selects the palette.
			byte cat = 16;
			
			switch(data & 0xFF00) {
				case 10752:
					// For this prefix the palette is the low byte plus 5, so the low byte must
					// keep the index inside context.palettes.
					cat = (byte) ((data & 0xFF) + 5);
					
					break;
					
				
				case 29952:
					cat = 0;
					break;
				
				case 12032:
					cat = 0xE;
					break;
				
				case 34304:
				case 42496:
				case 11264:
				case 11520:
					cat = 2;
					break;
					
				case 26368:
					cat = 4;
					break;
				
				case 9984:
					cat = 3;
					break;
		
				case 13568:
					cat = 1;
					break;
			}
			
			
			byte pal = cat;
			
			short p = data;
			
			int prefix = data & 0xFF00;
			
			if(cat == 0) {
				p = (prefix == 29952 || prefix == 13568) ? data : 29952;
			}
			
			// Tiles with this prefix always draw sprite 0 from their own palette.
			p = (prefix == 10752) ? 0 : p;
			
			p &= 0xFF;
			
			// After masking with 0xFF, p is never -1, so every nonzero tile is drawn.
			if(-1 != p) {
				drawSprite(p, canvas, (short) x, (short) y, (short) 0, (short) 0, false, false, context.palettes[pal]);
			}
		}
	}
	
	public static final void computeOffset(short[] offset, Block start, boolean scale, Entity end) {
		int x = 0;
		int y = 0;
		
		int dx = 0;
		int dy = 0;
		
		Container iterator = start.parent;
		
		// Sum the scrolled positions of the parents up to the end entity.
		while(iterator != null && iterator != end) {
			dx += (((Block) iterator).x - iterator.scrollX);
			dy += (((Block) iterator).y - iterator.scrollY);
			
			iterator = iterator.parent;
		}
		
		if(iterator == null) {
			offset[0] = 0;
			offset[1] = 0;
		}
			else {
				dx = ((dx + start.x) - end.scrollX);
				dy = ((dy + start.y) - end.scrollY);
				
				int ox = ((dx + start.width) - ((Block) end).width);
				int oy = ((dy + start.height) - end.height);
				
				boolean sx = start.width > ((Block) end).width ? true : false;
				boolean sy = start.height > end.height ? true : false;
			
				// When start is wider than end, one edge is chosen by scale; otherwise only an
				// overflow past either edge is kept, and the right edge wins when both overflow.
				if(sx) {
					x = (!scale) ? dx : ox;
				}
					else {
						x = 0;
						
						if(dx < 0) {
							x = dx;
						}
						
						if(ox > 0) {
							x = ox;
						}
					}
				
				if(sy) {
					y = (scale) ? oy : dy;
				}
					else {
						y = 0;
						
						if(dy < 0) {
							y = dy;
						}
						
						if(oy > 0) {
							y = oy;
						}
					}
				
				offset[0] = (short) x;
				offset[1] = (short) y;
			}
	}
	
	
	public static boolean isComplete(Move target) {
		boolean result = false;
		
		if(target.kind != 1) {
			result = isInRectState(target.area);
		}
			else {
				if(target.status != 5 && (!hasFlag((byte) 4, target) || ActionProcessor.isSatisfied((byte) 4, (byte) -1, target)) && (!hasFlag((byte) 8, target) || ActionProcessor.isSatisfied((byte) 8, (byte) -1, target))) {
					result = true;
					
					int j = 0;
					
					// All 13 kinds that the target has must be satisfied; the first one that fails
					// returns false.
					while(j < 13) {
						if(hasKind(toKindCode((byte) j), target)) {
							if(ActionProcessor.isSatisfied((byte) 1, (byte) j, target)) {
								j++;
									continue;
							}
							
							return false;
						}
						
						j++;
					}
					
					// When flag 2 is set it alone decides the result, after the kind checks have
					// passed.
					if(hasFlag((byte) 2, target)) {
						if(ActionProcessor.isSatisfied((byte) 2, (byte) -1, target)) return true;
							else return false;
					}
				}
			}
		
		return result;
	}
	
	public static void setPaused(boolean paused, GameScreen screen) {
		if(screen.pursuit != null) {
			Pursuit mixer = screen.pursuit;
			
			if(mixer.state != 0) {
				if(mixer.state == 4 || mixer.state == 3) {
					// A step of 3 or less does not ramp and ends the pursuit directly.
					if(mixer.step > 3) {
						int g = (mixer.state == 4 ? -1 : 1) * mixer.step * 40;
						
						Mixer player = mixer.channel;
						
						ActionProcessor.attachMixer(player, gameState.engine.clock);
						
						int magnitude = g;
						
						if(g < 0) magnitude = -g;
						
						// Sign of the movement.
						player.direction = magnitude / g;
						
						int rate = g;
						
						if(g < 0) rate = -g;
						
						player.speed = (int) (rate << 16);
						// Speed is in 16.16 fixed point; shifting again and dividing by 48000
						// gives a per-sample step. Example: step 4 in state 3 gives g = 160, speed
						// = 160 << 16, rate = (speed << 16) / 48000.
						player.rate = (int) (((long) player.speed << 16) / 48000L);
					}
						else {
							endPursuit(mixer);
						}
				}
				
				mixer.elapsed = 0;
				mixer.targetIndex = -1;
				mixer.state = 0;
			}
		}
		
		screen.paused = paused;
	}
	
	public static final void drawText(PolyData p, Font name, short x, short y, int offset, int length, Message message) {
		Table table = message.table;
		Sheet glyphs = message.sheet;
		
		if(length != 0) {
			if(length < 0) {
				length = ActionProcessor.textLength(name.chars) - offset;
			}
			
			short cl = x;
			
			int i = offset;
			boolean g = true;
			
			// Tables of this format also carry kerning pairs.
			if(table.header[0] > 3) {
				int cr = i++;
								
				byte cc = decodeByte(name.chars[cr]);
				byte pc = -1;
				
				for(; length > 1; length--) {
					pc = cc;
					
					int col = i++;
					cc = decodeByte(name.chars[col]);
					
					int char_indexr;
					
					if(pc != 0 && (char_indexr = ActionProcessor.charIndex(pc, table)) != 0xFF) {
						cl = ActionProcessor.drawGlyph(glyphs, p, char_indexr, cl, y, g);
						
						g = false;
						
						int kerning = kerningIndex((short) pc, (short) cc, table);
						
						if(kerning != -1) {
							kerning = table.kerning[kerning][1];
							
							cl += kerning;
						}
					}
				}
		
				int char_index;
							
				if(cc != 0 && (char_index = ActionProcessor.charIndex(cc, table)) != 0xFF) {
					ActionProcessor.drawGlyph(glyphs, p, char_index, cl, y, g);
				}
			}
				else {
					int j = offset;
					
					do {
						int score = j++;
						
						byte cc = decodeByte(name.chars[score]);
						
						int char_index;
						
						if(cc != 0 && (char_index = ActionProcessor.charIndex(cc, table)) != 0xFF) {
							cl = ActionProcessor.drawGlyph(glyphs, p, char_index, cl, y, g);
							
							g = false;
						}
					} while(--length != 0);
				}
		}
	}

	public static final void handleKey(int key, boolean released, GameMenu menu) {
		if(key != 0) {
			if(key == 12) {
				if(!released) {
					CityState p = gameState.page;
					
					ActionProcessor.setOffset((short) (p.offset - 51), p);
				}
					
				return;
			}
			
			if(key == 11) {
				if(!released) {
					CityState p = gameState.page;
					
					ActionProcessor.setOffset((short) (p.offset + 51), p);
				}
				
				return;
			}
			
			// A zero entry in keyMap means the key is passed through unchanged.
			int j = menu.keyMap[key] != 0 ? menu.keyMap[key] : key;
			
			int x = menu.heldKey;
			Block capturedMover = menu.target;
			
			if(!released) {
				// A new key first releases the one still held.
				if(x != 0) {
					// The held key is released first. In non-exclusive mode the new press is then
					// replayed, now with no key held.
					handleKey(x, true, menu);
					
					if(!menu.exclusive) {
						handleKey(key, false, menu);
					}
							
					return;
				}
					
				menu.heldKey = key;
					
				menu.direction = Integer.MAX_VALUE;
					
				handleEvent(menu.target, -120, j, menu.target);
					
				// Event -119 is sent only if handling -120 left the same target in place.
				if(menu.target == capturedMover) {
					handleEvent(menu.target, -119, j, menu.target);
				}
			}
				else {
					// Releasing a key that is not the held one is ignored, except in exclusive
					// mode, where it also drops the held key.
					if(x != key) {									
						if(menu.exclusive) {
							handleKey(x, true, menu);
						}
								
						return;
					}
							
					menu.heldKey = 0;
					handleEvent(menu.target, -121, j, menu.target);
				}
		}
	}

	public static void postEvent(short type, short g, short flags, CityMidlet target) {
		int i;
		
		boolean hasIt = target.paused || target.busy;
		
		// While paused or busy only type 6 is accepted, so a resume can always get through.
		if(!hasIt || type == 6) {
			switch(type) {
				case 0x05:
					target.paused = true;
					
					ActionProcessor.getSharedPage();
					
					target.savedMode = ActionProcessor.getSharedPage().mode;
					ActionProcessor.getSharedPage();
					
					setBusyFlag(true);
					
					if(gameState.notifier == null) gameState.notifier = new Notifier(7);
					
					if(gameState.notifier.vibrationEnabled) {
						Display.getDisplay(gameState.midlet).vibrate(0);
						
						System.currentTimeMillis();
					}
					
					acquireLock();
					
					target.eventCount = 0;
	
					ActionProcessor.releaseLock();
					
					break;
					
				case 0x06:
					ActionProcessor.getSharedPage();
					
					CityState z = ActionProcessor.getSharedPage();
					
					while(z.type != 11) z = z.next;
					
					acquireLock();
					
					i = 0;
							
					while(i < 1) {
						Link link = ActionProcessor.getSharedPage().channels[i++];
						
						if(link.parent.source != null) {
							finishClose(link.parent);
						}
					}
					
					i = 0;
					
					while(i < limit) {
						Link link = z.tracks[i++];
						
						if(link != null) {
							detachTrack(link);
						}
					}
					
					ActionProcessor.releaseLock();
					
					ActionProcessor.getSharedPage();
					setBusyFlag(false);
					
					break;
			}
			
			boolean addIt = true;
			
			acquireLock();
			
			// Each event type has its own queue limit: types 1 and 9 stop at 5 entries, 5 and 6 at
			// 8, all others at 6, so pause and resume still fit when the queue is busy.
			switch(type) {
				case 1:
				case 0x09:
					if(target.eventCount >= 5) addIt = false;
					
					break;
					
				case 0x05:
				case 0x06:
					if(target.eventCount >= 8) addIt = false;
					
					break;
					
				default: 
					if(target.eventCount >= 6) addIt = false;
					
					break;
			}
			
			// Type, g and flags are packed into one entry.
			if(addIt) target.events[target.eventCount++] = (((long) type << 48) | ((long) g << 32 & 0xFFFF00000000L) | ((long) flags << 16 & 0xFFFF0000L));
			
			ActionProcessor.releaseLock();
		}
	}

	public static void startMove(Block entity, Block from, int distance, int direction, int speed, GameMenu to) {
		final short DX = entity.width;
		final short DY = entity.height;
		
		final short W = from.width;
		
		to.startX = entity.x;
		to.startY = entity.y;
		
		to.direction = direction;
		to.speed = speed;
		to.distance = distance;
		to.finished = false;
		
		ActionProcessor.setNodeValues(W, from.height, (Block) to);
		
		((Entity) to).dirty = true;
		to.target = entity;
		
		updateFlags(to);
		
		if(to.snap) to.animating = false;
		
		int movement = (to.speed * to.distance) >> 10;
		
		if(direction == 0) {
			to.offsetX = (short) -(DX + movement);
		} else if(direction == 1) {
			to.offsetY = (short) -(DY + movement);
		}
		
		updateActorPosition(to);
	}
	
	// Maps a device key code to the game's key index.
	public static int mapKeyCode(int code) {
		if (code == -9996) return 1;
		else if (code == -9997) return 2;
		else if (code == -9998) return 3;
		else if (code == -9999) return 4;
		else if (code == -16) return 9;
		else if (code == 99999) return 10;
		else if (code == Canvas.KEY_STAR) return 16;
		else if (code == Canvas.KEY_POUND) return 15;
		else if (code == -5) return 7;
		else if (code == -6) return 13;
		else if (code == -7) return 14;
		else if (code == -10) return 0;
		else if (code == 99999) return 0;
		else if (code == 99999) return 0;
		else if (code == 99999) return 0;
		else if (code == 99999) return 0;
		else if (code == 99999) return 0;
		else {
			int result;
			if (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) {
				// Number keys 0 to 9 map to indexes 17 to 26.
				result = code - Canvas.KEY_NUM0 + 17;
			} else {
				switch (code) {
				case 0:
					result = 0;
					break;
				case Canvas.KEY_POUND:
					result = 15;
					break;
				case Canvas.KEY_STAR:
					result = 16;
					break;
				default:
					int mapped;
					if (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) {
						mapped = code - Canvas.KEY_NUM0 + 17;
					} else {
						switch (code) {
						case 8:
							mapped = 10;
							break;
						case Canvas.KEY_POUND:
							mapped = 15;
							break;
						case Canvas.KEY_STAR:
							mapped = 16;
							break;
						default:
							mapped = 0;
							break;
						}
					}
					int action = mapped;
					if (mapped != 0) {
						result = mapped;
						break;
					}
					// Game-action lookup is only tried for codes with no direct mapping; if it
					// throws, the result stays 0.
					try {
						switch (((Canvas) gameCanvas).getGameAction(code)) {
						case Canvas.UP:
							action = 1;
							break;
						case Canvas.LEFT:
							action = 3;
							break;
						case Canvas.RIGHT:
							action = 4;
							break;
						case Canvas.DOWN:
							action = 2;
							break;
						case Canvas.FIRE:
							action = 7;
							break;
						}
					} catch (Exception e) {
					}
					result = action;
					break;
				}
			}
			return result;
		}
	}
	
	public static void dispatchEvent(Element source, int index) {
		Transaction info = ActionProcessor.getOrCreateNode(1441836, (short) 11, 0, ActionProcessor.getBufferB());
		
		ScriptContext context = info.context;
		
		Message add = (Message) ActionProcessor.nextOrIndexed(3, context);
		Message toggle = (Message) ActionProcessor.nextOrIndexed(1, context);
		
		
		byte s = ((Entity) source).kind;
		
		GameMenu menu = null;
		Cursor3 cursor;
		
		if(s != -12 && s != -13) {
			cursor = (Cursor3) ActionProcessor.elementAt(index, source);
		} else {
			menu = (GameMenu) ActionProcessor.elementAt(index, source);
			cursor = (Cursor3) ActionProcessor.nodeAt(0, (Entity) menu);
		}
		
		if(source.enabled) {
			if(source.selected) {
				if((s == -12 || s == -13) && menu.expanded) ActionProcessor.updateState(menu);
				
				cursor.setMessage(toggle);
			} else {
				if((s == -12 || s == -13) && menu.expanded) {
					menu.heldKey = 0;
					
					ActionProcessor.layoutCards(menu, gameState.engine.clock);
					
					resetState(menu);				
				}
				
				cursor.setMessage(add);
			}
		}
		
		ActionProcessor.releaseRef(info);
	}
	
	
	public static void updateTrack(Link driver) {
		// Climbs past type-3 links to the owning driver before reading its track.
		while(driver.type == 3) {
			driver = driver.parent;
		}
		
		Link track = driver.track;
		
		if(track != null && track.player != null) {
			// Every path below releases this lock once before returning, and nested acquires are
			// released separately, so the counts match.
			acquireLock();
			
			if(ActionProcessor.isSupportedMime((byte) 0, track)) {
				if(!isConnected(driver)) {
					acquireLock();
					
					boolean playing = driver.playing;
					
					ActionProcessor.releaseLock();
					
					if(!playing) {
						ActionProcessor.releaseLock();
						
						return;
					}
				}
				
				if(ActionProcessor.isSupportedMime((byte) 1, track)) {
					finishClose(driver);
				} else {
					stopTrack(track);
					
					driver.playing = false;
				}
			} else {
				acquireLock();
				
				stopping: {
					try {
						// If the driver is not connected, the lock is released here and the stop
						// is skipped, but the media time is still reset to 0.
						if(!isConnected(driver)) {
							ActionProcessor.releaseLock();
							
							break stopping;
						}
						
						driver.track.player.stop();
						
						driver.playing = true;
					} catch(Throwable e) {}
					
					ActionProcessor.releaseLock();
				}
				
				try {
					driver.playing = false;
					
					track.player.setMediaTime(0L);
				} catch(Throwable e) {}
			}
			
			ActionProcessor.releaseLock();
		}
	}

    private static DataTable loadData(ResourcePack context, DataTable table) {
        short kind;
        // Kind 1 reads a short array, a count, and a 17-byte header; kind 2 returns null; any
        // other kind reads a length-prefixed byte block.
        if ((kind = table.kind) != 1) {
            if (kind != 2) {
                int length;
                byte[] bytes = new byte[length = Engine.readInt(context.source)];
                DataSource source = context.source;
                int count = length;
                Object unused = null;
                readFully(bytes, 0, count, source);
                table.data = bytes;
                return table;
            }
            return null;
        }
        table.shortData = (short[]) readValue((byte) 52, false, context);
        table.counts = new short[Engine.readInt(context.source)];
        byte[] header = new byte[17];
        DataSource source = context.source;
        Object unused = null;
        readFully(header, 0, 17, source);
        table.data = header;
        // Row data exists only when the first header byte is above 3; otherwise rows stays unset.
        if (table.data[0] > 3) {
            table.count = readVarShort(context);
            if (table.count > 0) {
                table.rows = new int[table.count][];
            }
            for (int index = 0; index < table.count; index++) {
                table.rows[index] = (int[]) readValue((byte) 111, false, context);
            }
        }
        // The readers' names (keys, links, header, metrics, size, kerning, pairs) take the parts.
        table.shareParts();
        return table;
    }

    public static void insertItem(MenuList menu, Widget item, int index) {
        Engine.prepareItem(true, item);
        // phase acts as the item count; it grows before the shift, so children must have room for
        // one more item.
        int count = menu.phase++;
        short height = item.height;
        // Items from the end down to the insertion point move one slot later and are repositioned
        // by row height, using the new item's height for every row.
        for (int i = count; i > index; i--) {
            menu.children[i] = menu.children[i - 1];
            placeAt((short) 0, (short) (i * height), menu.children[i]);
        }
        placeAt((short) 0, (short) (index * height), item);
        menu.children[index] = item;
        Engine.refreshMenu(menu);
    }

    private static MapObject createNode(byte kind, int x, int y, Battle battle) {
        WorldConfig config;
        PlayerState state = (config = battle.world).state;
        state.position++;
        MapObject region = new MapObject(state, kind, x, y);
        Engine.applyBuffer(region, getRoute().target.buffer);
        for (int i = 0; i <= 1; i++) {
            if (region.counts[(byte) i] > 0) {
                Engine.applyModifier(region, config.slots[i]);
            }
        }
        Engine.applyModifier(region, config.generator);
        Engine.applyConfig(region, config);
        if (!isSupported(region)) {
            region.setBlocked(true);
        }
        markRegion(region, true);
        Grid grid = battle.world.grid;
        int flag;
        // Only regions whose type is not 1 claim their cells in the grid.
        if (region.type != 1) {
            flag = 1;
        } else {
            flag = 0;
        }
        if (flag != 0) {
            fillRegionCells(((MapEntity) region).x, ((MapEntity) region).y, region.size(), false, grid);
        }
        int current = Engine.costOf(region);
        byte code = Engine.categoryOf(region);
        int[] totals;
        // The region's cost is added to the route's per-category sum.
        int next = current + (totals = getRoute().pathA.sums)[code];
        totals[code] = next;
        return region;
    }

    public static void fillClipped(short posX, short posY, short width, short height, int red, int green, int blue, DrawSurface surface) {
        short left = (short) (posX + surface.offsetX);
        short top = (short) (posY + surface.offsetY);
        Engine.setColor(red, green, blue, surface);
        DrawSurface clip = surface;
        short h = height;
        short w = width;
        short y = top;
        short x = left;
        // The clip rectangle is maxX..maxX+minX across and maxY..maxY+minY down; the fill is
        // intersected with it. An off-clip fill gives zero or negative width or height.
        int right = clip.maxX + clip.minX;
        int rightEdge = x + w;
        int bottom = clip.maxY + clip.minY;
        int bottomEdge = y + h;
        if (clip.maxX > x) {
            x = clip.maxX;
        }
        if (clip.maxY > y) {
            y = clip.maxY;
        }
        if (right < rightEdge) {
            rightEdge = right;
        }
        if (bottom < bottomEdge) {
            bottomEdge = bottom;
        }
        short clipW;
        short clipH;
        drawClip((int) x, (int) y, (int) (clipW = (short) (rightEdge - x)), (int) (clipH = (short) (bottomEdge - y)), clip);
        clip.graphics.fillRect(x, y, clipW, clipH);
    }

    public static void layoutText(GameMenu menu, ByteText text) {
        Panel container = (Panel) Engine.childAt(1, (Panel) menu);
        Panel other;
        OptionItem first = (OptionItem) Engine.childAt(0, other = (Panel) Engine.childAt(0, (Panel) menu));
        OptionItem second = (OptionItem) Engine.childAt(1, other);
        short width = ((Widget) container).width;
        short height = container.height;
        int zero = 0;
        int maxH = height;
        menu.secondOption = second;
        menu.ownerItem = first;
        menu.firstOption = first;
        TextBox group;
        (group = (TextBox) menu.children[0]).bindPanel(container);
        Engine.resizeText((short) width, (short) maxH, group);
        group.setText(new ByteText(text));
        short itemH = itemHeight(group);
        // Visible height is cut to a whole number of rows when the text has more lines than fit,
        // so no row is partly shown. A zero item height would throw here.
        int rows = maxH / itemH;
        if (group.lineCount > rows) {
            maxH = itemH * rows;
        }
        Engine.resize((short) width, (short) maxH, (Widget) container);
        Engine.finishLayout(menu);
    }

    // Groups the digits by thousands with the separator read from the text resources;
    // the flag puts a '$' in front, and a negative value gets its sign right after it.
    public static ByteText formatInt(int value, boolean plus) {
        // A negative value is formatted from its magnitude with the '$' forced on, and the '-'
        // (45) goes in at index 1, right after the '$'; -1234 gives "$-1,234" when the separator
        // is ','. The plus flag is not used on this path.
        if (value < 0) {
            int abs = value;
            int neg;
            if (value < 0) {
                neg = 1;
            } else {
                neg = 0;
            }
            int isNeg = neg;
            if (neg != 0) {
                abs = -abs;
            }
            ByteText result = formatInt(abs, true);
            // A magnitude of zero gets no sign; the branch producing '+' (43) is never taken here
            // because the sign is always negative.
            if (abs != 0) {
                int sign;
                if (isNeg != 0) {
                    sign = 45;
                } else {
                    sign = 43;
                }
                result.insert(1, (byte) sign);
            }
            return result;
        }
        ResourceHandle transaction = Engine.openResource(1245222, (short) 11, 0, Engine.resourceContext());
        ByteText prefix = (ByteText) Engine.readEntry(5, transaction.pack);
        Engine.release(transaction);
        byte sep = prefix.chars[0];
        ByteText out = new ByteText('\0');
        // Groups are split from the lowest end, three digits at a time; each group except the
        // leading one is zero padded to three digits, so 1005 gives "1" then "005".
        for (; value >= 1000; value /= 1000) {
            ByteText part = new ByteText(value % 1000);
            while (Engine.textLength(part.chars) < 3) {
                part.insert(0, (byte) 48);
            }
            Engine.copyInto(part.concat(out), out);
            // The separator is the first byte of resource entry 5, placed before each three-digit
            // group.
            out.insert(0, sep);
        }
        Engine.copyInto(new ByteText(value).concat(out), out);
        if (plus) {
            // Byte 36 is '$', added after grouping so it always comes first.
            out.insert(0, (byte) 36);
        }
        return out;
    }

    public static final void showText(ByteText text, StatusPanel panel) {
        TextBox group = panel.textBox;
        MenuList frame = panel.menu;
        group.setText(new ByteText(text));
        Engine.resizeText(group.lineWidths[0], group.height, group);
        placeAt((short) 0, (short) 0, group);
        frame.phase = 0;
        Engine.applyStyle(frame, gameState.currentScreen.style);
        // The scroll start sits half the first line's width to the left; a text that does not need
        // scrolling is centred in the container instead.
        frame.scrollX = (short) (0 - group.lineWidths[0] / 2);
        updateScrollState(frame);
        if (!frame.needsScroll) {
            placeAt((short) ((((Widget) panel.container).width - group.width) / 2), group.y, group);
            return;
        }
        Engine.startScroll(frame);
    }

    private static void stepIndex(int step, MenuList menu) {
        if (menu.kind != 4) {
            Engine.moveSelection(step, menu);
            return;
        }
        // A list scrolled to a positive offset, or one of a kind other than 4, uses the engine's
        // own movement and skips this wrapping logic.
        if (menu.scrollX > 0) {
            Engine.moveSelection(step, menu);
            return;
        }
        int start;
        int index = start = menu.selected;
        int count = menu.phase;
        int wrapFlag;
        if ((menu.flags & 2) != 0) {
            wrapFlag = 1;
        } else {
            wrapFlag = 0;
        }
        int wrap = wrapFlag;
        int skipFlag;
        if ((menu.flags & 1) != 0) {
            skipFlag = 1;
        } else {
            skipFlag = 0;
        }
        int skip = skipFlag;
        // Moves by step and wraps at either end. With the wrap flag (bit 2) it stops on returning
        // to the start; without it, crossing an end undoes the last step and stays at the edge.
        do {
            int next = index += step;
            if (index < 0) {
                index = count - 1;
            }
            if (index >= count) {
                index = 0;
            }
            if (wrap != 0) {
                if (index == start) {
                    break;
                }
            } else if (index != next) {
                index = next - step;
                // With the skip flag (bit 1), reaching a disabled item at the edge falls back to
                // the current selection instead of stopping on it.
                if (skip != 0 && !((OptionItem) menu.children[index]).enabled) {
                    index = menu.selected;
                }
                break;
            }
        } while (skip != 0 && !((OptionItem) menu.children[index]).enabled);
        // A pending selection is committed before the move so the engine selects relative to it.
        if (menu.pendingSelection != menu.selected) {
            menu.selected = menu.pendingSelection;
        }
        Engine.select(index, true, true, false, menu);
    }

    public static void initCityScene(Scene scene) {
        scene.handle = Engine.openResource(scene.resourceId, (short) 11, 0, Engine.resourceContext());
        scene.pack = scene.handle.pack;
        if (isMovingEntity(scene)) {
            int kind;
            switch (scene.type) {
                case 7:
                case 10:
                case 11:
                case 12:
                case 19:
                case 22:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                    kind = 3;
                    break;
                case 8:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                    kind = 0;
                    break;
                case 14:
                case 15:
                    kind = 2;
                    break;
                case 16:
                    kind = 9;
                    break;
                case 17:
                case 18:
                case 20:
                case 21:
                    kind = 1;
                    break;
                default:
                    kind = 2;
                    break;
            }
            scene.statusPanel = new StatusPanel(kind, 0);
            scene.labels.handle = Engine.openResource(983070, (short) 11, 0, Engine.resourceContext());
        }
        if (scene.statusBar != null) {
            scene.statusBar.handle = Engine.openResource(32769, (short) 11, 0, Engine.resourceContext());
        }
    }

    // Replaces the '%' placeholder in target with the digits of value.
    public static ByteText appendInts(ByteText target, int value) {
        // The placeholder is the byte 37, '%'; only its first occurrence is replaced.
        int pos = Engine.indexOf((byte) 37, target);
        ByteText src = new ByteText(value);
        int len;
        // When the digit text is empty, the tail is pulled left by one to drop the placeholder,
        // copying up to and including the terminating zero byte.
        if ((len = Engine.textLength(src.chars)) <= 0) {
            for (int i = 0; i < len; i++) {
                target.chars[pos + i] = src.chars[i];
            }
            int shift = 1 - len;
            int end = pos + len;
            do {
                target.chars[end] = target.chars[end + shift];
            } while (target.chars[end++] != 0);
        } else {
            for (int i = 0; i <= 0; i++) {
                // The placeholder byte is overwritten with the first digit, so the loop runs
                // exactly once whatever its bound says.
                target.chars[pos] = src.chars[0];
            }
            // Each further digit is inserted after the previous one, so text after the placeholder
            // shifts right by one byte per extra digit; 12345 turns "a%b" into "a12345b".
            for (int i = 1; i < len; i++) {
                target.insert(pos + i, src.chars[i]);
            }
        }
        return target;
    }

    public static final void resetTileSlotsA(BoardPlan plan) {
        for (int i = 0; i < 2; i++) {
            loadBoardState(plan.primary, plan.primarySlots[i]);
            ((Panel) plan.primary.view).dirty = true;
            plan.primaryMarkers[i] = new Marker();
            Engine.bindMarker(plan.primarySlots[i], plan.primaryMarkers[i]);
        }
        // Only the first marker of each pair is placed at the origin.
        plan.primaryMarkers[0].setPosition(0, 0);
        if (plan.secondary != null) {
            for (int i = 0; i < 2; i++) {
                loadBoardState(plan.secondary, plan.secondarySlots[i]);
                ((Panel) plan.secondary.view).dirty = true;
                plan.secondaryMarkers[i] = new Marker();
                Engine.bindMarker(plan.secondarySlots[i], plan.secondaryMarkers[i]);
            }
            plan.secondaryMarkers[0].setPosition(0, 0);
        }
    }

    public static final void copyFlags(Action source, Action target) {
        // Any of the eleven per-index flags present on the target sets bit 1 of its flags; bits 4
        // and 8 mirror flags 2048 and 4096, and bit 2 mirrors the source being active.
        for (int i = 0; i <= 10; i++) {
            if (isFlagSet(flagValue((byte) i), target)) {
                target.flags |= 1;
            }
        }
        if (isFlagSet(2048, target)) {
            target.flags |= 4;
        }
        if (isFlagSet(4096, target)) {
            target.flags |= 8;
        }
        if (source.active) {
            target.flags |= 2;
        }
    }

    public static final void drawSprite(int frame, DrawSurface target, short x, short y, short width, short height, boolean flipX, boolean flipY, SpriteSheet sheet) {
        int flags = 0;
        if (flipX) {
            flags = 524288;
        }
        if (flipY) {
            flags |= 0x100000;
        }
        int mask = 0xff | flags;
        // Each frame uses eight shorts: source x, y, width, height, draw offset x, y, then two
        // values passed only to the flipped path.
        int base = frame << 3;
        short[] rects = sheet.frames;
        short drawX = (short) (x + rects[base + 4]);
        short drawY = (short) (y + rects[base + 5]);
        // Unflipped frames draw directly; a flip goes through the clipped path with the frame's
        // offsets given relative to x, y.
        if (!flipX && !flipY) {
            Engine.drawRegion(sheet.image, drawX, drawY, rects[base], rects[base + 1], rects[base + 2], rects[base + 3], mask, target);
            return;
        }
        Engine.drawRegionClipped(sheet.image, rects[base + 6], rects[base + 7], (short) (drawX - x), (short) (drawY - y), rects[base], rects[base + 1], rects[base + 2],
                rects[base + 3], x, y, width, height, mask, target);
    }

    private static void layoutStack(short width, StatusPanel panel) {
        panel.background.setOwner(panel);
        Engine.initWidget(panel.background);
        panel.title.setOwner(panel);
        short y;
        Engine.resize(width, y = (short) panel.rowTable.offsets[panel.row], (Widget) panel);
        short h;
        Engine.resize(h = (short) (width - 14), (short) 21, panel.title);
        Engine.resize(width, y, (Widget) panel.background);
        Engine.resizeText((short) (h - 6), (short) 15, panel.textBox);
        TextBox group = panel.textBox;
        MenuList frame = panel.menu;
        Panel container = panel.container;
        group.setText(panel.text);
        container.add(panel.title);
        frame.add(container);
        group.bindPanel(frame);
        placeAt((short) 3, (short) 3, container);
        Engine.resize(group.width, group.height, (Widget) container);
        container.dirty = true;
        placeAt((short) 0, (short) 0, group);
        attachHandler(group, container, 40, 2, 1000, frame);
        Engine.startScroll(frame);
    }

    private static void updateFlags(MenuList menu) {
        short w = ((Widget) menu.inner).width;
        short h = ((Widget) menu.inner).height;
        short w1 = ((Widget) menu).width;
        short h1 = ((Widget) menu).height;
        if (menu.orientation != 0 && menu.orientation != 2) {
            short boundsH = boundsHeight(menu);
            boolean fits;
            // fitsFully is only true with alwaysScroll set and content that fits; needsScroll is
            // false only without alwaysScroll and with content that fits.
            if (menu.alwaysScroll && h - menu.padding <= h1 - boundsH) {
                fits = true;
            } else {
                fits = false;
            }
            menu.fitsFully = fits;
            boolean scroll;
            if (!menu.alwaysScroll && h - menu.padding <= h1 - boundsH) {
                scroll = false;
            } else {
                scroll = true;
            }
            menu.needsScroll = scroll;
            return;
        }
        int wide;
        // Orientations 0 and 2 compare widths; the others compare heights less padding against the
        // area left after the bounds height.
        if (w > w1) {
            wide = 1;
        } else {
            wide = 0;
        }
        int side = wide;
        boolean fits;
        if (menu.alwaysScroll && wide == 0) {
            fits = true;
        } else {
            fits = false;
        }
        menu.fitsFully = fits;
        boolean scroll;
        if (!menu.alwaysScroll && side == 0) {
            scroll = false;
        } else {
            scroll = true;
        }
        menu.needsScroll = scroll;
    }

    public static void initLayout(Scene scene) {
        Engine.prepareScene(scene);
        ResourcePack context = scene.pack;
        scene.title = (ByteText) Engine.readEntry(scene.titleIndex(), context);
        scene.pack.readMode = 4;
        if (isMovingEntity(scene)) {
            scene.body = (Panel) Engine.readEntry(5, scene.pack);
            scene.pack.readMode = 4;
            bindLabels(scene.labels);
        } else {
            scene.body = scene.defaultBody;
        }
        if (scene.statusBar != null) {
            StatusBar status;
            ResourcePack ctx = (status = scene.statusBar).handle.pack;
            for (int i = 0; i < 2; i++) {
                status.icons[i] = (Icon) Engine.readEntry(i + 0, ctx);
            }
            status.sprite = new AnimatedSprite((SpriteSheet) Engine.readEntry(2, ctx));
        }
        if (scene.statusPanel != null) {
            initPanel(scene.statusPanel);
        }
    }

    public static boolean overlaps(SpriteSheet sheet, int index, Panel container, int x, int y) {
        int left = x + frameOffsetX(index, sheet);
        int top = y + Engine.frameOffsetY(index, sheet);
        // The frame bounds are inclusive, hence the minus one; the test is an inclusive rectangle
        // overlap with the container.
        int right = left + sheet.frames[(index << 3) + 2] - 1;
        int bottom = top + sheet.frames[(index << 3) + 3] - 1;
        boolean inside;
        if (left <= (short) (((Widget) container).x + ((Widget) container).width - 1) && top <= (short) (((Widget) container).y + container.height - 1)
                && right >= ((Widget) container).x && bottom >= ((Widget) container).y) {
            inside = true;
        } else {
            inside = false;
        }
        return inside;
    }

    public static final void refreshBounds(Scene scene) {
        Widget box = scene.body;
        Layout slot;
        short offset;
        if (!(slot = scene.layout).owner.content.expanded) {
            offset = 0;
        } else {
            offset = (short) (((Widget) slot.owner.content).height - 46);
        }
        short right = (short) (box.x + box.width - 1);
        Engine.invalidate(box);
        box.width = (short) (right + 1 - box.x);
        // The bottom edge is fixed at 264, raised by the expanded content's height beyond 46.
        box.height = (short) ((short) (264 - offset) + 1 - box.y);
        box.updateBounds();
        Engine.invalidate(box);
        attachTo(false, false, evaluateOrigin(getRoute().origin), scene);
    }

    public static GameScreen lookupScreen(int code, CityState state) {
        GameScreen result = null;
        switch (code) {
            case -45:
                result = new Scene(32, -82, -73, 14);
                break;
            case -39:
                result = new SpecialScene(38, 14);
                break;
            case -25:
                result = new Scene(31, -79, -84, 12);
                break;
            case -24:
                result = new Scene(30, -78, -73, 12);
                break;
            case -23:
                result = new Scene(26, -72, -73, 10);
                break;
            case -22:
                result = new Scene(14, 688149, 0, (byte) 0);
                break;
            case -21:
                result = new CustomScene();
                break;
            case -19:
                result = new Scene(17, 720918, 8, (byte) 0);
                break;
            case -16:
                result = new Scene(39, 819225, 4, (byte) 0);
                break;
            case -15:
                result = new Scene(13, 622611, 6, (byte) 0);
                break;
            case -14:
                result = new Scene(4, 524304, 5);
                break;
            case -13:
                result = new Scene(8, 884763, 3, (byte) 0);
                break;
            case -2:
                result = new Scene(2, 557073, 2);
                break;
            case 21:
                result = new Scene(16, 917532, 13, (byte) 0);
                break;
            default:
                break;
        }
        // Codes not in the table fall back to createByCode.
        if (result == null) {
            result = createEntity(code, state);
        }
        return result;
    }

    public static void checkHealth(Dialog pair) {
        switch (pair.type) {
            case 3:
                pair.panel = new StatusPanel(8, 1);
                break;
            case 4:
                pair.panel = new StatusPanel(6, 1);
                break;
            case 5:
                pair.panel = new StatusPanel(7, 2);
                break;
            default:
                // Unlisted dialog types keep a panel already set and create a default only when
                // none exists.
                if (pair.panel == null) {
                    pair.panel = new StatusPanel(5, 1);
                }
                break;
        }
        pair.handle = Engine.openResource(pair.resourceId, (short) 11, 0, Engine.resourceContext());
        pair.labels.handle = Engine.openResource(983070, (short) 11, 0, Engine.resourceContext());
    }

    public static void onEvent(int key, Scene scene) {
        short state;
        if ((state = scene.state) != 4) {
            if (state != 8) {
                return;
            }
            // In state 8, key 1 is passed on as key 0 to the current scene; other states ignore
            // events.
            if (key == 1) {
                onEvent(0, Engine.currentScene());
            }
            return;
        }
        if (key == 1) {
            CityView bounds;
            int zero;
            // In state 4, key 1 replays keys 2 then 1 on the current scene unless the city view
            // has no pending items and is locked.
            if ((bounds = ((MenuList) gameState.currentScreen).content.cityView).pendingCount == 0) {
                zero = 1;
            } else {
                zero = 0;
            }
            int hidden;
            if (zero != 0 && bounds.locked) {
                hidden = 1;
            } else {
                hidden = 0;
            }
            if (hidden == 0) {
                onEvent(2, Engine.currentScene());
                onEvent(1, Engine.currentScene());
            }
        }
    }

    public static void initScene(Scene scene) {
        scene.handle = Engine.openResource(scene.resourceId, (short) 11, 0, Engine.resourceContext());
        scene.pack = scene.handle.pack;
        scene.gauge = new Gauge(((View) scene.owner).model);
        scene.menuHandle = Engine.openResource(196614, (short) 11, 0, Engine.resourceContext());
        ((MenuList) gameState.currentScreen).header.bind(scene.menuHandle);
    }

    public static final void initBar(PanelBase rule) {
        ((View) rule).model.handle = Engine.openResource(851994, (short) 11, 0, Engine.resourceContext());
        rule.labels.handle = Engine.openResource(327690, (short) 11, 0, Engine.resourceContext());
        LabelSet holder;
        (holder = rule.labelSet).config = getConfig();
        holder.first.handle = Engine.openResource(294921, (short) 11, 0, Engine.resourceContext());
        holder.second.handle = Engine.openResource(393228, (short) 11, 0, Engine.resourceContext());
        rule.iconHandle = Engine.openResource(819225, (short) 11, 0, Engine.resourceContext());
    }

    public static void placeCity(int level, int variant, Scene scene) {
        CityView bounds = ((MenuList) gameState.currentScreen).content.cityView;
        PlayerState state;
        byte code = Engine.resolveCode((byte) level - 1 + 3, variant, state = bounds.playerState);
        bounds.selection.codes[0] = code;
        Engine.addToTotal(scaleByLayer(code, 2, false, state), getRoute().pathA);
        Engine.reset(scene.gauge);
        Task record;
        (record = bounds.taskQueue.current).target = null;
        record.status = 5;
        Engine.submit(record);
    }

    public static final boolean canInteract(Route route) {
        CityView bounds;
        Task target;
        if ((bounds = ((MenuList) gameState.currentScreen).content.cityView).taskQueue == null) {
            target = null;
        } else {
            target = bounds.taskQueue.current;
        }
        if (Engine.isIdle(target) && route.origin.request != null) {
            short kind;
            int ok;
            // Interaction needs an idle current task, a request of kind 1 or 2, and an incomplete
            // current goal.
            if ((kind = route.origin.request.kind) != 2 && kind != 1) {
                ok = 0;
            } else {
                ok = 1;
            }
            if (ok != 0 && !isComplete(Engine.currentGoal())) {
                return true;
            }
        }
        return false;
    }

    public static void markRange(byte slot, MapObject region, boolean reset, MapLayer scope) {
        if (reset) {
            region.changed = true;
            region.progress[slot] = 0;
        }
        short maxX;
        // A region covers a size by size square whose bottom-right corner is its own x, y.
        int minX = (maxX = ((MapEntity) region).x) - region.size() + 1;
        short maxY;
        int minY = (maxY = ((MapEntity) region).y) - region.size() + 1;
        int blocked = 0;
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                // Occupied cells are left alone and mark the range blocked; free cells are
                // cleared.
                if (Engine.cellAt(x, y, scope.cells).occupants > 0) {
                    blocked = 1;
                } else {
                    Engine.clearCell(x, y, scope.cells);
                }
            }
        }
        // When nothing was blocked and an object sits at the corner, clearing continues right
        // along the bottom row until an occupied cell is reached.
        if (blocked == 0 && objectAt(maxX, maxY, scope.objects) != null) {
            int x;
            for (Cell cell = Engine.cellAt(x = maxX + 1, maxY, scope.cells); cell.occupants == 0; cell = Engine.cellAt(x, maxY, scope.cells)) {
                Engine.clearCell(x, maxY, scope.cells);
                x++;
            }
        }
    }

    // Stats 6 to 15 are scaled by a bonus factor in 1/128 steps unless the raw value is asked for.
    public static final int scaleByLayer(byte layer, int statIndex, boolean raw, PlayerState state) {
        int value = state.layers[layer].stats[statIndex];
        // Only stat indices 6..15 are scaled, so bonus.factors must hold at least ten entries.
        if (!raw && statIndex >= 6 && statIndex <= 15) {
            int idx = statIndex - 6;
            int factor;
            if (hasSpecialEffect(state.activeAction)) {
                Action move = state.activeAction.linked;
                // The charged move override applies only to stat 7 (idx 1) and replaces the table
                // factor instead of combining with it.
                if (idx == 1 && move.kind == 2 && Engine.isCharged(move)) {
                    factor = 1408;
                } else {
                    factor = state.bonus.factors[idx];
                }
            } else {
                factor = state.bonus.factors[idx];
            }
            // The factor is in 1/128 units: 128 leaves the value unchanged, and 1408 multiplies by
            // 11; a value of 10 with factor 192 gives 15. The shift rounds toward negative
            // infinity for negative products.
            value = value * factor >> 7;
        }
        return value;
    }

    /**
     * Scans an 8x8 window of cells starting at (x, y), clipped to the 112x84 grid. It returns the
     * first hashed entry found in a cell whose bounds also cover (x, y). For example, x=108 only
     * scans columns 108..111.
     */
    public static final Entry findCell(int x, int y, Config config) {
        HashTable table = config.table;
        int xEnd = x + 8;
        if (xEnd >= 112) {
            xEnd = 112;
        }
        int yEnd = y + 8;
        if (yEnd >= 84) {
            yEnd = 84;
        }
        for (int cellX = x; cellX < xEnd; cellX++) {
            for (int cellY = y; cellY < yEnd; cellY++) {
                int bucket = ActionProcessor.toIndex(cellX, cellY) % table.capacity;
                Entry entry;
                for (entry = (Entry) table.buckets[bucket]; entry != null; entry = (Entry) entry.next) {
                    if (entry.x == cellX && entry.y == cellY) {
                        // The chain for a cell can hold only one entry with those coordinates, so
                        // a miss on the bounds test stops this chain and moves to the next cell.
                        if (entry != null && ActionProcessor.isInsideBounds(x, y, entry)) {
                            return entry;
                        }
                        break;
                    }
                }
            }
        }
        return null;
    }

    // Bakery-style lock shared by the three worker threads; re-entrant per thread.
    public static void enterLock() {
        // Each of the three worker threads maps to its own slot in choosing, tickets and lockDepth, so
        // every array here has length 3.
        int idx = ActionProcessor.indexOfThread(Thread.currentThread());
        // Only the outermost entry takes a ticket; nested calls by the same thread just raise
        // lockDepth below.
        if (lockDepth[idx] <= 0) {
            // While choosing is set, other threads wait before comparing tickets, so a half-chosen
            // ticket is never read.
            choosing[idx] = true;
            int max = 0;
            int i;
            for (i = 3; --i >= 0; ) {
                if (tickets[i] > max)
                    max = tickets[i];
            }
            // The ticket is one more than the highest ticket seen. Two threads may draw the same
            // number; equal tickets are then ordered by slot index.
            tickets[idx] = max + 1;
            choosing[idx] = false;
            for (i = 0; i < 3; i++) {
                while (choosing[i])
                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException e) {
                    }
                // Wait while another thread holds a live ticket that is lower, or equal with a
                // lower slot index. A ticket of 0 means that thread is not waiting or holding.
                while (tickets[i] > 0 && (tickets[i] < tickets[idx] || (tickets[i] == tickets[idx] && i < idx))) {
                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
        // Counts nesting depth. The matching release is expected to lower it and clear the ticket
        // only when depth returns to zero.
        lockDepth[idx]++;
    }

    public static final void updatePanels(PanelSet panels) {
        for (int i = 0; i < 3; i++) {
            Entity panel = panels.containers[i];
            ActionProcessor.setContainerActive(i == panels.activeIndex, panel);
            ActorNode actor = panels.slots[i];
            ActionProcessor.updateCursor(((i == panels.activeIndex) ? 1 : 3), actor);
        }
        ActionProcessor.updateCursor(((panels.activeIndex == 0) ? 0 : 2), panels.slots[0]);
        ScriptContext ctx = panels.model.context;
        for (int i = 0; i < 3; i++) {
            int selectedFlag = (i == panels.activeIndex) ? 200 : 201;
            Sheet sheet = (Sheet) ActionProcessor.nextOrIndexed(selectedFlag, ctx);
            ActorNode actor = panels.actors[i];
            actor.model = sheet;
            ActionProcessor.updateCursor(actor.slot, actor);
        }
    }

    public static final void resetRule(Rule rule) {
        LayeredView rv = (LayeredView) rule;
        ((LayeredView) rule).layers.setChild((Entity) null);
        MenuBoard mb = rv.layers;
        mb.context = null;
        mb.focus = null;
        mb.snapshot = null;
        mb.label = null;
        if (mb.parent != null) {
            mb.parent.setChild((Entity) null);
            mb.parent = null;
        }
        for (int i = 0; i < mb.entries.length; i++)
            mb.entries[i] = null;
        if (mb.launcher != null) {
            ActionProcessor.releaseBuffer(mb.launcher);
            mb.launcher = null;
        }
        ActionProcessor.detachFromMenu(rule, gameState.currentScreen.cursor);
        ActionProcessor.clearCache(rule);
        Session session = rule.session;
        Layout layout = session.layout;
        layout.focus = null;
        layout.sink = null;
        for (int i = 0; i < layout.cells.length; i++)
            layout.cells[i] = null;
        layout.selection = null;
        if (layout.buffer != null) {
            ActionProcessor.releaseBuffer(layout.buffer);
            layout.buffer = null;
        }
        ActionProcessor processor = session.processor;
        processor.tileTable = null;
        if (processor.board != null) {
            ActionProcessor.releaseBuffer(processor.board);
            processor.board = null;
        }
        session.root = null;
        rule.cache = null;
        rule.holder.root = null;
        rule.listener = null;
        for (int i = 0; i < 6; i++)
            rule.slots[i] = null;
        if (rule.buffer != null) {
            ActionProcessor.releaseBuffer(rule.buffer);
            rule.buffer = null;
        }
    }

    public static final void beginMove(Move move) {
        move.unit.stepState = 1;
        move.flags[move.unit.index] = 1;
        move.visited[move.unit.index] = true;
        move.cursorIndex = -1;
        gameState.currentScreen.script.context.session.entry.kind = 17;
        writeLevelMap(2, gameState.currentScreen.script.levelMap);
        writeLevelMap(1, gameState.currentScreen.script.levelMap);
    }

    public static final void updateScores(Move move) {
        Counter counter = ActionProcessor.getRenderState();
        int i;
        for (i = 0; i < 10; i++) {
            int idx;
            // i runs 0..9, so only cases 17..26 are reached; cases 30..39 share the same mapping.
            switch (i + 17) {
                case 17:
                case 30:
                    idx = 5;
                    break;
                case 18:
                case 31:
                    idx = 6;
                    break;
                case 19:
                case 32:
                    idx = 7;
                    break;
                case 20:
                case 33:
                    idx = 8;
                    break;
                case 21:
                case 34:
                    idx = 13;
                    break;
                case 22:
                case 35:
                    idx = 14;
                    break;
                case 23:
                case 36:
                    idx = 10;
                    break;
                case 24:
                case 37:
                    idx = 11;
                    break;
                case 25:
                case 38:
                    idx = 12;
                    break;
                case 26:
                case 39:
                    idx = 0;
                    break;
                default:
                    idx = -1;
                    break;
            }
            int base = 0;
            // Stores the percentage change from the base value, truncated toward zero. With a base
            // of 0 or a count of 0 the result is 0, which also avoids a divide by zero. For
            // example, base 50 and count 60 give 20.
            if ((base = computeBase((byte) idx, getConfig().counter)) == 0 || move.counts[i] == 0) {
                base = 0;
            } else {
                base = (move.counts[i] - base) * 100 / base;
            }
            counter.values[idx] = base;
        }
    }

    /**
     * Reads one byte according to stream.kind: 1 reads from the in-memory array at pos, 2 always
     * yields 0, and 3 reads from the input stream and moves to the next block when the current one
     * is full.
     */
    public static byte readByte(Mode stream) {
        byte[] buf;
        int n;
        switch (stream.kind) {
            case 1:
                return stream.data[stream.position++];
            case 2:
                return 0;
            case 3:
                if (stream.filled >= stream.capacity) {
                    ActionProcessor.closeStream2(stream);
                    stream.block++;
                    openStream(stream.block, stream);
                }
                buf = stream.data;
                try {
                    // Keep retrying on a zero-byte read. End of stream throws, and the catch
                    // swallows it, so buf[0] keeps its last value.
                    do {
                        n = stream.input.read(buf, 0, 1);
                        if (n <= 0)
                            if (n < 0) {
                                throw new IOException();
                            }
                    } while (n <= 0);
                } catch (Exception ioex) {
                }
                // filled is counted even when the read failed, so block switching stays in step
                // with capacity.
                stream.filled++;
                return buf[0];
        }
        // Any other kind indexes data by block, not pos, and advances block.
        return stream.data[stream.block++];
    }

    public static void sendMessage(Font text, Bitmap2 queue) {
        switch (queue.kind) {
            case 1:
                queue.primary.add(new Font(text));
                break;
            case 2:
                queue.log.add((new Font(text)));
                if (!queue.primary.ready && !queue.secondary.ready) {
                    postMessage((short) 7, (short) 34, queue.log);
                    break;
                }
                postMessage((short) 7, (short) 54, queue.log);
                break;
        }
    }

    public static final void clampScroll(Pursuit pursuit) {
        short val = frameLeft(pursuit.target);
        GameMenu g = pursuit.target;
        int off = pursuit.offset;
        short limit = (short) (frameExtent(g) - (ActionProcessor.getCurrentCost(g) - off));
        // Clamps frameLeft into the range 0..limit. A new scroll target is set only when clamping
        // changed the value and the limit is not negative.
        pursuit.clamped = (val > 0) ? val : 0;
        if (pursuit.clamped > limit)
            pursuit.clamped = limit;
        if (pursuit.clamped >= 0 && val != pursuit.clamped) {
            pursuit.pendingValue = val;
            pursuit.pendingTick = 0;
            ActionProcessor.updateTarget(pursuit, gameState.currentScreen.cursor);
        }
    }

    public static final boolean canAdvance(Move move) {
        Route loc = gameState.currentScreen.script.context.session;
        switch (getLayoutValue(move.unit)) {
            case 2:
                Buffer2 clock = loc.clock;
                return ((clock.total - clock.used <= ActionProcessor.getStatA(move.unit)));
        }
        return ((loc.stops.count - move.baseline >= ActionProcessor.getStatA(move.unit)));
    }

    /**
     * Writes v big-endian. For kind 0, 0x01020304 becomes the bytes 01 02 03 04; kind 1 writes the
     * high half and then the low half as two shorts.
     */
    public static void writeInt(int v, Mode stream) {
        byte[] buf;
        switch (stream.kind) {
            case 0:
                buf = stream.out;
                buf[0] = (byte) (0xFF & v >> 24);
                buf[1] = (byte) (0xFF & v >> 16);
                buf[2] = (byte) (0xFF & v >> 8);
                buf[3] = (byte) (0xFF & v);
                writeBytes(buf, 4, stream);
                break;
            case 1:
                ActionProcessor.writeShort((short) (v >> 16), stream);
                ActionProcessor.writeShort((short) v, stream);
                break;
        }
    }

    /**
     * Loads the header only once, while stream is null. The first int is read and discarded; then
     * come the record count and a var-length entry count, followed by that many int offsets.
     */
    public static final void loadHeader(CityState state) {
        if (state.stream == null) {
            state.stream = new Mode(state.bufferSize);
            ScriptContext context = new ScriptContext();
            context.stream = state.stream;
            ActionProcessor.readInt(context.stream);
            state.recordCount = 0;
            state.recordCount = ActionProcessor.readInt(context.stream);
            Object o = null;
            int cnt = readVarShort(context);
            state.entryCount = (short) cnt;
            // The offsets array has one more slot than there are entries. That last slot stays 0
            // here.
            state.offsets = new int[cnt + 1];
            for (int i = 0; i < cnt; i++) {
                int v = ActionProcessor.readInt(context.stream);
                state.offsets[i] = v;
            }
        }
    }

    public static void initConfig(int[] config, PolyData p) {
        p.xs = new short[3];
        p.ys = new short[3];
        p.widths = new short[3];
        p.heights = new short[3];
        p.areas = new int[3];
        p.zoom = -1;
        p.dirty = true;
        int[] newConfig = new int[3];
        newConfig[0] = config[0];
        newConfig[1] = config[1];
        newConfig[2] = config[2];
        p.palette = newConfig;
        p.bounds = createBounds((short) 0, (short) 0, (short) config[0], (short) config[1]);
        p.maxArea = config[0];
    }

    /**
     * Classifies the signed change against three thresholds (r < g < b). It returns -1 when |diff|
     * < r, 3..5 for falls of increasing size, and 0..2 for rises of increasing size. For example,
     * with kind 5 and diff -15 the result is 4, since -15 < -10 but not < -20.
     */
    public static final int scoreLevel(byte kind, Config config) {
        int diff = ActionProcessor.getChange(kind, config.counter);
        int r = 0;
        int g = 0;
        int b = 0;
        if (kind == 0) {
            r = 100;
            g = 1000;
            b = 10000;
        } else if ((kind >= 5 && kind <= 8) || (kind >= 9 && kind <= 12)) {
            r = 5;
            g = 10;
            b = 20;
        }
        int absDiff = diff;
        if (absDiff < 0)
            absDiff = -absDiff;
        int res;
        // Kinds outside 0 and 5..12 leave all thresholds at 0. That kind only ever yields 0 or 1
        // for rises, or 3 for drops, since any nonzero diff passes b and g; diff 0 gives 0.
        if (absDiff < r) {
            res = -1;
        } else if (diff < 0) {
            if (diff < -b) {
                res = 5;
            } else if (diff < -g) {
                res = 4;
            } else {
                res = 3;
            }
        } else if (diff > b) {
            res = 2;
        } else
            res = (diff > g) ? 1 : 0;
        return res;
    }

    public static final void fillRegion(int tileType, int x, int y, DungeonGenerator map) {
        // The start equals x and y, so each loop covers a single cell.
        int xStart = x - 1 + 1;
        // The tile id puts tileType in the low byte under the fixed high bits 0x2A00.
        short tileId = (short) (0x2A00 | tileType);
        Battle tracker = gameState.currentScreen.script.context.battle;
        for (int row = y - 1 + 1; row <= y; row++) {
            for (int col = xStart; col <= x; col++) {
                if (tracker != null && isOpenAt(col, row, tracker.world))
                    ActionProcessor.clearTile(col, row, tracker.world);
                setTileAt(tileId, col, row, map);
            }
        }
        map.lit = true;
    }

    /**
     * Switches language only if labelNames is loaded and lang is in range. Cached resources
     * without the 0x40 flag are reloaded, and character widths change when the new language uses a
     * different charmap. The return value says whether the requested language is now current.
     */
    public static boolean setLang(int lang) {
        byte oldLang = currentLang;
        if (labelNames != null && lang >= 0 && lang < labelNames.length)
            currentLang = (byte) lang;
        if (currentLang != ((byte) oldLang)) {
            busy2 = true;
            // Index 0 is skipped.
            for (int i = 1; i < byteBuffer.length; i++) {
                if (isCached(i) && (buffer[i] & 0x40) == 0)
                    loadResource(i);
            }
            busy2 = false;
            // Charmap ids 0 and 1 do not load widths from the file.
            if (levelMap[currentLang] != levelMap[oldLang] && levelMap[currentLang] > 1)
                loadCharWidths(levelMap[currentLang]);
        }
        return (currentLang == lang);
    }

    /**
     * Remaps the low 8 bits of v by bit masks. Flag bit 4 is applied first, then bit 1, then bit
     * 2, so the order of the three blocks changes the result.
     */
    private static short lookupCode(short v, byte b) {
        short r = v;
        if ((b & 0x4) == 4) {
            int r2 = v & 0x5;
            r2 <<= 5;
            r2 |= ((v & 0x2) << 3);
            r2 |= (v & 0xA0) >> 5;
            r2 |= (v & 0x10) >> 3;
            r2 |= v & 0x48;
            r = (short) r2;
        }
        if ((b & 0x1) == 1) {
            int r2 = r & 0xA8;
            r2 >>= 1;
            r2 |= ((r & 0x54) << 1);
            r2 |= r & 0x3;
            r = (short) r2;
        }
        if ((b & 0x2) == 2) {
            int r2 = r & 0xC0;
            r2 >>= 4;
            r2 |= ((r & 0xC) << 4);
            r2 |= (r & 0x2) >> 1;
            r2 |= (r & 0x1) << 1;
            r2 |= r & 0x30;
            r = (short) r2;
        }
        return r;
    }

    public static boolean canPlace(Rect rect, int x, int y, Buffer buffer) {
        boolean cond1 = (isAreaClear2(x, y, 1, buffer.map) && (rect == null || !isOccupied(x, y, rect) || !ActionProcessor.isReadyAt(x, y, rect.kind)));
        int count = 0;
        int i;
        for (i = 0; i < 3; i++)
            count += buffer.counters[i].count;
        // Placement is refused once the three counters together reach 200.
        boolean cond2 = (count < 200);
        return (cond1 && cond2);
    }

    public static final boolean isClear(int x, int y, int size, Rect rect) {
        if (!isAreaClear2(x, y, size, rect.grid.map))
            return false;
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < size; j++) {
                if (isOccupied(x - i, y - j, rect) || ActionProcessor.isReadyAt(x - i, y - j, rect.kind))
                    return false;
            }
        }
        return true;
    }

    /**
     * Copies len bytes into buf starting at count, crossing block boundaries as needed. It always
     * reports len, even when a read failed and was swallowed.
     */
    public static final int readFully(byte[] buf, int count, int len, Mode stream) {
        int remaining = len;
        int offset = count + len;
        int available;
        do {
            available = stream.capacity - stream.filled;
            if (available <= 0) {
                ActionProcessor.closeStream2(stream);
                stream.block++;
                openStream(stream.block, stream);
                available = stream.capacity;
            }
            int toRead = (remaining < available) ? remaining : available;
            try {
                int total = 0;
                // Loops until toRead bytes have arrived. A -1 from read lowers total, and that is
                // thrown only once total itself goes negative.
                while ((total += stream.input.read(buf, offset - remaining + total, toRead - total)) != toRead) {
                    if (total < 0)
                        throw new IOException();
                }
            } catch (Exception ex) {
            }
            stream.filled += toRead;
            remaining -= toRead;
        } while (remaining > 0);
        return len;
    }

    /**
     * Removes node from the doubly linked queue and clears its links. The node must be in this
     * queue, or size goes wrong.
     */
    public static final void unlinkNode(Node node, Queue queue) {
        if (node == queue.head) {
            queue.head = node.next;
            if (queue.head != null) {
                queue.head.previous = null;
            } else {
                // The queue is empty, so tail is set to null as well.
                queue.tail = queue.head;
            }
        } else if (node == queue.tail) {
            queue.tail = node.previous;
            queue.tail.next = null;
        } else {
            node.previous.next = node.next;
            node.next.previous = node.previous;
        }
        node.next = null;
        node.previous = null;
        queue.size--;
    }

    private static void resetState(GameMenu g) {
        g.flagBits = 0;
        g.visible = g.looping ? false : true;
        g.active = true;
        g.scrollX = 0;
        g.posX = 0;
        // The product of span and scale is shifted down 10 bits, i.e. divided by 1024. For
        // example, span 64 and scale 512 give 32.
        int half = g.span * g.scale >> 10;
        if (g.subMode == 0) {
            g.offsetX = (short) -(((Block) g.ownerItem).x + half);
        } else if (g.subMode == 1) {
            g.posY = -(((Block) g.ownerItem).y + half);
        }
        ActionProcessor.updateBounds((Block) g);
    }

    /**
     * The charmap file holds one 256-byte block per language whose bit is set in charmapMask,
     * counting from bit 1. The block for lang is skipped to by counting the set bits below it.
     */
    public static void loadCharWidths(byte lang) {
        int index = 0;
        for (int i = 1; i < lang; i++) {
            if ((charmapMask & 1 << i) != 0)
                index++;
        }
        if (charWidths == null)
            charWidths = new short[128];
        try {
            InputStream input;
            seekResource((input = System.out.getClass().getResourceAsStream("/charmap")), index << 8);
            for (int i = 0; i < 128; i++) {
                bitBuffer[0] = (byte) input.read();
                bitBuffer[1] = (byte) input.read();
                charWidths[i] = readCharWidth(bitBuffer, 0);
            }
            input.close();
        } catch (IOException e) {
            // On a read error, the entries already read stay in charWidths.
            return;
        }
    }

    public static void loadPair(GameScreen screen) {
        Element slotA = (Element) ActionProcessor.nextOrIndexed(1, screen.view);
        SaveFile exitCmd = screen.exitCommand;
        exitCmd.element = slotA;
        setFlag(false, exitCmd);
        Element slotB = (Element) ActionProcessor.nextOrIndexed(2, screen.view);
        SaveFile cancelCmd = screen.cancelCommand;
        cancelCmd.element = slotB;
        setFlag(false, cancelCmd);
        screen.label.setTarget(screen.target);
    }

    /**
     * Appends ctx=<locale>&lng=<label> to text, starting with '?' when text has no '?' (byte 63)
     * yet, or '&' otherwise.
     */
    public static Font appendParams(Font text) {
        Settings cfg = gameState.currentScreen.script.settings;
        Font ampfield = new Font(ActionProcessor.stringToBytes("&"));
        Font eq = new Font(ActionProcessor.stringToBytes("="));
        if (ActionProcessor.indexOfByte((byte) 63, text) < 0) {
            ActionProcessor.concatBytes(ActionProcessor.stringToBytes("?"), text);
        } else {
            ActionProcessor.concatBytes(ampfield, text);
        }
        ActionProcessor.concatBytes(ActionProcessor.stringToBytes("ctx"), text);
        ActionProcessor.concatBytes(eq, text);
        ActionProcessor.concatBytes(cfg.locale, text);
        ActionProcessor.concatBytes(ampfield, text);
        int lg = ActionProcessor.findLocaleIndex();
        ActionProcessor.concatBytes(ActionProcessor.stringToBytes("lng"), text);
        ActionProcessor.concatBytes(eq, text);
        ActionProcessor.concatBytes(ActionProcessor.stringToBytes(CityFileWriter.labelNames[lg]), text);
        return text;
    }

    /**
     * Multiplies the value by the number of cells that are free and not occupied. The product is
     * capped at 99999, then reserved is subtracted, with a floor of 0.
     */
    public static final int countFree(Rect rect) {
        int base = rect.getValue();
        int count = 0;
        int total = rect.height * rect.width;
        for (int i = 0; i < total; i++) {
            if (!ActionProcessor.isBitSet(i, rect.occupied) && ActionProcessor.isBitSet(i, rect.free))
                count++;
        }
        int value = base * count;
        value = (99999 < value) ? 99999 : value;
        value -= rect.reserved;
        value = (value < 0) ? 0 : value;
        return value;
    }

    public static final void fillEmpty(Rect rect, Buffer buffer) {
        // Rect corners are stored at the maximum edge, so the area spans width x height cells
        // ending at (maxX, maxY).
        int xStart = rect.maxX - rect.width + 1;
        int xEnd = rect.maxX;
        int yStart = rect.maxY - rect.height + 1;
        int yEnd = rect.maxY;
        int tileId = rect.base;
        short kind = (byte) rect.kindCode;
        // Each kind owns three consecutive tile ids after base.
        tileId += kind + kind + kind;
        for (int x = xStart; x <= xEnd; x++) {
            for (int y = yStart; y <= yEnd; y++) {
                if (findTileAt(x, y, buffer) == null)
                    ActionProcessor.setColorAt(tileId, x, y, buffer.map);
            }
        }
    }

    private static int charWeight(byte c) {
        int uc = c & 0xFF;
        // Weights for character classes: whitespace and NUL are cheapest, then line breaks,
        // letters, digits and all other bytes.
        if (c == 0)
            return 14;
        if (c == 32 || c == 9)
            return 14;
        if (c == 13 || c == 10 || c == 13)
            return 30;
        if (uc > 47 && uc <= 57)
            return 1156;
        if ((uc > 64 && uc <= 90) ||
                (uc > 96 && uc <= 122) ||
                (uc > 191 && uc <= 255))
            return 644;
        return 2180;
    }

    public static void flushQueue(GameScreen screen) {
        ActionProcessor.refreshCell(screen);
        if (screen.slotBlocks.count > 0) {
            ActionProcessor.getSlotBlock(screen.slotBlocks, screen.selected).reset();
            setPaused(screen.slotBlocks, true, screen.selected);
            Notifier notifier = screen.notifier;
            ActionProcessor.layoutButtons(ActionProcessor.getSlotBlock(screen.slotBlocks, screen.selected), notifier);
        }
    }

    private static void readEntry(ScriptContext context, EntryInfo entry) {
        entry.option = (Option) readValue((byte) 0, true, context);
        entry.value = ActionProcessor.readInt(context.stream);
        boolean flag = false;
        flag = (readByte(context.stream) != 0) ? true : false;
        // Reset count only when the stored mode disagrees with the flag just read. A flag that is
        // set maps to mode 0.
        if (flag != (entry.mode == 0)) {
            entry.mode = (byte) ((flag == true) ? 0 : 1);
            entry.count = 0;
        }
    }

    /**
     * Sets or clears occupancy for each cell of the square region ending at the region's x and y.
     * Only cells whose state actually changes are touched, and their rect is marked dirty.
     */
    public static void markRange(Region region, boolean used) {
        if (isBlockedCell(region))
            return;
        Buffer buffer = gameState.currentScreen.script.context.battle.lists;
        int size = region.getSize();
        int xEnd = ((Entry) region).x;
        int xStart = xEnd - size + 1;
        int yEnd = ((Entry) region).y;
        int yStart = yEnd - size + 1;
        for (int x = xStart; x <= xEnd; x++) {
            for (int y = yStart; y <= yEnd; y++) {
                Rect rect = findTileAt(x, y, buffer);
                if (rect != null && isOccupied(x, y, rect) != used) {
                    adjustCount(x, y, used, rect);
                    rect.dirty = true;
                }
            }
        }
    }

   public static void drawRegionTile(Wrapper source, int x, int y, int srcX, int srcY, int width, int height, int transform, PolyData target) {
      // Runs before the draw so the target is updated for the same rectangle.
      drawAt(x, y, width, height, target);
      Image image = ((Image2)source).image;
      // Bits 16 to 18 of transform select the Sprite transform. Anchor 20 is TOP | LEFT, so x and
      // y are the top-left corner.
      target.graphics.drawRegion(image, srcX, srcY, width, height, (transform & 458752) >>> 16, x, y, 20);
   }

   public static void updateSprite(boolean enabled, Notifier notifier) {
      if(notifier.state != 3) {
         for(int index = 0; index < 2; ++index) {
            ActionProcessor.setEnabled(enabled, notifier.parts[index]);
         }

         ActionProcessor.setNodeEnabled(enabled, notifier.extra);
      } else {
         Block block = (Frame)ActionProcessor.nodeAt(0, notifier.data.target);
         if(enabled) {
            block.attach((Panel)gameState.currentScreen);
         } else {
            block.attach((Entity)null);
         }
      }
   }

   public static final boolean tryPlace(int x, int y, boolean refresh, boolean flag, Buffer buffer) {
      Rect rect = findPlaceable(x, y, buffer);
      boolean placeable = rect != null && !isBlockedCell(x, y, rect);

      if(placeable) {
         if(!isBlockedCell(x, y, rect)) {
            rect.set(x, y, flag);
            if(refresh) {
               updatePlaceable(x, y, true, rect);
            }
         }

         if(refresh) {
            ActionProcessor.updateIcon((byte)rect.kind * 3 + rect.count, x, y, buffer.target);
         }
      }

      return placeable;
   }

   public static final void loadSlots(Plan plan) {
      plan.slotsA[0] = (TileBounds)ActionProcessor.nodeAt(0, plan.owner.target);
      plan.slotsA[1] = (TileBounds)ActionProcessor.nodeAt(1, plan.owner.target);
      plan.slotsB[0] = (TileBounds)ActionProcessor.nodeAt(2, plan.owner.target);
      plan.slotsB[1] = (TileBounds)ActionProcessor.nodeAt(3, plan.owner.target);
   }

   /**
    * The sprite is disabled and cleared while session.data still holds its reference; releaseRef
    * comes only after that.
    */
   public static void releaseScreen(GameScreen screen) {
      if(screen.session != null) {
         Notifier session;
         if((session = screen.session).data != null) {
            if(ActionProcessor.hasLoadedData(session.data) && session.extra != null) {
               updateSprite(false, session);
               clearSprite(null, session);
            }

            ActionProcessor.releaseRef(session.data);
            session.data = null;
         }

         session.extra = null;
      }

      if(screen.progressBar != null) {
         screen.progressBar.attach((Entity)null);
         ActionProcessor.releaseResources(screen.progressBar);
         screen.progressBar = null;
         screen.icon = null;
      }

      if(isMenuKind(screen)) {
         ActionProcessor.releaseResources(screen.menuHolder);
      }

      ActionProcessor.clearAttachment(screen);
      // Resets busy and pendingState before disposal.
      screen.busy = false;
      screen.pendingState = -1;
      ActionProcessor.disposeScreen(screen);
   }

   /**
    * Kind -27 copies the menu text, then builds the same screen as kind -32. Unlisted kinds return
    * null.
    */
   private static GameScreen createEntity(int kind, CityState state) {
      GameScreen screen = null;
      if(kind == -30) {
         screen = new SettingsScreen(19, 11);
      } else if(kind != -35 && kind != -36) {
         if(kind == -32) {
            screen = new MenuScreen();
         } else if(kind == -27) {
            // the menu text goes to the label of the screen shown (the main menu's): the root stands
            // for it just while it is copied (the root has no owner; one would take its commands)
            Panel root = (Panel) gameState.currentScreen;
            GameScreen rootOwner = root.owner;
            if (rootOwner == null) {
                root.owner = game.shownScreen();
            }
            if (root.owner.label.text == null) {
                // a label whose layout gives no text gets room for the menu text
                root.owner.label.text = new Font(new byte[16]);
            }
            Font text = ((Panel)gameState.currentScreen).owner.label.text;
            ActionProcessor.copyToBuffer(ActionProcessor.readState("mnu"), text);
            root.owner = rootOwner;
            screen = createEntity(-32, state);
         }
      } else {
         int offset = -37;
         if(kind == -36) {
            offset = -38;
         }

         screen = new GameScreen(23, offset, -73, 20);
      }

      return screen;
   }

   /**
    * Builds the standard reflected CRC-32 table on every call (3988292384 is the polynomial
    * 0xEDB88320), so each call pays for 256 x 8 table steps before hashing.
    */
   public static long crc32(byte[] data, int length) {
      long[] table = new long[256];

      for(int index = 0; index < '\u0100'; ++index) {
         long value = (long)index;

         for(int bit = 0; bit < 8; ++bit) {
            if((value & 1L) != 0L) {
               value = 3988292384L ^ value >> 1;
            } else {
               value >>= 1;
            }
         }

         table[index] = value;
      }

      // The register starts at all ones and the result is inverted at the end, as standard CRC-32
      // does; dropping either changes every checksum.
      long crc = 4294967295L;

      // the first four bytes are skipped
      for(int index = 4; index < length + 4; ++index) {
         // data must hold at least length + 4 bytes. A negative byte sign-extends into the high
         // bits of the XOR, but the & 255 keeps only the low eight bits, so the index stays in
         // 0..255.
         int tableIndex = (int)(crc ^ (long)data[index]) & 255;
         crc = table[tableIndex] ^ crc >> 8;
      }

      long result = crc ^ 4294967295L;
      return result;
   }

   /**
    * Reads one to three bytes. Bit 0 of the first two bytes means another byte follows. Example:
    * bytes 0x05 then 0x04 give 2 from the first byte and 256 from the second, so the result is
    * 258.
    */
   public static short readVarShort(Cell cell) {
      byte first = readByte(cell.input);
      // Arithmetic shift, so a first byte with its top bit set yields a negative start value; the
      // masks below keep only its low 7 or 14 bits once more bytes follow.
      int value = first >> 1;
      if((first & 1) != 0) {
         byte second = readByte(cell.input);
         value = second << 6 & -128 | value & 127;
         if((second & 1) != 0) {
            byte third = readByte(cell.input);
            value = third << 13 & -16384 | value & 16383;
         }
      }

      // Bits above 15 from the third byte are dropped by the cast.
      return (short)value;
   }

   public static void refreshSession() {
      Move move;
      if((move = ((Panel)gameState.currentScreen).owner.cursor.move).kind == 2 && !isMovePending(move)) {
         ActionProcessor.setEnabled(true, ((Panel)gameState.currentScreen).owner.session);
      }

   }

   public static void enterCityScreen(GameScreen screen) {
      GameMidlet controller = gameState.currentScreen.script.controller;
      updateSprite(true, screen.controller);
      closeController(screen);
      screen.rightPane.cursor.setVisible(false);
      controller.cursor.changed = true;
      controller.tracker.timer.delay = 0;
   }

   /**
    * Chunks of mode.chunkSize each. Any index at or past the last full chunk gets the remainder:
    * totalSize 1000 with chunkSize 300 gives sizes 300, 300, 300, then 100. A chunkSize of 0 or
    * less leaves currentSize unchanged.
    */
   public static void openChunk(int index, Mode mode) {
      int chunkSize;
      if((chunkSize = mode.chunkSize) > 0) {
         int fullChunks = mode.totalSize / chunkSize;
         int size = 0;
         if(index < fullChunks) {
            size = chunkSize;
         } else {
            size = mode.totalSize - fullChunks * chunkSize;
         }

         mode.currentSize = size;
      }

      mode.position = 0;
      String path = ActionProcessor.decodeString(mode.pathBuilder.resolve(new Font(index)));

      // any system class serves to reach the application's resources
      InputStream stream = System.out.getClass().getResourceAsStream(path);
      // A missing resource is reported through status 1 with a null stream instead of an
      // exception.
      if (stream == null) {
            mode.stream = null;
            mode.status = 1;
      } else {
            mode.stream = stream;
            mode.status = 0;
      }
   }

   public static void updateScrollArrows(Panel panel) {
      if(panel.firstOption != null && panel.phase > 0) {
         short[] offsets = new short[2];
         short[] result;
         measureOffset(result = offsets, getPhaseOffset(panel), false, panel.ownerItem);
         panel.secondOption.setActive(result[1] < 0);
         measureOffset(offsets, getForwardOffset(panel), true, panel.ownerItem);
         panel.firstOption.setActive(offsets[1] > 0);
      }

   }

   /**
    * Toggles between heights 46 and 158; y = 265 - height keeps the block's bottom edge at 265 in
    * both states.
    */
   public static final void layoutToggle(ToggleView view) {
      int height = 46;
      if(!view.expanded) {
         height = 158;
      }

      ActionProcessor.setNodeEnabled(!view.expanded, view.header.node);
      Block block = view.block;
      ActionProcessor.setSize(block.width, (short)height, block);
      layoutEntry(block.x, (short)(265 - height), block);
   }

   /**
    * Needs a selection on both axes; with either coordinate at -1 it returns false without calling
    * lookup.
    */
   public static final boolean isEventReady(Task task) {
      if(task.selectionX != -1 && task.selectionY != -1) {
         byte index = ActionProcessor.getAdjustedIndex(task);
         int turns = getTurnCount(task);
         boolean waiting = task.state == 6;
         boolean blocked = task.lookup(index, turns) == 1;
         return waiting && !blocked && (index == 5 || index == 3 || index == 6 || checkAutoSave() && index == 0 && turns == 1 || index == 2 && turns != 0);
      } else {
         return false;
      }
   }

   /**
    * font[0] is the header length, font[1] the values per row and font[2] the cell size. Glyph
    * data starts at font[0] + 8.
    */
   public static void readGlyphRow(int glyph, int[] out, int offset, short[] font) {
      short header = font[0];
      short cellSize = font[2];
      short rowLength = font[1];
      int dataStart = header + 8;
      int position = ActionProcessor.lookupGlyph(glyph, font) * cellSize * rowLength;
      // With two-byte cells the position becomes a short index. With one-byte cells it stays a
      // byte offset, and the loop adds dataStart itself.
      if(cellSize > 1) {
         position = (position >> 1) + dataStart;
      }

      for(int index = 0; index < rowLength; ++index) {
         short value;
         if(cellSize == 2) {
            value = font[position];
         } else {
            // two bytes are packed into each short, high byte first
            short packed = font[dataStart + (position >> 1)];
            // An even position shifts by 8 to take the high byte, an odd one by 0. The byte cast
            // then sign-extends the value.
            packed = (short)(packed >> ((~position & 1) << 3));
            value = (byte)packed;
         }

         ++position;
         out[index + offset] = value;
      }

   }

   public static final void resetFirstSlot(Plan plan) {
      ActionProcessor.resetSlot(plan.viewsA[0], gameState.currentScreen.target);
      plan.viewsA[0].active = false;
      if(plan.secondary != null) {
         ActionProcessor.resetSlot(plan.viewsB[0], gameState.currentScreen.target);
         plan.viewsB[0].active = false;
      }

   }

   public static void resetExtent(Extent extent) {
      extent.bottom = 0;
      extent.right = 0;
      extent.width = 0;
      extent.height = 0;
      extent.count = 0;
   }

   /**
    * Marks the size by size square whose bottom-right cell is (right, bottom), inclusive. Cells
    * are indexed column + row * 168, so columns must stay below 168.
    */
   public static final void markArea(int right, int bottom, int size, boolean flag, DungeonGenerator generator) {
      int left = right - size + 1;

      for(int row = bottom - size + 1; row <= bottom; ++row) {
         for(int column = left; column <= right; ++column) {
            ActionProcessor.addDirtyRegion(column + row * 168, flag, generator.tileFlags);
         }
      }

      generator.lit = true;
   }

   /**
    * With a nonzero offsetMode, each of the four values has the value four places later added to
    * it.
    */
   public static final short[] getBounds(TileBounds bounds) {
      int[] values = bounds.values;
      return bounds.offsetMode != 0?makeShortArray((short)(values[0] + values[4]), (short)(values[1] + values[5]), (short)(values[2] + values[6]), (short)(values[3] + values[7])):makeShortArray((short)values[0], (short)values[1], (short)values[2], (short)values[3]);
   }

   /**
    * Types 9, 12 and any unlisted type share position (5, 87).
    */
   public static final void layoutItem(Bitmap2 item) {
      short x;
      switch(item.type) {
      case 4:
         x = 0;
         break;
      case 5:
      case 8:
         x = 4;
         break;
      case 6:
         x = 0;
         break;
      case 7:
         x = 13;
         break;
      case 9:
      case 12:
      default:
         x = 5;
         break;
      case 10:
      case 11:
      case 13:
      case 14:
         x = 13;
      }

      short y;
      switch(item.type) {
      case 4:
      case 6:
      case 7:
         y = 0;
         break;
      case 5:
      case 8:
         y = 4;
         break;
      case 9:
      case 12:
      default:
         y = 87;
         break;
      case 10:
      case 11:
      case 13:
      case 14:
         y = 245;
      }

      layoutEntry((short)x, (short)y, item);
      layoutEntry((short)7, (short)6, item.label);
   }

   /**
    * A missing property, or an exception from the lookup, yields the text "NULL" instead of null.
    */
   public static Font readAppProperty(Font key) {
      PropertyHolder holder = new ResourceResolver();
      String name = ActionProcessor.decodeString(key);
      Font value = holder.font;
      String property = null;

      try {
         property = ((MIDlet)midlet).getAppProperty(name);
      } catch (Exception e) {
         ;
      }

      if(property == null) {
         property = "NULL";
      }

      ActionProcessor.copyToBuffer(ActionProcessor.readState(property), value);
      return holder.font;
   }

   public static final void updateEdgeTile(int x, int y, boolean flag, DungeonGenerator generator) {
      // Row 28 and column 56 always get tile 13568.
      boolean atEdge = y == 28 || x == 56;
      int tile;
      if(!atEdge && !isPassableCell(x, y + 1) && !ActionProcessor.isInPanelRange(x + 1, y)) {
         tile = 29952;
      } else {
         tile = 13568;
      }

      setTile((short)tile, x, y, generator);
   }

   /**
    * Returns 55 when no value below 55 passes isCandidate.
    */
   private static byte findMinCandidate(byte key, byte listIndex, RandomState state) {
      Bytes list = state.lists[listIndex + 0];
      byte best = 55;

      for(int index = 0; index < ActionProcessor.lengthOf(list); ++index) {
         byte value;
         if((value = (byte)list.values[index]) < best && isCandidate(value, key, state)) {
            best = value;
         }
      }

      return best;
   }

   public static boolean isMenuKind(GameScreen screen) {
      int kind = screen.kind;
      return kind == 14 || kind == 15 || kind == 38 || kind == 16 || kind == 17 || kind == 7 || kind == 8 || kind == 23 || kind == 19 || kind == 24 || kind == 25 || kind == 26 || kind == 27 || kind == 28 || kind == 29 || kind == 30 || kind == 31 || kind == 32 || kind == 33 || kind == 34 || kind == 35 || kind == 36 || kind == 37;
   }

   public static final void resetSecondSlot(Plan plan) {
      ActionProcessor.resetSlot(plan.viewsA[1], gameState.currentScreen.target);
      plan.viewsA[1].active = false;
      if(plan.secondary != null) {
         ActionProcessor.resetSlot(plan.viewsB[1], gameState.currentScreen.target);
         plan.viewsB[1].active = false;
      }

   }

   /**
    * With an indirect search and a target other than 8, a positive factor multiplies the result by
    * 3 * factor squared. Example: factor 2 multiplies it by 12.
    */
   public static final int scoreCandidate(byte key, int offset, boolean direct, RandomState state) {
      int target = offset + 6;
      int result = findPath(key, target, direct, state);
      int factor;
      if(!direct && target != 8 && (factor = findPath(key, 17, false, state)) > 0) {
         result *= factor * 3 * factor;
      }

      return result;
   }

   public static final void setDirty(boolean dirty, Move move) {
      move.dirty = dirty;
      Move current;
      if(isDoneMove(current = ((Panel)gameState.currentScreen).owner.controller.activeMove) && dirty) {
         current.state |= 2;
      }

   }

   public static final boolean isSequenceActive(SeqState seq) {
      return seq.kind != 8 || getSeqKind(seq) != 8;
   }

   /**
    * Only the previous link and tail are set here. A later entry with the same slot index replaces
    * the earlier one in queue.slots.
    */
   private static void append(QueueEntry entry, Queue queue) {
      if(queue.head == null) {
         entry.previous = null;
         queue.head = entry;
         queue.tail = entry;
      } else {
         entry.previous = queue.tail;
         queue.tail = entry;
      }

      queue.slots[slotIndex(entry.keyA, entry.keyB, queue.table)] = entry;
      ++queue.size;
   }

   /**
    * Equals floor((2 * second + first) / 16). Example: first 16, second 8 gives 131072 >> 16 = 2.
    * The 1024 multiply overflows once 8 * second + 4 * first exceeds about two million.
    */
   public static int computeRatio(int first, int second) {
      return 1024 * ((second << 3) + (first << 2)) >> 16;
   }

   /**
    * Writing deletes the store first, so it holds exactly one record afterwards. A length of -1
    * means the whole array.
    */
   public static byte[] accessRecord(Font name, byte[] data, int length, boolean write) {
      String storeName = ActionProcessor.decodeString(name);
      RecordStore store = null;
      if(write) {
         try {
            RecordStore.deleteRecordStore(storeName);
         } catch (Exception e) {
            ;
         }
      }

      try {
         store = RecordStore.openRecordStore(storeName, write);
         if(write) {
            if(length == -1) {
               length = data.length;
            }

            store.addRecord(data, 0, length);
         } else {
            // Reads the record with the highest id, which is the one most recently added.
            data = store.getRecord(store.getNextRecordID() - 1);
         }
      } catch (Exception e) {
         // A failed write returns null. A failed read returns the data array that was passed in,
         // so callers cannot tell a failed read from a successful one by null alone.
         if(write) {
            data = null;
         }
      }

      // Closing runs whether or not the access failed; a close error is ignored.
      try {
         if(store != null) {
            store.closeRecordStore();
         }
      } catch (Exception e) {
         ;
      }

      return data;
   }

   public static final void refreshInfoPanel(Rule rule) {
      Object unused = null;
      MenuBoard board = ((LayeredView)rule).layers;
      ActionProcessor.setBounds((short)0, (short)0, ((Block)board.parent).width, ((Block)board.parent).height, board);
      Route route = currentRoute();
      Counter counter = route.counter;
      int index = counter.count % 12;
      board.sink.set(board.tiles[index]);
      ActionProcessor.layoutRow(counter.value, board);
      Range range = route.range;
      int span = range.end - range.start;
      board.source.set(formatAmount(span, true));
      layoutCards(currentRoute().counter.cards, board);
      rule.header.flags = ActionProcessor.getFlagTable();
      rule.header.entity = rule.entity;
      ResCommand command = rule.command;
      Entity entity = rule.entity;
      command.first.entity = entity;
      command.second.entity = entity;
      rule.footer.entity = rule.entity;
      ActionProcessor.resetSlot(rule, gameState.currentScreen.target);
   }

   public static Entity getEntity(Link link) {
      return link.kind != 4?((Rule)link.header.owner).entity:link.header.entity;
   }

   private static void layoutNeighbor(Panel panel) {
      short x = panel.width;
      short y = panel.gap;
      if(panel.reversed) {
         x = ((Block)panel).x;
         if(panel.subMode != 0 && panel.subMode == 1) {
            y = ((Block)panel).y;
         }
      }

      layoutEntry((short)x, (short)y, panel.neighbor);
   }

   /**
    * Insertion sort over the linked list. A node moves in front of every predecessor that compares
    * greater or equal, so equal values do not keep their original order.
    */
   public static final void sortList(Comparer comparer, SortedList list) {
      if(list.size > 1) {
         Node node = list.sentinel.next;

         while(node != null) {
            Node following = node.next;
            Node previous = node.previous;

            while(previous != null && comparer.compare(previous.value, node.value) >= 0) {
               unlink(node, list);
               ActionProcessor.linkNode(previous, node, list);
               previous = node.previous;
            }

            node = following;
         }

      }
   }

   /**
    * Moves the three items to y 245 before disabling them. The signal is sent before the selection
    * is cleared to -1.
    */
   public static final void resetSelection(boolean notify, Widget widget) {
      Layout layout = widget.layout;

      for(int index = 0; index < 3; ++index) {
         Bitmap2 item;
         layoutEntry(((Block)(item = layout.items[index])).x, (short)245, item);
         ActionProcessor.setNodeEnabled(false, item);
      }

      widget.state = 0;
      if(notify) {
         ActionProcessor.sendSignal((byte)8, widget.view);
      }

      widget.selectionX = -1;
      widget.selectionY = -1;
      widget.view.reset();
   }

   /**
    * imageData must be at least 41 + chunk.length bytes long. A null chunk decodes imageData
    * unchanged.
    */
   public static final void decodeImage(byte[] imageData, byte[] chunk, Image2 target) {
      if(chunk != null) {
         // patches the chunk header at offset 33 before the chunk data is copied in
         int length = chunk.length - 4;
         imageData[33] = 0;
         imageData[34] = 0;
         // The big-endian length written here is chunk.length - 4. Only the low 16 bits fit, and
         // bytes 33 and 34 are zeroed.
         imageData[35] = (byte)(length >>> 8);
         imageData[36] = (byte)length;
         ActionProcessor.writeUtf16("\u504c\u5445", imageData, 37);
         System.arraycopy(chunk, 0, imageData, 41, chunk.length);
      }

      // Throws if the bytes do not form a decodable image; width and height are read from the
      // decoded result.
      Image image = Image.createImage(imageData, 0, imageData.length);
      target.width = (short)image.getWidth();
      target.height = (short)image.getHeight();
      target.image = image;
   }

   public static void closeController(GameScreen screen) {
      Controller controller = screen.controller;
      if(controller.view.overlay.visible) {
         ActionProcessor.setNodeEnabled(false, controller.view.overlay);
         closeChild(controller.child);
      }

   }

   public static boolean tryAdvance(GameScreen screen) {
      GameMidlet controller = gameState.currentScreen.script.controller;
      boolean advanced = false;
      Cursor2 cursor;
      if(ActionProcessor.canProceed(cursor = ActionProcessor.getActiveScreen()) || isKindOne(cursor)) {
         initChild(screen);
         ActionProcessor.releaseLock(screen);
         ActionProcessor.clearSlots((Block)screen.canvas);
         advanced = true;
         controller.session.counter.value = 0;
      }

      ActionProcessor.clearBuffer(screen.navigator);
      return advanced;
   }

   /**
    * Clears every entry, the first 10 lists and the resource reference before detaching the state
    * from the midlet.
    */
   public static void releaseRandomState(GameMidlet midlet) {
      if(midlet.randomState != null) {
         RandomState state = midlet.randomState;

         int index;
         for(index = 0; index < state.entries.length; ++index) {
            state.entries[index] = null;
         }

         if(state.resource != null) {
            ActionProcessor.releaseRef(state.resource);
            state.resource = null;
         }

         for(index = 0; index < 10; ++index) {
            state.lists[index] = null;
         }

         state.current = null;
         midlet.randomState = null;
      }

   }

   /**
    * The nested loops run exactly once, so only the cell at (x, y) is checked.
    */
   public static Span findActiveSpan(int x, int y) {
      Config config = currentBattleConfig();

      for(int row = 0; row <= 0; ++row) {
         for(int column = 0; column <= 0; ++column) {
            Span span;
            if(ActionProcessor.isInRect(x, y, 1, 1) && (span = findCell(x, y, config)) != null && span.isReady() && !span.isBusy()) {
               return span;
            }
         }
      }

      return null;
   }

   public static void disposeControl(ScreenControl control) {
      Pool pool;
      if((pool = getPool()).dirty) {
         ActionProcessor.clearSlots(pool);
         pool.dirty = false;
      }

      ((Block)control).disposed = true;
      if(control.popup != null) {
         control.popup.attach((Entity)null);
         control.popup = null;
      }

      control.attach((Entity)null);
      if(control.resource != null) {
         ActionProcessor.releaseRef(control.resource);
         control.resource = null;
      }

   }

   public static final boolean isSpecialMove(byte side, int action, int step, Move move) {
      boolean result = false;
      byte kind = (byte)move.kind;
      if(side == 0) {
         if(kind == 0 && (byte)action == 4 && step == 4) {
            result = true;
         }
      } else if((byte)action == 2 && step == 0) {
         result = true;
      }

      return result;
   }

   public static boolean isOptionAvailable(int option, GameScreen screen) {
      return option == 34?screen.accepts(ActionProcessor.getSlotBlock(screen.host.host, screen.host).value):ActionProcessor.isFlagSet(option);
   }

   public static boolean hasPendingWork(Step step) {
      return step.result == null && (step.next != null || step.pending != null);
   }

   /**
    * Binary search; table.rows must be sorted ascending by column 0 as signed ints for the first
    * table.size rows. Returns -1 when the key is absent.
    */
   public static int indexOf(short high, short low, Table table) {
      // low is taken unsigned and high fills the upper half. Example: high 1, low 2 gives key
      // 65538.
      int key = low & '\uffff' | high << 16 & -65536;
      int lower = 0;
      int upper = table.size - 1;

      while(lower <= upper) {
         int middle = lower + upper >> 1;
         int value = table.rows[middle][0];
         if(key == value) {
            return middle;
         }

         if(key < value) {
            upper = middle - 1;
            continue;
         }

         lower = middle + 1;
      }

      return -1;
   }

   /**
    * The -127 event fires only when the checked state changes. The -124 event fires on every call
    * with checked and notify set, even if nothing changed. Nothing fires while the element is
    * disabled.
    */
   public static final void setToggleState(boolean checked, boolean notify, boolean value, Element element) {
      if(element.enabled) {
         if(checked != element.checked) {
            element.checked = checked;
            fireEvent(element, -127, checked?1:0, element);
         }

         if(checked && notify) {
            fireEvent(element, -124, value?1:0, element);
         }
      }

   }

    public static final boolean isEitherLoaded(SourcePair pair) {
        return (pair.first.item != null && ActionProcessor.hasLoadedData(pair.first.item))
                || (pair.second.item != null && ActionProcessor.hasLoadedData(pair.second.item));
    }

    /**
     * Swap-with-last removal: the slot gets the last element and the count shrinks, so list order
     * is not kept. The loop index is not stepped back, so the element moved into slot i is never
     * compared again; only the first match is certain to be removed.
     */
    public static void removeFromList(Task task, GameScreen screen) {
        TaskList list = screen.actions;
        for (int i = 0; i < list.count; i++) {
            if (task == list.items[i]) {
                list.count--;
                list.items[i] = list.items[list.count];
                list.items[list.count] = null;
            }
        }
    }

    public static final void refreshTimer(Move move) {
        if (move.dirty) {
            IntStack stack;
            if ((stack = fetchStatus()).count == 0) {
                move.value = ActionProcessor.swapMode(move.value, stack);
            }
            move.dirty = false;
        }
        move.timer = 0;
        ActionProcessor.addElement(move.target, appState.currentScreen.label);
    }


    public static final void applyVolume(Link link) {
        // The lock is released after the catch, so a failing control lookup still releases it. An
        // error that is not an Exception, thrown past the catch, would skip the release.
        enterLock();
        try {
            VolumeControl volumeControl;
            if (link.next != null && (volumeControl = (VolumeControl) ((Controllable) link.next.player)
                    .getControl("VolumeControl")) != null) {
                ActionProcessor.getSharedPage();
                // The level is percent times volume times scale, shifted down by 16. This treats
                // the scale as 16.16 fixed point, so a scale of 65536 with volume 1 gives level
                // 100.
                volumeControl.setLevel(100 * link.volume * appState.soundSettings.scale >> 16);
            }
        } catch (Exception e) {
        }
        ActionProcessor.releaseLock();
    }

    /**
     * Each of the eight neighbours gets its own weight, packed into one short. The six side and
     * corner cells take weights 7 down to 2. Then the cell above takes weight 1 and the cell below
     * takes weight 0.
     */
    public static short sumNeighbors(DungeonGenerator grid, byte value, int x, int y) {
        short sum = 0;
        int weight = 7;
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx += 2) {
                sum = ActionProcessor.setPackedValue(grid, value, sum, x + dx, y + dy, weight);
                weight--;
            }
        }
        return ActionProcessor.setPackedValue(grid, value, ActionProcessor.setPackedValue(grid, value, sum, x, y - 1, weight),
                x, y + 1, weight - 1);
    }

    public static final void resetTarget(Cursor2 cursor) {
        cursor.target = findActive(cursor.width, cursor.height);
        if (cursor.target != null && cursor.target.isDone()) {
            cursor.target = null;
        }
    }

    public static final boolean isSupportedType(Route route) {
        byte type;
        return (type = route.source.board.getKind()) == 2 || type == 3 || type == 4 || type == 5 || type == 6
                || type == 7 || type == 8 || type == 9 || type == 10 || type == 11 || type == 14 || type == 15
                || type == 12 || type == 1 || type == 20 || type == 21;
    }

    public static final void removeNode(Span span, Cursor cursor) {
        cursor.walker.node = null;
        cursor.walker.index = cursor.walker.list.head;
        while (hasNext(cursor.walker)) {
            if (span == nodeAt(cursor.walker)) {
                unlinkNode(cursor.walker.node, cursor.walker.list);
                return;
            }
        }
    }

    public static final ItemSlots findById(short id, Inventory inventory) {
        for (int i = 0; i < inventory.slots.count; i++) {
            ItemSlots slot = (ItemSlots) getSlot(i, inventory.slots);
            if (id == slot.id) {
                return slot;
            }
        }
        return null;
    }

    public static int computeVolumeScale(int value) {
        // The input is halved first. The count is then scaled so that 700000 matches maps to 100,
        // and that percentage is clamped to 15..85. For example, value 200 with 350000 matches
        // gives 100 * 50 / 100 = 50.
        int result = value * 50 / 100;
        int scaled = countMatches((byte) 0, ActionProcessor.getRenderState()) * 100 / 700000;
        int capped = scaled < 85 ? scaled : 85;
        int clamped = 15 > capped ? 15 : capped;
        return result * clamped / 100;
    }

    public static void applyLoadState(boolean flag, GameScreen screen) {
        appState.currentScreen.script.flagBits.nextItem.looping = false;
        ActionProcessor.applyFlag(flag, screen.subMode);
        ActionProcessor.endState(screen);
    }

    public static void handleSelection(GameMenu menu) {
        if (menu.state != 1)
            return;
        ActionProcessor.selectCursor(-76, menu.script.cursor);
        checkContext(appState.currentScreen.script.context);
    }


    public static void handleEvent(Context context) {
        Context owner;
        ActionProcessor.refreshLayer((owner = context.owner).activeLayer);
        GameScreen screen;
        if ((screen = owner.activeLayer.screen) != null) {
            queueRequest(screen, context.pending);
        }
    }

    public static final boolean isAreaClear(int x, int y, int size, DungeonGenerator grid) {
        int x0;
        int y0;
        // Rejects any square whose top-left corner would fall left of column 56 or above row 28.
        // The full size by size block, ending at (x, y), must then lie inside the region.
        if ((x0 = x - size + 1) >= 56 && (y0 = y - size + 1) >= 28) {
            for (int j = y0; j <= y; j++) {
                for (int i = x0; i <= x; i++) {
                    if (!ActionProcessor.isInRegion(i, j, grid)) {
                        return false;
                    }
                }
            }
            return true;
        } else {
            return false;
        }
    }

    public static final void setClampedValue(int value, Buffer2 buffer) {
        int old = buffer.value;
        // Clamps to ±99999999. The second clamp on the lower bound repeats the first and does not
        // change the result.
        buffer.value = 99999999 < value ? 99999999 : value;
        buffer.value = -99999999 > (buffer.value = buffer.value < -99999999 ? -99999999 : buffer.value) ? -99999999
                : buffer.value;
        // Counts each crossing from a negative value to zero or above. A change that stays
        // non-negative does not count.
        if (buffer.value >= 0 && old < 0) {
            buffer.recoveryCount++;
        }
    }

    public static void ensureCapacity(int required, Font font) {
        if (required + 1 > font.data.length) {
            byte[] old = font.data;
            // Rounds the new size up to the next multiple of 16 above required + 1. For example,
            // required = 20 gives ((21 >> 4) + 1) << 4 = 32 bytes.
            font.data = new byte[((required + 1 >> 4) + 1) << 4];
            font.setArray(font.data);
            byte[] dst = font.data;
            int i = 0;
            // copies up to and including the zero terminator
            while (true) {
                byte b;
                dst[i] = b = old[i];
                if (b == 0) {
                    break;
                }
                i++;
            }
        }
    }

    public static void checkHealth(ScreenControl control) {
        ActionProcessor.updateControl(control);
        if (getLength(control.target) > 146) {
            Entity entity;
            ActionProcessor.moveBy(((Block) (entity = control.target.entity)).width, (short) 120, entity);
        }
    }

    public static Block findActiveButton(GameMenu menu) {
        Block[] buttons = menu.children;
        // Scans backwards from subMode - 1. If no button qualifies, it falls back to the last one.
        // subMode must be at least 1, or the index is out of range.
        for (int i = menu.subMode - 1; i >= 0; i--) {
            if (buttons[i].visible && ActionProcessor.isFlagSet(buttons[i].next, menu.ownerItem)) {
                return buttons[i];
            }
        }
        return menu.children[menu.subMode - 1];
    }

    public static final boolean isNotSpecial(int value, Actor actor) {
        return actor.kind != 5 && ActionProcessor.statOf(value, actor) != -127;
    }

    public static final void drawAt(short x, short y, short w, short h, PolyData data) {
        ActionProcessor.drawClipped((short) (x + data.offsetX), (short) (y + data.offsetY), w, h, data);
    }

    public static final void appendItem(Object item, Queue queue) {
        Item2 node = new Item2(item);
        if (queue.head == null) {
            queue.tail = node;
            queue.head = node;
        } else {
            node.previous = queue.tail;
            queue.tail.next = node;
            queue.tail = node;
        }
        queue.size++;
    }


    public static final boolean canBeUsed(Cursor2 cursor) {
        return cursor.speed == 0 || ActionProcessor.isActive(getPlayerFrame().count);
    }

    public static final void releaseResource(Selection selection) {
        if (selection.active && selection.target != null) {
            if (selection.target instanceof Element) {
                disposeElement(false, false, true, (Element) selection.target);
            }
            releaseTarget(null, -115, 0, selection.target);
            selection.target = null;
        }
    }

    // linear congruential generator; the 64-bit form keeps the high word, the 32-bit form bits 16..30
    public static int nextRandom(boolean advance) {
        int seed = appState.seed;
        int result;
        if (!advance) {
            long next = seed * 214013L + 2531011L;
            result = (int) (next >> 32) & 0x7fffffff;
            appState.seed = (int) next;
        } else {
            int next = seed * 214013 + 2531011;
            result = next >> 16 & 0x7fff;
            appState.seed = next;
        }
        return result;
    }


    public static final void queueRequest(GameScreen host, Move move) {
        if (!move.dirty) {
            if (!isEitherLoaded(move)) {
                ActionProcessor.request(host, move.cursorOwner, move);
                return;
            }
            move.host = host;
        }
    }


    public static final boolean isConnected(Link link) {
        Link next;
        if ((next = link.next) == null || next.player == null) {
            return false;
        }
        // The null checks above return before the lock is taken, so the early exit needs no
        // release.
        enterLock();
        boolean result = next != null && ActionProcessor.getState(next) == 400;
        ActionProcessor.releaseLock();
        return result;
    }

    public static final void updateTimer(CityMidlet game) {
        long now = System.currentTimeMillis();
        // -1 marks a start time that has not been set yet. It is recorded on the first call, even
        // while paused.
        if (game.startTime == -1L) {
            game.startTime = now;
        }
        if (!game.paused && !game.interrupted && !game.blocked && !game.exiting) {
            postEvent((short) 5, (short) 0, (short) 0, game);
        }
    }

    public static final boolean isActiveTarget(Cursor2 cursor) {
        return cursor.target != null && cursor.target.isReady() && !cursor.target.isDone();
    }

    public static final boolean isAreaBuildable(int x, int y, int size, DungeonGenerator grid) {
        int x0 = x - size + 1;
        for (int j = y - size + 1; j <= y; j++) {
            for (int i = x0; i <= x; i++) {
                if (!ActionProcessor.isBuildable(i, j, grid)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static final boolean isFilled(Widget widget) {
        return widget.owner != null && ActionProcessor.hasLoadedData(widget.owner)
                && widget.target != null && widget.target.isActive();
    }

    public static final void setBytes(byte[] source, int offset, int length, Font font) {
        // Passing the array the font already holds returns early. Without this, the font's data
        // would be cleared before the copy.
        if (font.data == source) {
            return;
        }
        font.data = null;
        // Allocates one extra byte so the copy always ends with a zero terminator, even when the
        // source has none in range.
        byte[] data = new byte[length + 1];
        font.data = data;
        font.setArray(font.data);
        copyBytes(data, source, 0, offset, length);
        font.data[font.data.length - 1] = 0;
    }

    private static int maxDepth(Cell cell, DepthNode node) {
        // The result is the largest depth - 1 found along the chain, computed by recursion, so a
        // very long chain can exhaust the stack.
        if (node.next == null) {
            return node.depth - 1;
        }
        int result;
        return (result = maxDepth(cell, node.next)) > node.depth - 1 ? result : node.depth - 1;
    }

    public static final int getValueFor(int index, Actor actor) {
        IntList list = (IntList) ActionProcessor.getSprite(0, actor.values);
        return list.values[index];
    }

    public static void triggerAction(GameScreen screen) {
        Cursor2 cursor = appState.currentScreen.script.flagBits.pendingItem.dungeonListener;
        cursor.speed = 1;
        resetTarget(cursor);
        ActionProcessor.refreshScreen(screen);
    }

    public static Block resetProgressBlock(GameMenu menu) {
        Block[] buttons = menu.children;
        for (int i = 0; i < menu.subMode; i++) {
            if (buttons[i].visible && ActionProcessor.isFlagSet(buttons[i].next, menu.ownerItem)) {
                return buttons[i];
            }
        }
        // If no button qualifies, it falls back to the first button, which mirrors
        // findActiveButton.
        return buttons[0];
    }


    public static void scrollTo(int index, FrameSet frames) {
        int slot;
        // Three bands: 0..64 maps to slot 0, 65..190 maps to slot 1, and 191 and up map to slot 2.
        if (index <= 64) {
            slot = 0;
        } else if (index < 191) {
            slot = 1;
        } else {
            slot = 2;
        }
        frames.widget.value = frames.values[slot];
        ActionProcessor.refreshWidget(frames.widget);
    }

    public static final void updateSprite(boolean flag, SpriteSet set) {
        Sprite s;
        (s = set.slot).active = flag;
        if (flag) {
            s.timer = -1;
            startTimer(s);
        }
        stopTimer(s);
        resetSlots(set.target);
        if (!flag) {
            set.abort();
        }
    }

    public static final short nextRandomShort(short min, short max, RandomSource randomSource) {
        // An empty range returns min without advancing the seed, so the sequence does not move for
        // it.
        if (max == min) {
            return min;
        }
        // Same step as the 32-bit form of nextRandom, but on its own seed. The modulo gives a
        // value in min..max, both ends included, with a small bias when the range does not divide
        // 32768. If max < min, the modulo operand is zero or negative, and zero throws
        // ArithmeticException.
        randomSource.seed = randomSource.seed * 214013 + 2531011;
        return (short) (min + (randomSource.seed >> 16 & 0x7fff) % (max - min + 1));
    }

    private static void ensureCapacityList(IntList list, int required) {
        int oldLen = ActionProcessor.lengthOf(list);
        // The requested size is tripled and never shrinks below the current length. An allocation
        // grows by at least list.growth. count is set to the requested size even when no
        // allocation happened.
        required *= 3;
        if (oldLen > required) {
            required = oldLen;
        }
        IntList list2 = list;
        int i = required;
        int newLen;
        if ((newLen = ActionProcessor.lengthOf(list2)) < i) {
            if (i - newLen < list2.growth) {
                i = newLen + list2.growth;
            }
            int[] values = new int[i];
            for (int j = 0; j < list2.count; j++) {
                values[j] = list2.values[j];
            }
            list2.values = values;
        }
        list.count = required;
    }

    public static final boolean allPositive(Rect rect) {
        boolean result = true;
        for (int i = 0; i <= 1; i++) {
            // Only the first two entries are checked, and both must be strictly positive.
            boolean positive = rect.values[(byte) i] > 0;
            result &= positive;
        }
        return result;
    }

    public static void resetCounter(Counter counter) {
        counter.count = 0;
        if (counter.target != null) {
            ActionProcessor.clearTarget((byte) 0, counter.target);
        }
    }

    public static final void initVector(int count, int[] values, IntVector vector) {
        vector.count = count;
        // Always keeps exactly four values from the input, whatever count is given, so values
        // needs at least four entries.
        vector.data = new int[4];
        vector.capacity = 4;
        for (int i = 0; i < 4; i++) {
            vector.data[i] = values[i];
        }
    }

    public static void initCollector(int x, int y, GameScreen screen) {
        ActionProcessor.initScreen(x, y, screen);
        screen.targetIndex = -1;
        screen.flags |= 2;
        screen.plan = new Plan();
    }

    public static final void closeStream(Link link) {
        if (link.player == null) {
            return;
        }
        // Detaching happens under the lock before close(). The player reference is cleared even
        // when close() throws, so the link is never closed twice.
        enterLock();
        ActionProcessor.detach(link, ActionProcessor.getSharedPage().current);
        try {
            link.player.close();
        } catch (Exception e) {
        }
        link.player = null;
        ActionProcessor.releaseLock();
    }

    public static final void exitGame(CityMidlet game) {
        game.exiting = true;
        handleSelection(gameState.currentScreen);
        ActionProcessor.releasePage(ActionProcessor.getSharedPage());
        System.gc();
        // Any failure of the platform request is ignored, so notifyDestroyed always runs.
        if (game.openUrlOnExit) {
            try {
                ((MIDlet) game).platformRequest(game.exitUrl);
            } catch (Exception e) {
            }
        }
        ((MIDlet) game).notifyDestroyed();
    }

    public static final boolean isDeadEnd(int x, int y, DungeonGenerator grid) {
        return isAreaBuildable(x, y, 1, grid) || isPassable(getCellValue(x, y, grid));
    }

    /**
     * Stops after copying the first zero byte. Bytes after that in the destination are left as
     * they were.
     */
    public static void copyBytes(byte[] dst, byte[] src, int dstOffset, int srcOffset, int count) {
        for (int i = 0; i < count; i++) {
            dst[dstOffset + i] = src[srcOffset + i];
            if (src[srcOffset + i] == 0)
                return;
        }
    }

    public static final void centerOn(short x, short y, Block block) {
        // Centers the block in an x-by-y area. The arithmetic shift rounds toward negative
        // infinity when the block is larger than the area.
        block.x = (short) (0 + (x - block.width >> 1));
        block.y = (short) (0 + (y - block.height >> 1));
    }

    public static final boolean hasEntry(Task task) {
        if (task.control != null) {
            ScreenControl control;
            if ((control = task.control).owner != null
                    && ActionProcessor.hasLoadedData(control.owner)) {
                return true;
            }
        }
        return false;
    }

    public static final boolean hasSubEntry(Actor actor) {
        if (actor.parent != null) {
            Container other;
            if ((other = actor.parent).values != null
                    && hasActiveValues(other.values)) {
                return true;
            }
        }
        return false;
    }

    public static final void setFlag(boolean flag, Toggle toggle) {
        toggle.target.setEnabled(flag);
        Element target = toggle.target;
        boolean enabled = flag && toggle.target.count != 0;
        ActionProcessor.setNodeEnabled(enabled, (Block) target);
    }

    private static int writeBytes(byte[] source, int length, Mode mode) {
        System.arraycopy(source, 0, mode.target, mode.position, length);
        mode.position += length;
        // Grows the logical length and moves the mark only when a write goes past the old end.
        // Overwriting within the existing data leaves both as they are.
        if (mode.position > mode.length) {
            mode.length = mode.position;
            mode.mark = mode.position;
        }
        return length;
    }

    public static final void applyLayout(Block block, boolean flag, Entity entity) {
        short[] pos;
        computeOffset(pos = new short[2], block, flag, entity);
        ActionProcessor.moveBy(pos[0], pos[1], entity);
    }

    public static void setSlot(int index, int value, SpriteSet set) {
        // The index offsets add up to index - 2, so index must be at least 2.
        set.sprites[index + 3 + 4 - 9].slot.setValue(value);
        set.values[index] = value;
    }


    public static Region findPlaceable(int x, int y, Rect rect) {
        Span span;
        Region region;
        if (!isBlockedAt(x, y, rect) && (span = findCell(x, y, rect.cells)) != null && span.isReady()
                && isClear(region = (Region) span)) {
            return region;
        }
        return null;
    }

    public static final int moveBy(int amount, Rect rect) {
        int cap = ActionProcessor.capProduct(rect);
        int old = rect.amount;
        int sum = rect.amount + amount;
        // Adds stock up to the cap and returns the part that did not fit. For example, stock 8,
        // cap 10 and amount 5 gives stock 10 and a return of 3.
        rect.amount = sum < cap ? sum : cap;
        return amount - (rect.amount - old);
    }

    public static final boolean isPlacedBuilding(Region region) {
        return !region.isEmpty() && !ActionProcessor.isFullSlot(region);
    }

    public static int scaledDifference(int a, int b) {
        return (a << 3) - (b << 3);
    }

    public static final int getLayoutValue(Actor actor) {
        return getValueFor(ActionProcessor.isSpecialState(actor) ? 40 : 27, actor);
    }


    public static final void forwardData(Font font, Toggle toggle) {
        ((DataReceiver) ActionProcessor.getSprite(1, toggle.target)).setData(font);
    }

    public static void initTimerCycle(int x, int y, GameScreen screen) {
        ActionProcessor.initScreen(x, y, screen);
        screen.timeout = 3000;
        screen.flags |= 1;
    }

    private static void resetPlayer(Link link) {
        enterLock();
        link.playing = false;
        stopPlayer(link.next);
        applyVolume(link);
        ActionProcessor.bindValue(link.value, link);
        ActionProcessor.releaseLock();
    }

    public static final boolean isReady(Rule rule) {
        return (rule.owner != null
                && rule.owner.menuOwner != null && ActionProcessor.hasLoadedData(rule.owner.menuOwner))
                && isEitherLoaded(rule.first) && isEitherLoaded(rule.second)
                && ActionProcessor.hasLoadedData(rule.resource);
    }

    public static void setSlotB(int index, int value, SpriteSet set) {
        // The sprite used is index - 2, which is the same slot as setSlot.
        set.sprites[index + 3 - 5].slot.setValue(value);
        set.values[index] = value;
    }


    public static final void setFraction(int value, Buffer2 buffer) {
        // Clamps the fraction to 0..50.
        buffer.fraction = 50 < value ? 50 : value;
        buffer.fraction = buffer.fraction < 0 ? 0 : buffer.fraction;
    }

    public static final Font getItem(Transaction tx, byte kind, int index) {
        // Three items per kind, so kind 2 with index 1 reads sprite 7.
        return (Font) ActionProcessor.getSprite(index + kind * 3, tx.items);
    }

    public static final void setPlaneFlag(int x, int y, boolean flag, Rect rect) {
        ActionProcessor.setPlane(anchorOf(x, y, rect), flag, rect.planes);
        // Setting the flag lowers pendingCount and clearing it raises it, so repeated calls with
        // the same value keep moving the count.
        if (flag) {
            rect.pendingCount--;
        } else {
            rect.pendingCount++;
        }
    }

    public static int manhattanDistance(int x1, int y1, int x2, int y2) {
        return Math.abs(x2 - x1) + Math.abs(y2 - y1);
    }

    public static short[] makeShortArray(short a, short b, short c, short d) {
        short[] values;
        (values = new short[4])[0] = a;
        values[1] = b;
        values[2] = c;
        values[3] = d;
        return values;
    }

    public static void refreshFlags(int index, GameMenu menu) {
        if (menu.state != 4) {
            scroll(index, menu);
        } else {
            scroll(index, menu);
        }
    }

    /**
     * No underflow check: an empty stack will throw on the array read.
     */
    public static final int nextIndex(IntStack stack) {
        stack.modified = false;
        stack.count--;
        return stack.items[stack.count];
    }

    public static final void applyScroll(int value, Context context) {
        ActionProcessor.scrollContext(value, context);
    }

    public static final void setTarget(int width, int height, Cursor2 cursor) {
        cursor.width = width;
        cursor.height = height;
        if (ActionProcessor.isPlayable(cursor) || isEmptyTarget(cursor)) {
            resetTarget(cursor);
        }
    }

    public static final void updateAll(Dispatcher dispatcher) {
        for (int i = 0; i < dispatcher.slots.count; i++) {
            ((Updatable) getSlot(i, dispatcher.slots)).update();
        }
    }

    public static final void dispatchAll(Block block, int x, int y, Block target) {
        // Passes the event along the next chain until one block handles it. target must not be
        // null on entry.
        do {
            if (target.handle(block, x, y) || target.handleFallback(block, x, y)) {
                break;
            }
        } while ((target = target.next) != null);
    }

    public static final void hideParts(Panel panel) {
        for (int i = 0; i < 3; i++) {
            GameHelper.setVisible(false, panel.parts[i]);
            GameHelper.setVisible(false, panel.extraParts[i]);
        }

        GameHelper.setVisible(false, panel.footer);
    }

    public static void configurePair(int id, ScreenControl control) {
        control.id = id;
        ((Box) control).selected = false;
        control.events = new Event2();
    }

    /**
     * Codes 5 to 12 map to powers of two from 1 to 128, codes 0 and 1 to 256 and 512; every other
     * code, including 2 to 4 and negatives, yields -1.
     */
    public static int blockSizeFor(byte b) {
        switch (b) {
            case 0:
                return 256;

            case 1:
                return 512;

            case 2:
                return -1;

            case 3:
                return -1;

            case 4:
                return -1;

            case 5:
                return 1;

            case 6:
                return 2;

            case 7:
                return 4;

            case 8:
                return 8;

            case 9:
                return 16;

            case 10:
                return 32;

            case 11:
                return 64;

            case 12:
                return 128;

            default:
                return -1;
        }
    }

    /**
     * Eight bytes of header plus, per block, a four-byte prefix and the block's own length, e.g.
     * two blocks of 10 and 20 bytes give 8 + 14 + 24 = 46.
     */
    private static int computeSaveSize(SaveFile file) {
        int size = 8;
        for (int i = 0; i < file.count; i++) {
            size += 4 + file.blocks[i].length;
        }
        return size;
    }

    public static final void releaseMenu(Menu menu) {
        // The stop and deallocate calls are wrapped so that any failure is swallowed and the
        // critical section is always left afterwards.
        enterCritical();
        try {
            GameHelper.stopPlayback(menu, GameHelper.getSettings().volume);
            menu.player.deallocate();
        } catch (Throwable e) {}
        GameHelper.leaveCritical();
    }

    public static int scaleToByte(int value, int total) {
        // A zero total is treated as 1 so the division below can never throw.
        if (total == 0) {
            total = 1;
        }

        // Divides by twice the total, so value equal to total maps to 127, and only value of at
        // least about twice total reaches the 255 cap.
        value = (value * 255) / (total << 1);
        if (value >= 255) {
            value = 255;
        }

        return value;
    }

    public static final boolean containsItem(ListItem item, ItemList list) {
        return list.items.indexOf(item) >= 0;
    }

    public static final boolean isSpanActive(int x, int y, Block block) {
        Span span;
        return (span = getSpan(x, y, block)) != null && span.isActive();
    }

    /**
     * Subtracts amount from rect.remaining but never lets it go below zero; returns the part of
     * amount that could not be taken.
     */
    public static final int clampRemaining(int amount, Rect rect) {
        int left = rect.remaining - amount;
        int clamped = 0;
        if (left > 0) {
            clamped = left;
        }
        rect.remaining = clamped;
        // With remaining 3 and amount 5, left is -2 and remaining becomes 0, so 0 - (-2) returns
        // 2; when enough was left this returns 0.
        return rect.remaining - left;
    }

    public static final void populateGroup(int id, Panel panel) {
        Group group = panel.group;
        StoreInfo info = getStoreInfo(id, true);
        GameHelper.fillStore(panel.source, info);
        group.add(info);
        GameHelper.setVisible(true, group);
    }

    public static void initPanelSlots(int kind, Panel panel) {
        panel.items = new Group();
        panel.frame = new Frame(5);
        panel.container = new Container();
        panel.kind = kind;
    }

    public static final void markVisitedSlot(Region2 region) {
        region.slotStates[region.target.index] = 2;
        region.cursor = -1;
    }

    public static boolean isNotReady() {
        return ((Frame) gameState.currentScreen).world.loader.state != 2;
    }

    public static final void saveAllSlots(SaveFile file) {
        for (int i = 0; i < file.count; i++) {
            setFlagDirty(false, file.blocks[i]);
        }
    }

    public static void applyFlagsToCity(boolean first, boolean second, boolean third, Building building) {
        Record cursor = GameHelper.getInput().cursor;
        Flags flags = building.owner.flags;
        GameHelper.applyFlags(cursor.getX(), cursor.getY(), first, second, third, flags);
    }

    private static void writeFlag(boolean value, SaveBlock block) {
        if (value) {
            GameHelper.writeByte((byte) 1, block);
        } else {
            GameHelper.writeByte((byte) 0, block);
        }
    }

    public static void setClipRect(int x, int y, int width, int height, ScreenBuffer screen) {
        screen.graphics.setClip(x, y, width, height);
    }

    public static Building createBuilding(int id, Context context) {
        if (context.type != 5) {
            return createSimpleBuilding(id, context);
        } else {
            return createSimpleBuilding(id, context);
        }
    }

    public static SaveBlock currentSaveBlock() {
        return GameHelper.getSaveBlock(((Frame) gameState.currentScreen).world.saveSlot);
    }

    private static void resetQueue(Notifier notifier) {
        notifier.head = null;
        notifier.tail = null;
        notifier.size = 0;
        for (int i = 0; i < notifier.slots.length; i++) {
            notifier.slots[i] = null;
        }
    }

    public static final void setGridCell(short value, int x, int y, Grid grid) {
        // The grid is stored row-major with a fixed row width of 168; x must stay below 168 or the
        // write lands in the next row.
        ((DungeonGenerator) grid).tiles[x + y * 168] = value;
    }

    public static final void drawLayer(byte b, ScreenBuffer screen, int x, int y, Scope scope) {
        TileData tiles;
        if (b == 0) {
            tiles = scope.primary;
        } else {
            tiles = scope.secondary;
        }
        GameHelper.drawTiles(screen, tiles, x, y, scope);
    }

    public static final short groupShortValue(Group group) {
        return (short) group.source.header.values[1];
    }

    public static final int readBufferByte(byte b, Buffer source) {
        return readByte(b, 1, false, source);
    }

    /**
     * Walks parent links to the topmost box and compares it with the current root, so it is true
     * only for boxes attached under that root.
     */
    public static final boolean isRootAtActor(Box box) {
        Box top;
        do {
            top = box;
        } while ((box = box.parent) != null);
        return top == gameState.currentScreen;
    }

    /**
     * Sums the box's y with each ancestor's y while subtracting each ancestor's scroll offset,
     * recursing up to the root.
     */
    public static final short absoluteY(Box box) {
        Container parent = box.parent;
        short s;
        if (parent == null) {
            s = box.y;
        } else {
            s = (short) (box.y + absoluteY(parent) - parent.offsetY);
        }
        return s;
    }

    public static final boolean hasPendingStat(Region region) {
        byte kind = region.kind;
        Buffer source = region.buffer;
        return isPendingAt(kind, (byte) 0, source) || isPendingAt(kind, (byte) 1, source) || isPendingAt(kind, (byte) 2, source);
    }

    /**
     * Dirty is sticky: it is set when enabled actually changes and is never cleared here, so only
     * some other code can reset it.
     */
    public static final void setFlagDirty(boolean enabled, SaveBlock block) {
        // Must read the old enabled value before the next line overwrites it, or a change would
        // never mark the block dirty.
        block.dirty = block.enabled != enabled || block.dirty;
        block.enabled = enabled;
    }

    public static final void notifyAll(Container container, Scene scene) {
        for (int i = 0; i < 2; i++) {
            scene.layers[i].add(container);
        }

        scene.overlay.add(container);
    }

    public static void releaseAnimation(Bounds state) {
        if (state.overlay != null) {
            Font font = state.overlay.font;
            if (font.resource != null) {
                GameHelper.releaseResource(font.resource);
                font.resource = null;
            }
            state.overlay = null;
        }
    }

    public static FontData loadFont(String s) {
        if (s != null) {
            FontData font = new FontData(GameHelper.loadResource(s));
            if (font.data == null) {
                return null;
            } else {
                return font;
            }
        } else {
            return null;
        }
    }

    public static final short gridValue(int x, int y, Grid grid) {
        return ((DungeonGenerator) grid).tiles[x + y * 168];
    }

    public static final void setMenuState(byte b, MenuBoard board) {
        switch (b) {
            case 0:
                GameHelper.setMode(0, board.state);
                break;

            case 1:
                GameHelper.setMode(2, board.state);
                break;

            case 2:
                GameHelper.setMode(1, board.state);
                break;
        }
    }

    public static final boolean isNegativeRange(Gauge gauge) {
        return gauge.value - gauge.threshold < 0;
    }

    public static final boolean exceedsLimit(Event2 events) {
        return events.entries[0].value > 561;
    }

    private static void setBitmapEntry(Bitmap bitmap, int index, int value) {
        bitmap.data[index * 3 + 1] = value;
    }

    public static final int getCounterValue(byte b, Counter counter) {
        int value;
        // Negative readings are clamped to 0 for every source; the cap at 255 applies to every
        // source except index 0, which may exceed a byte.
        if ((value = counter.sources[b].getValue()) < 0) {
            value = 0;
        } else if (b != 0 && value > 0xff) {
            value = 255;
        }
        return value;
    }

    public static boolean isAutoSaveOn() {
        return isMode1(((Frame) gameState.currentScreen).world.session);
    }

    public static final boolean hasNegativeCount(Region region) {
        for (int i = 0; i < 2; i++) {
            if (region.limits[(byte) i] < 0) {
                return true;
            }
        }

        return false;
    }

    public static final boolean isStatSet(Region2 region) {
        return readStat(12, region) != -127;
    }

    public static final boolean isSpecialKind(Region2 region) {
        return region.kind == 3 || region.kind == 1 || region.kind == 4;
    }

    public static boolean isCommandTypeValid(Command command) {
        switch (command.type) {
            case 3:
            case 7:
            case 9:
            case 11:
            case 13:
            case 14:
            case 15:
            case 16:
            case 19:
                return true;

            default:
                return false;
        }
    }

    public static byte normalizeChar(byte b) {
        int code;
        // Line breaks and 255 become 0, while 160 and 30 are replaced by a plain space (32); all
        // other bytes pass through unchanged.
        if ((code = b & 0xff) == 10 || code == 13 || code == 255) {
            b = 0;
        } else if (code == 160 || code == 30) {
            b = 32;
        }
        return b;
    }

    public static short computeFrameCost(Frame frame) {
        Box root = getRootBlock(frame);
        short top = absoluteY(root);
        return (short) (top + root.height - absoluteY(getTailBlock(frame)));
    }

    public static final void setQuad(short first, short second, short third, short fourth, Cell cell) {
        int[] params;
        (params = cell.params)[4] = first;
        params[5] = second;
        params[6] = third;
        params[7] = fourth;
    }

    // Adds the delta to both 15-bit fields packed into the position.
    public static int packPosition(int position, int delta) {
        // The high field sits in bits 15..29, so 0x3fff8000 isolates it before shifting down, e.g.
        // position 0x18003 gives high 3 and low 3.
        int high = ((position & 0x3fff8000) >>> 15) + delta;
        int low = (position & 0x7fff) + delta;
        // 1073709056 is 0x3fff8000, the same mask used to extract the high field, so each merge
        // clears exactly the field it rewrites.
        return maskMerge(maskMerge(position, high, 1073709056, 15), low, 32767, 0);
    }

    public static final SaveBlock getContextSaveBlock(Context context) {
        return GameHelper.openSaveBlock(2, 1, context.parts[0]);
    }

    public static Dispatcher getSingleton() {
        if (gameState.dispatcher == null) {
            gameState.dispatcher = new Dispatcher();
        }

        return gameState.dispatcher;
    }

    public static final boolean isCurrentSaveOpen() {
        SaveBlock block;
        return (block = currentSaveBlock()).enabled && getSaveSize(block) == (short) -1;
    }

    public static final int indexFor(int row, int column, Bag bag) {
        return row * bag.width + column;
    }

    public static final Rect lookupArea(int x, int y, Table table) {
        short s = table.index[GameHelper.cellIndex(x, y)];
        if (s != -1) {
            return table.areas[s];
        } else {
            return null;
        }
    }

    /**
     * Bit 14 (0x4000) of a cell value is read as a flag independent of the lower bits.
     */
    public static final boolean hasFlagBit(int x, int y, Grid grid) {
        return (gridValue(x, y, grid) & 0x4000) != 0;
    }

    public static final int remainingTime(Widget widget) {
        if (widget.startTime != -1 && widget.endTime != -1) {
            return widget.endTime - GameHelper.elapsedSince(widget.now(), widget);
        } else {
            return -1;
        }
    }

    /**
     * Clears child.next first so the appended box always terminates the list even if it was linked
     * elsewhere before.
     */
    public static final void appendChild(Box child, Container container) {
        Box last = container.last;
        child.next = null;
        if (last != null) {
            last.next = child;
        } else {
            container.first = child;
        }

        container.last = child;
        GameHelper.invalidate(child);
    }

    /**
     * Reads a big-endian 16-bit value; both bytes are masked so sign extension of the low byte
     * cannot corrupt the high byte.
     */
    public static short readShort(byte[] data, int offset) {
        return (short) ((data[offset] & 0xff) << 8 | data[offset + 1] & 0xff);
    }

    /**
     * A slot counts as cached only when it has tile data and its header still records this index,
     * so a slot reused by another index reads as not cached.
     */
    private static boolean isCached(int index) {
        byte slot = byteBuffer[index];
        if (tileData[slot] != null && headerBuffer[slot] == index) {
            return true;
        }
        return false;
    }

    public static Block getCurrentBlock() {
        return ((Frame) gameState.currentScreen).world.session.overlay.block;
    }

    public static final int indexInRect(int x, int y, Rect rect) {
        return rect.originX - x + (rect.originY - y) * rect.stride;
    }

    public static void resetBuildingView(Building building) {
        if (building.transition != null) {
            GameHelper.detach(building.transition);
            setupTransition(building.transition, building);
            building.transition = null;
        }
    }

    public static void initBuilding(int x, int y, Building building) {
        setBuildingPart(x, y, building);
        building.scene = new Scene(1);
    }

    private static void finishMenu(Menu menu) {
        enterCritical();
        closeStream(menu);
        GameHelper.disposeMenu(menu);
        GameHelper.leaveCritical();
    }

    public static final void finishFrame(Frame frame) {
        setupFrame(frame);
        finishState(frame);
        if (frame.vertical) {
            setupFrameB(frame);
        }
        GameHelper.invalidate((Box) frame);
    }

    private static void setLinkPair(ListItem item, Cell cell) {
        int index = cell.index;
        cell.item = item;
        cell.index = index;
        cell.elapsed = 0;
        cell.progress = 0;
    }

    public static final boolean isBufferReady(Buffer2 source) {
        return source.handle != null && GameHelper.isActive(source.handle);
    }

    public static final boolean isWidgetBound(int value, Widget widget) {
        return isEnabledWidget(widget) && widget.accepts(false, value);
    }

    /**
     * Returns null both when target is the first child and when target is not in the container at
     * all.
     */
    public static Box findPrevious(Box target, Container container) {
        Box previous = null;
        for (Box box = container.first; box != null && target != box; box = box.next) {
            previous = box;
        }

        return previous != null && previous.next != target ? null : previous;
    }

    private static void setRecord(short id, int value, int extra, boolean flag, Marker marker) {
        marker.id = id;
        marker.value = value;
        marker.extra = extra;
        marker.flag = flag;
    }

    private static int readAvailable(InputStream stream, int count) throws IOException {
        for (int i = 0; i < count; i++) {
            if (stream.read() == -1) {
                return i;
            }
        }
        return count;
    }

    private static int readBitmapEntry(Bitmap bitmap, int index) {
        return bitmap.data[index * 3];
    }

    public static final boolean hasSource(Buffer source) {
        return source.handle != null && GameHelper.isActive(source.handle);
    }

    public static final int rangeLeft(byte b, Region region) {
        return region.limits[b] - region.used[b];
    }

    public static final int computeOffsetY(int x, int y) {
        return (x << 2) + (y << 2);
    }

    public static final boolean hasFlagMask(byte b, Region2 region) {
        return (region.flags & b) == b;
    }

    /**
     * Clears the masked bits of value, then ORs in bits shifted into place; bits is not masked, so
     * any overflow beyond the field leaks into other bits.
     */
    private static int maskMerge(int value, int bits, int mask, int shift) {
        return value & ~mask | bits << shift;
    }

    public static short[] makePair(short first, short second) {
        short[] pair = new short[2];
        pair[0] = first;
        pair[1] = second;
        return pair;
    }

    public static final void applyFrameNotice(int value, boolean flag, Frame frame) {
        GameHelper.notifyFrame(value, flag, false, true, frame);
    }

    public static final short getFrameLayoutCoord(Frame frame) {
        if (frame.vertical) {
            return ((Container) frame.content).offsetY;
        } else {
            return frame.content.offsetX;
        }
    }

    public static Handle pickNotifier(int index, Scene scene) {
        // Only the low 15 bits select the handle, so a high-bit flag on the index is ignored.
        return scene.handles[index & 0x7fff];
    }

    public static final boolean hasFlag1(Context context) {
        return isFlagSet(1, context.parts[0]);
    }

    public static void setBusyFlag(boolean headless) {
        GameHelper.getSettings().headless = headless;
        if (headless) {
            GameHelper.applySettings(GameHelper.getSettings());
        }
    }

    public static final Region getCellAt(byte b, int x, int y, Bounds state) {
        return getRegion(b, x, y, state.overlay);
    }

    public static short negativeShift(int x, int y) {
        return (short) ((-x << 2) + ((-y) << 2));
    }

    public static final Rect findOpenArea(int x, int y, Table table) {
        Rect area;
        if ((area = lookupArea(x, y, table)) != null && isCellBlocked(x, y, area)) {
            area = null;
        }
        return area;
    }

    public static final boolean isIdleOrTwo(Record record) {
        return isSeven(record) || 2 == record.state;
    }

    public static final boolean isMidActive(Record record) {
        return 4 == record.state || 3 == record.state;
    }

    /**
     * Advances the cursor before returning its value; callers must check hasNext first because a
     * null next throws.
     */
    public static final Object nextValue(Walker walker) {
        walker.current = walker.next;
        walker.next = walker.next.next;
        return walker.current.value;
    }

    public static Route getActiveRoute() {
        return ((Frame) gameState.currentScreen).world.session.routes;
    }

    public static boolean isWindowRange(int x, int y) {
        return x < 112 && x >= 56 && y == 84;
    }

    public static final boolean isEnabledWidget(Widget widget) {
        return widget.state != 0 && widget.state != -1;
    }

    /**
     * x occupies bits from 18 upward and y bits from 4 upward; y values of 16384 or more overlap
     * x's bits.
     */
    public static int packCoords(short x, short y) {
        return x << 18 | y << 4;
    }

    public static boolean isSpecialMode(Mode mode) {
        return mode.type == 2 || mode.type == 3;
    }

    public static final boolean isPendingAt(byte kind, byte expected, Buffer source) {
        return GameHelper.statusOf(kind, source) == expected;
    }

    public static final Object itemAt(int index, ObjectList list) {
        // Out-of-range indices return null rather than throwing.
        if (index >= 0 && index < list.count) {
            return list.items[index];
        }
        return null;
    }

    public static final boolean containsPoint(short px, short py, Box box) {
        return GameHelper.contains(box.x, box.y, box.width, box.height, px, py);
    }

    public static final void setFocused(boolean value, Box box) {
        int state = value ? 1 : 0;
        applyState(box, -128, state, box);
    }

    public static final void moveTo(short x, short y, Box box) {
        // Invalidates before and after moving so both the old and the new area get redrawn.
        GameHelper.invalidate(box);
        box.x = x;
        box.y = y;
        box.layout();
        GameHelper.invalidate(box);
    }

    public static final boolean isComplete(Progress progress) {
        return progress.done >= progress.total;
    }

    public static boolean isBelow(Stats stats, int limit) {
        return scaledValue((short) 1, (short) 100, stats) <= limit;
    }

    public static final short readShort(SaveBlock block) {
        // Calls getSaveSize twice, so the first call supplies the high byte and the second the low
        // byte, in that order.
        return (short) (getSaveSize(block) << 8 | getSaveSize(block) & 0xff);
    }

    public static Scene getScene() {
        return ((Frame) gameState.currentScreen).world.scene;
    }

    public static boolean isHandleActive(Handle handle) {
        return handle != null && GameHelper.isActive(handle);
    }

    public static final boolean hasLevel16(Slot slot) {
        return slot.content.getKind() == 16;
    }

    public static Options getOptions() {
        if (gameState.options == null) {
            gameState.options = new Options();
        }

        return gameState.options;
    }

    /**
     * Each tile entry spans eight shorts; width lives at offset 4 and height at offset 6 within
     * its entry.
     */
    public static final short getFrameHeight(int index, TileData tiles) {
        return tiles.values[(index << 3) + 6];
    }

    public static final short getFrameWidth(int index, TileData tiles) {
        return tiles.values[(index << 3) + 4];
    }

    public static final boolean isFinished(Job job) {
        return job.state == 6;
    }

    public static boolean isHighTier(byte b) {
        return b >= 10 && b <= 12;
    }

    public static final boolean hasTarget(Region2 region) {
        return region.target != null;
    }

    public static byte pickValue(Preset preset) {
        if (isNotReady()) {
            return preset.value;
        } else {
            return 8;
        }
    }

    public static final short frameCoord(Frame frame) {
        if (frame.vertical) {
            return computeFrameCost(frame);
        } else {
            return GameHelper.layoutCoord(frame);
        }
    }

    public static final boolean isMode1(GameMidlet state) {
        return state.mode == 1;
    }

    public static boolean hasHighBit(short s) {
        return (s & 0x8000) != 0;
    }

    public static final boolean isSeven(Record record) {
        return 7 == record.state;
    }

    public static final boolean hasNext(Walker walker) {
        return walker.next != null;
    }

    public static final void moveBy(short x, short y, Container container) {
        container.offsetX = x;
        container.offsetY = y;
        GameHelper.invalidate(container);
    }

    public static int getCodeValue(Selector selector) {
        return selector.type != 1 ? 0 : 2;
    }

    private static boolean isPassableCode(short s) {
        return (s & 0x20) == 32;
    }

    public static final boolean isCellBlocked(int x, int y, Rect rect) {
        BlockMap mask = rect.mask;
        return GameHelper.isBlocked(indexInRect(x, y, rect), mask);
    }

    public static final void forwardEvent(short s, short s1, short s2, CityMidlet midlet) {
        postEvent(s, s1, s2, midlet);
    }

    public static int identity(int value) {
        return value;
    }

    // Pointer presses, drags and releases (types 9, 10 and 11, from GameCanvas) are queued like
    // any other event, with the x and y position in place of the two values.
    public static void postPointerEvent(short type, short x, short y, CityMidlet game) {
        postEvent(type, x, y, game);
    }

    // Key presses and releases (types 1 and 2) come from ActionProcessor.setPackedValue with the
    // key code split into its high and low halves; the main loop joins them back.
    public static void applyPackedValue(short type, short hi, short lo, CityMidlet game) {
        postEvent(type, hi, lo, game);
    }

    // Other names the callers use for enterLock; each is paired with ActionProcessor.releaseLock
    // (leaveCritical), which lowers the same depth count.
    public static void acquireLock() {
        enterLock();
    }

    public static void enterCritical() {
        enterLock();
    }

    // Bounds as x, y, width and height, the order GameCanvas reads from PolyData.bounds.
    public static short[] createBounds(short x, short y, short width, short height) {
        return new short[] {x, y, width, height};
    }

    // loadCharWidths' name for readAvailable: moves the stream to the given language's block.
    private static int seekResource(InputStream stream, int count) throws IOException {
        return readAvailable(stream, count);
    }

    // Callers' other names for getActiveRoute.
    public static Route getRoute() {
        return getActiveRoute();
    }

    public static Route currentRoute() {
        return getActiveRoute();
    }

    // The trailing flag of a save slot: marks the slot in use (or not) and dirty when that changes;
    // the section written is one with a value (readState reads it as isOpen) for persistCity to
    // keep.
    public static void writeBool(boolean enabled, SaveBlock block) {
        setFlagDirty(enabled, block);
        block.hasValue = block.isOpen = enabled;
        block.changed = true;
    }

    // The tile loader under the name setLang uses; the offset count it returns is not needed there.
    private static int loadResource(int i) {
        return loadTile(i);
    }

    // Skips count bytes of the stream (loadTile's name for readAvailable).
    private static int skipBytes(InputStream stream, int count) throws IOException {
        return readAvailable(stream, count);
    }

    // A big-endian short, as the charmap stores each character width.
    private static short readCharWidth(byte[] data, int offset) {
        return readShort(data, offset);
    }

    // ActionProcessor's name for resetQueue: empties a notifier's queue when a page is reset.
    public static void resetNotifier(Notifier notifier) {
        resetQueue(notifier);
    }

    // GameMenu's name for readAppProperty (MG_Impl, MG_PRODUCTS).
    public static Font getProperty(Font key) {
        return readAppProperty(key);
    }

    // The callers' names for setToggleState: GameMenu sets its two options, MenuScreen the list
    // arrows, releaseResource unchecks the released element.
    public static void setTimerState(boolean checked, boolean notify, boolean value, Element element) {
        setToggleState(checked, notify, value, element);
    }

    private static void disposeElement(boolean checked, boolean notify, boolean value, Element element) {
        setToggleState(checked, notify, value, element);
    }

    // ActionProcessor.initEffect's name for configurePair.
    public static void bindControl(int id, ScreenControl control) {
        configurePair(id, control);
    }

    // A posted command (an event, code and value, from source to target) waits until the event in
    // hand has gone its whole way (a list posts -105 while the key that chose the entry still goes
    // on to the screen); the game loop hands the posted ones on, along target's next chain
    // (dispatchAll), after each input event and each frame.
    public static void postCommand(Block source, int event, int value, Block target) {
        posted.addElement(new Object[] {source, new int[] {event, value}, target});
    }

    private static final java.util.Vector posted = new java.util.Vector();

    public static void deliverPosted() {
        while (!posted.isEmpty()) {
            Object[] command = (Object[]) posted.elementAt(0);
            posted.removeElementAt(0);
            int[] code = (int[]) command[1];
            dispatchAll((Block) command[0], code[0], code[1], (Block) command[2]);
        }
    }

    // An option's toggle events go up from it to its list and the screen, as its -124 does.
    public static void fireEvent(Block source, int event, int value, Block target) {
        target.handleEvent(source, event, value);
    }

    // The callers' names for dispatchAll: an event (code and value) from source is passed along
    // target's next chain until a node handles it.
    public static void sendEvent(Block source, int event, int value, Block target) {
        dispatchAll(source, event, value, target);
    }

    public static void notifyEvent(Block source, int event, int value, Block target) {
        dispatchAll(source, event, value, target);
    }

    public static void releaseTarget(Block source, int event, int value, Block target) {
        dispatchAll(source, event, value, target);
    }

    public static void applyState(Block source, int event, int value, Block target) {
        dispatchAll(source, event, value, target);
    }

    // handleKey sends key presses (-120, -119) and releases (-121) to the menu's target node.
    public static void handleEvent(Block source, int event, int value, Block target) {
        dispatchAll(source, event, value, target);
    }

    // Stops a link's player; a link without one, or a player that fails to stop, is left as it is.
    private static void stopPlayer(Link link) {
        if (link == null || link.player == null) {
            return;
        }
        enterLock();
        try {
            link.player.stop();
        } catch (Throwable e) {
        }
        ActionProcessor.releaseLock();
    }

    // updateTrack's name for stopPlayer.
    private static void stopTrack(Link track) {
        stopPlayer(track);
    }

    // Ends a driver's playback for good: its track's player is closed and the driver marked idle.
    private static void finishClose(Link driver) {
        driver.playing = false;
        closeStream(driver.track);
    }

    // On resume the players that were open before the pause are released, so each track closes
    // its player and is opened again when it next plays.
    private static void detachTrack(Link track) {
        track.playing = false;
        closeStream(track);
    }

    // Moves a node to x, y (relative to its parent); the old and the new area are redrawn.
    public static void placeAt(short x, short y, Block node) {
        ActionProcessor.setPosition(x, y, node);
    }

    public static void placeActor(short x, short y, Block actor) {
        placeAt(x, y, actor);
    }

    // called from MenuScreen.enter and GameMenu (start-up step 7):
    // the more-games table "moregames" (readTable, which reads no slot extras here), whose products
    // and panels the JAD's MG_* properties then pick (parseMenu).
    public static void readMenuData(byte[] data, MenuData menu) {
        menu.slotIds = menu.extras = new short[0];
        readTable(data, menu);
        joinCatalogue(menu);
    }

    // readTable's parts under the names the catalogue reads them by: each tab is a product (its
    // label the product id, its left, top and right the indexes of its title, description and
    // instruction in the more-games texts, section 12), each frame category a language (a
    // product's frame pair the offset of its localized icon), each group a panel (its flag the
    // index of its title, its hints its products, its variants their texts' indexes).
    private static void joinCatalogue(MenuData menu) {
        int apps = menu.labels.length;
        menu.productIds = menu.appNames = menu.labels;
        menu.titleIds = new int[apps];
        menu.descriptionIds = new int[apps];
        menu.instructionIds = new int[apps];
        for (int i = 0; i < apps; i++) {
            menu.titleIds[i] = 12 << 16 | menu.lefts[i] & 0xFFFF;
            menu.descriptionIds[i] = 12 << 16 | menu.tops[i] & 0xFFFF;
            menu.instructionIds[i] = 12 << 16 | menu.rights[i] & 0xFFFF;
        }
        menu.localIconXs = menu.frames;
        menu.localIconYs = menu.frameIds;
        menu.subPanels = new String[menu.flags.length];
        menu.groupTitleIds = new int[menu.flags.length];
        for (int p = 0; p < menu.flags.length; p++) {
            menu.groupTitleIds[p] = 12 << 16 | menu.flags[p] & 0xFFFF;
        }
        menu.subProductIds = menu.hints;
        menu.subProductCodes = menu.variants;
    }

    // Before the more-games menu is read, resource 12, its graphics, is loaded; GameMenu and
    // MenuScreen name this step differently.
    public static int prepare(int resource) {
        return loadTile(resource);
    }

    public static int setLayoutMode(int resource) {
        return loadTile(resource);
    }

    // An image resource by path (a leading / is added when missing); null when there is no path or
    // the image does not load, as loadFont does for fonts.
    public static Image2 loadImage(String path) {
        if (path == null) {
            return null;
        }
        Image2 image = new Image2(ActionProcessor.stringToBytes(path));
        if (image.image == null) {
            return null;
        }
        return image;
    }

    // Index of a map cell inside a rect's bit planes (setPlaneFlag's name for indexInRect).
    private static int anchorOf(int x, int y, Rect rect) {
        return indexInRect(x, y, rect);
    }

    // Whether the cell at x, y is marked used in the rect's planes (read side of setPlaneFlag).
    public static boolean isOccupied(int x, int y, Rect rect) {
        return ActionProcessor.isBitSet(anchorOf(x, y, rect), rect.planes);
    }

    // markRange's, tryPlace's and ActionProcessor's names for setPlaneFlag.
    public static void adjustCount(int x, int y, boolean used, Rect rect) {
        setPlaneFlag(x, y, used, rect);
    }

    private static void updatePlaceable(int x, int y, boolean used, Rect rect) {
        setPlaneFlag(x, y, used, rect);
    }

    // tryPlace's name for isCellBlocked.
    private static boolean isBlockedCell(int x, int y, Rect rect) {
        return isCellBlocked(x, y, rect);
    }

    // The smallest entry of the given table list that is a candidate for the key (findMinCandidate).
    private static byte minByteInList(byte key, byte listIndex, RandomState state) {
        return findMinCandidate(key, listIndex, state);
    }

    // ActionProcessor.applyOffset's name for getFrameLayoutCoord: the frame's scroll offset along
    // its axis.
    public static short getLeft(Frame frame) {
        return getFrameLayoutCoord(frame);
    }

    // ActionProcessor.applyOffset's name for dispatchAll (it sends -105 to the frame).
    public static void updateFrame(Block source, int event, int value, Block target) {
        dispatchAll(source, event, value, target);
    }

    // The screen flash fills the whole bounds right after this, so the Graphics clip is opened to
    // that rectangle; the dirty-rectangle clip would otherwise cut the flash.
    public static void markFlashRegion(short x, short y, short width, short height, PolyData data) {
        data.graphics.setClip(x, y, width, height);
    }

    // Steps a start-up notifier (GameMenu kind 1) to its next step and returns it; the new step
    // starts unstarted. The last step (9) stays current once reached.
    public static int popStack(Notifier notifier) {
        notifier.started = false;
        if (notifier.stepIndex + 1 < notifier.steps.length) {
            notifier.stepIndex++;
        }
        return notifier.steps[notifier.stepIndex];
    }

    // The global dispatcher with its update list, created on first use.
    public static Dispatcher getScheduler() {
        Dispatcher dispatcher = getSingleton();
        if (dispatcher.updates == null) {
            dispatcher.updates = new UpdateList();
        }
        return dispatcher;
    }

    // GameScreen's name for releaseScreen.
    public static void resetScreen(GameScreen screen) {
        releaseScreen(screen);
    }

    // A dialog leaves the screen's task list (removeFromList).
    public static void dismissDialog(Dialog dialog, GameScreen screen) {
        removeFromList(dialog, screen);
    }

    // The default event handling of a screen (handleEvent with a screen); an entry chosen in a
    // list of the screen (-105 with 1: its list, or a list its entries hand the keys to, as a
    // catalogue page's soft-key list or folder) is the entry's action, a key of the screen, except on the
    // options (kind 8), whose handleEvent takes its list's entries itself.
    public static boolean handleDefault(Block block, int event, int param, GameScreen screen) {
        if (event == -105 && param == 1 && (block == screen.host || block instanceof GameMenu && ((GameMenu) block).state == 4) && screen.kind != 8) {
            return screen.handleKey(itemAt(((GameMenu) block).selectedIndex, (GameMenu) block).action);
        }
        return handleEvent(block, event, param, screen);
    }

    // The current screen of the global state (GameMenu redraws it, Command marks it dirty).
    public static GameMenu getScreen() {
        return gameState.currentScreen;
    }


    // The variable-length short of readVarShort(Cell), read from a script context's stream: every
    // loader (readValue, Block.load, the layout readers, loadData) passes the context.
    public static short readVarShort(ResourcePack context) {
        return readVarShort(context.stream);
    }

    // The same read from a stream (the element readers keep theirs in Element.input).
    public static short readVarShort(Mode stream) {
        byte first = readByte(stream);
        int value = first >> 1;
        if ((first & 1) != 0) {
            byte second = readByte(stream);
            value = second << 6 & -128 | value & 127;
            if ((second & 1) != 0) {
                byte third = readByte(stream);
                value = third << 13 & -16384 | value & 16383;
            }
        }
        return (short) value;
    }

    public static short readVarShort(Element element) {
        return readVarShort(element.input);
    }

    // parseHeader's name for readShort: the big-endian short at offset of a byte array.
    public static short readVarShort(byte[] data, int offset) {
        return readShort(data, offset);
    }

    // called as GameCore.readValue(buffer, size - 4) from closeStream: the checksum a record is
    // written with, over the bytes after its 4-byte header (crc32, which openRecord checks).
    public static long readValue(byte[] data, int length) {
        return crc32(data, length);
    }

    // A value of a buffer's row table (ActionProcessor.readByte: row's values at col, unsigned
    // unless signed).
    public static int readValue(byte row, int col, boolean signed, Buffer buffer) {
        return ActionProcessor.readByte(row, col, signed, buffer);
    }

    // Loads one cell of the resource library (the loader thread of CityMidlet takes the cells
    // getOrCreateNode queued; a preloaded menu loads at once): the cell's script (number cell.id
    // of its library) is read by runScript after the cell's children, whose objects the script
    // numbers before its own, and the cell is marked loaded (loadState 2). The library's stream
    // is shared, so the reading runs under the lock.
    public static void loadCell(Cell cell) {
        int childCount = cell.children == null ? 0 : cell.children.length;
        for (int i = 0; i < childCount; i++) {
            Cell child = cell.children[i];
            if (child != null && !isLoaded(child)) {
                loadCell(child);
            }
        }
        enterLock();
        try {
            ScriptContext context = cell.context;
            if (context == null) {
                context = new ScriptContext();
                context.page = cell.library;
                context.index = cell.id;
                context.stage = 1;
                cell.context = context;
            }
            ActionProcessor.addSource(cell.library, cell.id);
            context.childCount = childCount;
            context.children = new ScriptContext[childCount];
            for (int i = 0; i < childCount; i++) {
                if (cell.children[i] != null) {
                    context.children[i] = cell.children[i].context;
                }
            }
            runScript(context);
            // Stage 2 is the state a script with deferred values is left in; its children are
            // loaded by now, so the values are read straight away.
            if (context.stage == 2) {
                context.stage = 3;
                runScript(context);
            }
            cell.loadState = 2;
        } finally {
            ActionProcessor.releaseLock();
        }
    }

    // A library cell is loaded once loadCell has read its script (loadState 2).
    public static boolean isLoaded(Cell cell) {
        return cell.loadState == 2;
    }

    // The option at the index of an option list: the options of a kind-4 menu are its children
    // (phase of them); other lists keep their entries in slots.
    private static Block listEntry(int index, GameMenu menu) {
        if (menu.state == 4) {
            return index >= 0 && index < menu.phase ? menu.children[index] : null;
        }
        return menu.slots != null && index >= 0 && index < menu.slots.length ? menu.slots[index] : null;
    }

    private static int listSize(GameMenu menu) {
        if (menu.state == 4) {
            return menu.phase;
        }
        return menu.slots == null ? 0 : menu.slots.length;
    }

    // Selects entry index of a list (an index outside the list selects nothing, -1): the entry is
    // marked selected and the others not, each change redrawn. With focus the selected entry also
    // takes the focus from the one that had it (MenuScreen after building a page, a kind-4 menu
    // with flag bit 4); the menu's target follows the selection.
    public static void selectItem(int index, boolean focus, GameMenu menu) {
        int count = listSize(menu);
        if (index < 0 || index >= count) {
            index = -1;
        }
        Block previous = listEntry(menu.selectedIndex, menu);
        boolean forward = index > menu.selectedIndex;
        menu.selectedIndex = index;
        menu.pendingSelection = index;
        for (int i = 0; i < count; i++) {
            Block entry = listEntry(i, menu);
            if (entry != null && entry.selected != (i == index)) {
                entry.selected = i == index;
                ActionProcessor.updateBounds(entry);
            }
        }
        // the selected entry is the list's checked option: the one left reports -127 0, the one
        // chosen -127 1 (setToggleState), which the screens follow
        for (int i = 0; i < count; i++) {
            Block entry = listEntry(i, menu);
            if (entry instanceof Element && i != index) {
                setToggleState(false, false, false, (Element) entry);
            }
        }
        Block chosen = listEntry(index, menu);
        if (chosen instanceof Element) {
            setToggleState(true, false, false, (Element) chosen);
        }
        // a list whose entries stand in a scrolled content (the cards layoutCards lays side by
        // side, one in view) shows the chosen one
        if (chosen != null && menu.content != null && chosen.parent == menu.content) {
            scrollIntoView(chosen, forward, menu.content);
        }
        if (chosen != null) {
            menu.target = chosen;
            if (focus) {
                if (previous != null && previous != chosen && previous.focused) {
                    previous.setFocused(false);
                }
                chosen.setFocused(true);
            }
        }
    }

    // CityFileWriter.selectIndex(list, index): the selection without moving the focus.
    public static void selectIndex(GameMenu list, int index) {
        selectItem(index, false, list);
    }

    // MenuScreen's tap on a row: the row becomes the selection and takes the focus.
    public static void focusItem(GameMenu list, int index) {
        selectItem(index, true, list);
    }

    // Puts entry index of a list: the entry array grows to hold it (getItem reads it there), the
    // entry is attached to the list's content (the list itself when it has none) and the list is
    // redrawn.
    public static void setItem(GameMenu menu, Element item, int index) {
        Block[] slots = menu.slots;
        if (slots == null || slots.length <= index) {
            Block[] grown = new Block[index + 1];
            if (slots != null) {
                System.arraycopy(slots, 0, grown, 0, slots.length);
            }
            menu.slots = grown;
        }
        menu.slots[index] = item;
        // An option menu (kind 4) also steps and matches keys over its children (phase of them).
        if (menu.state == 4) {
            if (menu.children == null || menu.children.length <= index) {
                Block[] grown = new Block[index + 1];
                if (menu.children != null) {
                    System.arraycopy(menu.children, 0, grown, 0, menu.children.length);
                }
                menu.children = grown;
                menu.items = grown;
            }
            menu.children[index] = item;
            if (menu.phase <= index) {
                menu.phase = index + 1;
            }
            // the count MenuScreen reads of its soft-key menu
            menu.itemCount = menu.phase;
        }
        Container holder = menu.content != null ? menu.content : (Container) menu;
        if (item.parent != holder) {
            item.setParent(holder);
        }
        ActionProcessor.updateBounds(menu);
    }

    // Scrolls a list back: its content goes to the offset x, y (0, 0 = the first entry at the top
    // left), the card scroll position is cleared, and with redraw the list is drawn again.
    public static void resetScroll(GameMenu menu, int x, int y, int redraw) {
        menu.scrollOffset = 0;
        menu.offsetX = (short) x;
        menu.offsetY = (short) y;
        if (menu.content != null) {
            ActionProcessor.setPosition((short) x, (short) y, menu.content);
        }
        if (redraw != 0) {
            ActionProcessor.updateBounds(menu);
        }
    }

    // GameScreen's reset of a list or container before it is filled: the content to the start.
    public static void resetScroll(Widget widget) {
        if (widget instanceof GameMenu) {
            resetScroll((GameMenu) widget, 0, 0, 1);
            return;
        }
        if (widget instanceof Container) {
            Container container = (Container) widget;
            container.offsetX = 0;
            container.offsetY = 0;
        }
        ActionProcessor.updateBounds(widget);
    }

    // Makes a mover (a GameMenu of kind 5) a marquee over content shown in the box: the mover takes
    // the box's bounds, content is what it slides, speed the pace (1/1024 pixel per millisecond
    // units, as update reads scale), mode the axis and style (0 horizontal and 1 vertical round
    // trips, 2 horizontal and 3 vertical slides) and period the pause at the ends in milliseconds.
    // The marquee stays still until startScroll (or layoutItems, when the content does not fit).
    public static void initScrollMenu(Block content, Block box, int speed, int mode, int period, GameMenu mover) {
        ActionProcessor.setBounds(box.x, box.y, box.width, box.height, mover);
        mover.neighbor = content;
        mover.scale = speed;
        mover.subMode = mode;
        mover.span = period;
        mover.reversed = false;
        mover.phase = 0;
        mover.velocity = 0;
        mover.selectedIndex = 0;
        mover.scrollX = 0;
        mover.posX = 0;
        mover.posY = 0;
        mover.visible = true;
        mover.active = true;
    }

    // ActionProcessor.layoutHeader's name for initScrollMenu.
    public static void setupTicker(Block content, Block box, int speed, int mode, int period, GameMenu mover) {
        initScrollMenu(content, box, speed, mode, period, mover);
    }

    // Sets a marquee going: it first waits its pause (phase 1), then moves (phase 2).
    public static void startScroll(GameMenu mover) {
        mover.reversed = true;
        mover.phase = 1;
        mover.velocity = 0;
        mover.active = true;
        mover.visible = true;
        ActionProcessor.updateBounds(mover);
    }

    // Stops a marquee with its content back at the start.
    public static void stopScroll(GameMenu mover) {
        mover.reversed = false;
        mover.phase = 0;
        mover.velocity = 0;
        mover.selectedIndex = 0;
        mover.scrollX = 0;
        mover.posX = 0;
        mover.posY = 0;
        ActionProcessor.updateBounds(mover);
    }

    // After its content changed a marquee runs only when the content is longer than the mover
    // along its axis (fitsFully / needsScroll, and fits for a list, tell which).
    public static void layoutItems(GameMenu mover) {
        Block content = mover.neighbor;
        boolean vertical = (mover.subMode & 1) != 0;
        boolean scroll = content != null
                && (vertical ? content.height > mover.height : content.width > mover.width);
        mover.needsScroll = scroll;
        mover.fitsFully = !scroll;
        if (mover instanceof ListBox) {
            ((ListBox) mover).fits = !scroll;
        }
        if (scroll) {
            startScroll(mover);
        } else {
            stopScroll(mover);
        }
    }

    // refreshFlags' step through an option list, stepIndex's rule on the menu's own fields: the
    // selection moves by step over the phase options; at an end it wraps when flag bit 2 is set
    // (going round once at most) and otherwise stays; with flag bit 1 options that cannot be
    // selected are passed over. The new selection is made and posted (-105, value 0).
    public static void scroll(int step, GameMenu menu) {
        int count = listSize(menu);
        if (count <= 0 || step == 0) {
            return;
        }
        boolean wrap = (menu.flagBits & 2) != 0;
        boolean skip = (menu.flagBits & 1) != 0;
        int start = menu.selectedIndex;
        int index = start;
        for (int tries = 0; tries < count; tries++) {
            int next = index + step;
            if (next < 0 || next >= count) {
                if (!wrap && start >= 0) {
                    index = start;
                    break;
                }
                next = next < 0 ? count - 1 : 0;
            }
            index = next;
            Block entry = listEntry(index, menu);
            if (!skip || !(entry instanceof Button) || ((Button) entry).selectable) {
                break;
            }
            if (index == start) {
                break;
            }
        }
        if (index != start) {
            selectItem(index, true, menu);
            ActionProcessor.activateSlot(index, false, true, false, menu);
        }
    }

    // CityFileWriter.scroll(list, down): a card list moves one page on (GameScene's collapseSpacing).
    public static void scroll(GameMenu list, boolean down) {
        ActionProcessor.collapseSpacing(list, down);
    }

    // The link a more-games entry opens, with the context parameters appended (appendParams) to a
    // copy, so the stored link stays as it is for the next time.
    public static Font resolveText(Font link) {
        return appendParams(new Font(link));
    }

    // Whether the soft-key bar may offer a link key: the bar is shown and the more-games provider
    // found at start-up opens links through the browser (2 wap, 3 wapstatic); a static provider
    // (1) only shows its catalogue.
    public static boolean canScroll(Scrollable bar) {
        MenuState state = gameState.currentScreen.script.menuState;
        return bar.mode != 0 && state != null && state.providerType >= 2;
    }

    // A link key was put on the soft-key bar: the screen is drawn again so the bar shows it.
    public static void registerSoftKey() {
        GameMenu screen = getScreen();
        if (screen != null) {
            screen.dirty = true;
            ActionProcessor.updateBounds(screen);
        }
    }

    // The soft-key commands of a screen (exitCommand, cancelCommand): loadPair binds each to its
    // soft-key element; the marker position is the command's action code (ActionProcessor.setIndex).
    // A command's key is shown when it is enabled and has a nonzero code.
    public static void setFlag(boolean enabled, SaveFile command) {
        Element key = command.element;
        if (key == null) {
            return;
        }
        key.setEnabled(enabled);
        ActionProcessor.setNodeEnabled(enabled && command.marker.position != 0, key);
    }

    public static void setCommandState(boolean enabled, SaveFile command) {
        setFlag(enabled, command);
    }

    // The command's soft-key text: kept as its name and shown by the first label of its key.
    public static void setCommandLabel(Font text, SaveFile command) {
        command.name = text;
        Element key = command.element;
        if (key == null) {
            return;
        }
        for (Block node = key.head; node != null; node = node.next) {
            if (node instanceof Label) {
                ((Label) node).setText(text);
                break;
            }
        }
        ActionProcessor.updateBounds(key);
    }

    // A scrolling list scrolls its content node when it has one, else its own children (offsetX/Y);
    // vertical lists along y. The scroll position is how far the content is moved back (0 at the
    // start), the content length its size along the axis.
    public static short getScrollPos(GameMenu menu) {
        if (menu.content != null) {
            return (short) -(menu.vertical ? menu.content.y : menu.content.x);
        }
        return (short) -(menu.vertical ? menu.offsetY : menu.offsetX);
    }

    public static short getContentLength(GameMenu menu) {
        if (menu.content != null) {
            return menu.vertical ? menu.content.height : menu.content.width;
        }
        int end = 0;
        for (Block node = menu.head; node != null; node = node.next) {
            int edge = menu.vertical ? node.y + node.height : node.x + node.width;
            if (edge > end) {
                end = edge;
            }
        }
        return (short) end;
    }

    // The names the scroll helpers use for these two (clampScroll: frameLeft/frameExtent; canFit:
    // getHighValue/getWidthOf; the pause test of ActionProcessor: getCostLimit; the drag of
    // handleSelection: getMoveCost; isNegativeCost: costOf).
    public static short frameLeft(GameMenu menu) {
        return getScrollPos(menu);
    }

    public static short costOf(GameMenu menu) {
        return getScrollPos(menu);
    }

    public static short getHighValue(GameMenu menu) {
        return getScrollPos(menu);
    }

    public static short frameExtent(GameMenu menu) {
        return getContentLength(menu);
    }

    public static short getWidthOf(GameMenu menu) {
        return getContentLength(menu);
    }

    public static short getCostLimit(GameMenu menu) {
        return getContentLength(menu);
    }

    public static short getMoveCost(GameMenu menu) {
        return getContentLength(menu);
    }

    // After a scroll the arrows follow the position: the first option (forward) shows while
    // content lies beyond the view, the second (back) while the list is scrolled on; the list is
    // redrawn.
    public static void updateScroll(GameMenu menu) {
        int pos = getScrollPos(menu);
        int view = ActionProcessor.getCurrentCost(menu);
        if (menu.firstOption != null) {
            ActionProcessor.setNodeEnabled(pos + view < getContentLength(menu), menu.firstOption);
        }
        if (menu.secondOption != null) {
            ActionProcessor.setNodeEnabled(pos > 0, menu.secondOption);
        }
        ActionProcessor.updateBounds(menu);
    }

    // startMove moved a node across the mover (offsetX/offsetY): the arrows and the view follow.
    public static void updateActorPosition(GameMenu mover) {
        updateScroll(mover);
    }

    // layoutCards' last step: card `selection` is the selected one and the arrows are updated.
    public static void updateMenu(int selection, boolean focus, GameMenu cards) {
        selectItem(selection, focus, cards);
        updateScroll(cards);
    }

    // The first shown option of an option row (findActiveButton's counterpart, which finds the
    // last); the first option when none is shown. The row must have an option.
    public static Block findActiveButtonIndex(GameMenu menu) {
        for (int i = 0; i < menu.subMode; i++) {
            if (menu.children[i] != null && menu.children[i].visible) {
                return menu.children[i];
            }
        }
        return menu.children[0];
    }

    // The ends of an option row (computeDeltaCost measures between them).
    public static Block startBlock(GameMenu menu) {
        return findActiveButtonIndex(menu);
    }

    public static Block endBlock(GameMenu menu) {
        return findActiveButton(menu);
    }

    // Height the shown options of a vertical row span, from the top of the first to the bottom of
    // the last (alignElement centres a row that is lower than its holder).
    public static short measureElement(GameMenu menu) {
        Block first = findActiveButtonIndex(menu);
        Block last = findActiveButton(menu);
        return (short) (last.y + last.height - first.y);
    }

    // GameScreen's names for members written under other names.
    public static Font text(String text) {
        return ActionProcessor.stringToBytes(text);
    }

    public static boolean equalsText(Font first, Font second) {
        return ActionProcessor.sameBytes(first, second);
    }

    public static void showDialog(Dialog dialog, GameScreen screen) {
        ActionProcessor.pushEntry(dialog, screen);
    }

    // A closing dialog's control slides out with the frames (its area's item 1 is how far, past
    // 561 it can go: ActionProcessor.exceedsLimit); a closed one leaves the screen's dialogs. A shown
    // dialog's control is in its screen's panel, a closed one's no longer (Dialog.place).
    public static boolean tickDialog(int frameState, int dtMs, Dialog dialog) {
        if (dialog.stage == 4 && dialog.control != null) {
            dialog.control.area.items[1].value += dtMs;
        }
        boolean result = ActionProcessor.processTaskEvent(frameState, dtMs, dialog);
        dialog.place();
        if (dialog.stage == 5 && dialog.screen != null) {
            dismissDialog(dialog, dialog.screen);
        }
        return result;
    }

    public static void commit(GameScreen screen) {
        ActionProcessor.configureOutput(screen);
    }

    public static boolean handleScreenEvent(Block block, int event, int value, GameScreen screen) {
        return ActionProcessor.handleEvent(block, event, value, screen);
    }

    // After a build action the left pane's flags are cleared (ActionProcessor.setPaused).
    public static void setBusy(boolean busy, GameScreen screen) {
        ActionProcessor.setPaused(busy, screen);
    }

    // called as CityFileWriter.resetMap(screen) from GameScreen.reset (kinds 4 and 14; GameScreen has cleared
    // its own panes first): the city's page and queue are synced back and its current page
    // dropped (as ActionProcessor.resetGame does for a control), the layout frame loadDefault
    // loaded is given back, then the screen's common reset (session, progress bar, busy,
    // pendingState).
    public static void resetMap(GameScreen screen) {
        CityState city = gameState.currentScreen.script.city;
        syncPage(city);
        syncQueue(city);
        city.page.current = null;
        if (screen.frame != null) {
            release(screen.frame);
            screen.frame = null;
            screen.view = null;
        }
        releaseScreen(screen);
    }

    // called as CityFileWriter.clearMap(screen) from GameScreen.reset (kind 4), after the dialogs and panes
    // are closed: the card/panel control that joined the screen last gives back what it holds
    // (ActionProcessor.releaseResources(ScreenControl)) and the screen lets go of it.
    public static void clearMap(GameScreen screen) {
        if (screen.control != null) {
            ActionProcessor.releaseResources(screen.control);
            screen.control = null;
        }
    }

    // The whole screen is drawn again on the next paint (GameScreen.refresh, ActionProcessor).
    public static void refreshScreen(GameScreen screen) {
        Block root = screen.rootNode;
        if (root == null) {
            root = gameState.currentScreen;
        }
        if (root != null) {
            root.dirty = true;
            ActionProcessor.updateBounds(root);
        }
    }

    // The game data the scene root carries (GameScreen: ((ListBox) CityFileWriter.gameState.currentScreen).data).
    private static GameMidlet rootData() {
        return ((ListBox) gameState.currentScreen).data;
    }

    // Getters of the game data for the screens: the session state, its world and map, the
    // player's options and statistics, the player's marker on the map.
    public static SessionState state() {
        return rootData().state;
    }

    public static World world() {
        return rootData().state.world;
    }

    public static MapData mapData() {
        return rootData().state.map;
    }

    // The player's options (sound, view mode and its timer) are the root data's preferences.
    public static Settings settings() {
        return rootData().prefs;
    }

    public static boolean isSoundOn() {
        return rootData().prefs.soundOn;
    }

    public static Stats statistics() {
        // the same root.stats ActionProcessor.getStats makes on first use (root script = rootData())
        if (rootData().stats == null) return ActionProcessor.getStats();
        return rootData().stats;
    }

    public static MapMarker playerMarker() {
        return rootData().state.scene.marker;
    }

    // A layout frame from the resource cache (getOrCreateNode), with its loaded objects as the
    // frame's context once its cell is loaded. A frame given back (releaseRef takes its context)
    // and asked for again reads its layout anew, so a screen shown again starts from the layout as
    // it was (its lists with all their entries, child(-1) at the first object).
    public static ResourceFrame loadFrame(int code, short group, int flags, Config bank) {
        Transaction frame = ActionProcessor.getOrCreateNode(code, group, flags, bank);
        Cell cell = frame.cell;
        if (frame.context == null && cell != null) {
            if (cell.handedOut && isLoaded(cell)) {
                cell.context = null;
                loadCell(cell);
            }
            cell.handedOut = true;
            frame.setContext(cell.context);
        }
        return frame;
    }

    // Gives a frame back to the cache (releaseRef); a frame that is no cache entry only loses the
    // reference.
    public static void release(ResourceFrame frame) {
        if (frame instanceof Transaction) {
            ActionProcessor.releaseRef((Transaction) frame);
        } else if (frame.refCount > 0) {
            frame.refCount--;
        }
    }

    // The load of the default kinds (4, 14, default): the screen's own layout is loaded and
    // becomes its view. GameScreen reaches it from both enter (enterScreen, finishEnter) and
    // load, so a screen whose layout is already loaded keeps it (one reference per screen; the
    // kind-4/14 reset, resetMap, gives it back).
    public static void loadDefault(GameScreen screen) {
        if (screen.frame == null) {
            screen.frame = loadFrame(screen.resourceId, (short) 11, 0, getBufferB());
        }
        screen.view = screen.frame.context;
    }

    // Kinds 4 and 14 finish their enter with the layout load, then draw the screen anew.
    public static void finishEnter(GameScreen screen) {
        loadDefault(screen);
        refreshScreen(screen);
    }

    // Shows a screen: the root node of its layout (object 0 of the view) goes into the screen's
    // panel (its content area when it has one) and the screen is drawn.
    public static void startChoice(GameScreen screen) {
        Block root = (Block) nextOrIndexed(0, screen.view);
        Panel panel = screen.panel;
        Container holder = panel == null ? null : panel.content != null ? panel.content : (Container) panel;
        if (holder != null && root.parent != holder) {
            root.setParent(holder);
        }
        if (root instanceof Container) {
            screen.rootNode = (Container) root;
        }
        refreshScreen(screen);
    }

    // A list screen is shown the same way and its list takes the focus.
    public static void prepare(GameScreen screen) {
        startChoice(screen);
        if (screen.host != null) {
            screen.host.setFocused(true);
        }
    }

    // Text pages run their own init (GameScreen.init: prepare and a scroll reset; SettingsScreen
    // overrides it).
    public static void startInfo(GameScreen screen) {
        screen.init();
    }

    // Leaving a screen: its list gives up the focus and its root node leaves the panel.
    public static void exitScreen(GameScreen screen) {
        if (screen.host != null && ((Block) screen.host).focused) {
            screen.host.setFocused(false);
        }
        Container root = screen.rootNode;
        if (root != null && root.parent != null) {
            ActionProcessor.updateBounds(root);
            root.setParent((Container) null);
        }
    }

    // Puts a node on the given layer of the scene root (the top layer shows over the screens) or
    // takes it off again; the area is redrawn either way.
    public static void showPanel(Block node, Container layer) {
        if (node.parent != layer) {
            node.setParent(layer);
        }
        ActionProcessor.updateBounds(node);
    }

    public static void hidePanel(Block node, Container layer) {
        if (node.parent == layer) {
            ActionProcessor.updateBounds(node);
            node.setParent((Container) null);
        }
    }

    // The default key handling of a screen: the code is an action for the screen state machine
    // (dispatchOpcode: screen changes, the URL keys, the refresh codes); true when it was used.
    public static boolean defaultKey(int code) {
        return ActionProcessor.handleEvent(code, gameState.currentScreen.script.eventSource);
    }

    // A screen's action code (the sound codes -60 on and -61 off among them, which the first
    // prompt's and the options' sound entries carry) goes to the start-up state's event handling.
    public static boolean handleSoftKey(int keyCode, GameScreen screen) {
        return defaultKey(keyCode);
    }

    // Selects entry `selected` of a list that is shown again (clamped to the entries there are)
    // and scrolls it into view.
    public static void restoreList(GameMenu list, int screenId, int selected, int count) {
        int size = listSize(list);
        if (selected >= size) {
            selected = size - 1;
        }
        if (selected < 0) {
            selected = 0;
        }
        selectItem(selected, true, list);
        Block entry = listEntry(selected, list);
        if (entry != null && list.content != null) {
            scrollIntoView(entry, true, list.content);
        }
    }

    // The soft keys of a list screen's session are shown or hidden together.
    public static void setSessionVisible(boolean visible, Notifier session) {
        for (int i = 0; i < session.files.length; i++) {
            if (session.files[i] != null) {
                setFlag(visible, session.files[i]);
            }
        }
    }

    // The session's hint: without a text (null) the hint node is hidden, with one it is shown.
    public static void setSessionText(Font text, Notifier session) {
        if (session.tooltip != null) {
            ActionProcessor.setNodeEnabled(text != null, session.tooltip);
        }
    }

    // Moves a list's content so that the node (inside it) lies in the view (the content's parent):
    // going forward the node ends at the view's far edge, going back it starts at the near edge;
    // a node already in view leaves the content where it is.
    public static void scrollIntoView(Block node, boolean forward, Container content) {
        Container view = content.parent;
        if (view == null) {
            return;
        }
        int nodeX = node.x;
        int nodeY = node.y;
        for (Container p = node.parent; p != null && p != content; p = p.parent) {
            nodeX += p.x;
            nodeY += p.y;
        }
        int x = content.x;
        int y = content.y;
        if (nodeX + x < 0 || nodeX + node.width + x > view.width) {
            x = forward ? view.width - (nodeX + node.width) : -nodeX;
        }
        if (nodeY + y < 0 || nodeY + node.height + y > view.height) {
            y = forward ? view.height - (nodeY + node.height) : -nodeY;
        }
        if (x != content.x || y != content.y) {
            ActionProcessor.setPosition((short) x, (short) y, content);
        }
    }

    // ---- Saves and streams.

    // One byte of a save block: the blocks of a save file are streams (Mode), read by readByte;
    // a plain in-memory block is read at its position.
    public static byte readByte(SaveBlock block) {
        if (block instanceof Mode) {
            return readByte((Mode) block);
        }
        return block.data[block.position++];
    }

    // readShort(SaveBlock)'s and isCurrentSaveOpen's name for the byte read (-1 = nothing saved).
    public static short getSaveSize(SaveBlock block) {
        return readByte(block);
    }

    // The flag byte a script starts with (runScript) and the flag byte of an image (Image2.load).
    public static byte readFlag(Mode stream) {
        return readByte(stream);
    }

    public static byte getFlag(Mode stream) {
        return readByte(stream);
    }

    // A status byte of a stream: isNonZero tests it against 0, hasActiveCursor against -1.
    public static byte streamStatus(Mode stream) {
        return readByte(stream);
    }

    // A big-endian short, high byte first (readInt reads two of them).
    public static short readShortValue(Mode stream) {
        return (short) (readByte(stream) << 8 | readByte(stream) & 0xff);
    }

    // readInt's bulk read: len bytes into buf from offset on (readFully).
    public static int writeBytesTo(byte[] buf, int offset, int len, Mode stream) {
        return readFully(buf, offset, len, stream);
    }

    // readByte's and readFully's step to the next chunk of a chunked resource stream (kind 3): the
    // chunk is opened by openChunk and read from its start; its size is the stream's capacity.
    public static void openStream(int index, Mode stream) {
        openChunk(index, stream);
        stream.input = stream.stream;
        stream.filled = 0;
        stream.capacity = stream.currentSize;
    }

    // A save section is switched on or off as a whole; a change marks it changed.
    public static void setHasValue(boolean hasValue, Mode section) {
        // readState reads a loaded section's value flag as isOpen
        section.isOpen = hasValue;
        if (section.hasValue != hasValue) {
            section.hasValue = hasValue;
            section.changed = true;
        }
    }

    // The state the sections of a save file have before a stored save is read into them (and keep
    // when none is accepted): empty, off, read and write positions at the start.
    public static void resetSaveBlocks(SaveFile file) {
        for (int i = 0; i < file.count; i++) {
            Mode section = file.entries[i];
            if (section.bytes != null) {
                for (int j = 0; j < section.bytes.length; j++) {
                    section.bytes[j] = 0;
                }
            }
            section.mark = 0;
            section.position = 0;
            section.hasValue = false;
            section.changed = false;
        }
    }

    // openRecord's name for accessRecord (reads the newest record of the named store when write is
    // false).
    public static byte[] readWriteRecord(Font name, byte[] data, int length, boolean write) {
        return accessRecord(name, data, length, write);
    }

    // The save block of the current city as the stream the cursor check reads.
    public static Mode cityStream() {
        return (Mode) currentSaveBlock();
    }

    // A command of a screen whose action depends on a test (refreshCell: the slot evaluates to a
    // result) is shown only when the test passed.
    public static void setFlagSave(boolean enabled, SaveFile command) {
        setFlag(enabled, command);
    }

    // The record of the current session (ActionProcessor.getRecord).
    public static Move getCurrentRecord() {
        return ActionProcessor.getRecord();
    }

    // The body of a stored map object (readValue type 88): its state byte, then its cell as two
    // variable-length shorts.
    public static void readRecord(ScriptContext context, Record record) {
        record.state = readByte(context.stream);
        record.x = readVarShort(context);
        record.y = readVarShort(context);
    }

    // ---- Walkers, world tables and the 168 x 112 tile map (model's callers).

    // A walker's step: the node it returns becomes current (so it can be removed) and the walk
    // moves on (nextValue); Battle, BoardRenderer, Unit and ActionProcessor name the two steps so.
    public static Object next(Walker walker) {
        return nextValue(walker);
    }

    public static boolean walkerHasNext(Walker walker) {
        return hasNext(walker);
    }

    public static boolean hasMore(Walker walker) {
        return hasNext(walker);
    }

    // Removes the node the walker returned last from its queue (unlinkNode).
    public static void removeNode(Node node, Queue list) {
        unlinkNode(node, list);
    }

    // Slot of a world or supply table: the value of the slot's gauge (ActionProcessor.setValue
    // sets it).
    public static int getValue(byte slot, Table table) {
        return table.gauges[slot].getValue();
    }

    // Whether the gauge type of the current battle's world table averages its zones.
    public static boolean isAverage(byte type) {
        return ActionProcessor.getSupplyTable().gauges[type] instanceof AverageGauge;
    }

    // The actual value held to at most the cap, and not below 0 (a negative cap gives the cap).
    public static int limit(int actual, int cap) {
        if (actual > cap) {
            return cap;
        }
        return actual < 0 ? 0 : actual;
    }

    // The part of a force that the network takes (computeVolumeScale: half of it, scaled by the
    // matches count to 15..85 percent).
    public static int scale(int total) {
        return computeVolumeScale(total);
    }

    // The tile of map cell (x, y) of the 168 x 112 map; 0 outside the map.
    public static short getTileAt(int x, int y, DungeonGenerator map) {
        if (x < 0 || y < 0 || x >= 168 || y >= 112) {
            return 0;
        }
        return ActionProcessor.getTileCode(x, y, map);
    }

    // The names the map code uses for that read (the high byte is the tile kind, the low byte its
    // pattern).
    public static short tileCodeAt(int x, int y, DungeonGenerator map) {
        return getTileAt(x, y, map);
    }

    public static int tileFlagsAt(int x, int y, DungeonGenerator map) {
        return getTileAt(x, y, map);
    }

    public static int getCellValue(int x, int y, DungeonGenerator map) {
        return getTileAt(x, y, map);
    }

    // Writes the tile of map cell (x, y) (ActionProcessor.setTileCode).
    public static void setTileAt(short tile, int x, int y, DungeonGenerator map) {
        ActionProcessor.setTileCode(tile, x, y, map);
    }

    public static void setTile(short tile, int x, int y, DungeonGenerator map) {
        ActionProcessor.setTileCode(tile, x, y, map);
    }

    // True with the given chance in percent, drawn from the generator's own sequence
    // (nextRandomShort over 0..99).
    public static boolean rollPercent(RandomSource source, int percent) {
        return nextRandomShort((short) 0, (short) 99, source) < percent;
    }

    // Index of cell (col, row) in a TileGrid, which is filled column by column.
    public static int cellIndexAt(int col, int row, TileGrid grid) {
        return col * grid.rows + row;
    }

    // Unit's losses: the amount is taken off the unit's stock (moveBy with the negative amount).
    public static void applyDelta(int amount, Unit unit) {
        moveBy(-amount, unit);
    }

    // ---- Timers, path queues.

    // A timer is done once it has run its whole duration (advance stops it there).
    public static boolean isTimerDone(Timer timer) {
        return timer.elapsed >= timer.duration;
    }

    public static boolean isExpired(Timer timer) {
        return isTimerDone(timer);
    }

    // The list index of a cell by column and row in a table whose rows are width long.
    public static int findLocaleIndex(int col, int row, int width) {
        return row * width + col;
    }

    // Empties an open or closed list of the path search: no cells linked, none indexed.
    public static void clearQueue(PathQueue queue) {
        queue.head = null;
        queue.tail = null;
        queue.count = 0;
        if (queue.index != null) {
            for (int i = 0; i < queue.index.length; i++) {
                queue.index[i] = null;
            }
        }
        if (queue instanceof Queue) {
            Queue table = (Queue) queue;
            if (table.entries != null) {
                for (int i = 0; i < table.entries.length; i++) {
                    table.entries[i] = null;
                }
            }
        }
    }

    // Appends a cell to a list of the path search and indexes it by its grid cell (the grid is
    // filled column by column), so membership tests find it.
    public static void addCell(Cell cell, PathQueue queue) {
        cell.next = null;
        if (queue.tail == null) {
            queue.head = cell;
        } else {
            queue.tail.next = cell;
        }
        queue.tail = cell;
        queue.count++;
        if (queue.index != null && queue.grid != null) {
            queue.index[cellIndexAt(cell.col, cell.row, queue.grid)] = cell;
        }
        if (queue instanceof Queue) {
            Queue table = (Queue) queue;
            if (table.entries != null && table.width > 0) {
                table.entries[findLocaleIndex(cell.col, cell.row, table.width)] = cell;
            }
        }
    }

    // Appends a value to a linked queue in a new node.
    public static void add(Object value, Queue queue) {
        Node node = new Node(value);
        node.previous = queue.tail;
        if (queue.tail == null) {
            queue.head = node;
        } else {
            queue.tail.next = node;
        }
        queue.tail = node;
        queue.size++;
    }

    // ---- GameScreen's kind-4 helpers.

    // The world's pause switch (the right pane's row 2 sets it, the map screen reads it).
    public static boolean isPaused(Pause pause) {
        return pause.enabled;
    }

    public static void setPaused(boolean paused, Pause pause) {
        pause.enabled = paused;
    }

    // An event waits for the screen (pending is -1 when none does).
    public static boolean isBusy(EventQueue events) {
        return events.pending != -1;
    }

    // Starts a timer again from zero.
    public static void restart(Timer timer) {
        timer.elapsed = 0;
        timer.running = true;
        timer.current = timer;
    }

    // Sound off: the sound link's player is stopped; a channel (kind 3) stops its driver's track.
    public static void flush(Link player) {
        if (player != null && player.kind == 3) {
            updateTrack(player.next);
            return;
        }
        stopPlayer(player);
    }

    // The controller shows its channels while active; switching it off stops it.
    public static void setControllerActive(boolean active, Controller controller) {
        if (active) {
            controller.active = true;
            controller.update();
        } else {
            controller.stop();
        }
    }

    // A ticker joins the clock's tickers (each runs once per game step) or leaves them.
    public static void bindPool(Ticker ticker, ObjectList tickers) {
        for (int i = 0; i < tickers.count; i++) {
            if (tickers.items[i] == ticker) {
                return;
            }
        }
        ActionProcessor.append(ticker, tickers);
    }

    public static void unbindPool(Ticker ticker, ObjectList tickers) {
        for (int i = 0; i < tickers.count; i++) {
            if (tickers.items[i] == ticker) {
                for (int j = i + 1; j < tickers.count; j++) {
                    tickers.items[j - 1] = tickers.items[j];
                }
                tickers.count--;
                tickers.items[tickers.count] = null;
                return;
            }
        }
    }

    // Shows frame n of an animated image (ActionProcessor.updateCursor for an actor node).
    public static void setFrame(int frame, ImageView image) {
        if (image instanceof ActorNode) {
            ActionProcessor.updateCursor(frame, (ActorNode) image);
        }
    }

    // ---- Line tables, placements, grids.

    // The line table of a laid-out text holds three ints per line: start, end and width
    // (GameHelper.setEntry writes the start). getNode reads a line's start, setLink writes its end
    // (-1 closes the table).
    public static int getNode(Bitmap table, int line) {
        return table.data[line * 3];
    }

    public static void setLink(Bitmap table, int line, int end) {
        table.data[1 + line * 3] = end;
    }

    // Cells of a placement are numbered inside its rect (indexInRect); a cell is filled when its
    // bit is set.
    public static int indexAt(int x, int y, Placement placement) {
        return indexInRect(x, y, placement);
    }

    public static boolean isCellFilled(int x, int y, Placement placement) {
        return ActionProcessor.isBitSet(indexInRect(x, y, placement), placement.bits);
    }

    // The tile at map cell (x, y) of a session grid, which is the generated map; a grid without
    // a tile map has no tile (0) there.
    public static int tileAt(int x, int y, Grid grid) {
        if (grid instanceof DungeonGenerator) {
            return getTileAt(x, y, (DungeonGenerator) grid);
        }
        return 0;
    }

    // A move is engaged while it has a target (the save writes the target's row, count, facing).
    public static boolean isEngaged(Move move) {
        return move.target != null;
    }

    // The resource cache a label set reads its texts from.
    public static Config getConfig() {
        return ActionProcessor.getBufferB();
    }

    // ---- Resource cache, node lists, cursor kinds (ActionProcessor's CityFileWriter. calls).

    // The cached frame of a resource code: the cache slot is the code's low 15 bits
    // (getOrCreateNode), and the entry counts only while it still holds that code.
    public static Transaction findNode(int code, Config cache) {
        Transaction entry = cache.nodeCache[code & 0x7fff];
        if (entry != null && entry.code == code) {
            return entry;
        }
        return null;
    }

    // Set where the device has little memory: getOrCreateNode asks for a collection before each
    // new load then. Devices with less than 1 MB of heap count as such.
    public static boolean lowMemory = Runtime.getRuntime().totalMemory() < 1048576;

    // reinsertNode's step: the node goes back at the end of its container's children (drawn
    // last, on top); relinkNode puts one at the head instead.
    public static void insertNode(Block node, Container container) {
        container.append(node);
        node.parent = container;
    }

    // The whole screen is drawn again on the next paint.
    public static void repaintAll() {
        ActionProcessor.addDirtyRegion((short) 0, (short) 0, (short) CityMidlet.WIDTH, (short) CityMidlet.HEIGHT, canvas);
    }

    // The distance a text card scrolls per step: one of its lines.
    public static short getStep(Label text) {
        if (text.lineCount > 0) {
            return (short) (text.height / text.lineCount);
        }
        return text.height;
    }

    // A frame takes a new width (its height stays) and is laid out and drawn again.
    public static void resizeFrame(short width, Frame frame) {
        ActionProcessor.setSize(width, frame.height, frame);
    }

    public static void refreshFrame(Frame frame) {
        frame.layout();
        ActionProcessor.updateBounds(frame);
    }

    // The kinds of a map cursor the callers test by name.
    public static boolean isKindOne(Cursor2 cursor) {
        return cursor.kind == 1;
    }

    public static boolean isKindThree(Cursor2 cursor) {
        return cursor.kind == 3;
    }

    public static boolean isFiveKind(Cursor2 cursor) {
        return cursor.kind == 5;
    }

    // An item of a list by index (itemAt; null outside the list).
    public static Object getAt(int index, ObjectList list) {
        return itemAt(index, list);
    }

    // ---- Drawing and layout helpers CityFileWriter's own code calls.

    // Places a node at x, y of its parent (placeAt); the layout code names it so for panels and
    // entries.
    public static void layoutEntry(short x, short y, Block node) {
        placeAt(x, y, node);
    }

    // A sprite frame's draw offset: frames are 8 shorts each, the x offset at field 4 and the y
    // offset at field 5 (drawSprite adds them to the position).
    public static short frameOffsetX(int index, SpriteSheet sheet) {
        return sheet.frames[(index << 3) + 4];
    }

    public static short frameOffsetY(int index, SpriteSheet sheet) {
        return sheet.frames[(index << 3) + 5];
    }

    // Limits the drawing of the surface to the rectangle (fillClipped fills it right after).
    public static void drawClip(int x, int y, int width, int height, DrawSurface surface) {
        surface.graphics.setClip(x, y, width, height);
    }

    // showText's name for updateFlags: whether the text list's content fits (fitsFully) or must
    // scroll (needsScroll).
    public static void updateScrollState(MenuList list) {
        updateFlags(list);
    }

    // ---- Node selection, card offsets, sound slots (ActionProcessor's calls).

    // A node's selected mark; a change is drawn.
    public static void setSelected(boolean selected, Block node) {
        if (node.selected != selected) {
            node.selected = selected;
            ActionProcessor.updateBounds(node);
        }
    }

    // applyToSide marks the chosen side of a selector.
    public static void toggle(boolean selected, Block node) {
        setSelected(selected, node);
    }

    // isSelected(softKey) tests the mark (AP's pane soft keys).
    public static boolean isSelected(Block node) {
        return node.selected;
    }

    // Where a card of a scrolled list stands in the list's view (the content's parent): with
    // fromEnd how far its far edge lies past the view's far edge, else how far its near edge lies
    // from the view's near edge; out[0] along x, out[1] along y. autoMoveCard moves on to the
    // first card past the end (> 0) or back to the last before the start (< 0).
    public static void getOffset(short[] out, Block card, boolean fromEnd, Container content) {
        int x = card.x;
        int y = card.y;
        for (Container p = card.parent; p != null && p != content; p = p.parent) {
            x += p.x;
            y += p.y;
        }
        x += content.x;
        y += content.y;
        Container view = content.parent;
        if (fromEnd) {
            x += card.width - (view != null ? view.width : content.width);
            y += card.height - (view != null ? view.height : content.height);
        }
        out[0] = (short) x;
        out[1] = (short) y;
    }

    // A hidden sound page gives up its players: each link's player is closed and the slot
    // emptied.
    public static void releaseSlot(Link[] slots) {
        if (slots == null) {
            return;
        }
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null) {
                closeStream(slots[i]);
                slots[i] = null;
            }
        }
    }

    // copyToBuffer's copy: length bytes of src from offset become the text of dst, zero-terminated
    // (dst's array is reused when it has room, else replaced by a larger one).
    public static void copyBytes(byte[] src, int offset, int length, ByteText dst) {
        byte[] out = dst.bytes;
        if (out == null || out.length < length + 1) {
            out = new byte[length + 1];
        }
        System.arraycopy(src, offset, out, 0, length);
        out[length] = 0;
        dst.setArray(out);
    }

    // A sound link's data in a script (readValue type 83): the next value of the stream, a byte
    // string (type 35) or a raw byte array (type 89, wrapped); without one the link keeps the
    // payload it has.
    public static Font readPayload(ScriptContext context, Font payload) {
        Object value = readValue((byte) 0, true, context);
        if (value instanceof Font) {
            return (Font) value;
        }
        if (value instanceof byte[]) {
            return new Font((byte[]) value);
        }
        return payload;
    }

    // The save keeps only regions that are not blocked (setBlocked marks a region that its world
    // cannot support).
    public static boolean isBlockedCell(Region region) {
        return region.blocked;
    }

    // Tile bits of the generated map: 0x2000 is a cell's flag bit (hasFlagAt tests it); getCellCode
    // and cellFlags read the whole tile.
    public static int getCellCode(int x, int y, DungeonGenerator map) {
        return getTileAt(x, y, map);
    }

    public static int cellFlags(int x, int y, DungeonGenerator map) {
        return getTileAt(x, y, map);
    }

    public static void setCellFlag(int x, int y, boolean set, DungeonGenerator map) {
        int tile = getTileAt(x, y, map);
        tile = set ? tile | 0x2000 : tile & ~0x2000;
        setTileAt((short) tile, x, y, map);
    }

    // A frame's x draw offset (field 4 of its record; frameY reads field 5).
    public static short frameX(int index, Sheet sheet) {
        return frameOffsetX(index, sheet);
    }

    // Appends count bytes of src from offset (the last one the terminating zero) to the text.
    public static void appendBytes(byte[] src, int offset, int count, ByteText text) {
        int length = 0;
        if (text.bytes != null) {
            while (length < text.bytes.length && text.bytes[length] != 0) {
                length++;
            }
        }
        byte[] out = new byte[length + count + 1];
        if (length > 0) {
            System.arraycopy(text.bytes, 0, out, 0, length);
        }
        System.arraycopy(src, offset, out, length, count);
        text.setArray(out);
    }

    // Whether the game saves by itself (the autoSave setting; isEventReady lets the save event
    // through on the first turn only then).
    public static boolean checkAutoSave() {
        return autoSave;
    }

    // Whether a session is running (its active flag); the save writes the selection code only for
    // an inactive session or a move without a pending entry.
    public static boolean isGameActive(GameMidlet session) {
        return session.active;
    }

    // The player a new command acts for: the current session's player (ActionProcessor.getPlayer).
    public static GameMidlet getCurrentPlayer() {
        return ActionProcessor.getPlayer();
    }

    // An event for the MIDlet's queue (postEvent) with an int value split into its high and low
    // halves, as the key events carry theirs.
    public static void queueEvent(int type, int value) {
        postEvent((short) type, (short) (value >> 16), (short) value, game);
    }

    // A message log changed: an event of the type goes to the MIDlet's queue with the code and the
    // number of lines logged (type 7 redraws the screen).
    public static void postMessage(short type, short code, ItemList log) {
        postEvent(type, code, (short) log.items.size(), game);
    }

    // The zone of the buffer's three lists that covers tile (x, y), null where none does (fillEmpty
    // fills only uncovered tiles).
    public static Rect findTileAt(int x, int y, Buffer buffer) {
        return ActionProcessor.findPlaceableRect(x, y, buffer);
    }


    // called as markCell(x, y, true, true, context.layer) from processEntry: the layer's cell is
    // marked taken (or freed) and, with redraw, changed.
    public static void markCell(int x, int y, boolean taken, boolean redraw, TileLayer layer) {
        layer.mark(x, y, taken, redraw);
    }

    // called as isInRectState(target.area) from isComplete (moves of kind other than 1): the move
    // is complete once its zone is placed and holds its full amount (area() * multiplier, the
    // capacity the zone tick grows the amount to).
    public static boolean isInRectState(Rect zone) {
        return zone != null && zone.area() > 0 && zone.amount >= zone.area() * zone.multiplier;
    }

    // called as Engine.applyModifier(region, config.slots[i]) from createNode, once for each side
    // i (0, then 1) whose count is above 0: that side's balance is its count scaled by the world's
    // modifier level (0 to 255). flags[i] marks the side as done, so each slot goes to its side.
    public static void applyModifier(MapObject region, Stat modifier) {
        for (int i = 0; i < 2; i++) {
            if (region.counts[i] > 0 && !region.flags[i]) {
                region.flags[i] = true;
                region.balance[i] = region.counts[i] * modifier.value / 255;
                region.changed = true;
                return;
            }
        }
    }

    // called as Engine.applyModifier(region, config.generator) from createNode: the region takes
    // the terrain code of the generator's tile under its cell (168 x 112 tile map).
    public static void applyModifier(MapObject region, DungeonGenerator generator) {
        int x = ((MapEntity) region).x;
        int y = ((MapEntity) region).y;
        if (generator.tiles != null && x >= 0 && x < 168 && y >= 0 && y < 112) {
            region.cell = (byte) (generator.tiles[x + y * 168] & 0xFF);
        }
    }

    // called as Engine.applyConfig(region, config) from createNode: the region is counted in the
    // world's player state it was made for.
    public static void applyConfig(MapObject region, WorldConfig config) {
        region.source = config.state;
    }

    // called as isFlagSet(flag, target) from copyFlags(Action, Action): the action's flag bits
    // hold the flag.
    public static boolean isFlagSet(int flag, Action action) {
        return (action.flags & flag) != 0;
    }

    // called as getLength(control.target) from checkHealth(ScreenControl): the width of the
    // strip's text (its entity; scrolled when wider than 146).
    public static int getLength(TextStrip strip) {
        return ((Block) strip.entity).width;
    }

    // called as closeChild(controller.child) from closeController: the child node is taken off
    // its parent and its area redrawn.
    public static void closeChild(Block child) {
        if (child != null && child.parent != null) {
            ActionProcessor.updateBounds(child);
            child.setParent((Container) null);
        }
    }

    // called as Engine.reset(scene.gauge) from placeCity: the gauge starts again.
    public static void reset(Gauge gauge) {
        gauge.reset();
    }

    // called as bindLabels(scene.labels) from initLayout: a game screen's labels resource is
    // loaded into the slot (the labels layout the dialogs load, checkHealth(Dialog)) if it is not
    // there yet.
    public static void bindLabels(ResourceSlot labels) {
        if (labels.handle == null) {
            labels.handle = Engine.openResource(983070, (short) 11, 0, Engine.resourceContext());
        }
    }

    // called as initPanel(scene.statusPanel) from initLayout: the panel's nodes (background,
    // title, menu, text box) are put into its container, back to front.
    public static void initPanel(StatusPanel panel) {
        Panel container = panel.container;
        container.add(panel.background);
        container.add(panel.title);
        container.add(panel.menu);
        container.add(panel.textBox);
    }

    // called as CityFileWriter.enterScreen(screen) from GameScreen.enter (kind 6 and the default kinds, the
    // list and text screens): the screen's own layout is loaded and becomes its view (their load
    // binds the soft keys to children 1 and 2 of it). The city screen's enter is enterCityScreen.
    public static void enterScreen(GameScreen screen) {
        loadDefault(screen);
    }

    // called as CityFileWriter.isExcluded(reg) from Battle.recalculate (damage pass and loss
    // sums): a region the battle leaves out, protected or hidden.
    public static boolean isExcluded(Region region) {
        return region.isProtected() || region.isHidden();
    }

    // called as -CityFileWriter.getDamage(side, reg) from Battle.recalculate for a vacant region
    // in deficit on that side: the damage is the size of the deficit (the rect pass of the same
    // method takes Math.abs(balance[side]) too).
    public static int getDamage(byte side, Region region) {
        return Math.abs(region.balance[side]);
    }

    // called as CityFileWriter.isBlocked(reg) from Battle.recalculate: a region that is blocked
    // (setBlocked) cannot take the focus slot.
    public static boolean isBlocked(Region region) {
        return region.blocked;
    }

    // called as CityFileWriter.getSpanAt(x, y) from Cursor2.move: the span covering cell (x, y)
    // of the current battle's map, null when none is there (as getSpan).
    public static Span getSpanAt(int x, int y) {
        Config config = currentBattleConfig();
        return config != null ? findCell(x, y, config) : null;
    }

    // called as CityFileWriter.isSolidAt(x, y + 1) from DungeonGenerator's map build: a cell
    // off the board region (56..111 x 28..83) is solid, so the row above the board's bottom edge
    // is walled like row 28 and column 56.
    public static boolean isSolidAt(int x, int y) {
        return !ActionProcessor.isInRegion(x, y, 1, 1);
    }

    // called as CityFileWriter.canEnter(x, y, cost, owner) from Cursor2.move: a cursor can step
    // onto a cell of the board that is not a wall on its map (tile kind 0x35, as
    // DungeonGenerator.generate places them); a grid with no tile map only bounds it by the
    // board. A move with no cost is refused.
    public static boolean canEnter(int x, int y, int cost, Grid grid) {
        if (cost <= 0 || isSolidAt(x, y)) {
            return false;
        }
        if (grid instanceof DungeonGenerator && ((DungeonGenerator) grid).tiles != null) {
            return (((DungeonGenerator) grid).tiles[x + y * 168] & 0xFF00) != 0x3500;
        }
        return true;
    }

    // called as CityFileWriter.moveTo(x, y, this) from Cursor2.move: the cursor's cell (it keeps
    // its column and row in width and height) becomes (x, y).
    public static void moveTo(int x, int y, Cursor2 cursor) {
        cursor.width = x;
        cursor.height = y;
    }

    // The city layer's cells (TileLayer, model's per-cell storage), as ActionProcessor's tile
    // code reads them: called as findUtility/findBuilding/removeBuilding from the bulldozer pass
    // (AP ~1196-1218) and isFreeAt/markerAt from isCellOpen (AP ~4264).
    public static Utility findUtility(int x, int y, TileLayer layer) {
        return layer.utilityAt(x, y);
    }

    public static Span findBuilding(int x, int y, TileLayer layer) {
        return layer.buildingAt(x, y);
    }

    // The building on (x, y) is taken off all its cells and returned; with either flag the cell
    // is marked again (taken: keepMark, changed: redraw). The bulldozer passes false, false.
    public static Span removeBuilding(int x, int y, boolean keepMark, boolean redraw, TileLayer layer) {
        Span building = layer.removeBuilding(x, y);
        if (building != null && (keepMark || redraw)) {
            layer.mark(x, y, keepMark, redraw);
        }
        return building;
    }

    public static boolean isFreeAt(int x, int y, TileLayer layer) {
        return layer.isFree(x, y);
    }

    public static Marker markerAt(TileLayer layer, byte kind, int x, int y) {
        return layer.markerAt(kind, x, y);
    }

    // called as findMarker(markerAt(..), context) != null from isCellOpen: the marker when there
    // is one and it lies in the context's region, else null.
    public static Marker findMarker(Marker marker, Context context) {
        return marker != null && ActionProcessor.isInRegion(marker.x, marker.y, context) ? marker : null;
    }

    // Tables read by ActionProcessor code that nothing calls, typed
    // as their lines use them; nothing fills them yet.
    // The sound banks getSegment cuts pieces from: per-bank segment counts, the
    // source each bank reads, each source's bytes and its 16-bit offset table (one entry more
    // than segments), the bank flags (bits above the low six force quality 0) and the quality
    // levels with the index of the one in use.
    public static int[] segmentCounts;
    public static byte[] segmentSources;
    public static byte[][] sourceData;
    public static short[][] sourceOffsets;
    public static byte[] segmentFlags;
    public static byte[] qualityLevels;
    public static int qualityIndex;
    // The cached resources clearCachedEntry drops: the objects and their data by slot, and the
    // slot of each resource id.
    public static Object[] resources;
    public static Object[] resourceData;
    public static int[] resourceIds;

    // called as hasSelection(hud.panel.selection) from ActionProcessor's event pass (AP ~210,
    // 257): the HUD's selection holds a pick while it is active.
    public static boolean hasSelection(Selection selection) {
        return selection != null && selection.active;
    }

    // called as isVisibleNode(rightPane.canvas) from ActionProcessor.configureOutput and the
    // city screen's action 10 (AP ~1395, 1935): the pane's item node is shown (visible and
    // attached), which makes that pane busy.
    public static boolean isVisibleNode(Widget node) {
        return node != null && node.visible && node.parent != null;
    }

    // called as isVisibleNode(leftPane.parent) from the same places: the left pane shows a unit
    // while it holds one.
    public static boolean isVisibleNode(Unit unit) {
        return unit != null;
    }

    // called as getLayoutValue(leftPane.parent) from ActionProcessor.configureOutput (AP ~1434)
    // next to active.getWidth() (the unit's column): the unit's row, -1 while it is not placed;
    // the pair is the position the unit is moved to.
    public static int getLayoutValue(Unit unit) {
        return unit.y;
    }

    // called as detachRegion(midlet) then releaseRegion(midlet) from ActionProcessor.resetSprite
    // (after the selection is dropped): the record's region is first unselected, then let go.
    public static void detachRegion(GameMidlet record) {
        if (record.region != null) {
            record.region.setSelected(false);
        }
    }

    public static void releaseRegion(GameMidlet record) {
        record.region = null;
    }

    // called as GameLogic.placeRegion(x, y, size, true, config.agent) from ActionProcessor
    // .applyDamage (a region rebuilt to state 3): the region's size x size cells are claimed in
    // the battle's grid (the agent is the world's generator, a Grid), as createNode claims a new
    // region's cells; set false takes the claims off again.
    public static void placeRegion(short x, short y, int size, boolean set, Agent agent) {
        if (agent instanceof Grid) {
            fillRegionCells(x, y, size, !set, (Grid) agent);
        }
    }

    // called as CityFileWriter.updateSlot(cursor) from ActionProcessor's soft-key bar tap (AP
    // ~1340) after cursor.lo moved: the cursor selects that slot (status follows) and the bar
    // node it is over is drawn again.
    public static void updateSlot(Cursor cursor) {
        cursor.select(cursor.lo);
        if (cursor.owner != null) {
            ActionProcessor.updateBounds(cursor.owner);
        }
    }

    // called as resetUnit(on, iconBox) from the same tap (AP ~1336-1348): a tap on the selected
    // icon toggles the unit state of the bar's cursor (on while the slot is in use), a tap on
    // another icon first clears it; the selected slot's icon is drawn again.
    public static void resetUnit(boolean on, NameList bar) {
        Cursor cursor = bar.board;
        cursor.enabled = on;
        Block icon = cursor.slots[cursor.lo].owner;
        if (icon != null) {
            ActionProcessor.updateBounds(icon);
        }
    }

    // called as resetCounter(cursor) from the same tap (AP ~1343), as resetCounter(Counter) does
    // for a counter: the bar cursor's count starts again (its selected slot stays).
    public static void resetCounter(Cursor cursor) {
        cursor.count = 0;
    }

    // called as releaseBuilding(widget.bitmap) from ActionProcessor's control stage 6 (AP ~532):
    // the picture panel is taken off the old header (the stage then attaches it to the new one).
    public static void releaseBuilding(Bitmap2 picture) {
        picture.attach((Container) null);
    }

    // called as GameCore.resetLink(control.link) from ActionProcessor.rebuildEffect before the
    // link takes the new entity: the link lets go of the old one.
    public static void resetLink(EntityRef link) {
        link.entity = null;
    }

    // called as isPlaceable(control.target) from ActionProcessor.isValidState: a control of a
    // kind other than 0 and 6 is valid while its text strip is there and shown.
    public static boolean isPlaceable(TextStrip strip) {
        return strip != null && strip.visible;
    }

    // called as fillRegion(levelMap[bitBuffer]) from ActionProcessor.parseHeader (AP ~1847) when
    // the language's entry in the level map is above 1: the same test and call as the language
    // switch (loadCharWidths(levelMap[currentLang])), so the language's character widths load.
    public static void fillRegion(byte lang) {
        loadCharWidths(lang);
    }

    // called as hasNext(slot) / next(slot) / isIdle((Rect) ..) from ActionProcessor
    // .isActionAllowed (AP ~2229-2233) over an army group: the walk goes on from position and
    // keeps the node it returned in current (as a Walker's next/current).
    public static boolean hasNext(Prototype group) {
        return group.position != null;
    }

    public static Object next(Prototype group) {
        group.current = group.position;
        group.position = group.position.next;
        return group.current.value;
    }

    // A zone is idle once it has stood a turn without both ratios positive (Battle.recalculate
    // counts idleTurns).
    public static boolean isIdle(Rect zone) {
        return zone.idleTurns > 0;
    }

    // called as layoutCards(route.counter.cards, board) from refreshInfoPanel: the counter's card
    // menu is shown in the budget board's container and laid out at its selected card (as
    // ActionProcessor's layoutCards(menu, selectedIndex) does); a counter without cards shows none.
    public static void layoutCards(GameMenu cards, MenuBoard board) {
        if (cards == null) {
            return;
        }
        if (cards.parent != board.container) {
            cards.attach(board.container);
        }
        ActionProcessor.layoutCards(cards, cards.selectedIndex < 0 ? 0 : cards.selectedIndex);
    }

    // called as updateFlags(to) from startMove (the target menu of a slide): a menu list gets
    // its fit and scroll flags anew for its moved content; other menus keep no such flags.
    private static void updateFlags(GameMenu menu) {
        if (menu instanceof MenuList) {
            updateFlags((MenuList) menu);
        }
    }

    // called as findById from dispatchAction (10): the screen's soft-key command for the page
    // being shown (the command whose code is the page), else its exit command.
    public static SaveFile findById(short id, GameScreen screen) {
        if (screen.cancelCommand instanceof Command && ((Command) screen.cancelCommand).code == id) {
            return screen.cancelCommand;
        }
        return screen.exitCommand;
    }

    // called as getActiveStatus from processKeyEvent: once a key sequence is complete, its code is
    // remapped by the status of the active move state (its low bits pick the flips).
    public static byte getActiveStatus() {
        return (byte) gameState.currentScreen.script.moveState.status;
    }

    // called as getFlags(el) before applyFlagTo(.., el.control): the task's state as flag bits
    // (1 active, 2 finished, the variant from bit 2 up).
    public static short getFlags(Task task) {
        return (short) ((task.active ? 1 : 0) | (task.finished ? 2 : 0) | (task.variant << 2));
    }

    // called as resolve(spanOf(..), terrain) from handleAction: of a cell's neighbour mask
    // (sumNeighbors weights: 0x02 above, 0x01 below, 0x20 left, 0x10 right) the side neighbours a
    // utility joins; none without a map.
    public static short resolve(short mask, Terrain terrain) {
        if (terrain.map == null) {
            return 0;
        }
        return (short) (mask & 0x33);
    }

    // called as applyCursor(resolve(..), x, y, 2, terrain) after a utility tile changed: each side
    // neighbour of (x, y) named in the mask gets cell state `state`, so it is shaped and drawn again.
    public static void applyCursor(short mask, int x, int y, byte state, Terrain terrain) {
        DungeonGenerator map = terrain.map;
        if ((mask & 0x02) != 0) {
            updateTile(x, y - 1, state, true, map);
        }
        if ((mask & 0x01) != 0) {
            updateTile(x, y + 1, state, true, map);
        }
        if ((mask & 0x20) != 0) {
            updateTile(x - 1, y, state, true, map);
        }
        if ((mask & 0x10) != 0) {
            updateTile(x + 1, y, state, true, map);
        }
    }

    // called as getModule().commands from isActionAllowed: the module whose queue holds the units
    // carrying the battle commands (made on first use).
    private static CommandModule module;

    public static CommandModule getModule() {
        if (module == null) {
            module = new CommandModule();
        }
        return module;
    }

    // called as loadRegions(mode, flagBits) from readState(2): the city section goes into the
    // script's session board (loadBoardState), which flagBits stands for (its currentMove is the
    // session's move, as readState(1) reads it, and its battle the session's).
    public static void loadRegions(Mode mode, RegionTable regions) {
        loadBoardState(mode, gameState.currentScreen.script.session);
    }

    // called as resetBackground(getBackground()) from resetPlayer: the background of the game is
    // the map canvas of the game's view; resetting it puts it back to the map's corner.
    public static MapCanvas getBackground() {
        return gameState.view.canvas;
    }

    public static void resetBackground(MapCanvas canvas) {
        resetCanvas(canvas);
    }

    // The task of each menu phase (getPhaseBuffer, made open on first use): resetPlayer closes the
    // menu phase's on a fresh start; isPhaseOpen tells whether that phase's options are enabled.
    private static Task[] phaseTasks = new Task[4];

    public static Task getPhaseBuffer(int phase) {
        if (phase >= phaseTasks.length) {
            Task[] grown = new Task[phase + 1];
            System.arraycopy(phaseTasks, 0, grown, 0, phaseTasks.length);
            phaseTasks = grown;
        }
        if (phaseTasks[phase] == null) {
            phaseTasks[phase] = new Task(phase);
            phaseTasks[phase].active = true;
        }
        return phaseTasks[phase];
    }

    public static boolean isPhaseOpen(int phase) {
        return getPhaseBuffer(phase).active;
    }

    // called as getRegionCounts() from applyDamage: the region totals by kind, with the sheet of
    // the active route's tiles as the regions' icon sheet.
    private static RegionCounts regionCounts;

    public static RegionCounts getRegionCounts() {
        if (regionCounts == null) {
            regionCounts = new RegionCounts();
        }
        if (regionCounts.icons.sheet == null) {
            regionCounts.icons.sheet = getActiveRoute().board.tileTable;
        }
        return regionCounts;
    }

    // called as getLevelData().levels from computeDamage and slotFor(channel, getLevelData()) from
    // updateSlot: the running battle's config; slotFor is the row of the config counter's gauge of
    // that channel type, -1 where the counter has none.
    private static LevelData levelData = new LevelData();

    public static LevelData getLevelData() {
        levelData.levels = ActionProcessor.getRegionTable().battle.config;
        return levelData;
    }

    public static int slotFor(byte channel, LevelData data) {
        Counter counter = data.levels == null ? null : data.levels.counter;
        if (counter == null || counter.channels == null) {
            return -1;
        }
        for (int i = 0; i < counter.channels.length; i++) {
            if (counter.channels[i] != null && counter.channels[i].type == channel) {
                return i;
            }
        }
        return -1;
    }

    // called as currentView().redraw = true from refreshCell: the view of the game's screen.
    private static CurrentView view = new CurrentView();

    public static CurrentView currentView() {
        view.screen = gameState.view;
        return view;
    }

    // The event type of the action waiting for the end of the turn (-1: none); finishTurn posts it
    // to the MIDlet's queue, after which nothing is pending.
    public static int pendingAction = -1;

    public static void post(int action) {
        if (action < 0) {
            return;
        }
        pendingAction = -1;
        queueEvent(action, 0);
    }

    // called as matchesPattern(piece.cell, 3, piece.state) from classifyPiece: a piece on a cell
    // whose build state has reached the pattern's (3 built, 4 built and in use).
    public static boolean matchesPattern(byte cell, byte pattern, byte state) {
        return cell >= 0 && state >= pattern;
    }

    // read as actionOrder.screen from Cursor2.getMoveCost: the frame of the battle screen.
    public static ActionOrder actionOrder = new ActionOrder();

    // called as getCost(kind, view.battleUnits) from Cursor2.getMoveCost: a battle move costs what
    // the first unit of the selected kind costs (a span's cost, 1 unless set) in the battle's units.
    public static int getCost(byte kind, UnitSet units) {
        Walker walker = new Walker(units);
        while (hasNext(walker)) {
            Span unit = (Span) next(walker);
            if (unit.isUnit() && ((Region) unit).typeId == kind) {
                return unit.cost;
            }
        }
        return 1;
    }

    // called as scale(x, y) from layoutButtons: the two values as a pair (decodeRange reads the
    // pair, the width reads take entry 0).
    public static short[] scale(short x, short y) {
        short[] pair = new short[2];
        pair[0] = x;
        pair[1] = y;
        return pair;
    }

    // called as getRange(-1, -1) from clearSlots: the range from first to last as a pair, the
    // form scale gives (-1, -1: no range).
    public static short[] getRange(short first, short last) {
        return scale(first, last);
    }

    // called as setBytes(font, panel.bitmap) from the submenu load: the bitmap's title takes a
    // copy of the font's text (setBytes(byte[], int, int, Font) with the text up to its zero).
    public static final void setBytes(Font text, Bitmap2 bitmap) {
        if (bitmap.title == null) {
            bitmap.title = new Font('\0');
        }
        setBytes(text.bytes, 0, ByteText.length(text.bytes), bitmap.title);
    }

    // called as dispose(zone, lists) from Battle, after unlink took the zone out of the lists:
    // the zone lets go of what ties it to the battle (its configuration under both names and the
    // session), and the lists stop pointing at it.
    public static void dispose(Rect zone, Buffer lists) {
        zone.grid = null;
        zone.cells = null;
        zone.session = null;
        if (lists.target == zone) {
            lists.target = null;
        }
        if (lists.handle == zone) {
            lists.handle = null;
        }
    }

    // called as releaseCell(side.cells[0].id) from setClampedValue: the cached library node whose
    // cell has that id gives back one reference (releaseRef; at zero its context is cleared).
    public static void releaseCell(short id) {
        Transaction[] entries = ActionProcessor.getBufferB().nodeCache;
        for (int i = 0; i < entries.length; i++) {
            Transaction entry = entries[i];
            if (entry != null && entry.cell != null && entry.cell.id == id) {
                ActionProcessor.releaseRef(entry);
                return;
            }
        }
    }

    // The layer state setActiveLayer switches: its mode is the active layer.
    public static CityState layerState = new CityState(0);

    // called as setMode(i, false, layerState) from setActiveLayer: the layer state takes the mode
    // and is marked changed; unless quiet, the screen it shows is drawn again (refreshLayer).
    public static void setMode(int mode, boolean quiet, CityState layer) {
        layer.mode = (byte) mode;
        layer.changed = true;
        if (!quiet) {
            ActionProcessor.refreshLayer(layer);
        }
    }

    // called as getTile(column, row, ground) from refreshArea: the cell (x, y) of the ground layer
    // as a tile (its value the type, the current battle's configuration the config), null where
    // the layer is empty or no region of the battle stands there.
    public static Tile getTile(int x, int y, Layer ground) {
        short value = ground.cellAt(x, y);
        Config config = currentBattleConfig();
        if (value == 0 || config == null || !(findCell(x, y, config) instanceof Region)) {
            return null;
        }
        Tile tile = new Tile(0);
        tile.type = value;
        tile.count = 1;
        tile.config = config;
        return tile;
    }

    // called as getRegion(column, row, tile) from refreshArea: the region standing on (x, y) in
    // the tile's configuration (getTile only gives tiles that have one).
    public static Region getRegion(int x, int y, Tile tile) {
        Entry entry = findCell(x, y, tile.config);
        return entry instanceof Region ? (Region) entry : null;
    }

    // called as getCurrentLayer(menu) from updateBounds: the list's first item, the one whose near
    // edge fillShorts measures from the view's near edge.
    public static Block getCurrentLayer(GameMenu menu) {
        return menu.items[0];
    }

    // called as getTileCount(menu) from updateBounds: the list's last item (itemCount - 1), the
    // one whose far edge fillShorts measures past the view's far edge.
    public static Block getTileCount(GameMenu menu) {
        return menu.items[menu.itemCount - 1];
    }

    // called as fillShorts(counts, item, fromEnd, menu.surface) from updateBounds: where the item
    // stands in the surface's view (getOffset); all four counts 0 means the list fits exactly and
    // its arrows are turned off.
    public static void fillShorts(short[] counts, Block item, boolean fromEnd, Entity surface) {
        getOffset(counts, item, fromEnd, surface);
    }

    // called as writeLevelMap(2, script.levelMap) and writeLevelMap(1, ...) from beginMove: a move
    // that begins saves the session (type 2) and the move slots (type 1), as writeCityState writes
    // those types into the settings page's first save file; a script whose level map is not
    // loaded, or a page without save files, has nothing to save yet.
    public static void writeLevelMap(int type, byte[] map) {
        CityState page = ActionProcessor.getPageA();
        if (map != null && page.saveFiles != null && page.saveFiles[0] != null) {
            writeCityState(type, page);
        }
    }

    // called as evaluateOrigin(getRoute().origin) from refreshBounds: the header (menu entry) of
    // the route the player came from, which the resized scene shows again; null without one.
    public static Widget evaluateOrigin(Route origin) {
        if (origin == null) {
            return null;
        }
        return origin.header;
    }

    // called as attachTo(false, false, widget, scene) from refreshBounds: adds the widget to the
    // scene as notifyAll adds a container: to the first and second layer when asked, and always
    // to the overlay. A null widget (no origin) adds nothing.
    public static void attachTo(boolean first, boolean second, Widget widget, Scene scene) {
        if (widget == null) {
            return;
        }
        if (first && scene.layers != null && scene.layers[0] != null) {
            scene.layers[0].add(widget);
        }
        if (second && scene.layers != null && scene.layers[1] != null) {
            scene.layers[1].add(widget);
        }
        if (scene.overlay != null) {
            scene.overlay.add(widget);
        }
    }

    // called as getPlayerFrame().count from canBeUsed (ActionProcessor's key handling, drawTileArea): the
    // player's move in progress, the session move the city save writes (writeCityState type 1);
    // while its count runs the cursor is not steered by keys nor drawn. GUESS from the name.
    public static Move getPlayerFrame() {
        return gameState.currentScreen.script.session.move;
    }

    // called as isBlockedBy(pursuit.source, gameState.currentScreen.map) from the pointer handling of a
    // dragged menu (event -117): the element the drag started on lies inside the scene's map node
    // (the map takes the pointer, so the press is released and the scroll clamped). GUESS: map
    // is a Block (asked widgets for GameMenu.map).
    public static boolean isBlockedBy(Block source, Block map) {
        return source != null && map != null && contains(source, map);
    }

    // called as isPursuitBlocked(pursuit, gameState.currentScreen.map) from the same handler: a drag whose
    // pressed element lies inside the scene's map node does not pass its command on.
    public static boolean isPursuitBlocked(Pursuit pursuit, Block map) {
        return isBlockedBy(pursuit.source, map);
    }

    // called as isFilledOrFalse(event, pane.cursorPos / pane.softKey) from the game-input key
    // handling: a pane cursor whose content is loaded (isFilled) takes the key when
    // it accepts it (without handling it yet: the press path, tryAcquireSlot, takes it); a cursor
    // that is not filled gives false.
    public static boolean isFilledOrFalse(int event, Widget widget) {
        return widget != null && isFilled(widget) && widget.acquire(false, event);
    }

    // called as getBufferFill(com0.subMenu) from the control stages (buttons laid out when
    // over 75): how full the submenu's block list is, in percent of its capacity.
    public static int getBufferFill(GameMenu menu) {
        if (menu == null || menu.capacity <= 0) {
            return 0;
        }
        return menu.count * 100 / menu.capacity;
    }

    // called as selectPanel(script.panelData.entries[0]) from handleEvent(-82), as a new board
    // state is built: the page's first channel stops (as flushQueue flushes it).
    public static void selectPanel(PageEntry entry) {
        if (entry != null && entry.handle != null) {
            flush(entry.handle);
        }
    }

    // called as setPlayerState(0, panelData) and setPlayerState(1, panelData) from
    // handleEvent(-76), which exitGame sends after writing the city section (2): section type of
    // the page's first save file is written (writeCityState: 0 the settings, 1 the move slots) and
    // the file kept (persistCity writes the changed sections).
    public static void setPlayerState(int type, CityState page) {
        writeCityState(type, page);
        persistCity(1, page.saveFiles[0]);
    }

    // called as getSizeOrOne(rightPane.canvas) from dispatchAction (11) for a tool bar (kind 1),
    // 0 sending the screen to mode 2: the number of tools the bar holds; a widget that is no
    // tool bar stands for one item.
    public static int getSizeOrOne(Widget widget) {
        if (ActionProcessor.getKind(widget) == 1) {
            return widget.count();
        }
        return 1;
    }

    // called as cellAt(index, length, table) from isValidMove: the area (zone) that
    // covers map cell x, y of the table, as lookupArea finds it; null for a free cell.
    public static Rect cellAt(int x, int y, Table table) {
        return lookupArea(x, y, table);
    }

    // called as isOpen(area, x, y, table) from isValidMove: a move may go to cell x, y when the
    // cell lies on the 168 x 112 map the table indexes and the area there, if any, is not full
    // yet (isInRectState); a free cell on the map is open.
    public static boolean isOpen(Rect area, int x, int y, Table table) {
        if (x < 0 || y < 0 || x >= 168 || y >= 112 || table.index == null
                || GameHelper.cellIndex(x, y) >= table.index.length) {
            return false;
        }
        return area == null || !isInRectState(area);
    }

    // called as GameCore.isFree(cursor.height + rowDelta, cursor.width + colDelta, radius,
    // generator) from advanceCursor: the cursor (a square of size cells; height is its
    // row, width its column) fits at row, column when every cell it would cover is open ground a
    // cursor can step on (canEnter with a move cost of 1).
    public static boolean isFree(int row, int column, int size, DungeonGenerator generator) {
        int n = size > 0 ? size : 1;
        for (int dx = 0; dx < n; dx++) {
            for (int dy = 0; dy < n; dy++) {
                if (!canEnter(column + dx, row + dy, 1, generator)) {
                    return false;
                }
            }
        }
        return true;
    }

    // called as GameCore.loadResource(iterator.node) from countVisible, paired with
    // hasMore(iterator.node): the walker's next value (the next sprite of the world's list).
    public static Object loadResource(Walker walker) {
        return nextValue(walker);
    }

    // called as isFlaggedTile from the save's 56 x 56 bit map: the tile's own flag bit (0x2000,
    // as setCellFlag sets it).
    public static boolean isFlaggedTile(int tile) {
        return (tile & 0x2000) != 0;
    }

    // called as resetBattle from loadBoardState before the save's nodes are created again: the
    // world's span lists and the building grid (list and position table) are emptied.
    public static void resetBattle(Battle battle) {
        World world = battle.world;
        clearSpans(world.spans);
        clearSpans(world.cells);
        clearSpans(world.sprites);
        if (battle.buildings != null) {
            clearSpans(battle.buildings.spans);
            HashTable table = battle.buildings.index;
            for (int i = 0; i < table.buckets.length; i++) {
                table.buckets[i] = null;
            }
            table.count = 0;
        }
    }

    private static void clearSpans(SpanList list) {
        if (list != null) {
            list.head = null;
            list.tail = null;
            list.size = 0;
        }
    }

    // called as measureWidth from the line breaking of a text box: the height of one line, the
    // font's glyph height (header byte 1) plus its line gap (header byte 2, which the caller takes
    // off once after the last line).
    public static int measureWidth(Cursor3 cursor) {
        return lineHeight(cursor.font);
    }

    // called as itemHeight from the text pane layout: the height of one text row of the box.
    public static short itemHeight(TextBox box) {
        return (short) lineHeight(box.font);
    }

    private static int lineHeight(Message font) {
        byte[] metrics = font.table.metrics != null ? font.table.metrics : font.table.header;
        return metrics[1] + metrics[2];
    }

    // called as getAreaCost from findPath: the highest cost on the route from the cell back through
    // its parents (the amount added to every one of them must keep it at 8000 or below).
    public static int getAreaCost(TileGrid grid, Cell cell) {
        int highest = 0;
        for (Cell c = cell; c != null; c = c.parent) {
            if (c.cost > highest) {
                highest = c.cost;
            }
        }
        return highest;
    }

    // called as occupantAt from findPath: the span covering board cell (x, y) of the grid.
    public static Span occupantAt(int x, int y, SpanGrid grid) {
        return findSpan(x, y, grid);
    }

    // called as resetPanel from arrangeSlots after drawAllTriples: the three level markers are
    // hidden as well, before the slots are shown again.
    public static void resetPanel(Bitmap2 panel) {
        for (int k = 0; k < 3; k++) {
            if (panel.secondaryNodes != null && panel.secondaryNodes[k] != null) {
                ActionProcessor.setNodeEnabled(false, panel.secondaryNodes[k]);
            }
        }
    }

    // called as clearPanel from addPanel after drawPanel: the panel's item lists start empty.
    public static void clearPanel(Bitmap2 panel) {
        ItemList[] lists = { panel.primary, panel.secondary, panel.log };
        for (int i = 0; i < lists.length; i++) {
            if (lists[i] != null) {
                lists[i].items.removeAllElements();
                lists[i].ready = false;
            }
        }
    }

    // called as decodeByte from drawText: the character code the font's map is keyed by; the text
    // bytes are the codes themselves (measureText looks them up unchanged).
    public static byte decodeByte(byte c) {
        return c;
    }

    // called as kerningIndex from drawText: the row of the font's kerning pairs for the two
    // glyphs, -1 when there is none.
    public static int kerningIndex(short first, short second, Table table) {
        return indexOf(first, second, table);
    }

    // called as startTimer from updateSprite: a shown sprite's timer counts from 0 again.
    public static void startTimer(Sprite sprite) {
        if (sprite.timer < 0) {
            sprite.timer = 0;
        }
    }

    // called as stopTimer from updateSprite: a hidden sprite's timer stops (-1); a shown one keeps
    // running.
    public static void stopTimer(Sprite sprite) {
        if (!sprite.active) {
            sprite.timer = -1;
        }
    }

    // called as endPursuit from setPaused: a scroll too short to ramp stops at once: its channel
    // no longer moves and it holds nothing.
    public static void endPursuit(Pursuit pursuit) {
        Mixer channel = pursuit.channel;
        if (channel != null) {
            channel.direction = 0;
            channel.speed = 0;
            channel.rate = 0;
        }
        pursuit.held = null;
        pursuit.step = 0;
    }

    // called as toKindCode from isComplete: the mask bit of kind (resource) index j in a move's
    // mask/value pairs, the bit isSatisfied(1, j, move) checks (getResourceCode).
    public static int toKindCode(byte index) {
        return getResourceCode(index);
    }

    // called as hasKind from isComplete: the move has a mask/value pair for the kind's bit.
    public static boolean hasKind(int code, Move move) {
        return ActionProcessor.getMoveValue(code, move) != -127;
    }

    // called as hasFlag(2 / 4 / 8, target) from isComplete: the move has a mask/value pair for
    // the flag bit (canPerform).
    public static boolean hasFlag(byte flag, Move move) {
        return canPerform(flag, move);
    }

    // called as order(batch, rooms) from the save writer: the queue's values are put in the
    // comparer's order (a stable insertion sort; the nodes stay, their values move).
    public static void order(Comparer comparer, Queue queue) {
        int count = 0;
        for (Node node = queue.head; node != null; node = node.next) {
            count++;
        }
        Object[] values = new Object[count];
        int n = 0;
        for (Node node = queue.head; node != null; node = node.next) {
            Object value = node.value;
            int i = n++;
            while (i > 0 && comparer.compare(values[i - 1], value) > 0) {
                values[i] = values[i - 1];
                i--;
            }
            values[i] = value;
        }
        n = 0;
        for (Node node = queue.head; node != null; node = node.next) {
            node.value = values[n++];
        }
    }

    // called as updateSprite(true, screen.controller) from enterScreen: the screen's controller
    // is switched on (off with false).
    public static void updateSprite(boolean flag, Controller controller) {
        setControllerActive(flag, controller);
    }

    // The statuses waiting to be taken over by a move (fetchStatus).
    private static IntStack statusStack;

    // called as fetchStatus from refreshTimer: the stack of waiting statuses (empty at first).
    public static IntStack fetchStatus() {
        if (statusStack == null) {
            statusStack = new IntStack(8);
        }
        return statusStack;
    }

    // called as resetSlots from updateSprite: the block's slots (its children) are no longer
    // selected or marked, and it is drawn again.
    public static void resetSlots(Block target) {
        if (target == null) {
            return;
        }
        if (target instanceof Container) {
            for (Block child = ((Container) target).head; child != null; child = child.next) {
                child.selected = false;
                child.marked = false;
            }
        }
        target.dirty = true;
    }

    // The building table of the battle the current menu runs (findCell's config), null without one.
    public static Config currentBattleConfig() {
        Battle battle = gameState.currentScreen.script.context.battle;
        return battle != null ? battle.config : null;
    }

    // called as getSpan from isSpanActive: the entry covering cell (x, y) of the current battle's
    // map (null when none is there).
    public static Span getSpan(int x, int y, Block block) {
        Config config = currentBattleConfig();
        return config != null ? findCell(x, y, config) : null;
    }

    // called as getRegion from getCellAt: the region of kind b covering cell (x, y) of the
    // current battle's map, null when the cell holds none of that kind.
    public static Region getRegion(byte b, int x, int y, Overlay overlay) {
        Config config = currentBattleConfig();
        Entry entry = config != null ? findCell(x, y, config) : null;
        if (entry instanceof Region && ((Region) entry).type == b) {
            return (Region) entry;
        }
        return null;
    }

    // called as isPassableCell(x, y + 1) from updateEdgeTile: the wall runs on above the cell: the
    // cell is off the 56 x 56 board or under the panel (the same test the generator makes when it
    // first places the walls).
    public static boolean isPassableCell(int x, int y) {
        return !ActionProcessor.isInRegion(x, y, 1, 1) || ActionProcessor.isInPanelArea(x, y);
    }

    // called as scaledValue(1, 100, stats) from isBelow: the stats' count as a share of their
    // total, in units of part / whole (percent for 1 / 100); 0 without a total.
    public static int scaledValue(short part, short whole, Stats stats) {
        if (stats.total == 0 || part == 0) {
            return 0;
        }
        return stats.count * whole / (stats.total * part);
    }

    // called as createSimpleBuilding from createBuilding: a new building, not yet shown (no
    // scene or transition until initBuilding places it).
    public static Building createSimpleBuilding(int id, Context context) {
        return new Building();
    }

    // called as setBuildingPart from initBuilding: the building's transition block is placed at
    // (x, y) (made when it has none).
    public static void setBuildingPart(int x, int y, Building building) {
        if (building.transition == null) {
            building.transition = new Block();
        }
        building.transition.moveTo(x, y);
    }

    // called as setupTransition from resetBuildingView after the transition was detached: it
    // ends hidden and no longer marked, and the building's scene is drawn again.
    public static void setupTransition(Block transition, Building building) {
        transition.visible = false;
        transition.marked = false;
        if (building.scene != null) {
            refreshScreen(building.scene);
        }
    }

    // called as getRootBlock / getTailBlock from computeFrameCost: the first and the last box of
    // the frame's content.
    public static Box getRootBlock(Frame frame) {
        return (Box) frame.content.head;
    }

    public static Box getTailBlock(Frame frame) {
        return (Box) frame.content.tail;
    }

    // called as setupFrame / finishState / setupFrameB from finishFrame: the frame lays its
    // content out, is drawn again, and a vertical frame measures its row offsets.
    public static void setupFrame(Frame frame) {
        frame.recalculate();
    }

    public static void finishState(Frame frame) {
        frame.dirty = true;
    }

    public static void setupFrameB(Frame frame) {
        frame.measureOffsets();
    }

    // called as clearSprite(null, session) from releaseScreen after updateSprite(false, ..): the
    // notifier's extra node is attached to the given parent (null: taken off the screen).
    public static void clearSprite(Entity parent, Notifier notifier) {
        if (notifier.extra != null) {
            notifier.extra.attach(parent);
        }
    }

    // called as getPhaseOffset / getForwardOffset from updateScrollArrows: the index of the item
    // at the panel's back end and at its forward end (phase counts the items; a reversed panel
    // runs from its last item back).
    public static int getPhaseOffset(Panel panel) {
        return panel.reversed ? panel.phase - 1 : 0;
    }

    public static int getForwardOffset(Panel panel) {
        return panel.reversed ? 0 : panel.phase - 1;
    }

    // called as isOpenAt from fillRegion: the world's cell (x, y) still holds a count (clearTile
    // empties it).
    public static boolean isOpenAt(int x, int y, World world) {
        return world.grid != null && ActionProcessor.getCellByIndex(x, y, world.grid).count != 0;
    }

    // called as initChild from tryAdvance: the screen's nodes are shown and its list focused
    // (prepare), before the lock is released.
    public static void initChild(GameScreen screen) {
        prepare(screen);
    }

    // called as isMovingEntity from initCityScene and initLayout: the scene is one of the game
    // screens (ids 7..38) that show a status panel over a body read from their layout.
    public static boolean isMovingEntity(Scene scene) {
        return scene.screenId >= 7 && scene.screenId <= 38;
    }

    // called as Engine.prepareScene from initLayout: the scene's layout resource is opened (and
    // its status panel and bar set up) before its entries are read.
    public static void prepareScene(Scene scene) {
        initCityScene(scene);
    }

    // called as flagValue from copyFlags: the mask bit of per-index flag i (1 << i; index 11 is
    // 2048 and 12 is 4096, the two flags copyFlags tests by value).
    public static int flagValue(byte index) {
        return 1 << index;
    }

    // called as boundsHeight from updateFlags: the height a vertical list keeps free for its up
    // and down arrows.
    public static short boundsHeight(MenuList menu) {
        int height = 0;
        if (menu.upArrow != null) {
            height += menu.upArrow.height;
        }
        if (menu.downArrow != null) {
            height += menu.downArrow.height;
        }
        return (short) height;
    }

    // called as Engine.resolveCode from placeCity: the layer of the player's state that holds the
    // city kind (level + 2) in the given variant: the index of the region of that type id and
    // value, else the kind itself.
    public static byte resolveCode(int kind, int variant, PlayerState state) {
        if (state.layers != null) {
            for (int i = 0; i < state.layers.length; i++) {
                Region layer = state.layers[i];
                if (layer != null && layer.typeId == kind && layer.value == variant) {
                    return (byte) i;
                }
            }
        }
        return (byte) kind;
    }

    // called as Engine.addToTotal from placeCity: the amount is added to the route's cost total.
    public static void addToTotal(int amount, CostTotals totals) {
        totals.total += amount;
    }

    // called as hasSpecialEffect from scaleByLayer: the player's active action is on and linked
    // to a move whose bonus it may override.
    public static boolean hasSpecialEffect(Action action) {
        return action != null && action.active && action.linked != null;
    }

    // called as Engine.isCharged from scaleByLayer: the move was charged: its source was active
    // when its flags were copied (flag bit 2, copyFlags).
    public static boolean isCharged(Action move) {
        return (move.flags & 2) != 0;
    }

    // called as fillRegionCells from createNode: a new region claims the size x size cells whose
    // bottom-right corner is (x, y) (as markRange covers a region) in the grid: one more mark on
    // each; with clear the marks are removed.
    public static void fillRegionCells(short x, short y, int size, boolean clear, Grid grid) {
        if (grid.cells == null) {
            return;
        }
        for (int col = x - size + 1; col <= x; col++) {
            for (int row = y - size + 1; row <= y; row++) {
                int index = ActionProcessor.cellIndex(col, row);
                if (index >= 0 && index < grid.cells.length && grid.cells[index] != null) {
                    if (clear) {
                        grid.cells[index].count = 0;
                    } else {
                        grid.cells[index].count++;
                    }
                }
            }
        }
    }

    // called as measureOffset from updateScrollArrows: where item index of the owner's list lies
    // against the owner's visible area: out[0] its top in the content, out[1] (back, forward
    // false) how far its top is above the area (negative: cut off), or (forward) how far its
    // bottom reaches below the area (positive: cut off).
    public static void measureOffset(short[] out, int index, boolean forward, Entity owner) {
        Block item = owner.head;
        for (int i = 0; i < index && item != null; i++) {
            item = item.next;
        }
        if (item == null) {
            out[0] = 0;
            out[1] = 0;
            return;
        }
        int top = item.y - owner.offsetY;
        out[0] = item.y;
        out[1] = (short) (forward ? top + item.height - owner.height : top);
    }

    // called as isAreaClear2 from canPlace and isClear: the size x size square ending at (x, y)
    // lies on the board (isAreaClear) and every tile in it is plain ground (tile kind 0x75, the
    // generator's open tile).
    public static boolean isAreaClear2(int x, int y, int size, DungeonGenerator map) {
        if (!isAreaClear(x, y, size, map)) {
            return false;
        }
        for (int j = y - size + 1; j <= y; j++) {
            for (int i = x - size + 1; i <= x; i++) {
                if ((getTileAt(i, j, map) & 0xFF00) != 0x7500) {
                    return false;
                }
            }
        }
        return true;
    }

    // called as Engine.initWidget from layoutStack: the panel's background starts in its loaded
    // state (no focus, no pressed look) and is laid out again.
    public static void initWidget(Widget widget) {
        widget.reset();
        widget.updateBounds();
    }

    // called as isBlockingCode from the path placement: the tile is a wall (kind 0x35, which the
    // generator puts on the board's edges), where no step is marked placed.
    public static boolean isBlockingCode(short tile) {
        return (tile & 0xFF00) == 0x3500;
    }

    // called as placeStep from the path placement: the step's pattern code goes to the counter's
    // cell (x, y) as its tile type; markPlaced has the tile placed there even when it is no dead
    // end (the counter's roofed flag, which ActionProcessor.placeTile reads next).
    public static void placeStep(short code, int x, int y, boolean markPlaced, Counter counter) {
        counter.x = x;
        counter.y = y;
        counter.tileType = code;
        counter.roofed = markPlaced;
    }

    // called as applySlot from processEntry: the cursor moves to cell (x, y) with the item's first
    // step as its tile type (-1 without one) and the given side.
    public static void applySlot(Step[] slots, int x, int y, boolean flipped, Counter cursor) {
        cursor.x = x;
        cursor.y = y;
        cursor.flipped = flipped;
        cursor.tileType = slots != null && slots.length > 0 && slots[0] != null ? slots[0].code : -1;
    }

    // called as commitBuffer from processEntry: the amount not yet pending counts as used.
    public static void commitBuffer(int length, Buffer2 buffer) {
        buffer.used += length;
    }

    // called as isSupported from createNode: the node's size x size square ending at its cell lies
    // on the 56 x 56 board (a node off it is made blocked).
    public static boolean isSupported(MapObject region) {
        int size = region.size();
        return ActionProcessor.isInRegion(((MapEntity) region).x, ((MapEntity) region).y, size, size);
    }

    // Overloads of names CityFileWriter's own code calls with other argument types.

    // called as openRecord(storedState) from the save writer: the city section (2) of the state's
    // first save file from its start (pickSlot), whose bytes 4961 on the stats are written into.
    public static Mode openRecord(CityState state) {
        return ActionProcessor.pickSlot(state);
    }

    // called as releaseResource(pursuit) from the pointer handling: what the scroller holds is let
    // go, as releaseResource(Selection) lets a selection's target go.
    public static void releaseResource(Pursuit pursuit) {
        if (pursuit.active && pursuit.held != null) {
            if (pursuit.held instanceof Element) {
                disposeElement(false, false, true, (Element) pursuit.held);
            }
            releaseTarget(null, -115, 0, pursuit.held);
            pursuit.held = null;
        }
    }

    // called as isNotSpecial(move) from dispatchCommand (7): the selected move is not in a special
    // state.
    public static boolean isNotSpecial(Move move) {
        return !ActionProcessor.isSpecialState(move);
    }

    // called as handleDefault(command) from dispatchCommand for the codes it does not list: such
    // a command sets no game mode here; it counts as handled when it is a kind of its own (a
    // subclass such as StageConfig, whose getKind differs from its code, sets its mode itself).
    public static boolean handleDefault(Command command) {
        return command.getKind() != (byte) command.code;
    }

    // called as scrollTo(index, false, menu) from layoutRow: entry index of the laid-out list is
    // selected (with focus when asked) and scrolled into view.
    public static void scrollTo(int index, boolean focus, GameMenu menu) {
        selectItem(index, focus, menu);
        Block entry = listEntry(index, menu);
        if (entry != null && entry.parent != null) {
            scrollIntoView(entry, true, entry.parent);
        }
    }

    // called as drawText(text, panel) from addPanel (mode 4): the panel shows the text as its
    // caption.
    public static void drawText(Font text, Bitmap2 panel) {
        panel.caption = text;
        ActionProcessor.updateBounds(panel);
    }

    // called as drawPanel(item 0, panel) / layoutEntry(item 1, panel) from addPanel (mode 5): the
    // panel's title and caption texts.
    public static void drawPanel(Font title, Bitmap2 panel) {
        panel.title = title;
        ActionProcessor.updateBounds(panel);
    }

    public static void layoutEntry(Font caption, Bitmap2 panel) {
        panel.caption = caption;
        ActionProcessor.updateBounds(panel);
    }

    // called as layoutEntry(width, panel) from drawPanel: the panel takes the width it is laid out
    // for.
    public static void layoutEntry(short width, Bitmap2 panel) {
        ActionProcessor.setNodeValues(width, panel.height, panel);
    }

    // called as isInRect(tile) from processEntry: the tile belongs to a region (kind 0x2A, the
    // tiles fillRegion lays).
    public static boolean isInRect(short tile) {
        return (tile & 0xFF00) == 0x2A00;
    }

    // called as attachHandler(text, container, 40, 2, 1000, frame) from layoutStack: the text
    // scrolls as a marquee in the frame (initScrollMenu).
    public static void attachHandler(Block content, Block box, int speed, int mode, int period, GameMenu mover) {
        initScrollMenu(content, box, speed, mode, period, mover);
    }

    // called as nodeAt(walker) from removeNode: the walker steps on (index is the node it returns
    // next, node the one it returned) and gives that node's value, null at the end.
    public static Object nodeAt(Walker walker) {
        Node node = walker.index;
        walker.node = node;
        walker.current = node;
        walker.index = node != null ? node.next : null;
        walker.next = walker.index;
        return node != null ? node.value : null;
    }

    // called as isClear(region) from findPlaceable: the region is neither blocked nor hidden.
    public static boolean isClear(Region region) {
        return !region.blocked && !region.isHidden();
    }

    // called as indexOf(col, row, grid) from findPath: the slot of cell (col, row) in the grid's
    // cells: column by column for a network grid (as TileGrid fills them), else the 168-wide map
    // index.
    public static int indexOf(int col, int row, Grid grid) {
        if (grid instanceof TileGrid) {
            return col * ((TileGrid) grid).rows + row;
        }
        return ActionProcessor.cellIndex(col, row);
    }

    // called as drawAt with int arguments from drawRegionTile.
    public static void drawAt(int x, int y, int width, int height, PolyData data) {
        drawAt((short) x, (short) y, (short) width, (short) height, data);
    }

    // called as unlink(node, list) from sortList: the node leaves the sorted list.
    public static void unlink(Node node, SortedList list) {
        if (node.previous != null) {
            node.previous.next = node.next;
        }
        if (node.next != null) {
            node.next.previous = node.previous;
        }
        node.previous = null;
        node.next = null;
        list.size--;
    }

    // called as isEitherLoaded(move) from queueRequest: the move's resource has loaded.
    public static boolean isEitherLoaded(Move move) {
        return move.transaction != null && ActionProcessor.hasLoadedData(move.transaction);
    }

    // called as isPassable(tile) from isDeadEnd: the tile is open ground (kind 0x75).
    public static boolean isPassable(int tile) {
        return (tile & 0xFF00) == 0x7500;
    }

    // called as isFlagSet(1, mode) with an int flag.
    public static boolean isFlagSet(int flag, Mode mode) {
        return ActionProcessor.isFlagSet((byte) flag, mode);
    }

    // called as findPlaceable(x, y, buffer) from tryPlace: the placeable zone at (x, y) of the
    // buffer (ActionProcessor.findPlaceableRect).
    public static Rect findPlaceable(int x, int y, Buffer buffer) {
        return ActionProcessor.findPlaceableRect(x, y, buffer);
    }

    // called as Engine.cellAt(x, y, layer.cells) from markRange: board cell (x, y) of the layer; a
    // cell off the 56 x 56 board counts as occupied (a new cell holding one occupant), so the
    // clearing along the bottom row stops at the board's edge.
    public static Cell cellAt(int x, int y, Cell[] cells) {
        if (!ActionProcessor.isInRegion(x, y, 1, 1)) {
            Cell edge = new Cell();
            edge.occupants = 1;
            return edge;
        }
        return cells[ActionProcessor.toIndex(x, y)];
    }

    // called as computeBase(idx, getConfig().counter) from updateScores: the base value of score
    // idx, the one the reference counter holds (0 for no score, idx -1).
    public static int computeBase(byte idx, Counter counter) {
        if (idx < 0 || counter == null || idx >= counter.values.length) {
            return 0;
        }
        return counter.values[idx];
    }

    // called as Engine.release(transaction) with a ResourceHandle from the number formatting: the
    // resource node is released (it is a ResourceFrame once io's chain is in).
    public static void release(ResourceHandle handle) {
        Object node = handle;
        if (node instanceof ResourceFrame) {
            release((ResourceFrame) node);
        }
    }

    // called as CityFileWriter.setActive(flag, secondary) from processTaskEvent, where the secondary
    // buffer is held as a DrawBuffer: it is the notifier getSecondaryBuffer returns.
    public static void setActive(boolean active, DrawBuffer buffer) {
        Object node = buffer;
        if (node instanceof Notifier) {
            setActive(active, (Notifier) node);
        }
    }

    // called as isCandidate from findMinCandidate: the value is also in the table's list key (so
    // the smallest value of list listIndex that is in list key is found; the loader adds a
    // placement's level to it).
    public static boolean isCandidate(byte value, byte key, RandomState state) {
        if (key < 0 || key >= state.lists.length || state.lists[key] == null) {
            return false;
        }
        Bytes list = state.lists[key];
        for (int i = 0; i < ActionProcessor.lengthOf(list); i++) {
            if ((byte) list.values[i] == value) {
                return true;
            }
        }
        return false;
    }

    // called as findPath(key, target, direct, state) from scoreCandidate and as applyScale (12, 13)
    // from arrangeSlots and classifyPiece: the score of group key for stat target, from the
    // group's entry in the table's slots (entries of three ints: the stat, its direct score, its
    // indirect score); 0 when the group has no entry for the stat.
    public static int findPath(byte key, int target, boolean direct, RandomState state) {
        if (key < 0 || key >= state.slots.length || state.slots[key] == null) {
            return 0;
        }
        int[] data = state.slots[key].data;
        for (int n = 0; n + 2 < data.length; n += 3) {
            if (data[n] == target) {
                return direct ? data[n + 1] : data[n + 2];
            }
        }
        return 0;
    }

    public static int applyScale(byte key, int target, boolean direct, RandomState state) {
        return findPath(key, target, direct, state);
    }

    // called as attribute(value, 19, false, tiles) from the save writer: the score of the value's
    // group for stat 19 in the primary table (findPath), the key list whose smallest shared value
    // is the group's base; the loader reads the same table (getPrimaryTable) to add the level back.
    public static int attribute(byte value, int stat, boolean direct, TileSet tiles) {
        return findPath(value, stat, direct, ActionProcessor.getPrimaryTable());
    }

    // called as groupBase(group, key, tiles) from the save writer: the smallest value of the
    // group's list that is also in list key (as the loader's minByteInList(low, high) finds it).
    public static byte groupBase(int group, byte key, TileSet tiles) {
        return findMinCandidate(key, (byte) group, ActionProcessor.getPrimaryTable());
    }

    // called as checkContext from handleSelection, after the selection was dispatched: a city
    // state the selection changed has its screen drawn again, once.
    public static void checkContext(CityState city) {
        if (city != null && city.changed) {
            city.changed = false;
            if (city.screen != null) {
                refreshScreen(city.screen);
            }
        }
    }

    // called as Engine.readEntry(index, pack) from the scene and status bar set-up and the number
    // formatting: value index of the loaded pack (-1: the next one), as nextOrIndexed reads a
    // script context.
    public static Object readEntry(int index, ResourcePack pack) {
        if (index == -1) {
            index = pack.cursor++;
        }
        return pack.values[index];
    }

    // called as readValue(type, false, context) with the pack a table is read from: the pack is
    // the script context being read.
    public static Object readValue(byte typeHint, boolean forceRead, ResourcePack pack) {
        return readValue(typeHint, forceRead, (ScriptContext) pack);
    }

    // called as Engine.resizeText with a TextBox from the text pane and status panel layout: the
    // box takes the size and lays its lines out again.
    public static void resizeText(short width, short height, TextBox text) {
        ActionProcessor.setSize(width, height, text);
        ActionProcessor.updateBounds(text);
        text.recalculate();
        ActionProcessor.updateBounds(text);
    }

    // called as Engine.drawRegion from drawSprite (unflipped frames): the image's region is drawn
    // at (x, y) of the surface shifted by its draw offset (the origin of the container drawn),
    // inside the clip of the pass (maxX/maxY origin, minX/minY size; the transform bits 16-18 of mask).
    public static void drawRegion(DrawTarget image, short x, short y, short srcX, short srcY, short width, short height, int mask, DrawSurface target) {
        if (target instanceof PolyData && image instanceof Image2 && ((Image2) image).image != null) {
            PolyData poly = (PolyData) target;
            poly.graphics.setClip(poly.maxX, poly.maxY, poly.minX, poly.minY);
            poly.graphics.drawRegion(((Image2) image).image, srcX, srcY, width, height, (mask & 458752) >>> 16, x + poly.offsetX, y + poly.offsetY, 20);
        }
    }

    // called as Engine.drawRegionClipped from drawSprite (flipped frames) with the surface it
    // draws on.
    public static void drawRegionClipped(DrawTarget image, short tileWidth, short tileHeight, short verticalOffset, short horizontalOffset, short drawOffsetX, short drawOffsetY, short width, short height, short tileLeft, short tileTop, short tileWidthParam, short tileHeightParam, int mode, DrawSurface target) {
        if (target instanceof PolyData) {
            ActionProcessor.drawRegionClipped(image, tileWidth, tileHeight, verticalOffset, horizontalOffset, drawOffsetX, drawOffsetY, width, height, tileLeft, tileTop, tileWidthParam, tileHeightParam, mode, (PolyData) target);
        }
    }

    // called as Engine.isIdle(task) from canInteract: no task, or one that is not running.
    public static boolean isIdle(Task task) {
        return task == null || task.finished || !task.active;
    }

    // called as isBlockedAt(x, y, rect) from findPlaceable: the cell is blocked in the zone's
    // mask (isCellBlocked).
    public static boolean isBlockedAt(int x, int y, Rect rect) {
        return isCellBlocked(x, y, rect);
    }

    // called as Engine.costOf(region) from createNode: the region's cost, its stat 2 (the stat
    // placeCity adds to the route's cost total for a city layer).
    public static int costOf(Region region) {
        return region.stats[2];
    }

    // called as findPlaceable(context.map, 1, x, y) from processEntry: the code of the tile at
    // (x, y), which names the route laid there.
    public static short findPlaceable(DungeonGenerator map, byte layer, int x, int y) {
        return tileCodeAt(x, y, map);
    }

    // called as findItemSlot from processEntry: the route of the context's sink that starts with
    // the tile code (ItemSlots.current, as the route table sets it); the context's own route
    // when none does.
    public static ItemSlots findItemSlot(short code, Context context) {
        Sink sink = context.sink;
        if (sink != null) {
            for (int i = 0; i < sink.size; i++) {
                Object item = sink.items[i];
                if (item instanceof ItemSlots && ((ItemSlots) item).current == code) {
                    return (ItemSlots) item;
                }
            }
        }
        return context.slots;
    }

    // called as Engine.applyBuffer(region, route.target.buffer) from createNode: the new node takes
    // the route buffer's counts (createNode then applies the modifier of each side whose count is
    // above 0).
    public static void applyBuffer(MapObject region, Buffer2 buffer) {
        if (buffer.counts == null) {
            return;
        }
        for (int i = 0; i < region.counts.length && i < buffer.counts.length; i++) {
            region.counts[i] = buffer.counts[i];
        }
    }

    // called as GameCore.drawFrame from ActionProcessor.computeOffset (glyphs of the text code):
    // frame index of the sheet is drawn at (x, y) of the target surface.
    public static void drawFrame(int index, RenderTarget target, short x, short y, short width, short height, boolean flipX, boolean flipY, Sheet sheet) {
        drawSprite(index, (DrawSurface) target, x, y, width, height, flipX, flipY, sheet);
    }

    // called as CityFileWriter.refreshBounds(control.area) from ActionProcessor's control stages:
    // the content the control's area shows is laid out again.
    public static void refreshBounds(Plan area) {
        if (area != null && area.content != null) {
            ActionProcessor.updateBounds(area.content);
        }
    }

    // called as Engine.clearCell with int coordinates from markRange.
    public static void clearCell(int x, int y, Cell[] cells) {
        clearCell((short) x, (short) y, cells);
    }

    // called as readStat(12, region) from isStatSet: the state byte of slot index, -127 when the
    // region has no such slot.
    public static int readStat(int index, Region2 region) {
        if (region.slotStates == null || index < 0 || index >= region.slotStates.length) {
            return -127;
        }
        return region.slotStates[index];
    }

    // called as slotIndex from append: an entry's slot in the queue is the row of its key pair in
    // the queue's sorted key table (as indexOf finds kerning pairs).
    public static int slotIndex(int keyA, int keyB, Table table) {
        return indexOf((short) keyA, (short) keyB, table);
    }

    // called as pointOf from arrangeSlots: the point a node at (x, y) is shown at, as the pair
    // placeAt takes.
    public static short[] pointOf(short x, short y) {
        short[] point = new short[2];
        point[0] = x;
        point[1] = y;
        return point;
    }

    // called as getTurnCount from isEventReady: the turns the task has counted so far.
    public static int getTurnCount(Task task) {
        return task.count;
    }

    // called as isDoneMove from setDirty: the controller's active move has finished its steps.
    public static boolean isDoneMove(Move move) {
        return move != null && move.ready;
    }

    // called as isMovePending from refreshSession: the move has changes not taken over yet.
    public static boolean isMovePending(Move move) {
        return move.dirty;
    }

    // called as getSeqKind from isSequenceActive: the kind the sequence's current mode stands for.
    public static int getSeqKind(SeqState seq) {
        return seq.mode;
    }

    // called as isEmptyTarget from setTarget: the cursor points at no span.
    public static boolean isEmptyTarget(Cursor2 cursor) {
        return cursor.target == null;
    }

    // called as findActive from resetTarget: the ready, idle span at cell (x, y).
    public static Span findActive(int x, int y) {
        return findActiveSpan(x, y);
    }

    // called as getStoreInfo from populateGroup: a new store entry for item id (its text the id
    // until fillStore copies the panel's text into it).
    public static StoreInfo getStoreInfo(int id, boolean create) {
        return new StoreInfo(new Font(id));
    }

    // called as countMatches from computeVolumeScale: the counter's value of the given kind.
    public static int countMatches(byte kind, Counter counter) {
        return counter.values[kind];
    }


    // called as isDisplayable from processKeyEvent: the palette sequence is shown while one of its
    // flags is on (isActive).
    public static boolean isDisplayable(SeqState sequence) {
        return isActive(sequence);
    }

    // called as resetRegionState from processKeyEvent (code 22): the region's timer and frame
    // start again and it is drawn anew.
    public static void resetRegionState(Region region) {
        region.timer = 0;
        region.frame = 0;
        region.changed = true;
    }

    // called as selectRightPane from processKeyEvent: the selected tab of the right pane takes the
    // focus (selectLeftPane's twin).
    public static void selectRightPane(boolean focus, GameScreen screen) {
        Pane pane = screen.rightPane.pane;
        Button tab = pane.tabs[pane.selectedTab()];
        if (tab != null) {
            tab.setFocused(focus);
        }
    }

    // called as setActive from processTaskEvent (kind 3): the secondary buffer's parts are shown or
    // hidden (updateSprite's notifier branch, written out: that name is overloaded).
    public static void setActive(boolean active, Notifier notifier) {
        if (notifier.state != 3) {
            for (int index = 0; index < 2; ++index) {
                ActionProcessor.setEnabled(active, notifier.parts[index]);
            }
            ActionProcessor.setNodeEnabled(active, notifier.extra);
        } else {
            Block block = (Frame) ActionProcessor.nodeAt(0, notifier.data.target);
            if (active) {
                block.attach((Panel) gameState.currentScreen);
            } else {
                block.attach((Entity) null);
            }
        }
    }

    // called as setActive from configureOutput: the slot's soft-key command is enabled or not.
    public static void setActive(boolean active, Slot slot) {
        setFlag(active, slot.content);
    }

    // called as GameCore.setActive from stop: the screen's controller runs again or stops.
    public static void setActive(boolean active, Controller controller) {
        setControllerActive(active, controller);
    }

    // called as setFocus from dispatchAction (1): the right pane takes input or not, and the
    // controller is paused while the screen is not active (setPaused's twin for the left pane).
    public static void setFocus(boolean focus, GameScreen screen) {
        ActionProcessor.setPaneActive(focus, screen.rightPane);
        ActionProcessor.silence(screen);
    }

    // called as GameCore.refreshView from silence: the info panel's nodes are drawn again.
    public static void refreshView(InfoPanel panel) {
        if (panel.caption != null) {
            ActionProcessor.updateBounds(panel.caption);
        }
        for (int i = 0; i < panel.groups.length; i++) {
            if (panel.groups[i] != null) {
                ActionProcessor.updateBounds(panel.groups[i]);
            }
        }
    }

    // called as clearEntityView from dispatchAction (1, 4) and stop: the info panel of the
    // screen's controller shows no entity (no page, no hover) and is drawn again.
    public static void clearEntityView(GameScreen screen) {
        InfoPanel info = screen.controller.info;
        info.page = -1;
        info.hover = -1;
        refreshView(info);
    }

    // called as getValue and getRow from placeWindow: the map position of the corner of cell
    // (column, row) in the isometric view drawTileArea uses (x: 8 per column, -8 per row; y: 4
    // for each).
    public static int getValue(int column, int row) {
        return (column << 3) - (row << 3);
    }

    public static int getRow(int column, int row) {
        return (column << 2) + (row << 2);
    }

    // called as removeCursor from placeWindow: the window cursor has reached its place; it stops
    // following and is not moved again.
    public static void removeCursor(Cursor cursor) {
        cursor.enabled = false;
        cursor.count = 0;
        cursor.dirty = true;
    }

    // Whether a value list holds a nonzero value among its count entries (hasSubEntry: the parent
    // actor still carries values).
    public static boolean hasActiveValues(IntList list) {
        int[] values = list.values != null ? list.values : list.data;
        if (values == null) {
            return false;
        }
        int count = list.count < values.length ? list.count : values.length;
        for (int i = 0; i < count; i++) {
            if (values[i] != 0) {
                return true;
            }
        }
        return false;
    }

    // The global state's pool of control slots, made on first use (as getOptions and getSingleton
    // make theirs).
    public static Pool getPool() {
        if (gameState.pool == null) {
            gameState.pool = new Pool();
        }
        return gameState.pool;
    }

    // The hint dialog of a screen is dismissed: it leaves the screen's task list (removeFromList).
    public static void detach(Dialog dialog, GameScreen screen) {
        removeFromList(dialog, screen);
    }

    // A random index into an offset table's values (0 .. length - 1, randomInRange).
    public static int randomInRange(OffsetTable table) {
        return ActionProcessor.randomInRange(0, table.values.length - 1);
    }

    // A node goes to x, y in its parent (setPosition; the old and new areas are redrawn).
    public static void setOffset(short x, short y, Block node) {
        ActionProcessor.setPosition(x, y, node);
    }

    // called as isRouteOpen from dispatchOpcode (-77): the route is valid and running, so the
    // screen it shows may be refreshed.
    public static boolean isRouteOpen(Route route) {
        return route.valid && route.active;
    }

    // called as flushPending from dispatchOpcode (-37, -38) before the game leaves for the browser:
    // the two city saves are written (persistCity writes only the changed sections).
    public static void flushPending() {
        CityState city = gameState.currentScreen.script.cityState;
        if (city == null || city.saveFiles == null) {
            return;
        }
        for (int i = 0; i < city.saveFiles.length; i++) {
            if (city.saveFiles[i] != null) {
                persistCity(1, city.saveFiles[i]);
            }
        }
    }

    // called as checkMove from applyActionCode: the owner of the current move (state 2) may keep
    // it while it is ready and active; otherwise the move is reset.
    public static boolean checkMove(Move owner) {
        return owner.active && owner.ready;
    }

    // called as resetMove from applyActionCode and clearCounters: the move stops (active as given)
    // and starts over: no state, no count, no timer, nothing pending to redraw.
    public static void resetMove(boolean active, Move move) {
        move.active = active;
        move.state = 0;
        move.count = 0;
        move.timer = 0;
        move.dirty = false;
    }

    public static void resetMove(Move move) {
        resetMove(false, move);
    }

    // called as canPerform from isActionAllowed: command kind cmd (the bits 1, 2, 4, 8) is one the
    // move has a mask/value pair for (getMoveValue: -127 when none).
    public static boolean canPerform(byte cmd, Move move) {
        return ActionProcessor.getMoveValue(cmd, move) != -127;
    }

    // called as getResourceCode from isActionAllowed: the mask bit of resource kind (0..6) in a
    // move's mask/value pairs: the bits above the four command kinds (16 << kind), below the
    // energy (2048) and magic (4096) bits.
    public static int getResourceCode(byte kind) {
        return 16 << kind;
    }

    // called as getResourceAmount from isActionAllowed: how much of resource kind the camp holds
    // (the amount of its record in the camp's resources, 0 without one).
    public static int getResourceAmount(byte kind, Buffer resources) {
        if (resources.values == null || kind < 0 || kind >= resources.values.length || resources.values[kind] == null) {
            return 0;
        }
        return resources.values[kind].amount;
    }

    // called as isSpecial from isSpecialState: a move marked extra reads its special mask/value
    // pairs (keys 11..16).
    public static boolean isSpecial(Move move) {
        return move.extra;
    }

    // called as findSpan(short, short) from handleAction: the span whose origin is (x, y), from the
    // grid's table (null when none is there).
    public static Span findSpan(short x, short y, SpanGrid grid) {
        HashTable table = grid.index;
        int bucket = ActionProcessor.toIndex(x, y) % table.capacity;
        if (bucket < 0) {
            return null;
        }
        for (Span span = table.buckets[bucket]; span != null; span = span.next) {
            if (span.x == x && span.y == y) {
                return span;
            }
        }
        return null;
    }

    // called as findSpan(int, int) from handleAction and findAt from insertEntry: the span that
    // covers board cell (x, y) (the cell's occupant; null off the 56 x 56 board).
    public static Span findSpan(int x, int y, SpanGrid grid) {
        if (!ActionProcessor.isInRegion(x, y, 1, 1) || grid.grid == null || grid.grid.cells == null) {
            return null;
        }
        Cell cell = grid.grid.cells[ActionProcessor.toIndex(x, y)];
        return cell == null ? null : cell.occupant;
    }

    public static Span findAt(int x, int y, SpanGrid grid) {
        return findSpan(x, y, grid);
    }

    // called as findCellSpan from isReadyAt: the span covering cell (position, offset) of the map.
    public static Span findCellSpan(int x, int y, SpanMap map) {
        return findSpan(x, y, map);
    }

    // called as clearCell from handleAction: board cell (x, y) holds no span any more.
    public static void clearCell(short x, short y, Cell[] cells) {
        if (!ActionProcessor.isInRegion(x, y, 1, 1)) {
            return;
        }
        Cell cell = cells[ActionProcessor.toIndex(x, y)];
        if (cell != null) {
            cell.occupant = null;
            cell.occupants = 0;
        }
    }

    // called as isDisplayable from resetPlayer and initPanels: the player has a task of its own,
    // so its turn and its buttons are shown.
    public static boolean isDisplayable(GameMidlet player) {
        return player.task != null;
    }

    // called as isNodeReady from attachNode: the owner's sound child has a player (getNodeState is
    // 0 without one).
    public static boolean isNodeReady(Node owner) {
        return owner.child != null && ActionProcessor.getNodeState(owner.child) != 0;
    }

    // called as detachNode from attachNode: the owner's sound child stops playing and nothing is
    // pending for the owner any more.
    public static void detachNode(Node owner) {
        if (owner.child != null && owner.child.value instanceof Link) {
            flush((Link) owner.child.value);
        }
        owner.pending = false;
    }

    // called as unloadNode from attachNode: the child's player is closed and its data dropped
    // (loadNode reads it again when the child is attached anew).
    public static void unloadNode(Node child) {
        if (child.value instanceof Link) {
            closeStream((Link) child.value);
        }
        child.data = null;
    }

    // called as isCached from releaseRef: the context still holds its loaded data.
    public static boolean isCached(ScriptContext context) {
        return context.data != null;
    }

    // called as findTransaction from releaseRef: the cached frame of a resource code (findNode's
    // lookup on the cache the code's slot is in).
    public static Transaction findTransaction(int code, Cache cache) {
        Transaction entry = cache.nodeCache[code & 0x7fff];
        if (entry != null && entry.code == code) {
            return entry;
        }
        return null;
    }

    // called as isTargetEmpty and isTargetActive from updateSkin: the player's pointer has no
    // target / its target is an active span.
    public static boolean isTargetEmpty(Cursor2 cursor) {
        return cursor == null || cursor.target == null;
    }

    public static boolean isTargetActive(Cursor2 cursor) {
        return cursor != null && cursor.target != null && cursor.target.isActive();
    }

    // The tile code at map cell (x, y) of a tile map: the 168 x 112 map of a generated map, none (0)
    // for a map without tiles.
    public static int lookupTile(int x, int y, TileMap map) {
        if (map instanceof DungeonGenerator) {
            return getTileAt(x, y, (DungeonGenerator) map);
        }
        return 0;
    }

    // An amount as the info boards show it: grouped by thousands, with the '$' when money
    // (formatInt).
    public static Font formatAmount(int value, boolean money) {
        return new Font(formatInt(value, money));
    }

    // called as setCellState from markTile and updateTile from handleAction: state bit `state`
    // of map cell (x, y) (shifted to bit 12: 1 is the cell's flag in the map's tileFlags bits,
    // which the generator clears on floor tiles; 2 is the tile's own 0x2000 flag) is set or
    // cleared.
    public static void setCellState(int x, int y, int state, boolean set, DungeonGenerator map) {
        if (x < 0 || y < 0 || x >= 168 || y >= 112) {
            return;
        }
        if ((state & 1) != 0 && map.tileFlags != null) {
            ActionProcessor.setBit(x + y * 168, set, map.tileFlags);
        }
        if ((state & 2) != 0) {
            setCellFlag(x, y, set, map);
        }
        map.dirty = true;
    }

    public static void updateTile(int x, int y, int state, boolean set, TileMap map) {
        if (map instanceof DungeonGenerator) {
            setCellState(x, y, state, set, (DungeonGenerator) map);
        }
        map.dirty = true;
    }

    // called as spanOf from handleAction: the packed neighbour mask of cell (x, y) for tiles of
    // kind value (sumNeighbors).
    public static short spanOf(DungeonGenerator map, byte value, int x, int y) {
        return sumNeighbors(map, value, x, y);
    }

    // called as readTile from handleAction: tile image `index` of the board's tile set.
    public static Bitmap readTile(byte index, TileSet set) {
        return set.tiles[index & 0xff];
    }

    // called as formatBuffer from handleAction: the `count` entries of the cursor buffer's history
    // that the old cursor graphic used are cleared (its offset was reset before).
    public static void formatBuffer(int count, Buffer2 buffer) {
        if (buffer.history == null) {
            return;
        }
        for (int i = 0; i < count && i < buffer.history.length; i++) {
            buffer.history[i] = 0;
        }
        buffer.progress = 0;
    }

    // called as advanceScreen from handleAction after a tile was placed: the screen's soft-key
    // icons follow the new state (configureOutput) and the screen is drawn again.
    public static void advanceScreen(GameScreen screen) {
        ActionProcessor.configureOutput(screen);
        refreshScreen(screen);
    }

    // called as isCursorValid from handleAction (the bulldozer, kind 3): the cursor stands on a
    // span it can clear.
    public static boolean isCursorValid(Cursor2 cursor) {
        return cursor.target != null && !cursor.target.isLocked();
    }

    // called as isHoused from handleAction: the zoning cursor (kind 4), which fills a 3 x 3 zone.
    public static boolean isHoused(Cursor2 cursor) {
        return cursor.kind == 4;
    }

    // called as isRepairable from handleAction: a damaged region (one of its amounts below its
    // limit) is repaired, not cleared.
    public static boolean isRepairable(Region region) {
        for (int i = 0; i < region.amounts.length; i++) {
            if (region.limits[i] > 0 && region.amounts[i] < region.limits[i]) {
                return true;
            }
        }
        return false;
    }

    // called as getSizeOrOneSource from configureOutput: the board's map cursor (the cursor of the
    // battle world's generated map, which updateSprite re-targets).
    public static Cursor2 getSizeOrOneSource() {
        Battle battle = gameState.currentScreen.script.boardState.battle;
        if (battle == null || battle.world == null || battle.world.generator == null) {
            return null;
        }
        return battle.world.generator.dungeonListener;
    }

    // called as applyEntityState from dispatchAction (2, 3): the pending dialog, closed as
    // accepted (handleList), leaves the screen's task list and the soft keys follow the screen's
    // state again.
    public static void applyEntityState(Dialog dialog, GameScreen screen) {
        if (dialog != null) {
            dialog.finished = true;
            removeFromList(dialog, screen);
        }
        ActionProcessor.configureOutput(screen);
    }

    // called as refreshPanel from handleEvent(Entity, ScreenControl): the filled card is laid out
    // and drawn again.
    public static void refreshPanel(ScreenControl card) {
        refreshFrame(card);
    }

    // called as GameLogic.getBaseStat from decayStat: the stat's value without its modifier (the
    // count getStatDelta measures the change from).
    public static int getBaseStat(byte index, Stats stats) {
        return stats.counts[index];
    }

    // called as GameLogic.markRegion from applyDamage (false, the region is destroyed) and from
    // createNode (true, a new region): the region is shown and counted among the visible ones
    // (countVisible) or not; either way it is drawn again.
    public static void markRegion(Region region, boolean shown) {
        region.visible = shown;
        region.changed = true;
    }

    // called as GameCore.isRemoved from countVisible: a blocked region (setBlocked; the save leaves
    // it out too) no longer counts.
    public static boolean isRemoved(Region region) {
        return region.blocked;
    }

    // called as GameLogic.initEntity from updateBounds(GameMenu) for menus not of style 4: the up
    // arrow shows while an item above the selected one exists, the down arrow while one below does.
    public static void initEntity(GameMenu menu) {
        if (menu.upArrow != null) {
            menu.upArrow.setEnabled(menu.selectedIndex > 0);
        }
        if (menu.downArrow != null) {
            menu.downArrow.setEnabled(menu.selectedIndex < menu.itemCount - 1);
        }
    }

    // called as GameCore.writeBytes(stream.name, stream.buffer, stream.size, true) from
    // closeStream: a stream written to a record goes back into its store (accessRecord).
    public static void writeBytes(Font name, byte[] data, int length, boolean write) {
        accessRecord(name, data, length, write);
    }

    // called as GameCore.isScripted from computeDamage, setVolume and the stat code: the session
    // still runs its tutorial script.
    public static boolean isScripted(SessionState state) {
        return !state.tutorialDone;
    }

    // called as GameCore.makeRegion from spawnSprite: a new region of the given extent at (x, y)
    // for the session's world.
    public static Region makeRegion(byte size, int x, int y, GameState session) {
        Region region = new Region((byte) 0, x, y);
        region.extent = size;
        region.visible = true;
        if (session.world != null && session.world.state != null) {
            region.source = session.world.state;
            session.world.state.position++;
        }
        return region;
    }

    // called as GameCore.releaseEntity from rebuildEffect: the effect entity the anchor held is
    // taken off it before a new one is attached.
    public static void releaseEntity(Bitmap2 anchor) {
        anchor.setChild(null);
        ActionProcessor.updateBounds(anchor);
    }

    // called as canPlaceTile from handleAction (kind-5 cursor): a building image can go on board
    // cell (x, y) when the cell lies on the board and the zone does not hold it already (the
    // zone's cells count from its corner, right/bottom, as Rect.set marks them).
    public static boolean canPlaceTile(int x, int y, Bitmap tile, Rect zone) {
        if (tile == null || !ActionProcessor.isInRegion(x, y, 1, 1)) {
            return false;
        }
        if (zone == null || zone.occupied == null) {
            return true;
        }
        int column = zone.right - x;
        int row = zone.bottom - y;
        if (column < 0 || row < 0 || column >= zone.width || row >= zone.height) {
            return true;
        }
        return !ActionProcessor.isBitSet(column + row * zone.width, zone.occupied);
    }

    // called as isClearable from handleAction (the bulldozer): a tile with a kind (its high byte)
    // holds something to clear; kind 0 is bare ground.
    public static boolean isClearable(int tile) {
        return (tile & 0xff00) != 0;
    }

    // called as readStat from readStatThree and the stat code: stat `index` of a region; scaled by
    // the owner's bonus factor for it (128 is 1.0) when asked and there is an owner.
    public static int readStat(int[] stats, int index, boolean scaled, PlayerState source) {
        int value = stats[index];
        if (scaled && source != null && source.bonus != null && index < source.bonus.factors.length) {
            value = value * source.bonus.factors[index] >> 7;
        }
        return value;
    }

    // called as getCost from computePercent: what the region uses of resource `position` (its
    // weight there is what it needs; computePercent makes the share of it).
    public static int getCost(byte position, Region region) {
        return region.used[position];
    }

    // called as isOverLimit and limitFor from addToCounter: an amount of the region is above its
    // limit; limitFor is the lowest such limit, which apply cuts every amount down to.
    public static boolean isOverLimit(Region region) {
        for (int i = 0; i < region.amounts.length; i++) {
            if (region.limits[i] > 0 && region.amounts[i] > region.limits[i]) {
                return true;
            }
        }
        return false;
    }

    public static int limitFor(Region region) {
        int limit = Integer.MAX_VALUE;
        for (int i = 0; i < region.amounts.length; i++) {
            if (region.limits[i] > 0 && region.amounts[i] > region.limits[i] && region.limits[i] < limit) {
                limit = region.limits[i];
            }
        }
        return limit;
    }

    // called as isWidgetReady from tryAcquireSlot: the pane widget is shown and takes input.
    public static boolean isWidgetReady(Widget widget) {
        return widget != null && widget.visible && widget.enabled;
    }

    // called as isCursorActive from isActiveKind: the cursor is in use (a state other than 0) and
    // stands on a target.
    public static boolean isCursorActive(Cursor2 cursor) {
        return cursor.state != 0 && cursor.target != null;
    }

    // called as isPlaceable from isPassable and isValidState: the span may be moved or placed: it
    // is neither locked nor busy.
    public static boolean isPlaceable(Span span) {
        return span != null && !span.isLocked() && !span.isBusy();
    }

    // called as isMovable from isPassable: a screen of the other kinds moves while it is active and
    // not busy.
    public static boolean isMovable(GameScreen screen) {
        return screen.active && !screen.busy;
    }

    // called as isVisibleAt from drawSprite: frame `frame` of the sheet drawn at (x, y), shifted
    // left by offset, falls at least partly on the screen (frames are 8 shorts: source x, y,
    // width, height, draw offset x, y, as drawSprite reads them).
    public static boolean isVisibleAt(SpriteSheet sheet, int frame, int offset, int x, int y) {
        int base = frame << 3;
        short[] frames = sheet.frames;
        if (frames == null || base + 5 >= frames.length) {
            return false;
        }
        int left = x + frames[base + 4] - offset;
        int top = y + frames[base + 5];
        return left < CityMidlet.WIDTH && left + frames[base + 2] > 0 && top < CityMidlet.HEIGHT && top + frames[base + 3] > 0;
    }

    // called as refreshState from dispatchOpcode (-73 back, -87 done; -82 sends -73 after a new
    // board): the screen on top of the state's queue is taken off, and the one under it shows.
    public static void refreshState(CityState state) {
        ActionProcessor.flushQueue(state.context.queue);
    }

    // called as setClampedValue with the route score from processKeyEvent (code 20): the score
    // takes the value held to +-99999999, as setClampedValue(int, Buffer2) holds a counter.
    public static void setClampedValue(int value, Score score) {
        if (value > 99999999) {
            value = 99999999;
        } else if (value < -99999999) {
            value = -99999999;
        }
        score.value = value;
    }

    // called as sendEvent(short, short, Container) from setContent and postEvent(short, short,
    // ScreenControl) from refreshLinks: the node sends the event to itself and its handlers
    // (dispatchAll, as sendEvent(Block, int, int, Block) does).
    public static void sendEvent(short event, short value, Block node) {
        dispatchAll(node, event, value, node);
    }

    public static void postEvent(short event, short value, Block node) {
        dispatchAll(node, event, value, node);
    }

    // called as isRunning() from isFlagSet: the game runs (the MIDlet is neither paused nor busy).
    public static boolean isRunning() {
        return game != null && !game.paused && !game.busy;
    }

    // called as isReady() from canProceed: the world's loader has finished (isNotReady's
    // opposite).
    public static boolean isReady() {
        return !isNotReady();
    }

    // called as GameCore.fillRegion from updateSprite (a region that is destroyed, with clear set):
    // the region's size x size cells in the generated map's grid, as createNode claims them
    // (fillRegionCells: clear removes the claims).
    public static void fillRegion(short x, short y, int size, boolean clear, DungeonGenerator map) {
        fillRegionCells(x, y, size, clear, map);
        map.dirty = true;
    }

    // called as checkSelectedEntity from processKeyEvent after a route link took the tap: the
    // board cursor looks up the entity under it again (resetTarget).
    public static void checkSelectedEntity() {
        Cursor2 cursor = getSizeOrOneSource();
        if (cursor != null) {
            resetTarget(cursor);
        }
    }

    // called as tryRemoveEntity from processKeyEvent: an entity under the board cursor that is done
    // is let go (the cursor no longer holds it) and the map is drawn again; true when one was.
    public static boolean tryRemoveEntity(GameScreen screen) {
        Cursor2 cursor = getSizeOrOneSource();
        if (cursor == null || cursor.target == null || !cursor.target.isDone()) {
            return false;
        }
        cursor.target = null;
        refreshMap(false, false, false, screen);
        return true;
    }

    // called as applyEntityState(GameScreen) from processKeyEvent: the region under the board
    // cursor becomes the selected one and the map is drawn again.
    public static void applyEntityState(GameScreen screen) {
        Cursor2 cursor = getSizeOrOneSource();
        if (cursor != null && cursor.target instanceof Region) {
            ((Region) cursor.target).setSelected(true);
        }
        refreshMap(false, false, false, screen);
    }

    // called as refreshEntity from dispatchAction (8): the info panel of the screen's controller
    // is drawn again for the entity it shows.
    public static void refreshEntity(GameScreen screen) {
        refreshView(screen.controller.info);
    }

    // called as listContains from addIfAbsent: the entry is in the list already.
    public static boolean listContains(Entry entry, List list) {
        return list.entries != null && list.entries.contains(entry);
    }

    // called as flushAll from removeListener: every sound of the shared sound page (its links and
    // tracks) stops (stopPlayer, as flush does for one link).
    public static void flushAll() {
        CityState page = ActionProcessor.getSharedPage();
        stopAll(page.links);
        stopAll(page.tracks);
    }

    private static void stopAll(Link[] links) {
        if (links == null) {
            return;
        }
        for (int i = 0; i < links.length; i++) {
            if (links[i] != null) {
                flush(links[i]);
            }
        }
    }

    // called as hasNext/getItem with a Cursor (sumLengths walks a table's cursor over its list):
    // Cursor keeps next/current like a Walker, so the walk is hasNext/nextValue's.
    public static boolean hasNext(Cursor cursor) {
        return cursor.next != null;
    }

    public static Object getItem(Cursor cursor) {
        cursor.current = cursor.next;
        cursor.next = cursor.next.next;
        return cursor.current.value;
    }

    // called as setScreenState from dispatchOpcode (-76): the screen applies the state once on its
    // next tick (pendingState, 13 standing for none; GameScreen.tick hands it to CityFileWriter.applyState).
    public static void setScreenState(int state, GameScreen screen) {
        screen.pendingState = (byte) state;
    }

    // called as GameCore.codeOf from readCell (a glyph's width): the code the font's tables are
    // keyed by for a text byte, as drawText reads it (decodeByte: the bytes are the codes).
    public static byte codeOf(byte c) {
        return decodeByte(c);
    }

    // called as Engine.computeSlotFlag from refreshMask: slot `slot` of tool group `group` is
    // flagged when the command's save block for the group holds the value there (refreshMask
    // asks for 1).
    public static boolean computeSlotFlag(byte value, byte group, int slot, SaveFile command) {
        if (command == null || command.blocks == null || group < 0 || group >= command.blocks.length) {
            return false;
        }
        SaveBlock block = command.blocks[group];
        return block != null && block.data != null && slot >= 0 && slot < block.data.length && block.data[slot] == value;
    }


    // The layer set-up of the city map (CityFileWriter.layers): mode (0 before the first frame, 4 the walk to
    // the spawn point, 8 the plain map, 9 a walk the player started) and the info column widths
    // the city screen reads from its layout: the settings page's sequence (the palette state).
    public static ViewConfig layers() {
        return (ViewConfig) ActionProcessor.getPaletteState();
    }

    public static byte layerMode(ViewConfig config) {
        return config.mode;
    }

    // The city screen changed the layer mode (layers().mode holds the new one, previous the old):
    // leaving a walk (4 or 9) the player marker stops where it is and waits, and the map is drawn
    // again around it.
    public static void setLayerMode(byte previous, GameScreen screen) {
        byte mode = layers().mode;
        if (previous == mode) {
            return;
        }
        if (previous == 4 || previous == 9) {
            MapMarker marker = playerMarker();
            marker.path = null;
            marker.targetX = marker.x;
            marker.targetY = marker.y;
            marker.state = 5;
        }
        refreshMap(true, true, false, screen);
    }

    // The world's story events (EventQueue): an event code waits in pending (-1 none) until the
    // city screen fires it; fire makes it the running stage event, at step 0 (announced, its
    // dialog or prompt not shown yet). A stage event runs while its type is not 0 (exitStage
    // ends it); it plays once it is past step 0.
    public static void fire(byte code, EventQueue events) {
        if (code < 0) {
            return;
        }
        Event stage = new Event();
        stage.type = code;
        events.stage = stage;
        events.step = 0;
    }

    private static boolean isRunning(EventQueue events) {
        return events != null && events.stage != null && events.stage.type != 0;
    }

    public static boolean isPlaying(EventQueue events) {
        return isRunning(events) && events.step > 0;
    }

    public static void exitStage(Event stage) {
        if (stage != null) {
            stage.type = 0;
            stage.mode = 0;
        }
    }

    // Stage types 16 to 19 ask the player (a hint prompt); the others are announced by a message
    // dialog.
    private static boolean isPromptStage(byte type) {
        return type >= 16 && type <= 19;
    }

    // A stage event was announced and its message dialog is still to be shown (the city screen
    // shows it and sets pending state 1; applyState(1) then starts the stage).
    public static boolean needsDialog(World world) {
        if (world == null || !isRunning(world.events)) {
            return false;
        }
        return world.events.step == 0 && !isPromptStage(world.events.stage.getType());
    }

    // A prompt stage was announced: true once, as the city screen shows the hint dialog right
    // away (the stage goes on to step 1, so the prompt is not shown twice).
    public static boolean hasPrompt(World world) {
        if (world == null || !isRunning(world.events)) {
            return false;
        }
        EventQueue events = world.events;
        if (events.step != 0 || !isPromptStage(events.stage.getType())) {
            return false;
        }
        events.step = 1;
        return true;
    }

    // The city screen's pending state, applied once (dispatchAction); state 1 follows the stage
    // dialog the screen just opened, so the announced stage starts playing.
    public static void applyState(byte state, GameScreen screen) {
        if (state == 1) {
            World world = world();
            if (world != null && isRunning(world.events) && world.events.step == 0) {
                world.events.step = 1;
            }
        }
        ActionProcessor.dispatchAction(state, screen);
    }

    // The game time of a world runs while it has its clock and events.
    public static boolean isActive(World world) {
        return world != null && world.clock != null && world.events != null;
    }

    // The clock's real-time side, which runs also while the world is paused: the options' view
    // mode timer (restarted when view mode 1 is entered) and the list scroll timer.
    public static void advance(int dtMs, GameClock clock) {
        Settings settings = settings();
        if (settings.timer.running) {
            settings.timer.advance(dtMs);
        }
        if (settings.scroll.running) {
            settings.scroll.advance(dtMs);
        }
    }

    // After a round wrapped, the clock starts the new round from nothing.
    public static void resetClock(GameClock clock) {
        clock.elapsed = 0;
        clock.ticks = 0;
    }

    // The clock as it stood after the last completed tick, kept apart (a copy), so a later change
    // to the running clock does not alter it.
    private static GameClock savedClock;

    // called as saveClock from GameScreen's city tick on each completed tick: the clock is kept and
    // the city's simulation takes its turn (the battle of the root's board, whose world's clock this
    // is): the world values from its zones, then the turn's resolution.
    public static void saveClock(GameClock clock) {
        GameClock saved = savedClock;
        if (saved == null || saved == clock) {
            saved = new GameClock();
            savedClock = saved;
        }
        saved.speed = clock.speed;
        saved.elapsed = clock.elapsed;
        saved.ticks = clock.ticks;
        saved.rounds = clock.rounds;
        saved.flashing = clock.flashing;
        saved.wrapped = clock.wrapped;
        Battle battle = rootData().boardState.battle;
        battle.recalculate();
        battle.tick();
    }

    // The node that flashes for a frame when a round of the clock ends: the HUD icon of the city
    // map (none while no map is attached).
    public static Block flashTarget() {
        HudPanel hud = rootData().hud;
        return hud == null ? null : hud.icon;
    }

    public static void setFlashing(boolean on, Block target) {
        if (target == null || target.selected == on) {
            return;
        }
        target.selected = on;
        ActionProcessor.updateBounds(target);
    }

    // CityFileWriter.lookup(n, data): entry n of the map's spawn cell (n 0 the x, -1 when the map has no
    // spawn point); of the statistics, count n.
    public static int lookup(byte index, MapData data) {
        if (index < 0 || index >= data.spawn.length) {
            return -1;
        }
        return data.spawn[index];
    }

    public static int lookup(byte index, Stats stats) {
        if (index < 0 || index >= stats.counts.length) {
            return 0;
        }
        return stats.counts[index];
    }

    // The map object placed on cell (x, y): the spans of the map's layer (the world's spans when
    // the map has no layer of its own) are searched; null when none is there.
    public static MapObject objectAt(int x, int y, MapData data) {
        Queue spans = data.layer != null && data.layer.spans != null ? (Queue) data.layer.spans : world().spans;
        if (spans == null) {
            return null;
        }
        for (Node node = spans.head; node != null; node = node.next) {
            if (node.value instanceof MapObject) {
                MapObject object = (MapObject) node.value;
                if (object.x == x && object.y == y) {
                    return object;
                }
            }
        }
        return null;
    }

    // The player marker: activate starts the action the screen set on it (it walks to its goal
    // and acts there; a marker already on its goal acts at its next step); commitMarker starts
    // the walk to a new goal, the old path dropped.
    public static void activate(MapMarker marker) {
        marker.state = 4;
        marker.timer = 0;
    }

    public static void commitMarker(MapMarker marker) {
        marker.path = null;
        marker.timer = 0;
        marker.state = marker.x == marker.targetX && marker.y == marker.targetY ? (byte) 5 : (byte) 4;
    }

    // Whether the game runs above normal speed (the clock speed the right pane's row 3 sets); the
    // city screen picks the marker's step delay from it.
    public static boolean isFast(MapMarker marker) {
        World world = world();
        return world != null && world.clock != null && world.clock.speed > 1;
    }

    // The city map canvas. attachCanvas makes its HUD the game's (the clock flash and the save
    // read it there), detachCanvas lets it go again; layoutCanvas puts the HUD at the canvas's
    // top across its width (the top of its view: the canvas scrolls its children with the map),
    // as high as its root (the HUD layout's node GameScreen.load hangs on it).
    public static void attachCanvas(MapCanvas canvas) {
        rootData().hud = canvas.hud;
        canvas.visible = true;
    }

    public static void detachCanvas(MapCanvas canvas) {
        GameMidlet data = rootData();
        if (data.hud == canvas.hud) {
            data.hud = null;
        }
        canvas.visible = false;
    }

    public static void layoutCanvas(MapCanvas canvas) {
        HudPanel hud = canvas.hud;
        if (hud.parent != canvas) {
            hud.setParent(canvas);
        }
        short height = hud.root != null ? hud.root.height : hud.height;
        ActionProcessor.setBounds(canvas.offsetX, canvas.offsetY, canvas.width, height, hud);
    }

    public static boolean needsRedraw(MapCanvas canvas) {
        return canvas.dirty;
    }

    // The map view scrolls over drawTile's isometric view, whose cells are MAP_CELL pixels wide
    // (8 across and 4 down from the one before): resetCanvas puts it back to the map's corner
    // with no banner; centerCanvas brings the map cursor (the one the arrows move) to its middle.
    private static final int MAP_CELL = 16;

    public static void resetCanvas(MapCanvas canvas) {
        canvas.offsetX = 0;
        canvas.offsetY = 0;
        canvas.banner.mode = 0;
        canvas.banner.visible = false;
        layoutCanvas(canvas);
        canvas.dirty = true;
        ActionProcessor.updateBounds(canvas);
    }

    public static void centerCanvas(MapCanvas canvas) {
        Cursor2 marker = ActionProcessor.getFlagTable().dungeonListener;
        int x = getValue(marker.getWidth(), marker.getHeight()) - canvas.width / 2;
        int y = getRow(marker.getWidth(), marker.getHeight()) + MAP_CELL / 4 - canvas.height / 2;
        canvas.offsetX = (short) x;
        canvas.offsetY = (short) y;
        layoutCanvas(canvas);
        canvas.dirty = true;
        ActionProcessor.updateBounds(canvas);
    }

    // Whether the map cursor's cell (its picture, MAP_CELL across and half as high from its top
    // corner) lies inside the map view.
    public static boolean cursorInView(MapCanvas canvas) {
        Cursor2 marker = ActionProcessor.getFlagTable().dungeonListener;
        int x = getValue(marker.getWidth(), marker.getHeight()) - canvas.offsetX;
        int y = getRow(marker.getWidth(), marker.getHeight()) - canvas.offsetY;
        return x >= MAP_CELL / 2 && x + MAP_CELL / 2 <= canvas.width && y >= 0 && y + MAP_CELL / 2 <= canvas.height;
    }

    // The city map is drawn again: with center the view first follows the map cursor; with
    // marker, or while a stage plays (its text runs in the HUD), the HUD is redrawn too.
    public static void refreshMap(boolean center, boolean marker, boolean playing, GameScreen screen) {
        MapCanvas canvas = screen.canvas;
        if (canvas == null) {
            return;
        }
        if (center) {
            centerCanvas(canvas);
        }
        // the view follows the map cursor once it leaves it (as placeWindow keeps its window
        // while the cell is inside)
        if (!center && !cursorInView(canvas)) {
            centerCanvas(canvas);
        }
        HudPanel hud = canvas.hud;
        if (marker || playing) {
            hud.dirty = true;
            ActionProcessor.updateBounds(hud);
        }
        canvas.dirty = true;
        ActionProcessor.updateBounds(canvas);
    }

    // The screen rectangle of an area given in scene-root coordinates: the root fills the display
    // from its corner, so the area is clipped to the display.
    public static short[] toScreenRect(short x, short y, short width, short height) {
        int right = x + width;
        int bottom = y + height;
        int screenWidth = gameCanvas != null ? gameCanvas.getWidth() : right;
        int screenHeight = gameCanvas != null ? gameCanvas.getHeight() : bottom;
        int left = x < 0 ? 0 : x;
        int top = y < 0 ? 0 : y;
        if (right > screenWidth) {
            right = screenWidth;
        }
        if (bottom > screenHeight) {
            bottom = screenHeight;
        }
        short[] rect = new short[4];
        rect[0] = (short) left;
        rect[1] = (short) top;
        rect[2] = (short) (right > left ? right - left : 0);
        rect[3] = (short) (bottom > top ? bottom - top : 0);
        return rect;
    }

    // The HUD shows the clock speed as the frame of its icon (0 stopped, 1 normal, 2 fast ...).
    public static void setHudMode(byte speed, HudPanel hud) {
        if (hud.icon != null) {
            setFrame(speed, hud.icon);
        }
        ActionProcessor.updateBounds(hud);
    }

    // The info panel: updateInfo brings it to the chapter the game shows (page -1 forces it; the
    // chapter's stars, one per chapter reached, are shown), redrawInfo draws its groups and
    // markers again and, when it does not animate, shows every slot's value at once.
    public static void updateInfo(InfoPanel info) {
        Selector chapter = rootData().chapter;
        int page = chapter == null ? 0 : chapter.index;
        if (info.page != page) {
            info.page = page;
            info.hover = -1;
            for (int i = 0; i < info.starIcons.length; i++) {
                if (info.starIcons[i] != null) {
                    ActionProcessor.setNodeEnabled(i <= page, info.starIcons[i]);
                }
            }
        }
        if (info.nameLabel != null) {
            ActionProcessor.updateBounds(info.nameLabel);
        }
        if (info.valueLabel != null) {
            ActionProcessor.updateBounds(info.valueLabel);
        }
    }

    public static void redrawInfo(InfoPanel info) {
        for (int i = 0; i < info.groups.length; i++) {
            if (info.groups[i] != null) {
                ActionProcessor.updateBounds(info.groups[i]);
            }
        }
        for (int i = 0; i < info.markers.length; i++) {
            if (info.markers[i] != null) {
                ActionProcessor.updateBounds(info.markers[i]);
            }
        }
        if (!info.animate) {
            for (int i = 0; i < info.slots.length; i++) {
                if (info.slots[i] != null) {
                    info.slots[i].show(info.slots[i].value);
                }
            }
        }
    }

    public static void refreshSlots(SlotView slot) {
        if (slot != null) {
            slot.show(slot.value);
        }
    }

    // The side panes. resetPane selects the first tab with no item chosen; rebuild binds a pane
    // to its layout again (a scroll pane also starts with no slots); selectedColumn is the chosen
    // item (-1 none), selectedRow the selected tab of the menu pane.
    public static void resetPane(Pane pane) {
        for (int i = 0; i < pane.tabs.length; i++) {
            if (pane.tabs[i] != null && pane.tabs[i].selected != (i == 0)) {
                pane.tabs[i].selected = i == 0;
                ActionProcessor.updateBounds(pane.tabs[i]);
            }
        }
        for (int i = 0; i < pane.items.length; i++) {
            if (pane.items[i] != null && pane.items[i].selected) {
                pane.items[i].selected = false;
                ActionProcessor.updateBounds(pane.items[i]);
            }
        }
        pane.model.invalidate();
    }

    public static void rebuild(Pane pane) {
        pane.model.bind(pane.frame);
    }

    public static void rebuild(ScrollPane pane) {
        pane.slots.upperCount = 0;
        pane.slots.lowerCount = 0;
        rebuild((Pane) pane);
    }

    public static int selectedColumn(Pane pane) {
        for (int i = 0; i < pane.items.length; i++) {
            if (pane.items[i] != null && pane.items[i].selected) {
                return i;
            }
        }
        return -1;
    }

    public static byte selectedRow(ScrollPane pane) {
        return (byte) pane.selectedTab();
    }

    // A bar the menu pane dropped: its parts are taken off it.
    public static void dispose(ProgressBar bar) {
        while (bar.head != null) {
            bar.unlink(bar.head);
        }
        bar.disposed = true;
    }

    // Key 1 on build tabs 1-7: the chosen item (tab, column) becomes the selection's code pair
    // and the item's action goes to the screen state machine.
    public static void openMenuItem(int tab, int column, GameScreen screen) {
        GridSelection selection = state().selection;
        selection.codes[0] = (byte) tab;
        selection.codes[1] = (byte) column;
        Pane pane = screen.leftPane.pane;
        if (column >= 0 && column < pane.items.length && pane.items[column] != null
                && pane.items[column].action != 0) {
            defaultKey(pane.items[column].action);
        }
    }

    // After a menu pane row acted, the pane closes (as key 3 asks; immediate skips its slide)
    // and the city runs on: its panes tick and the map is drawn again.
    public static void closeMenu(boolean immediate, GameScreen screen) {
        screen.rightPane.scrollPane.closing = true;
        detachChild(true, immediate, screen);
    }

    public static void resume(GameScreen screen) {
        state().dirty = true;
        setControllerActive(true, screen.controller);
        refreshMap(false, true, false, screen);
    }

    // Key 28: the world pauses (not in a locked state); the city screen's tick shows the pause.
    public static void openPause(GameScreen screen) {
        if (!isLockedState(state())) {
            setPaused(true, world().pause);
        }
    }

    // Key 25: the map canvas goes on the top layer, around the player marker (key 4 takes it off).
    public static void openMap(GameScreen screen) {
        showPanel(screen.canvas, gameState.currentScreen.layer);
        centerCanvas(screen.canvas);
    }

    // The help page (primary) or the hint (secondary) waiting for the selected cell opens as a
    // dialog of the city screen.
    public static void openPrimary(GameScreen screen) {
        state().selection.helpPending = false;
        showDialog(new Dialog(screen, 6, (byte) 0), screen);
    }

    public static void openSecondary(GameScreen screen) {
        state().selection.hintPending = false;
        screen.hintDialog = new Dialog(screen, 3);
        showDialog(screen.hintDialog, screen);
    }

    // A dialog closes: its control leaves the screen and it is finished. dismiss answers it first
    // (confirmed: the control takes result as its action) and takes it off its screen.
    public static void closeDialog(Dialog dialog) {
        if (dialog == null) {
            return;
        }
        if (dialog.control != null && dialog.control.parent != null) {
            ActionProcessor.updateBounds(dialog.control);
            dialog.control.setParent((Container) null);
        }
        dialog.finished = true;
    }

    public static void dismiss(boolean confirmed, int result, Dialog dialog) {
        if (confirmed && dialog.control != null) {
            dialog.control.select(result);
        }
        closeDialog(dialog);
        GameScreen screen = dialog.screen;
        if (screen != null) {
            dismissDialog(dialog, screen);
            if (screen.hintDialog == dialog) {
                screen.hintDialog = null;
            }
        }
    }

    // The session's state: locked while the game may not be paused or continued; the main menu
    // enters with the session idle and the marker waiting.
    public static boolean isLockedState(SessionState state) {
        return state.locked;
    }

    public static void restoreState(SessionState state) {
        state.mode = 0;
        state.scene.marker.state = 5;
        state.dirty = true;
    }

    // The saved game: isRegistered when the save holds a valid city to continue (the flag
    // readState restores into the city session), isLocked when the session is locked (it can
    // only be started afresh).
    public static boolean isRegistered() {
        CityState city = rootData().city;
        return city != null && city.enabled;
    }

    public static boolean isLocked() {
        return isLockedState(state());
    }

    // Sound cue n of the screens (0 the second splash, 1 the options' sound on, 4 the city's sound
    // key, 6 the city's pause) plays when sound is on: value n + 1 of the sound layout (45, its
    // type-83 sounds, read at once the first time) goes on the sound page's channel, whose driver
    // holds the sound's player (holder, track and next under the names loadPanel, updateTrack and
    // isConnected read), and loadPanel gives it a player of the pool and starts it. The channel
    // becomes the options' player, which flush stops.
    public static void applyPreference(int cue, Settings prefs) {
        if (!prefs.soundOn) {
            return;
        }
        Config bank = ActionProcessor.getBufferB();
        boolean preloaded = bank.preloaded;
        bank.preloaded = true;
        ScriptContext sounds = ActionProcessor.getOrCreateNode(1474605, (short) 11, 0, bank).cell.context;
        bank.preloaded = preloaded;
        Link channel = ActionProcessor.getSharedPage().channels[0];
        if (prefs.player != null) {
            flush(prefs.player);
        }
        prefs.player = channel;
        Link driver = channel.next;
        Link holder = ((Link) nextOrIndexed(cue + 1, sounds)).next;
        driver.holder = holder;
        driver.track = holder;
        driver.next = holder;
        driver.pending = true;
        if (holder.player == null) {
            ActionProcessor.createPlayer(holder);
        }
        ActionProcessor.loadPanel(channel);
    }

    // A message of the scenario picker (-80 continue, -24 confirm a new game, -78 new game): the
    // code is kept as the messages' mode and goes to the screen state machine.
    public static void showMessage(int code, Settings messages) {
        messages.mode = code;
        defaultKey(code);
    }

    // The selection of the world: index moves (not below 0) and the side's nodes are redrawn.
    public static void select(int index, Selector selector) {
        selector.index = index < 0 ? 0 : index;
        if (selector.left != null) {
            ActionProcessor.updateBounds(selector.left);
        }
        if (selector.right != null) {
            ActionProcessor.updateBounds(selector.right);
        }
    }

    // List entries as the screens read them: itemAt the entry (a Button) at an index, indexOf the
    // index of the entry whose action is the code (-1 none), contains whether a node is the other
    // or lies inside it.
    public static Button itemAt(int index, GameMenu list) {
        Block entry = listEntry(index, list);
        return entry instanceof Button ? (Button) entry : null;
    }

    public static int indexOf(GameMenu list, int action) {
        int count = listSize(list);
        for (int i = 0; i < count; i++) {
            Block entry = listEntry(i, list);
            if (entry instanceof Button && ((Button) entry).action == action) {
                return i;
            }
        }
        return -1;
    }

    public static boolean contains(Block node, Block container) {
        for (Block p = node; p != null; p = p.parent) {
            if (p == container) {
                return true;
            }
        }
        return false;
    }

    // Appends the text of src to dst (both zero-terminated byte strings).
    public static void append(Font src, Font dst) {
        dst.setArray(dst.concat(src).bytes);
    }

    // The pause banner walks along with the player marker (its cell is x, y; the canvas draws it
    // over the marker): shown or not, blinking (5 blinks) or steady, started again from its first
    // blink; while a stage plays it stays up for the pause time (4000 ms), else until hidden.
    public static void moveBanner(int x, int y, boolean show, boolean blink, boolean playing, Banner banner) {
        banner.visible = show;
        banner.blinks = blink ? 5 : 0;
        banner.offset = 0;
        banner.duration = playing ? 4000 : 0;
    }

    // The world clock's tickers when they are kept in a Pool (slots, count; GameScreen types the
    // clock's list so): bindPool adds a ticker once (the slots grow as needed), unbindPool takes
    // it out, itemAt reads slot i (null outside the count).
    public static void bindPool(Ticker ticker, Pool pool) {
        for (int i = 0; i < pool.count; i++) {
            if (pool.slots[i] == ticker) {
                return;
            }
        }
        if (pool.count == pool.slots.length) {
            Object[] grown = new Object[pool.slots.length + 4];
            System.arraycopy(pool.slots, 0, grown, 0, pool.count);
            pool.slots = grown;
        }
        pool.slots[pool.count++] = ticker;
    }

    public static void unbindPool(Ticker ticker, Pool pool) {
        for (int i = 0; i < pool.count; i++) {
            if (pool.slots[i] == ticker) {
                System.arraycopy(pool.slots, i + 1, pool.slots, i, pool.count - i - 1);
                pool.count--;
                pool.slots[pool.count] = null;
                return;
            }
        }
    }

    public static Object itemAt(int index, Pool pool) {
        return index >= 0 && index < pool.count ? pool.slots[index] : null;
    }


    // A cursor starts with its counters at zero: no items counted, no flags, an empty area and
    // the first index selected.
    public static void resetCounters(Cursor cursor) {
        cursor.count = 0;
        cursor.flags = 0;
        cursor.dirty = false;
        cursor.left = 0;
        cursor.top = 0;
        cursor.right = 0;
        cursor.bottom = 0;
        cursor.width = 0;
        cursor.height = 0;
        cursor.lo = 0;
    }

    // Number of sound channels, the size of the kind-8 player pool: several players at once where
    // the device mixes sounds (MMAPI's supports.mixing), else one.
    public static int channelCount = "true".equals(System.getProperty("supports.mixing")) ? 4 : 1;

    // The named states (kind 6, CityState(Font)): each joins the registry once; a state with the
    // name of one already there takes its place.
    private static java.util.Vector namedStates = new java.util.Vector();

    public static void register(CityState state) {
        for (int i = 0; i < namedStates.size(); i++) {
            CityState known = (CityState) namedStates.elementAt(i);
            if (known == state) {
                return;
            }
            if (known.name != null && state.name != null && ActionProcessor.sameBytes(known.name, state.name)) {
                namedStates.setElementAt(state, i);
                return;
            }
        }
        namedStates.addElement(state);
    }

    // Selects the entry of a list under the point (x, y) of the list (with the focus); a point on
    // no entry leaves the selection as it is.
    public static void selectAt(short x, short y, GameMenu list) {
        int count = listSize(list);
        for (int i = 0; i < count; i++) {
            Block entry = listEntry(i, list);
            if (entry == null) {
                continue;
            }
            int left = entry.x;
            int top = entry.y;
            for (Container p = entry.parent; p != null && p != list; p = p.parent) {
                left += p.x - p.offsetX;
                top += p.y - p.offsetY;
            }
            if (x >= left && x < left + entry.width && y >= top && y < top + entry.height) {
                selectItem(i, true, list);
                return;
            }
        }
    }

    // Image2's names for the script readers: a count is a variable-length short, a cached value
    // is readValue's (a back-reference to an object already read, or a new one).
    public static short readCount(ScriptContext context) {
        return readVarShort(context);
    }

    public static Object getCached(byte typeHint, boolean forceRead, ScriptContext context) {
        return readValue(typeHint, forceRead, context);
    }

    // A row item attached to the board takes a base of its width times its row height (the
    // units its row spans).
    public static void updateRow(int width, RowItem row) {
        row.base = width * row.getRowHeight();
        row.dirty = true;
    }

    // StageConfig's hash: a seed mixed with a value (the record checksum), so that it changes
    // whenever the value does.
    public static int mixHash(int seed, int value) {
        int hash = seed * 31 + value;
        return hash ^ hash >>> 16;
    }

    // The on state of a notifier (the secondary buffer the stage set-up switches on): state 1
    // on, 0 off.
    public static void setFlagState(boolean on, Notifier notifier) {
        notifier.state = on ? 1 : 0;
    }

    // ToolBar's layout: a display at least 320 pixels high takes the large grid (7 x 12 cells).
    public static boolean isLargeLayout() {
        return gameCanvas != null && gameCanvas.getHeight() >= 320;
    }

    // A palette sequence is active while one of its seven flags is on (a task of kind 4 then
    // keeps it).
    public static boolean isActive(SeqState sequence) {
        if (sequence == null || sequence.enabled == null) {
            return false;
        }
        for (int i = 0; i < sequence.enabled.length; i++) {
            if (sequence.enabled[i]) {
                return true;
            }
        }
        return false;
    }

    // A frame getOrCreateNode handed out is finished once its objects are there (its cell is
    // loaded).
    public static boolean isFinished(Transaction frame) {
        if (frame == null) {
            return false;
        }
        return frame.context != null || frame.cell != null && isLoaded(frame.cell);
    }

    // Tile n of a sheet drawn at (x, y); with fillX / fillY it is repeated over width / height
    // (the edges and middle of a frame), else drawn once. drawSprite does the drawing.
    public static void drawTile(int tile, ScreenBuffer target, short x, short y, short width, short height,
            boolean fillX, boolean fillY, SpriteSheet sheet) {
        drawSprite(tile, target, x, y, width, height, fillX, fillY, sheet);
    }

    // The tool bar takes the fire key (5) while it is active and enabled; getTotal is the number
    // of slots in the selected column (-1 when no column is selected).
    public static boolean canInteract(ToolBar bar) {
        return bar.active && bar.enabled;
    }

    public static int getTotal(ToolBar bar) {
        int column = ActionProcessor.getAdjustedIndex(bar);
        if (column < 0 || bar.counts == null || column >= bar.counts.count) {
            return -1;
        }
        return bar.counts.values[column];
    }

    // The stage set-up copies the first move's flags (and states) into the second:
    // copyFlags(target, source).
    public static void copyFlags(Move target, Move source) {
        if (source.flags != null && target.flags != null) {
            System.arraycopy(source.flags, 0, target.flags, 0, Math.min(source.flags.length, target.flags.length));
        }
        if (source.states != null && target.states != null) {
            System.arraycopy(source.states, 0, target.states, 0, Math.min(source.states.length, target.states.length));
        }
    }

    // BoardRenderer's region tests and fills.
    public static boolean isLocked(Region region) {
        return region.isLocked();
    }

    public static Object elementAt(int index, Sink sink) {
        return index >= 0 && index < sink.count ? sink.items[index] : null;
    }

    // The centre cell of a zone (zones keep their bottom-right corner and size).
    private static int zoneCenterX(Rect zone) {
        return zone.right - (zone.width - 1) / 2;
    }

    private static int zoneCenterY(Rect zone) {
        return zone.bottom - (zone.height - 1) / 2;
    }

    // The fill of a unit starts from the zone of the sources that lies nearest the unit (fill
    // holds the unit's corner on entry, the start zone's centre after); with no source zone it
    // stays at the unit.
    public static void prepareFill(FillState fill, Zone sources) {
        int best = -1;
        int bestX = fill.x;
        int bestY = fill.y;
        for (Node node = sources.head; node != null; node = node.next) {
            if (!(node.value instanceof Rect)) {
                continue;
            }
            Rect zone = (Rect) node.value;
            int cx = zoneCenterX(zone);
            int cy = zoneCenterY(zone);
            int d = Math.abs(cx - fill.x) + Math.abs(cy - fill.y);
            if (best < 0 || d < best) {
                best = d;
                bestX = cx;
                bestY = cy;
            }
        }
        fill.x = bestX;
        fill.y = bestY;
    }

    // The network distance of a region for one side: 0 for the side's own regions, else the
    // cells (along the grid, Manhattan) to the nearest source zone of the side; a side without
    // source zones leaves it unreached (-1).
    public static void fillColumn(byte side, Region region, boolean own, BoardRenderer renderer) {
        if (own) {
            region.distances[side] = 0;
            region.changed = true;
            return;
        }
        Zone sources = renderer.sources[side];
        int best = -1;
        for (Node node = sources == null ? null : sources.head; node != null; node = node.next) {
            if (!(node.value instanceof Rect)) {
                continue;
            }
            Rect zone = (Rect) node.value;
            int d = Math.abs(zoneCenterX(zone) - region.x) + Math.abs(zoneCenterY(zone) - region.y);
            if (best < 0 || d < best) {
                best = d;
            }
        }
        if (best >= 0) {
            region.distances[side] = best;
            region.changed = true;
        }
    }

    // GameScreen's text calls (CityFileWriter.append, CityFileWriter.equalsText, CityFileWriter.setCommandLabel) pass the texts it
    // builds as TextBuffer (a byte string that need not be a Font); the same work for any byte string.
    public static void append(ByteText src, ByteText dst) {
        dst.setArray(dst.concat(src).bytes);
    }

    public static boolean equalsText(ByteText first, ByteText second) {
        return ActionProcessor.sameBytes(first, second);
    }

    public static void setCommandLabel(ByteText text, SaveFile command) {
        setCommandLabel(text instanceof Font ? (Font) text : new Font(text), command);
    }

    // called as setPaused(screen.slotBlocks, true, screen.selected) from flushQueue: the slot block
    // at index of the menu stops (paused) or starts again being active.
    public static void setPaused(GameMenu menu, boolean paused, int index) {
        Element block = ActionProcessor.getSlotBlock(index, menu);
        block.active = !paused;
        block.invalidate();
    }
}
