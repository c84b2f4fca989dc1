package unnamed;

public final class ActionProcessor
{
    public Transaction  board;
    public Sheet  tileTable;
    public Container  renderer;
    
    public static int valueOrOne(final byte n, final Rect rect) {
        final int n2 = rect.levels[n];
        int n3 = 1;
        // Levels of 1 or less, including zero and negatives, count as 1.
        if (n2 > 1) {
            n3 = n2;
        }
        return n3;
    }
    
    public static boolean hasPendingEntry(final Move move) {
        return move.pending[move.current.slot] != 0;
    }
    
    private static void freeSprite(final ScreenControl screen) {
        // The overlay is detached from its parent before its bounds update and is then dropped, so
        // a second call skips it.
        updateBounds(screen.content);
        if (screen.overlay != null) {
            screen.overlay.setParent((Container)null);
            updateBounds(screen.overlay);
            screen.overlay = null;
        }
        CityFileWriter.disposeScreen(screen);
    }
    
    public static void clearCounters(final Move move) {
        CityFileWriter.resetMove(false, move);
        // Exactly the first 10 counters are cleared, after resetMove.
        for (int i = 0; i < 10; ++i) {
            move.counters[i] = 0;
        }
    }
    
    public static void refreshCell(final GameScreen screen) {
        if (CityFileWriter.needsRefresh(screen.cell)) {
            screen.cell.update();
            screen.redraw();
            CityFileWriter.currentView().redraw = true;
        }
    }
    
    public static void appendByte(final byte b, final Mode mode) {
        final int position = mode.position;
        // Writes and flags the buffer as modified only when the byte differs, so rewriting
        // identical data leaves modified unchanged; the position always advances by one.
        if (mode.buffer[position] != b) {
            mode.buffer[position] = b;
            mode.modified = true;
        }
        mode.position = position + 1;
    }
    
    private static void setDirectionalValue(final short n, final GameMenu menu) {
        short n2 = 0;
        short n3 = 0;
        // Only one axis gets the value; the other offset is always 0.
        if (menu.vertical) {
            n3 = n;
        }
        else {
            n2 = n;
        }
        CityFileWriter.setOffset(n2, n3, menu.block);
    }
    
    public static short[] copyPair(final short[] array) {
        final short[] array2;
        (array2 = new short[2])[0] = array[0];
        array2[1] = array[1];
        return array2;
    }
    
    public static void setColorAt(final int n, final int n2, final int n3, final PolyData polyData) {
        polyData.graphics.setColor(n, n2, n3);
    }
    
    public static void flushQueue(final CityState cityState) {
        CityFileWriter.acquireLock();
        // Runs exactly once and only ever flushes entries[0], whatever else the array holds.
        for (int i = 0; i <= 0; ++i) {
            CityFileWriter.flush(cityState.entries[0].handle);
        }
        releaseLock();
    }
    
    public static void resetSprite(final GameMidlet midlet) {
        midlet.selection = null;
        CityFileWriter.detachRegion(midlet);
        CityFileWriter.releaseRegion(midlet);
        updateBounds(midlet);
        clearState(midlet.record);
        midlet.selectedIndex = -1;
    }
    
    public static boolean isBlockedAt(final int n, final int n2, final DungeonGenerator dungeonGenerator) {
        // Cells are stored row by row, 168 per row
        return isCellBlocked(n + n2 * 168, dungeonGenerator.cells);
    }
    
    public static void clearSlots(final SlotBuffer slotBuffer) {
        for (int i = 0; i < 15; ++i) {
            slotBuffer.slots[i] = 0;
        }
        slotBuffer.count = 0;
    }
    
    private static boolean containsByte(final byte b, final ByteTable byteTable) {
        final byte[] values = byteTable.values;
        for (int i = 0; i < 26; ++i) {
            if (values[i] == b) {
                return true;
            }
        }
        return false;
    }
    
    public static boolean exceedsLimit(final Plan plan) {
        return plan.items[1].value > 561;
    }
    
    public static void setEntry(final Bitmap bitmap, final int n, final int n2) {
        // Entries are 3 ints wide; this writes only the first field of entry n.
        bitmap.data[n * 3] = n2;
    }
    
    public static int capProduct(final Rect rect) {
        final int n;
        // Clamps the product to 99999, e.g. area 500 with multiplier 300 gives 150000 and returns
        // 99999; a product that overflows int to a negative value passes through unclamped.
        if (99999 < (n = rect.area() * rect.multiplier)) {
            return 99999;
        }
        return n;
    }
    
    public static void relinkNode(final Block child) {
        final Container container = child.parent;
        // Moves the child to the head only when tail and head differ; otherwise the list is left
        // as is and only its bounds are refreshed.
        if (container.tail != container.head) {
            container.unlink(child);
            child.next = container.head;
            container.head = child;
        }
        updateBounds(child);
    }
    
    public static void addToCounter(final byte b, final int n, final Region region) {
        region.amounts[b] += n;
        if (CityFileWriter.isOverLimit(region)) {
            region.apply(CityFileWriter.limitFor(region));
        }
    }
    
    public static void disableNodes(final Bitmap2 bitmap2) {
        for (int i = 0; i < 3; ++i) {
            setNodeEnabled(false, bitmap2.nodes[i]);
        }
    }
    
    public static boolean isFlagSet(final int n) {
        return isFlagSetHelper(n, ((GameMenu)CityFileWriter.session.activeMenu).state.flagPage);
    }
    
    public static short computeDeltaCost(final GameMenu gameMenu) {
        final Block block = CityFileWriter.startBlock(gameMenu);
        final short x;
        // Simplifies to block.x plus the absolute X of the start block minus the absolute X of the
        // end block.
        return (short)(block.x + (x = getAbsoluteX(block)) - getAbsoluteX(CityFileWriter.endBlock(gameMenu)));
    }
    
    public static void finishTurn() {
        final GameMenu menu;
        // The parent is notified only on the first call, guarded by finished, while the pending
        // action is posted on every call.
        if (!(menu = CityFileWriter.session.activeMenu).finished) {
            final GameMenu parent;
            if ((parent = menu.parent) != null) {
                CityFileWriter.sendEvent(parent, -109, -1, parent);
            }
            menu.finished = true;
        }
        CityFileWriter.post(CityFileWriter.pendingAction);
    }
    
    public static short scaledDifference(final byte b, final short n, final short n2) {
        short n3 = 0;
        if (b != 0) {
            // Type 0 gives 0, type 1 gives half the difference via arithmetic shift (so -3 becomes
            // -2), any other type gives the full difference.
            n3 = (short)(n - n2);
            if (b == 1) {
                n3 >>= 1;
            }
        }
        return n3;
    }
    
    public static void syncPage(final CityState cityState) {
        CityFileWriter.resetNotifier(cityState.notifier);
        assignBlock(null, cityState.notifier);
    }
    
    public static Mode pickSlot(final CityState cityState) {
        return openBuffer(2, 0, cityState.buffers[0]);
    }
    
    public static Mode[] createDefaultBuffers() {
        // Slot 2 is created first with capacity 4999, then slots 0 and 1 with 30 and 7.
        final Mode[] array;
        (array = new Mode[3])[2] = new Mode(4999);
        array[0] = new Mode(30);
        array[1] = new Mode(7);
        return array;
    }
    
    public static boolean hasActiveCursor() {
        final Mode cityStream;
        return (cityStream = CityFileWriter.cityStream()).open && CityFileWriter.streamStatus(cityStream) != -1;
    }
    
    public static void setActiveLayer(final int i) {
        if (CityFileWriter.layerState.mode != i) {
            CityFileWriter.setMode(i, false, CityFileWriter.layerState);
        }
    }
    
    public static boolean isSpecialType(final Route route) {
        final byte type;
        return (type = route.segment.tile.type()) == 18 || type == 17 || type == 19;
    }
    
    public static boolean hasFlagAt(final int n, final int n2, final DungeonGenerator dungeonGenerator) {
        return (CityFileWriter.cellFlags(n, n2, dungeonGenerator) & 0x2000) != 0x0;
    }
    
    public static void drawNodes(final PolyData polyData, final Container container) {
        for (Block block = container.head; block != null; block = block.next) {
            if (block.visible) {
                block.draw(polyData);
            }
        }
    }
    
    public static void addIfAbsent(final Entry entry, final List list) {
        if (!CityFileWriter.listContains(entry, list)) {
            list.entries.addElement(entry);
        }
    }
    
    public static void clearCachedEntry() {
        CityFileWriter.resources[CityFileWriter.resourceIds[12]] = null;
        CityFileWriter.resourceData[CityFileWriter.resourceIds[12]] = null;
    }
    
    public static Counter currentCounter() {
        return ((GameMenu)CityFileWriter.session.activeMenu).state.regionTable.budget.summary.counter;
    }
    
    public static int getRangeSpan(final byte n, final Counter counter) {
        final Range range = counter.ranges[n];
        // The result is negative when bounds[1] exceeds bounds[0].
        return range.bounds[0] - range.bounds[1];
    }
    
    public static void appendZeros(final Mode mode, final int n) {
        int i = 0;
        while (i < n) {
            // Each zero goes through appendByte, so already-zero bytes do not set modified.
            appendByte((byte)0, mode);
            ++i;
        }
    }
    
    public static boolean isNegativeCost(final GameMenu gameMenu) {
        return CityFileWriter.costOf(gameMenu) < 0;
    }
    
    public static void pushEntry(final Task task, final GameScreen gameScreen) {
        final Queue queue;
        (queue = gameScreen.queue).items[queue.size++] = task;
    }
    
    public static void closeStream2(final Mode mode) {
        try {
            // Close failures are recorded as error 1 instead of thrown, and the stream reference
            // is cleared either way.
            mode.stream.close();
        }
        catch (Exception ex) {
            mode.error = 1;
            ex.printStackTrace();
        }
        mode.stream = null;
    }
    
    public static void setBounds(final short x1, final short y1, final short x2, final short y2, final PolyData polyData) {
        polyData.x1 = x1;
        polyData.y1 = y1;
        polyData.x2 = x2;
        polyData.y2 = y2;
    }
    
    public static short getOrigin(final Notifier notifier) {
        return ((Block)notifier.items[0]).x;
    }
    
    public static void refreshPage(final CityState cityState) {
        CityFileWriter.resetNotifier(cityState.notifier);
        assignBlock(null, cityState.notifier);
    }
    
    public static CityState getSharedPage() {
        // Created lazily on first use and reused afterwards; this is not synchronized.
        if (CityFileWriter.session.sharedPage == null) {
            CityFileWriter.session.sharedPage = new CityState(11);
        }
        return CityFileWriter.session.sharedPage;
    }
    
    // Lowers the calling thread's lock depth and clears its owner slot once it reaches zero
    public static void releaseLock() {
        final int indexOfThread = indexOfThread(Thread.currentThread());
        final int[] counts;
        // The depth is decremented before the test, so a release without a matching acquire drives
        // it below zero and still clears the owner slot.
        if (--(counts = CityFileWriter.lockCounts)[indexOfThread] <= 0) {
            CityFileWriter.lockOwners[indexOfThread] = 0;
        }
    }
    
    public static boolean isInPanelArea(final int n, final int n2) {
        // Half-open panel area: x in 68..99, y in 40..71.
        return n >= 68 && n < 100 && n2 >= 40 && n2 < 72;
    }
    
    private static boolean tryAcquireSlot(final int n, final Widget widget) {
        return CityFileWriter.isWidgetReady(widget) && widget.acquire(true, n);
    }
    
    public static boolean hasLoadedData(final Transaction transaction) {
        return transaction.data != null && CityFileWriter.isReady(transaction.data);
    }
    
    public static int sumCounts(final Buffer2 buffer2) {
        int n = 0;
        for (int i = 0; i < 5; ++i) {
            n += buffer2.counts[i];
        }
        return n;
    }
    
    // An index of -1 takes the next value in sequence
    public static Object nextOrIndexed(int n, final ScriptContext scriptContext) {
        if (n == -1) {
            // Post-increment consumes the current cursor value and advances it for the next call.
            n = scriptContext.cursor++;
        }
        return scriptContext.values[n];
    }
    
    public static int randomInRange(final int n, final int n2) {
        // Returning early when the bounds are equal skips the random draw entirely.
        if (n2 == n) {
            return n;
        }
        // Inclusive on both ends: randomInRange(3, 5) yields 3 + r % 3, i.e. 3..5, provided
        // nextRandom is non-negative; a negative value would fall below n.
        return n + CityFileWriter.nextRandom(false) % (n2 - n + 1);
    }
    
    public static int getRangeSpanFor(final byte n, final Counter counter) {
        return getRangeSpan(n, counter);
    }
    
    public static void reinsertNode(final Block block) {
        final Container container;
        if ((container = block.parent).tail != container.head) {
            container.unlink(block);
            CityFileWriter.insertNode(block, container);
        }
        updateBounds(block);
    }
    
    public static boolean tryAllSlots(final Region region) {
        boolean b = false;
        int n = 0;
        // Stops at the first slot that succeeds; only slots 0 and 1 are tried.
        while (n < 2 && !b) {
            b = checkSlot((byte)n, region);
            ++n;
        }
        return b;
    }
    
    private static boolean isThreeWayMatch(final Task task) {
        return task.active && 3 == task.kind;
    }
    
    public static SeqState getPaletteState() {
        return ((GameMenu)CityFileWriter.session.activeMenu).state.currentState.sequence;
    }
    
    public static boolean hasFlagBits(final int n, final GameScreen gameScreen) {
        return (gameScreen.flags & n) != 0x0;
    }
    
    public static int getSocketState(final Menu menu) {
        // The state is read under the lock, and releaseLock runs even when source is null.
        CityFileWriter.acquireLock();
        int state = 0;
        if (menu.source != null) {
            state = menu.source.getState();
        }
        releaseLock();
        return state;
    }
    
    public static short getCurrentCost(final GameMenu gameMenu) {
        if (gameMenu.vertical) {
            return ((Block)gameMenu.block).y;
        }
        return ((Block)gameMenu.block).x;
    }
    
    /**
     * Writing a value resets changeCount; i is truncated to short.
     */
    public static void setCellValue(final int n, final int i, final GameMenu gameMenu) {
        gameMenu.changeCount = 0;
        gameMenu.values[n] = (short)i;
    }
    
    public static boolean hasEnabledFlag() {
        return ((GameMenu)CityFileWriter.session.activeMenu).state.options.enabled;
    }
    
    public static void setPackedValue(final short n, final int n2, final simcitydeluxe simcitydeluxe) {
        // Splits n2 into its high 16 bits and its low 16 bits, e.g. 0x00030002 becomes 3 and 2.
        CityFileWriter.applyPackedValue(n, (short)(n2 >> 16), (short)n2, simcitydeluxe);
    }
    
    // Returns 2 when the thread is not one of the registered ones
    public static int indexOfThread(final Thread thread) {
        int n = 2;
        while (--n >= 0) {
            if (thread == CityFileWriter.threads[n]) {
                return n;
            }
        }
        return 2;
    }
    
    public static boolean isActiveKind(final Cursor2 cursor2) {
        return !isKindFive(cursor2) && CityFileWriter.isCursorActive(cursor2);
    }
    
    public static boolean isMidRange(final Cursor2 cursor2) {
        return cursor2.kind >= 5 && cursor2.kind <= 7;
    }
    
    private static boolean isType13(final Route route) {
        return route.segment.tile.type() == 13;
    }
    
    public static boolean isInRegion(final int n, final int n2) {
        // Matches only column 112 with y in 28..83.
        return n == 112 && n2 < 84 && n2 >= 28;
    }
    
    public static DungeonGenerator getFlagTable() {
        return ((GameMenu)CityFileWriter.session.activeMenu).state.regionTable.flagTable;
    }
    
    public static Block nodeAt(final int n, final Container container) {
        Block block = container.head;
        // Walks n links with no null check; n past the list length throws NullPointerException.
        for (int i = 0; i < n; ++i) {
            block = block.next;
        }
        return block;
    }
    
    public static Font fromByte(final byte b) {
        final byte[] array;
        (array = new byte[2])[0] = b;
        array[1] = 0;
        return new Font(array);
    }
    
    private static boolean isActiveState(final ScriptContext scriptContext) {
        return scriptContext.state != 6 && scriptContext.state != 0;
    }
    
    public static RandomState getPrimaryTable() {
        return ((GameMenu)CityFileWriter.session.activeMenu).state.regionTable.primaryTable;
    }
    
    public static Object[] newNullArray(final int n) {
        final Object[] array = new Object[n];
        // A new Object array already holds only nulls, so this loop changes nothing.
        for (int i = 0; i < array.length; ++i) {
            array[i] = null;
        }
        return array;
    }
    
    /**
     * Walks block2 up the parent chain from block, so a block counts as containing itself.
     */
    public static boolean containsNode(Block block, final Block block2) {
        while (block != null) {
            if (block == block2) {
                return true;
            }
            block = block.parent;
        }
        return false;
    }
    
    public static void setPosition(final short x, final short y, final Block block) {
        // Bounds are updated before and after the change so both the old and the new area are
        // covered.
        updateBounds(block);
        block.x = x;
        block.y = y;
        block.moved();
        updateBounds(block);
    }
    
    public static void setNodeEnabled(final boolean visible, final Block block) {
        if (block.visible != visible) {
            // Same before-and-after bounds update as setPosition, skipped entirely when visibility
            // does not change.
            updateBounds(block);
            block.visible = visible;
            block.visibilityChanged();
            updateBounds(block);
        }
    }
    
    public static Move getRecord() {
        return ((GameMenu)CityFileWriter.session.activeMenu).state.record;
    }
    
    public static int lengthOf(final Bitmap bitmap) {
        // A null data array reports length 0.
        return (bitmap.data == null) ? 0 : bitmap.data.length;
    }
    
    public static Element getSlotBlock(final int i, final GameMenu gameMenu) {
        return (Element)gameMenu.slots[i];
    }
    
    public static void pushValue(final int n, final Notifier notifier) {
        final int[] values = notifier.values;
        final Notifier notifier2 = notifier;
        // Pre-increments top, so an empty stack must start at -1 for the first value to land at
        // index 0.
        final int top = notifier.top + 1;
        notifier2.top = top;
        values[top] = n;
    }
    
    public static Notifier getSecondaryBuffer() {
        return ((GameMenu)CityFileWriter.session.activeMenu).state.secondaryBuffer;
    }
    
    public static Notifier getActiveNotifier() {
        return ((GameMenu)CityFileWriter.session.activeMenu).state.activeNotifier;
    }
    
    public static CityState getCurrentState() {
        return ((GameMenu)CityFileWriter.session.activeMenu).state.currentState;
    }
    
    public static CityState getSecondaryState() {
        return ((GameMenu)CityFileWriter.session.activeMenu).state.secondaryState;
    }
    
    public static GameMidlet getRegionTable() {
        return ((GameMenu)CityFileWriter.session.activeMenu).state.regionTable;
    }
    
    public static boolean isFirstCell(final Cursor2 cursor2) {
        return 1 == cursor2.kind;
    }
    
    // Records are 8 shorts wide
    public static short getHighShort(final int n, final Sheet sheet) {
        // Record n starts at n * 8, so this reads field 7 of that record, e.g. n = 2 reads index
        // 23.
        return sheet.values[(n << 3) + 7];
    }
    
    public static short getLowShort(final int n, final Sheet sheet) {
        // Field 5 of record n, e.g. n = 2 reads index 21.
        return sheet.values[(n << 3) + 5];
    }
    
    public static Font copyToBuffer(final Font font, final Font font2) {
        // Copies only the bytes before the first zero, so the terminator itself is not copied into
        // font2.
        CityFileWriter.copyBytes(font.bytes, 0, lengthUntilZero(font.bytes), font2);
        return font2;
    }
    
    public static boolean checkBits(final int n, final int n2) {
        return (n & n2) != 0x0;
    }
    
    public static boolean isNonZero(final Mode mode) {
        return CityFileWriter.streamStatus(mode) != 0;
    }
    
    public static boolean isKindFive(final Cursor2 cursor2) {
        return 5 == cursor2.kind;
    }
    
    private static boolean isStateEight(final Widget widget) {
        return widget.state == 8;
    }
    
    public static int lengthUntilZero(final byte[] array) {
        int n;
        // Requires a zero terminator inside the array; without one the scan runs past the end and
        // throws.
        for (n = 0; array[n] != 0; ++n) {}
        return n;
    }
    
    public static boolean isAssigned(final Handle handle) {
        return handle.id != -1;
    }
    
    public static boolean isOdd(final short n) {
        return (n & 0x1) == 0x1;
    }
    
    /**
     * Row-major index with 56 per row offset by (56, 28): toIndex(57, 30) = 1 * 56 + 2 = 58.
     */
    public static int toIndex(final int n, final int n2) {
        return (n - 56) * 56 + (n2 - 28);
    }
    
    private static boolean checkCell(final int n, final int n2, final TerrainMap map) {
        return CityFileWriter.isCellValid(CityFileWriter.cellAt(n, n2, map), n, n2, map);
    }
    
    public static Font relinkFont(final Font font, final Font font2) {
        return font2.assign(font.bytes);
    }
}
