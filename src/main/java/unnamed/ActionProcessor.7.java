package unnamed;

/**
 * Набор статических операций над игровыми объектами.
 */
public final class ActionProcessor {
    public Dispatcher board;
    public Sheet tileTable;

    public static boolean isCellOpen(int col, int row, Context context) {
        // A cell is open if the ground is free or the cell check passes, and a marker must also be
        // found there.
        boolean b1 = CityFileWriter.isFreeAt(col, row, context.ground) || checkCell(col, row, context.cells);
        boolean b2 = CityFileWriter.findMarker((CityFileWriter.markerAt(context.ground, (byte) 1, col, row)), context) != null;
        // Non-short-circuit &, so both checks above always run.
        return b1 & b2;
    }

    public static boolean isEligible(byte effect, Region region) {
        // The empty check comes first, and && keeps the weight lookup and computePercent from
        // running on an empty region.
        return !region.isEmpty() && region.weights[effect] < 0 && computePercent(effect, region) < 100;
    }

    public static void detachChild(boolean closed, boolean skipped, GameScreen mServer) {
        if (mServer.hintDialog != null) {
            handleAction(mServer.hintDialog);
            CityFileWriter.detach(mServer.hintDialog, mServer);
            // Cleared only after detach has used the dialog.
            mServer.hintDialog = null;
            // && binds tighter than ||. Silencing happens either on close at stage 0, or on a
            // non-skipped dismissal in state 19.
            if (closed && getActiveProfile().getStage() == 0 || !closed && !skipped && getActiveProfile().getState() == 19) {
                silence(mServer);
            }
        }
    }

    /**
     * Приводит индекс к диапазону [0, params[0]); при params[6] != 0 — с переходом по кругу.
     */
    public static int wrapIndex(int digit, short[] params) {
        int max = params[0];
        if (digit < 0) {
            digit = params[6] != 0 ? max - 1 : 0;
        } else if (digit >= max) {
            digit = params[6] != 0 ? 0 : max - 1;
        }
        return digit;
    }

    private static void resetPending(Move move) {
        Frame frame = (Frame) CityFileWriter.gameState.currentScreen;
        ScriptRunner execState = frame.script.scriptState;
        execState.running = false;
        if (move.child != null) {
            Move child = move.child;
            // Both directions of the parent/child link are cut so neither keeps the other
            // reachable.
            child.owner = null;
            if (child.childLink != null) {
                updateBounds(child.childLink);
                child.childLink = null;
            }
            move.child = null;
        }
    }

    /**
     * Ограничивает значение диапазоном 0..255.
     */
    public static void setClampedValue(short first, CityState side) {
        // For example, 300 becomes 255 and -5 becomes 0.
        if (first > 0xFF) {
            first = 0xFF;
        }
        if (first < 0) {
            first = 0;
        }
        side.level = first;
        side.shownLevel = side.level;
        for (int i = 0; i <= 0; i++) {
            CityFileWriter.releaseCell(side.cells[0].id);
        }
    }

    public static boolean isValidMove(byte mask, byte state, int index, int length, Table table) {
        boolean result;
        Rect r;
        if ((r = CityFileWriter.cellAt(index, length, table)) != null)
            result = !(((r.kind == mask) && (state == r.state)) || !CityFileWriter.isOpen(r, index, length, table));
        else result = CityFileWriter.isOpen(r, index, length, table);
        return result;
    }

    public static int sumPrefix(int count, int start, Widget range) {
        int n = start;
        // Adds the first count sizes to start.
        for (int i = 0; i < count; i++) n += range.layout.sizes[i];
        return n;
    }

    public static boolean sameBytes(Font first, Font second) {
        int length = wordLength(second.bytes);
        // Comparing lengths first keeps the loop from indexing past the shorter array.
        if (wordLength(first.bytes) != length) {
            return false;
        }
        byte[] bytes = first.bytes;
        for (int i = 0; i < length; i++) {
            if (second.bytes[i] != bytes[i]) {
                return false;
            }
        }
        return true;
    }

    public static void initTimer(boolean flag, Timer timer) {
        boolean b = timer.child == null;
        // Does nothing if a child timer already exists, so repeated calls keep the running one.
        if (b) {
            timer.child = new Timer(flag);
            timer.child.elapsed = 0;
            timer.child.duration = 4000;
            if (!flag) {
                timer.duration = 13;
            }
        }
    }

    private static int applyIndex(Cell cell, SaveFile file, int offset, int limit, int count) {
        setIndex(count, file);
        // When offset equals limit nothing is written and offset is returned. Otherwise the data
        // is written and limit is returned.
        if (offset == limit) {
            return offset;
        }
        CityFileWriter.writeBytes((Font) getFrom(limit, cell), file);
        return limit;
    }

    public static void applyToSide(boolean flag, Selector s) {
        // Side 4 selects the right target. Every other side selects the left one.
        if (s.side != 4) CityFileWriter.toggle(flag, s.left);
        else CityFileWriter.toggle(flag, s.right);
    }

    public static int findInArray(Font font, ValueArray values) {
        return findIndex(font, wordLength(font.bytes), values);
    }

    private static boolean isAreaClear(int col, int row, Table table) {
        // Checks the 3x3 block whose bottom-right corner is (col, row). It stops at the first
        // blocked cell.
        for (int i = col - 3 + 1; i <= col; i++) {
            for (int j = row - 3 + 1; j <= row; j++) {
                if (!checkCell(i, j, table)) return false;
            }
        }
        return true;
    }

    public static Record getActiveScreen() {
        ScriptRunner execState;
        Config config = (execState = ((Frame) CityFileWriter.gameState.currentScreen).script.scriptState).menuHolder;
        // Null when no menu holder is set.
        return config == null ? null : execState.menuHolder.record;
    }

    public static int sumRange(int size, Widget widget) {
        int n = 0;
        // Sums sizes from firstIndex() up to, but not including, size. The result is 0 if
        // firstIndex() >= size.
        for (int i = widget.firstIndex(); i < size; i++) n += widget.layout.sizes[i];
        return n;
    }

    public static void drawSprite(ScreenBuffer context, Sheet tileTable, int position, int posZ, Layer screenOffset) {
        if (CityFileWriter.isVisibleAt(tileTable, 0, screenOffset.offset, position, posZ)) {
            CityFileWriter.drawTile(0, context, (short) position, (short) posZ, (short) 0, (short) 0, false, false, tileTable);
        }
    }

    public static void dispatchEvent(Layout layout) {
        int index = layout.selection.index;
        Item item = layout.item;
        if (index != -1) {
            Block block = layout.blocks[index];
            CityFileWriter.moveTo(block.x, block.y, item);
            updateBlock(true, (Block) item);
        } else updateBlock(false, (Block) item);
    }

    public static boolean isFlagSet(byte flag, Mode mode) {
        return CityFileWriter.isRunning() && (mode.current == flag || !mode.flags[flag]);
    }

    public static int lookupByte(byte typeId, LookupTable table) {
        // data[0] is the first covered type id, data[1] the entry count, and entries start at
        // data[2]. For example, base 10, count 3 and typeId 11 read data[3].
        short index = (short) ((typeId & 0xff) - (table.data[0] & 0xFF));
        // Ids outside the covered range yield 0xFF rather than an index error.
        return (index < 0 || index >= (table.data[1] & 0xFF)) ? 0xFF : (table.data[index + 2] & 0xFF);
    }

    public static void setEnabled(boolean enabled, Item item) {
        item.enabled = enabled;
        if (item.shown) {
            if (enabled) {
                item.offsetY = -350;
                moveItem(item, CityFileWriter.gameState.currentScreen.phase);
            } else {
                resetItem(item, CityFileWriter.gameState.currentScreen.phase);
            }
        }
    }

    public static int sumLengths(byte typeId, Table table) {
        int n = 0;
        Cursor iterator = table.cursors[typeId];
        iterator.current = null;
        // Rewinds the cursor to the list head before iterating.
        iterator.next = iterator.list.head;
        while (CityFileWriter.hasNext(iterator)) {
            n += getArea((Rect) CityFileWriter.getItem(iterator));
        }
        return n;
    }

    public static void removeEntry(Entry w, List list) {
        int i = list.entries.indexOf(w);
        if (i >= 0) {
            // The slot is nulled, not removed, so the indices of the other entries stay the same.
            list.entries.setElementAt(null, i);
            list.dirty = true;
        }
    }

    public static int indexOfByte(byte value, Font array) {
        for (int i = 0, n = wordLength(array.bytes); i < n; i++) {
            if (array.bytes[i] == value) return i;
        }
        return -1;
    }

    public static boolean allCellsValid(Rect q) {
        int index = 0;
        for (int row = 0; row < q.height; row++) {
            for (int col = 0; col < q.width; col++) {
                // Bits are read row by row, so the mask needs width * height bits. Any unset bit
                // fails the whole rectangle.
                if (!isBitSet(index++, q.mask)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static void setBit(int index, boolean value, BitArray bits) {
        // Bit index splits into a 32-bit word and a bit within it. For example, index 37 selects
        // word 1, bit 5.
        int i = index >> 5;
        int i2 = index & 31;
        if (value) {
            bits.words[i] = bits.words[i] | (1 << i2);
        } else {
            bits.words[i] = bits.words[i] & (~(1 << i2));
        }
    }

    public static void applyOffset(Frame frame, short delta) {
        if (delta != 0) {
            updateFrameX((short) (CityFileWriter.getLeft(frame) + delta), frame);
            CityFileWriter.updateFrame(frame, -105, 0, frame);
            updateCollision(frame);
        }
    }

    public static boolean isInRect(short x1, short y1, short w1, short h1, short x2, short y2) {
        // Inclusive on both ends, so the last covered column is x1 + w1 - 1. A zero width or
        // height never matches.
        return (x1 <= x2) && (x2 <= ((x1 + w1) - 1)) && (y1 <= y2) && (y2 <= ((y1 + h1) - 1));
    }

    private static void addToQueue(GameScreen screen, CityState state) {
        Chain queue = state.queue;
        // An empty chain is marked by a null bottom. The first element becomes both ends.
        if (queue.bottom == null) {
            queue.bottom = screen;
            queue.top = screen;
        } else {
            // New screens go on top, so the chain is last-in, first-out. Bottom stays at the first
            // one added.
            screen.next = queue.top;
            queue.top = screen;
        }
        queue.size++;
    }

    public static boolean isInsideBounds(int col, int row, Span bounds) {
        // The square has side size() and its bottom-right corner at (x, y). Both lower bounds are
        // exclusive.
        int radius = bounds.size();
        return (col > bounds.x - radius) && (col <= bounds.x) && (row > bounds.y - radius) && (row <= bounds.y);
    }

    public static int writeUtf16(String name, byte[] buffer, int p0) {
        int p = p0;
        int len = name.length();
        for (int i = 0; i < len; i++) {
            char ch = name.charAt(i);
            // Writes two bytes per char, high byte first. The buffer needs 2 * length bytes free
            // from p0. Returns the next free position.
            buffer[p++] = (byte) (ch >>> 8);
            buffer[p++] = (byte) ch;
        }
        return p;
    }

    public static void clearArrays(ScratchArrays buffer) {
        int i;
        for (i = 0; i < buffer.primary.length; i++) {
            buffer.primary[i] = 0;
        }
        for (i = 0; i < buffer.secondary.length; i++) {
            buffer.secondary[i] = 0;
        }
    }

    public static int readStatThree(Region region) {
        return region.isEmpty() ? 0 : CityFileWriter.readStat(region.stats, 3, false, region.source);
    }

    public static boolean isSpecialState(Move object) {
        return CityFileWriter.isSpecial(object) || object.type == 4;
    }

    public static void setIndex(int index, SaveFile stack) {
        stack.marker.position = (short) index;
        // The flag is set only for a nonzero index.
        CityFileWriter.setFlag(index != 0, stack);
    }

    public static boolean isPassable(GameScreen node) {
        switch (node.kind) {
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 12:
            case 14:
                return true;
        }
        return CityFileWriter.isMovable(node) ? CityFileWriter.isPlaceable(node.spot) : true;
    }

    public static Font stringToBytes(String text) {
        byte[] obj = new byte[text.length()];
        for (int i = 0; i < text.length(); i++) {
            // Keeps only the low 8 bits of each char.
            obj[i] = (byte) text.charAt(i);
        }
        Font array = new Font('\0');
        CityFileWriter.readFully(obj, 0, obj.length, array);
        return array;
    }

    public static Font subArray(int offset, int length, Font array) {
        int n = wordLength(array.bytes);
        // An offset at or past the end yields an empty array, not an error.
        if (offset >= n) return new Font('\0');
        int max = n - offset;
        // A negative length means "to the end". An overlong one is cut. For example, n = 10,
        // offset 7 and length 5 give 3 bytes.
        if (length < 0 || length > max) length = max;
        return new Font(array, offset, length);
    }

    public static byte readByte(int row, int col, Buffer buffer) {
        return (byte) buffer.rows[row].values[col];
    }

    public static void setRange(SaveBlock sequence, Rect q) {
        if (sequence != null) {
            q.saved = readBlock(sequence);
        } else {
            q.value = randomInRange(0, 100);
        }
        q.label.number = q.value;
    }

    public static void removeNode(Chain outer) {
        GameScreen top = outer.top;
        if (top != null) {
            // A single remaining element is both top and bottom, so both ends are cleared to leave
            // the chain empty.
            if (top == outer.bottom) {
                outer.top = null;
                outer.bottom = null;
            } else {
                outer.top = top.next;
                // Unlinks the removed screen so it no longer points into the chain.
                top.next = null;
            }
            outer.size--;
        }
    }

    public static int computePercent(byte position, Region region) {
        int n = 100;
        int weight;
        // A zero weight means 100 percent. Otherwise, for example, cost 20 and weight -50 give 100
        // - |2000 / -50| = 60. The division truncates toward zero.
        if (0 != (weight = region.weights[position])) n = (100 - Math.abs(CityFileWriter.getCost(position, region) * 100 / weight));
        return n;
    }

    public static int getStatA(Move move) {
        return CityFileWriter.getValueFor(isSpecialState(move) ? 41 : 28, move);
    }

    public static int getStatB(Move move) {
        return CityFileWriter.getValueFor(isSpecialState(move) ? 42 : 29, move);
    }

    public static SaveBlock getSlot(int index, int size, SaveFile stack) {
        SaveBlock seq = stack.blocks[index];
        seq.length = size;
        seq.position = 0;
        return seq;
    }

    private static void activateLink(GameScreen node) {
        UpdateList list = CityFileWriter.getScheduler().updates;
        if (list.state == 0) {
            list.state = 1;
            CityFileWriter.setBusy((byte) 1, node.navigator.target);
        }
    }

    public static void removeListener(Task task, CityState side) {
        CityFileWriter.flushAll();
        // Only the first matching slot is cleared. The scan covers maxRoads slots.
        for (int i = 0; i < CityFileWriter.maxRoads; i++) {
            if (side.tasks[i] == task) {
                side.tasks[i] = null;
                break;
            }
        }
        refreshTasks();
    }

    public static void refreshIcon(Widget element) {
        Cell match = element.owner.cell;
        element.icon = (Item) getFrom(element.getState() == 0 ? 77 : 148, match);
    }

    public static boolean advanceTimer(int dt, Account account) {
        account.spent += dt;
        // Stays true until spending exceeds the limit by more than 99999999.
        return (account.limit - account.spent) >= -99999999;
    }

    public static void initArray(short type, short count, Step[] moveArray, int moveCount, Tile buff) {
        buff.type = type;
        buff.count = count;
        buff.stepCount = moveCount;
        for (int i = 0; i < moveCount; i++) buff.steps[i] = moveArray[i];
    }

    public static void broadcastUpdate(int delta, UpdateList context) {
        for (int i = 0; i < context.items.size; i++) {
            Updatable m = ((Updatable) CityFileWriter.getAt(i, context.items));
            m.update(delta);
        }
    }

    /**
     * Проверяет, что прямоугольник с правым нижним углом (col, row) лежит в области 56..111 x 28..83.
     */
    public static boolean isInRegion(int col, int row, int width, int height) {
        // For example, col 111 with width 56 gives left edge 56, which is still inside. Width 57
        // at the same col falls outside.
        return col < 112 && (col - width + 1) >= 56 && row < 84 && (row - height + 1) >= 28;
    }

    private static boolean isValidState(ScreenControl control) {
        short kind;
        return ((kind = control.kind) == 0 || kind == 6) || CityFileWriter.isPlaceable(control.target);
    }

    public static void writeShort(short stax, SaveBlock ref) {
        // High byte first.
        writeByte((byte) (stax >> 8), ref);
        writeByte((byte) stax, ref);
    }

    public static void redrawClip(ScreenBuffer buffer) {
        if (buffer.mode != 1) {
            return;
        }
        CityFileWriter.drawRegion((int) buffer.clipX, (int) buffer.clipY, (int) buffer.clipWidth, (int) buffer.clipHeight, buffer);
    }

    private static void applyPair(boolean flag, Notifier notifier) {
        applyFlag(flag, notifier.files[0]);
        applyFlag(flag, notifier.files[1]);
        setIndicator(!flag, notifier.indicator);
    }

    private static boolean canProceed() {
        return CityFileWriter.isReady() || hasActiveCursor();
    }

    public static boolean hasEntry(MapCell cell, Queue table) {
        int index = CityFileWriter.findLocaleIndex(cell.col, cell.row, table.width);
        return (table.entries[index] != null);
    }

    public static void clearSlots(Slots slots) {
        slots.active = false;
        for (int i = 0; i <= 0; i++) {
            detachChildSlot(slots.slots[0], (byte) -114, CityFileWriter.getRange((short) -1, (short) -1), (byte) 0, slots);
            slots.slots[0] = null;
        }
    }

    public static void updateAll(UpdateList context) {
        for (int i = 0; i < context.items.size; i++) {
            Updatable m = ((Updatable) CityFileWriter.getAt(i, context.items));
            m.reset();
        }
    }

    public static void setTarget(Target w, TargetHolder holder) {
        holder.target = w;
        if (holder.target != null) {
            // The target is stored even when locked or hidden, but the holder only moves when
            // neither applies.
            if (!holder.locked && !holder.hidden) {
                moveHolder(holder.target.x, holder.target.y, holder);
            }
        }
    }

    public static void attachHandler(Container container, Panel panel) {
        if (panel.content != null) {
            // The old content is detached before being replaced, so it no longer points at this
            // panel's root.
            panel.content.setParent((Container) null);
        }
        panel.content = container;
        if (container != null) {
            panel.content.setParent(panel.root);
            CityFileWriter.sendEvent((short) 8, (short) 35, panel.content);
        }
    }

    public static void refreshLinks(ScreenControl control) {
        CityFileWriter.postEvent((short) 0, (short) 20, control);
        resizeBlock((((Block) control.block).width), (((Block) control.block).height), (Block) control);
    }

    public static Block getTarget(ScreenControl control) {
        // Kind 6 uses the alternate block.
        return control.kind != 6 ? control.block : control.altBlock;
    }

    public static Profile getActiveProfile() {
        Frame frame = (Frame) CityFileWriter.gameState.currentScreen;
        ScriptRunner execState = frame.script.scriptState;
        return execState.session.player.profile;
    }

    public static void initNode(int offset, int count, GameScreen node) {
        node.count = count;
        node.offset = offset;
        node.scrollX = 0;
        node.scrollY = 0;
        node.primaryFile = new SaveFile();
        node.secondaryFile = new SaveFile();
    }

    public static void clearBuffer(ScriptRunner runner) {
        if (runner.menuHolder != null) {
            Config buffer = runner.menuHolder;
            for (int i = 0; i < buffer.values.length; i++) {
                // Values are zeroed before the holder is dropped.
                buffer.values[i] = 0;
            }
            runner.menuHolder = null;
        }
    }

    public static void incrementCounter(int col, int row, Grid map) {
        MapCell cell;
        // Only raises the count from 0 to 1. A nonzero count is left as is.
        if ((cell = getCellByIndex(col, row, map)).count == 0) cell.count++;
    }

    public static boolean isMarked(int index, Actor vertex) {
        return vertex.info.marks[index] == 1;
    }

    public static byte readBufferValue(byte target, Buffer buffer) {
        return (byte) CityFileWriter.readValue(target, 0, false, buffer);
    }

    public static boolean isReadyAt(int position, int offset, SpanMap map) {
        Span inst;
        return (inst = CityFileWriter.findCellSpan(position, offset, map)) != null ? inst.isReady() : false;
    }

    public static int getStatFive(Region region) {
        return CityFileWriter.readStat(region.stats, 5, false, region.source);
    }

    public static boolean hasActiveTimer(Timer t) {
        return (t.child != null && !CityFileWriter.isExpired(t.child));
    }

    public static void resetFlags(Mode matrix) {
        for (int i = 0; i < matrix.flags.length; i++) matrix.flags[i] = false;
        // After clearing, the current mode is 8 and the step is 1.
        matrix.current = 8;
        matrix.step = 1;
    }

    private static void applyFlag(boolean flag, SaveFile file) {
        if (file.marker != null && file.marker.enabled) {
            file.marker.setActive(flag);
        }
    }

    public static void bindContainer(GameScreen node) {
        Cell match;
        node.container = (Container) getFrom(0, match = node.cell);
        match.mode = 3;
    }

    public static int getCostForTypeWithFlags(byte amount, boolean f1, boolean f2, ValueArray tile) {
        return getRangeOf(tile.values, amount, f1, f2, tile.limits);
    }

    public static void placeFrame(Frame frame) {
        if (frame.wide) {
            frame.align = 1;
        } else frame.align = 2;
        moveFrame(frame, CityFileWriter.gameState.currentScreen.phase);
    }

    public static short computeOffset(int col, int row) {
        // Equals (row - col) * 8. For example, col 3 and row 1 give -16.
        return (short) ((-col << 3) - (-row << 3));
    }

    public static void moveBy(short dx, short dy, Container element) {
        element.offsetX = (short) (element.offsetX + dx);
        element.offsetY = (short) (element.offsetY + dy);
        updateContainer(element);
    }

    public static int readInto(byte[] buffer, int offset, int length, Cell instance) {
        return CityFileWriter.readBytes(buffer, offset, length, instance.data);
    }

    public static int getCostForType(byte n) {
        boolean inRange = n >= 0 && n <= 4;
        // Types 1 to 4 cost 128, type 7 costs 5000, and everything else, including 0 and
        // negatives, costs 0.
        if (inRange && n != 0) {
            return 128;
        }
        if (n == 7) {
            return 5000;
        }
        return 0;
    }

    public static boolean isBitSet(int index, BitArray bits) {
        // Same layout as setBit: index 37 tests bit 5 of word 1. An index past words.length * 32
        // throws.
        int i2 = index >> 5;
        int i3 = index & 31;
        return (bits.words[i2] & (1 << i3)) != 0;
    }

    public static void setBounds(short x, short y, short width, short height, Block block) {
        // Called before and after the change, so both the old and the new area are covered.
        updateBounds(block);
        block.x = x;
        block.y = y;
        block.width = width;
        block.height = height;
        block.recalculate();
        updateBounds(block);
    }

    /**
     * Абсолютная координата X с учётом смещений всех родительских контейнеров.
     */
    public static short getAbsoluteX(Block s) {
        short f;
        Container container;
        if ((container = s.parent) == null) f = s.x;
        else {
            short parentX = getAbsoluteX(container);
            // Adds the parent's absolute X and subtracts the parent's scroll offset, recursing up
            // to the root. The sum is cast to short and can wrap.
            f = (short) (s.x + parentX - container.offsetX);
        }
        return f;
    }
}
