package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Static state and helpers shared across the game: text resources and language switching, byte
 * streams, grid lookups and menu/session teardown.
 */
public final class CityFileWriter {
    public static PolyData activePoly;

    public static boolean active;

    public static short[] charWidths;

    public static byte[][] tileData;

    public static byte[] byteBuffer;

    public static byte[] buffer;

    public static short[][] codeTables;

    public static byte[] levelMap;

    public static int charmapMask;

    public static String[] labelNames;

    public static byte[] buffer2;

    public static byte currentLang = 0;

    private static byte[] bitBuffer = new byte[2];

    private static boolean busy2 = false;

    private static boolean[] busy = new boolean[3];

    public static int[] cachedFlags = new int[3];

    public static int[] depth = new int[3];

    public static GameMidlet gameState;
    public static GameMenu activeSession;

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
                int bucket = ActionProcessor.toIndex(cellX, cellY) % table.size;
                Entry entry;
                for (entry = table.buckets[bucket]; entry != null; entry = entry.next) {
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
        // Each of the three worker threads maps to its own slot in busy, cachedFlags and depth, so
        // every array here has length 3.
        int idx = ActionProcessor.indexOfThread(Thread.currentThread());
        // Only the outermost entry takes a ticket; nested calls by the same thread just raise
        // depth below.
        if (depth[idx] <= 0) {
            // While busy is set, other threads wait before comparing tickets, so a half-chosen
            // ticket is never read.
            busy[idx] = true;
            int max = 0;
            int i;
            for (i = 3; --i >= 0; ) {
                if (cachedFlags[i] > max)
                    max = cachedFlags[i];
            }
            // The ticket is one more than the highest ticket seen. Two threads may draw the same
            // number; equal tickets are then ordered by slot index.
            cachedFlags[idx] = max + 1;
            busy[idx] = false;
            for (i = 0; i < 3; i++) {
                while (busy[i])
                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException e) {
                    }
                // Wait while another thread holds a live ticket that is lower, or equal with a
                // lower slot index. A ticket of 0 means that thread is not waiting or holding.
                while (cachedFlags[i] > 0 && (cachedFlags[i] < cachedFlags[idx] || (cachedFlags[i] == cachedFlags[idx] && i < idx))) {
                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
        // Counts nesting depth. The matching release is expected to lower it and clear the ticket
        // only when depth returns to zero.
        depth[idx]++;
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
        ActionProcessor.detachFromMenu(rule, gameState.current.cursor);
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
        ((GameMenu) gameState.current).script.context.session.entry.kind = 17;
        writeLevelMap(2, ((GameMenu) gameState.current).script.levelMap);
        writeLevelMap(1, ((GameMenu) gameState.current).script.levelMap);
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
                return stream.data[stream.pos++];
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
            ActionProcessor.updateTarget(pursuit, gameState.current.cursor);
        }
    }

    public static final boolean canAdvance(Move move) {
        Route loc = ((GameMenu) gameState.current).script.context.session;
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
        Battle tracker = ((GameMenu) gameState.current).script.context.battle;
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
    private static short rotateBits(short v, byte b) {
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
            g.offsetX = -(((Block) g.ownerItem).x + half);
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
        Element slotA = (Element) ActionProcessor.nextOrIndexed(1, screen.actions);
        SaveFile exitCmd = screen.exitCommand;
        exitCmd.element = slotA;
        setFlag(false, exitCmd);
        Element slotB = (Element) ActionProcessor.nextOrIndexed(2, screen.actions);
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
        Settings cfg = ((GameMenu) gameState.current).script.settings;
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
        if (screen.selected.count > 0) {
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
        Buffer buffer = ((GameMenu) gameState.current).script.context.battle.grid;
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
}
