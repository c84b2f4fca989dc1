package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class ActionProcessor {

    public Transaction board;
    public Entity renderer;
    public Sheet tileTable;

    // Reads a whole class-path resource into a byte array, growing the buffer as needed.
    public static byte[] loadResource(String name) {
        // Prefixing "/" makes the name absolute on the class path rather than relative to the
        // class's package.
        String path = new StringBuffer().append("/").append(name).toString();
        InputStream input = System.out.getClass().getResourceAsStream(path);
        ByteList bytes = new ByteList();
        int read;
        try {
            read = input.read();
        } catch (IOException e) {
            read = -1;
        }
        while (read != -1) {
            byte value = (byte) read;
            int index;
            int newSize;
            // index is the old size, newSize the size after this byte; capacity starts at exactly
            // newSize and is raised below only when the shortfall is smaller than the increment.
            int capacity = newSize = (index = bytes.size) + 1;
            int length;
            if (bytes.data == null) {
                length = 0;
            } else {
                length = bytes.data.length;
            }
            if (length < newSize) {
                // Growth is at least the list's increment, so with increment 16 an empty list goes
                // straight to 16 slots instead of reallocating on every byte.
                if (newSize - length < bytes.increment) {
                    capacity = length + bytes.increment;
                }
                byte[] grown = new byte[capacity];
                for (int i = 0; i < bytes.size; i++) {
                    grown[i] = bytes.data[i];
                }
                bytes.data = grown;
            }
            bytes.data[index] = value;
            bytes.size = newSize;
            try {
                read = input.read();
            } catch (IOException e) {
                read = -1;
            }
        }
        // Copies only the filled part, so the result length equals the number of bytes read and
        // trailing spare capacity is dropped.
        byte[] result = new byte[bytes.size];
        for (int i = 0; i < bytes.size; i++) {
            result[i] = bytes.data[i];
        }
        return result;
    }

    /**
     * Reads a big-endian 32-bit int; type 2 always yields 0 and consumes nothing.
     */
    public static int readInt(Mode reader) {
        switch (reader.type) {
            case 1: {
                // The high half is read first; masking the low half with 0xFFFF stops its sign
                // bits from overwriting the high half.
                return GameLogic.readShortValue(reader) << 16 | GameLogic.readShortValue(reader) & 0xFFFF;
            }

            case 2: {
                return 0;
            }

            case 3: {
                byte[] buffer = reader.buffer;
                GameLogic.writeBytesTo(buffer, 0, 4, reader);
                return (buffer[0] & 0xFF) << 24 | (buffer[1] & 0xFF) << 16 | (buffer[2] & 0xFF) << 8 | buffer[3] & 0xFF;
            }

            default:
                byte[] buffer = reader.buffer;
                int offset = reader.offset;
                // Bytes are masked with 0xFF before shifting so negative bytes do not spread sign
                // bits, e.g. bytes 0x00 0x00 0x01 0x80 give 384.
                int value = (buffer[offset] & 0xFF) << 24 | (buffer[offset + 1] & 0xFF) << 16 | (buffer[offset + 2] & 0xFF) << 8 | buffer[offset + 3] & 0xFF;
                // Advances past the four bytes just consumed so the next read starts after them.
                reader.offset += 4;
                return value;
        }
    }

    public static void initSprites(Bitmap2 sprites) {
        // Each node is released only after the items taken from its context are stored, keeping
        // the context alive while it is read.
        Transaction first = getOrCreateNode(0x16002c, (short) 11, 0, getBufferB());
        sprites.icon = (Message) nextOrIndexed(5, first.context);
        Transaction second = getOrCreateNode(0x090012, (short) 11, 0, getBufferB());
        ScriptContext context = second.context;
        Sheet leftSheet = (Sheet) nextOrIndexed(0, context);
        Transaction third = getOrCreateNode(0x090012, (short) 11, 0, getBufferB());
        Sheet rightSheet = (Sheet) nextOrIndexed(1, third.context);
        // The third node is released early because only its sheet is needed, while the second
        // node's context is still used for the mask below.
        releaseRef(third);
        sprites.left = new Widget2(leftSheet);
        sprites.right = new Widget2(rightSheet);
        sprites.mask = (Bitmap) nextOrIndexed(2, context);
        releaseRef(first);
        releaseRef(second);
    }

    private static void resetPlayer(boolean first, boolean resumed, GameMidlet player) {
        ((GameMenu) GameLogic.gameState.cursor).reset();
        resetBackground(GameLogic.getBackground());
        if (!resumed) {
            // Only a fresh start disables the menu phase; a resumed player keeps its current phase
            // state.
            GameLogic.setEnabled(false, GameLogic.getPhaseBuffer(getMenuPhase()));
        }
        player.active = false;
        player.side = (byte) (first ? 0 : 1);
        player.resumed = resumed;
        player.restored = resumed;
        if (!resumed) {
            ViewState view = getView();
            if (getPhase().mode == 1) {
                refreshView(view);
            }
        }
        if (GameLogic.isDisplayable(player)) {
            player.task.next = new Task(1);
            Task next = player.task.next;
            int target;
            // A resumed player keeps the target of its existing task; a new one uses its stored
            // target id.
            if (resumed) {
                target = player.task.target;
            } else {
                target = player.targetId;
            }
            next.target = target;
        }
        player.step = 0;
        GameLogic.setEnabled(true, getBufferA());
        selectItem(player.menu, GameLogic.gameState.cursor.currentLayer);
    }

    public static void initPanels(Tool tool) {
        updateMask((Widget) tool);
        ScriptContext context = ((Widget) tool).transaction.context;
        tool.icon = (Bitmap) nextOrIndexed(81, context);
        // Element indices run on consecutively from the starting index; when the player is not
        // displayable both the button run and the slot run shift, the slots by three in total.
        int index = 83;
        if (!GameLogic.isDisplayable(((GameMenu) GameLogic.gameState.cursor).session.player)) {
            index = 84;
        }
        for (int i = 0; i < tool.count(); i++) {
            tool.buttons[i] = (Element) nextOrIndexed(index++, context);
        }

        if (!GameLogic.isDisplayable(((GameMenu) GameLogic.gameState.cursor).session.player)) {
            index += 2;
        }
        for (int l = 0; l < tool.countB(); l++) {
            tool.slots[l] = (Element) nextOrIndexed(index++, context);
        }

        tool.layout.apply();
    }

    public static boolean canMoveTo(Cursor2 target) {
        if (6 == target.kind) {
            return isVisibleCell(target.x, target.y, ((GameMenu) GameLogic.gameState.cursor).session.player.map.overlay);
        }
        if (GameLogic.isKindFive(target)) {
            return isOpenCell(target.x, target.y, ((GameMenu) GameLogic.gameState.cursor).session.player.map.ground);
        } else {
            GameMidlet player = ((GameMenu) GameLogic.gameState.cursor).session.player;
            return GameLogic.isBlockedCell(target.x, target.y, target.depth(), player.pointer);
        }
    }

    public static void updateBounds(GameMenu menu) {
        boolean flag = true;
        if (menu.forwardArrow != null) {
            if (menu.itemCount <= 0) {
                flag = false;
            } else {
                short counts[] = new short[2];
                Entity surface = menu.surface;
                GameLogic.fillShorts(counts, GameLogic.getCurrentLayer(menu), false, surface);
                // Flags are 1 when a count is zero; the arrows stay enabled if any of the four
                // counts is non-zero.
                int firstRowEmpty = counts[0] != 0 ? 0 : 1;
                int firstColumnEmpty = counts[1] != 0 ? 0 : 1;
                surface = menu.surface;
                GameLogic.fillShorts(counts, GameLogic.getTileCount(menu), true, surface);
                int secondRowEmpty = counts[0] != 0 ? 0 : 1;
                int secondColumnEmpty = counts[1] != 0 ? 0 : 1;
                flag = firstRowEmpty == 0 || firstColumnEmpty == 0 || secondRowEmpty == 0 || secondColumnEmpty == 0;
            }
            startTurnLeft(flag, (BaseElement) menu.forwardArrow);
            startTurnLeft(flag, (BaseElement) menu.backArrow);
        }
        if (menu.style != 4) {
            GameLogic.initEntity(menu);
        } else {
            triggerAnimation(menu);
        }
    }

    public static void clearLinks(Plan plan) {
        // Read before the loop clears the arrays, since the secondary entries are only released
        // alongside a present primary.
        boolean hasSecondary = plan.secondary[1] != null;
        if (plan.primary[1] != null) {
            plan.primary[1].state = 0;
            plan.primary[1].moveTo(0, 0);
        }
        if (hasSecondary) {
            plan.secondary[1].state = 0;
            plan.secondary[1].moveTo(0, 0);
        }
        for (int i = 0; i < 2; i++) {
            plan.primaryTargets[i] = null;
            plan.secondaryTargets[i] = null;
            if (plan.primary[i] != null) {
                releaseTileInfo(plan.primary[i], GameLogic.gameState.cursor.currentLayer);
                plan.primary[i] = null;
                if (hasSecondary) {
                    releaseTileInfo(plan.secondary[i], GameLogic.gameState.cursor.currentLayer);
                    plan.secondary[i] = null;
                }
            }
        }
        plan.owner = null;
        if (plan.transaction != null) {
            releaseRef(plan.transaction);
            plan.transaction = null;
        }
    }

    private static void applyDamage(Region region, boolean flag, Config config) {
        int amount = readStatThree(region);
        byte kind = getStatFive(region);
        int totals[] = GameLogic.getRegionCounts().stats.values;
        totals[kind] = -amount + totals[kind];
        region.setSelected(false);
        byte state = region.state;
        if (flag) {
            if (state != 3) {
                region.timer = 0;
                region.frame = 0;
                region.offset = 0;
                region.state = 3;
            }
            Agent agent = config.agent;
            GameLogic.placeRegion(((Placeable) region).x, ((Placeable) region).y, region.size(), true, agent);
            Sheet sheet = GameLogic.getRegionCounts().icons.sheet;
            updateIconFromTable(region, sheet);
            GameLogic.markRegion(region, false);
            invalidateRegion(((Placeable) region).x, ((Placeable) region).y, config);
        } else if (!region.isIdle()) {
            region.timer = 0;
            region.frame = 0;
            region.offset = 0;
            region.state = 3;
        }
    }

    private static void attachNode(Node source, Node node) {
        Node owner = node.owner;
        GameLogic.enterLock();
        if (owner.child != null) {
            if (!GameLogic.isNodeReady(owner)) {
                GameLogic.enterLock();
                boolean pending = owner.pending;
                releaseLock();
                if (pending && !GameLogic.gameState.cursor.locked) {
                    GameLogic.detachNode(owner);
                }
            } else {
                GameLogic.detachNode(owner);
            }
            // Returns early when the same source is already attached with loaded data, avoiding a
            // reload.
            if (owner.source == source && owner.child.data != null) {
                releaseLock();
                return;
            }
            // 300 marks a child that must stay loaded
            if (getNodeState(owner.child) != 300 && owner.child.data != null) {
                GameLogic.unloadNode(owner.child);
            }
        }
        owner.source = source;
        owner.progress = 0;
        if (owner.source != null) {
            Node child = source.child;
            owner.child = child;
            if (child.data == null) {
                loadNode(child);
            }
            // Only placed after the child's data is loaded, so placement never sees an unloaded
            // child.
            placeNode(owner.position, owner);
        } else {
            owner.child = null;
        }
        releaseLock();
    }

    public static void updateSkin(Screen screen) {
        GameMidlet player = ((GameMenu) GameLogic.gameState.cursor).session.player;
        Cursor2 target;
        if (player.pointer == null) {
            target = null;
        } else {
            target = player.pointer.target;
        }
        byte index = 0;
        if (GameLogic.isTargetEmpty(target)) {
            index = 1;
        } else if (6 == target.kind) {
            index = 5;
        } else if (GameLogic.isTargetActive(target)) {
            index = (byte) (2 + ((GameMenu) GameLogic.gameState.cursor).session.player.settings.difficulty);
        }
        Skin skin = screen.skin;
        Sheet sheet = skin.sheets[index];
        skin.target.sheet = sheet;
    }

    // Drops one reference; when none are left the context is released, then dependent entries are released too.
    public static void releaseRef(Transaction transaction) {
        Cache cache = getBufferB();
        // The decrement happens even when the count is already zero, so the count can go negative;
        // the context is cleared only when it reaches exactly zero.
        transaction.refCount--;
        int refCount = transaction.refCount;
        int key = transaction.key;
        if (refCount == 0) {
            ScriptContext context = transaction.context;
            if (context != null) {
                if (GameLogic.isCached(context) || isShared(context)) {
                    if (isShared(context)) {
                        GameLogic.gameState.contexts.removeElement(context);
                        context.useCount = 0;
                    } else {
                        context.data = null;
                        context.useCount = 0;
                    }
                }
                transaction.context = null;
            }
            transaction.refCount = 0;
        }
        // Dependent entries are released on every call, not just when this count reaches zero.
        int count = countEntries(key, cache.entries);
        for (int i = 0; i < count; i++) {
            // Recursive: each dependent releases its own dependents, so a cycle among entries
            // would never end.
            releaseRef(GameLogic.findTransaction(cache.entries[i], cache));
        }
    }

    public static void updateCellIcon(int cell, byte slot, byte statIndex, Grid grid) {
        Task task = ((GameMenu) GameLogic.gameState.cursor).session.task.next;
        boolean idle = task.state == 1 || task.state == 0 || task.state == 4;
        boolean taken = isTaskSlot(slot, statIndex, task);
        int icon;
        if (idle) {
            icon = taken ? 0 : 1;
        } else {
            icon = 0;
            if (!taken) {
                if (statIndex != -1) {
                    Stats stats = getStats();
                    if (stats.entries[statIndex].isHigh()) {
                        icon = 3;
                    } else if (stats.entries[statIndex].isLow()) {
                        icon = 2;
                    } else {
                        icon = 4;
                    }
                } else {
                    icon = 4;
                }
            }
        }
        setIcon(icon, grid.cells[cell]);
    }

    public static boolean isOptionEnabled(int option, Screen screen) {
        short type = screen.type;
        if (type != 4) {
            if (type != 6) {
                if (type != 8) {
                    return true;
                }
                return option == 1 ? GameLogic.isPhaseOpen(getMenuPhase()) : true;
            }
            return option == 0 ? GameLogic.isPhaseOpen(((GameMenu) GameLogic.gameState.cursor).session.phase) : true;
        }
        return true;
    }

    public static void append(Object item, ObjectList list) {
        int index = list.size;
        // index equals size, so the item is always appended at the end and the shift loop below
        // moves nothing.
        if (index >= 0 && index <= list.size) {
            if (list.size == list.capacity && list.growBy > 0) {
                int capacity = list.capacity + list.growBy;
                Object[] old = list.items;
                list.items = newArray(capacity);
                for (int i = 0; i < list.size; i++) {
                    list.items[i] = old[i];
                }
                list.capacity = capacity;
            }
            // A fixed-size list (growBy 0) that is full silently drops the item.
            boolean full = list.growBy == 0 && list.size == list.capacity;
            if (!full) {
                if (list.size != 0) {
                    for (int i = list.size; i > index; i--) {
                        list.items[i] = list.items[i - 1];
                    }
                }
                list.items[index] = item;
                list.size++;
            }
        }
    }

    public static boolean handleCommand(int command, Phase phase) {
        if (phase.type != 5) {
            return handleDefaultCommand(command, phase);
        }
        boolean handled = true;
        GameMidlet player = getPlayer();
        switch (command) {
            case 3:
                player.side = 0;
                player.controls.panel.layout.apply();
                resetTask(getPlayer().task);
                break;
            case 4:
                player.targetId = getCurrentTask().next.target;
                prepareRound(player);
                resetPlayer(false, false, player);
                break;
            case 6:
                player.side = 0;
                getCurrentTask().next.state = 5;
                // Leaves the task in state 5 before passing the generic command on to the default
                // handler.
                handleDefaultCommand(-84, phase);
                break;
            default:
                handled = handleDefaultCommand(command, phase);
                break;
        }
        return handled;
    }

    // Maps a global segment index to its bank, offset and length.
    public static Segment getSegment(int index) {
        int bank = -1;
        int total = 0;
        for (int i = 0; i < GameLogic.segmentCounts.length; i++) {
            total += GameLogic.segmentCounts[i];
            // Segment counts are cumulative; with counts {4, 6} index 5 falls in bank 1 at local
            // offset 1.
            if (index < total) {
                bank = i;
                break;
            }
        }
        // If the index lies past all banks, bank stays -1 and this indexing throws.
        int local = index - (total - GameLogic.segmentCounts[bank]);
        byte source = GameLogic.segmentSources[bank];
        Segment segment = new Segment();
        segment.data = GameLogic.sourceData[source];
        segment.start = GameLogic.sourceOffsets[source][local] & 0xffff;
        // Length is the gap between consecutive 16-bit offsets, so the offset table holds one more
        // entry than there are segments.
        segment.length = (short) ((GameLogic.sourceOffsets[source][local + 1] & 0xffff) - (GameLogic.sourceOffsets[source][local] & 0xffff));
        byte quality = GameLogic.qualityLevels[GameLogic.qualityIndex];
        // Any flag bit above the low six forces quality 0 for this bank.
        if ((GameLogic.segmentFlags[bank] & ~0x3f) != 0) {
            quality = 0;
        }
        if (quality == 0) {
            // At quality 0 the segment is treated as half its stored length.
            segment.length >>= 1;
        }
        segment.quality = quality;
        return segment;
    }

    private static void triggerAnimation(GameMenu menu) {
        if (menu.forwardArrow != null) {
            if ((menu.flags & 2) == 0) {
                int selected = menu.selected;
                int last = menu.itemCount - 1;
                int lastVisible = -1;
                int firstVisible = -1;
                for (int i = 0; i < menu.itemCount; i++) {
                    if (firstVisible == -1 && ((Element) menu.items[i]).visible) {
                        firstVisible = i;
                    }
                    // Scans from both ends in the same loop and stops once either end has found a
                    // visible item, since (first | last) is -1 only while both are -1.
                    if (lastVisible == -1 && ((Element) menu.items[last - i]).visible) {
                        lastVisible = last - i;
                    }
                    if ((firstVisible | lastVisible) != -1) {
                        break;
                    }
                }
                Element forward = menu.forwardArrow;
                forward.setEnabled(selected < lastVisible);
                Element back = menu.backArrow;
                back.setEnabled(selected > firstVisible);
                return;
            }
            menu.forwardArrow.setEnabled(true);
            menu.backArrow.setEnabled(true);
        }
    }

    // Applies to every region within 5 cells of (x, y), clamped to the playfield.
    private static void refreshArea(int x, int y, boolean active) {
        int left = x - 5;
        int column = 56;
        if (left > 56) {
            column = left;
        }
        x += 5;
        int maxColumn = 111;
        if (x < 111) {
            maxColumn = x;
        }
        int top = y - 5;
        int minRow = 28;
        if (top > 28) {
            minRow = top;
        }
        y += 5;
        int maxRow = 83;
        if (y < 83) {
            maxRow = y;
        }
        Layer ground = ((GameMenu) GameLogic.gameState.cursor).session.player.map.ground;
        for (; column <= maxColumn; column++) {
            for (int row = minRow; row <= maxRow; row++) {
                Tile tile = GameLogic.getTile(column, row, ground);
                if (tile != null) {
                    applyDamage(GameLogic.getRegion(column, row, tile), active, tile.config);
                }
            }
        }
    }

    private static void updateLabel(byte state, Screen screen) {
        if (screen.label != null) {
            if (state == 0) {
                showLabel(false, screen.label);
                return;
            }
            int frame;
            if (state == 1) {
                frame = 12;
            } else if (state == 3) {
                frame = 11;
            } else {
                frame = 13;
            }
            Sheet sheet = (Sheet) nextOrIndexed(frame, screen.context);
            Label label = screen.label;
            label.sheet = sheet;
            layoutLabel(label.anchor, label);
            showLabel(true, screen.label);
            GameLogic.positionLabel((short) (((Frame) nextOrIndexed(1, screen.resources.context)).offsets[0] + 8), ((BaseElement) screen.label).top, screen.label);
        }
    }

    public static void decayStat(byte index, Stats stats) {
        int modifier = stats.modifiers[index];
        if (modifier == 0) {
            return;
        }
        Stat stat = stats.entries[index];
        int range = stat.range[1];
        // With a zero range nothing changes, which also avoids dividing by zero.
        if (range != 0) {
            // The percentage is half the stat's delta relative to its range, made positive, e.g.
            // delta 40 over range 200 gives 10.
            int delta = getStatDelta(index, stats) * 100 / range / 2;
            int percent = delta < 0 ? -delta : delta;
            int base = GameLogic.getBaseStat(index, stats);
            int value = base + base * modifier / 100;
            if (value < 0) {
                value = 0;
            } else if (index != 0 && value > 255) {
                value = 255;
            }
            stat.setValue(value);
            int current = stats.modifiers[index];
            int step = stats.modifiers[index] * percent / 100;
            // The modifier always drops by at least 1 per call and is floored at 0, so decay ends
            // in a bounded number of calls.
            int decrement = 1;
            if (step > 1) {
                decrement = step;
            }
            stats.modifiers[index] = current - decrement;
            int remaining = stats.modifiers[index];
            stats.modifiers[index] = remaining > 0 ? remaining : 0;
        }
    }

    private static void releaseControl(ScreenControl control) {
        switch (control.mode) {
            case 0:
                GameLogic.disposeControl(control);
                return;
            case 2:
            case 3:
                control.target = null;
                // Overlays are detached from their entity before the reference is dropped.
                if (control.overlay != null) {
                    control.overlay.attach((Entity) null);
                    control.overlay = null;
                }
                if (control.transaction != null) {
                    releaseRef(control.transaction);
                    control.transaction = null;
                }
                if (control.extraTransaction != null) {
                    releaseRef(control.extraTransaction);
                    control.extraTransaction = null;
                }
                finishRelease(control);
                return;
            case 4:
                if (control.animation != null) {
                    control.animation.stop();
                }
                control.target = null;
                finishRelease(control);
                return;
            case 6:
                if (control.overlay != null) {
                    control.overlay.attach((Entity) null);
                    control.overlay = null;
                }
                if (control.shadow != null) {
                    control.shadow.attach((Entity) null);
                    control.shadow = null;
                }
                if (control.effect != null) {
                    control.effect.attach((Entity) null);
                    // The effect is detached before its sprite is released.
                    releaseSprite(control.effect);
                    control.effect = null;
                }
                GameLogic.disposeControl(control);
                return;
            default:
                finishRelease(control);
                return;
        }
    }

    public static void refreshCell(int index, MenuScreen screen) {
        GameMenu menu = (GameMenu) getChild(0, getSlotBlock(index, screen.list));
        Slot2 slot = ((GameMenu) GameLogic.gameState.cursor).session.slot;
        int selected = menu.selected;
        boolean flag = screen.board.cells[index][selected] != null;
        // The highlight is set only for the evaluation and cleared straight after, so it never
        // stays set.
        slot.highlighted = flag;
        int result = slot.evaluate();
        slot.highlighted = false;
        SaveFile save = screen.save;
        boolean flag1;
        if (result != 0) {
            flag1 = true;
        } else {
            flag1 = false;
        }
        GameLogic.setFlagSave(flag1, save);
    }

}
