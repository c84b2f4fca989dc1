package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class CityFileWriter {

    public static ScreenBuffer canvas;
    public static boolean active;
    public static short[] charWidths;
    public static byte[][] tileData;
    public static short[][] tileOffsets;
    public static byte[] byteBuffer;
    public static byte[] buffer;
    public static short[] dataLengths;
    public static short[] cellMasks;
    public static byte[] headerBuffer;
    public static byte[] buffer2;
    public static byte currentLang;
    private static byte[] bitBuffer;
    private static boolean busy2;
    public static boolean autoSave;
    public static simcitydeluxe game;
    private static boolean[] busy;
    public static int[] cachedFlags;
    public static simcitydeluxe mainGame;
    public static Bounds gameState;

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
        return ((Frame) gameState.root).world.loader.state != 2;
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

    private static void writeBoolBit(boolean value, SaveBlock block) {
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
        return GameHelper.getSaveBlock(((Frame) gameState.root).world.saveSlot);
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
        grid.cells[x + y * 168] = value;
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
        return top == gameState.root;
    }

    /**
     * Sums the box's y with each ancestor's y while subtracting each ancestor's scroll offset,
     * recursing up to the root.
     */
    public static final short absoluteX(Box box) {
        Container parent = box.parent;
        short s;
        if (parent == null) {
            s = box.y;
        } else {
            s = (short) (box.y + absoluteX(parent) - parent.offsetY);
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
        return grid.cells[x + y * 168];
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
        return isMode1(((Frame) gameState.root).world.session);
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
        short top = absoluteX(root);
        return (short) (top + root.height - absoluteX(getTailBlock(frame)));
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
    public static short readShortAt(byte[] data, int offset) {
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
        return ((Frame) gameState.root).world.session.overlay.block;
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

        return previous;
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

    public static final int shiftAndAdd(int x, int y) {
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

    public static void setHeadless(boolean headless) {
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

    public static Route getRoutes() {
        return ((Frame) gameState.root).world.session.routes;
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
        return ((Frame) gameState.root).world.scene;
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

    public static final boolean isMode1(Bounds state) {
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

    private static boolean isBit5(short s) {
        return (s & 0x20) == 32;
    }

    public static final boolean isCellBlocked(int x, int y, Rect rect) {
        BlockMap mask = rect.mask;
        return GameHelper.isBlocked(indexInRect(x, y, rect), mask);
    }

    public static final void forwardEvent(short s, short s1, short s2, simcitydeluxe midlet) {
        postEvent(s, s1, s2, midlet);
    }

    public static int identity(int value) {
        return value;
    }

}
