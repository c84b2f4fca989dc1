package unnamed;
import javax.microedition.media.Controllable;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class CityFileWriter {


    public static PolyData canvas;

    public static boolean active;

    public static short[] charWidths;

    public static byte[] byteBuffer;

    public static byte[] buffer;

    public static short[] dataLengths;

    public static short[] cellMasks;

    public static int counter;

    public static String[] labelNames;

    public static byte[] buffer2;



    public static byte currentLang;

    private static byte[] bitBuffer;

    private static boolean busy2;

    public static int frameCounter;

    public static simcitydeluxe game;

    public static int[] cityStats;


    public static Thread[] workerThreads;


    private static boolean[] busy;

    public static AppState appState;

    public static GameMenu mainMenu;

    public static short stateCode;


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
        ActionProcessor.addElement(move.target, appState.menuState.label);
    }

    public static GameCanvas gameCanvas;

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
        ((GameMenu) appState.menuState).script.flagBits.nextItem.looping = false;
        ActionProcessor.applyFlag(flag, screen.subMode);
        ActionProcessor.endState(screen);
    }

    public static void handleSelection(GameMenu menu) {
        if (menu.state != 1)
            return;
        ActionProcessor.selectCursor(-76, menu.script.cursor);
        checkContext(((GameMenu) appState.menuState).script.context);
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


    public static final boolean isLoadedLink(Link link) {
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

    public static final void updateTimer(simcitydeluxe game) {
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
        Cursor2 cursor = ((GameMenu) appState.menuState).script.flagBits.pendingItem.cursor;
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

    public static final void exitGame(simcitydeluxe game) {
        game.exiting = true;
        handleSelection(mainMenu);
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
            Actor other;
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
        int old = rect.stock;
        int sum = rect.stock + amount;
        // Adds stock up to the cap and returns the part that did not fit. For example, stock 8,
        // cap 10 and amount 5 gives stock 10 and a return of 3.
        rect.stock = sum < cap ? sum : cap;
        return amount - (rect.stock - old);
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
}
