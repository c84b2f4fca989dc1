package unnamed;
import java.util.Stack;
import javax.microedition.lcdui.Graphics;

public final class ItemPainter extends BaseScreen implements Runnable {
    private int[] menuBuffer = new int[10];
    private int currentState;
    private byte subMode;
    private boolean subModeActive;
    private int layoutX;
    private int layoutY;
    private int layoutWidth;
    private int layoutHeight;
    private int layoutTop;
    private int layoutBottom;
    private int[] valueTable = new int[32];
    private byte lastKey;
    private boolean redrawPending;
    public int frameCount;
    private Animator cursorAnim;
    private Animator arrowAnim;
    private int viewOffsetX;
    private int viewOffsetY;
    private int viewTargetX;
    private int viewTargetY;
    private short storedSlot;
    private int markerX;
    private int markerY;
    private int markerFrame;
    private Entity2 currentTarget;
    private Animator highlightAnim;
    private int scrollStep;
    private boolean needsLayout;
    private boolean showGrid;
    private boolean showHelp;
    private boolean showInfo;
    private int hintX;
    private int hintY;
    public Actor board;
    private Stack stateStack;
    private boolean layoutDirty;
    private boolean inputBlocked;
    private short[] trackList;
    private int listTop;
    private int listCount;
    private int listSelected;
    private int listScroll;
    private int listWidth;
    private int listHeight;
    private int attackCount;
    private int defendCount;
    private int lastPage;
    private boolean isExiting;
    private boolean isAiming;
    private boolean hintsVisible;
    private Animator[] panels;
    private int focusTown;
    private int focusHouse;
    private int focusFloor;
    private int focusAction;
    private int elapsedMs;
    private int hitCountE;
    private int activeSpeed;
    private int queueSize;
    private int[] queueKinds;
    private Entity2[] equippedSlot;
    private int[] costTable;
    private int[] queueArgs2;
    public ItemModel world;
    private Region deck;
    private int scrollIndex;
    private int[][] gridValues;
    private short[][] tileRows;
    private int scoreTotal;

    public final int drawItemRows(Graphics g, int x, int y, int width) {
        if (g != null) {
            ItemModel model = world;
            int slot = getSelectedSlot();
            int rowY = y;
            drawStatusIcon(g, x, rowY, width, model.iconFor(slot), 65536, true);
            rowY += 15;
            // Fill the buffer with (item, fill) pairs of the slot
            int[] buffer = menuBuffer;
            model.collectItems(slot, buffer);
            int item;
            // The buffer holds (item, fill) pairs ended by -1. Stepping by 2 with i < 4 draws at
            // most two rows.
            for (int i = 0; i < 4 && (item = buffer[i]) != -1; i += 2) {
                int fill = buffer[i + 1];
                rowY += 3;
                drawStatusIcon(g, x, rowY, width, item, fill, false);
                rowY += 15;
            }
        }
        // This is a fixed height: a 15-pixel header plus two rows of 3 + 15 gives 51. It is
        // returned even when g is null, so callers can measure without drawing.
        return 64-13;
    }

    public final void drawHelpButton(Graphics g, int x, int y, int w, int h) {
        paintLabelled(g, x + w - 20, y + h - 1, getSelectedSlot(), true, 1);
    }

    public final void drawCancelButton(Graphics g, int x, int y, int w, int h) {
        paintLabelled(g, x + w - 20, y + h - 1, 0, true, 0);
    }

    private static void drawClippedPair(Graphics g, int x, int y, int width_cte,
                                        int width_mul, int img_left, int img_right, int img_middle, int frame_i) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        // The width is scaled by a 16.16 fraction; 65536 gives the full width. The clip below
        // limits drawing to this filled width, so a cap lying past it is hidden.
        int slider_width      = FixedMath.mulFixed(width_cte, width_mul);
        int left_button_width = Skin.tileWidth(img_left , frame_i);
        int rght_button_width = Skin.tileWidth(img_right, frame_i);
        // The middle never reaches into the right cap. For example, width 100, caps of 8 and
        // fraction 0.5 give a slider of 50 and a middle of min(84, 42) = 42.
        int middle_width = Math.min(
                width_cte - rght_button_width - left_button_width,
                slider_width      - left_button_width);

        // Only the horizontal clip changes; the caller's vertical clip is kept.
        g.setClip(x, clipY, slider_width, clipHeight);
        Skin.drawTile(g, img_left, frame_i, x, y);
        Skin.drawTile(g, img_right, frame_i, x + width_cte - rght_button_width, y);

        g.setClip(x + left_button_width, clipY, middle_width, clipHeight);
        Skin.drawTile(g, img_middle, frame_i, x + left_button_width, y);

        // Restore the clipping area
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private void drawIconPair(Graphics g, int x, int y, int width_cte, int width_mul) {
        // Paint the full background bar
        drawClippedPair(g, x, y, width_cte, 65536, 671, 672, 670, 0);
        // Paint the filled part, with another frame when the value is low
        int frame_i = (width_mul < 2293760) ? 2 : 1;
        drawClippedPair(g, x, y, width_cte, FixedMath.scaleBy(width_mul, 6553600), 671, 672, 670, frame_i);
    }

    private void drawStatusIcon(Graphics g, int x, int y, int width, int weaponId, int equipVal1, boolean noEquipVal2) {
        // Widened by one pixel before the bar and the icon center are computed.
        ++width;
        int attr = world.flagsOf(weaponId);
        // Bit 2 takes precedence over bit 1, giving frame 1 for bit 2, frame 3 for bit 1 only and
        // frame 2 otherwise. The level bar uses the same choice plus 3.
        int frame_i = (attr & 2) != 0 ? 1 : (attr & 1) != 0 ? 3 : 2;

        // Paint the slot background
        drawClippedPair(g, x, y, width, 65536, 662, 663, 661, noEquipVal2 ? frame_i : 0);
        if (!noEquipVal2) {
            // Paint the level bar
            drawClippedPair(g, x, y, width, equipVal1, 662, 663, 661, frame_i + 3);
        }
        // Paint the icon
        int icon = world.frameOf(weaponId);
        int centerX = x + (width >> 1);
        int iconY = y + 3;
        int color = noEquipVal2 ? 0 : 1;
        screen.drawText(icon, color, centerX, iconY, 17);
    }

    public final void selectEntry(int id, int level, boolean isUpgrade) {
        closeUpgradeMenu();
        this.attackCount = id;
        this.defendCount = level;

        int str;
        if (id != -1) {
            // When the entry can be placed, the message depends on slot 0: 631 when it is empty,
            // 633 when it holds the same item and 632 when it holds another one.
            if (isUpgrade || world.canPlace(id, level)) {
                int other = world.slotItem(0);
                int str_ = (other == -1) ? 631 : (other == id) ? 633 : 632;
                screen.measureWrapped(str_, 1, innerWidth);
            }
            else {
                // This path enters state 12 and returns, so state 10 is skipped.
                selectDestination(id, level);
                return;
            }
        }
        else {
            str = 628;
            selectRow(552, str);
        }
        goToState(10);
    }

    private void handleSlotTouch(int x, int y) {
        // Exactly one of flags and flags2 is 4128. When nothing is selected (attackCount == -1),
        // it goes to the cancel check.
        int flags = this.attackCount == -1 ? 4128 : 0;
        int  flags2 = flags == 0 ? 4128 : 0;
        if (handleInput(x, y, flags, 524)) {
            goToState(5);
            return;
        }

        if (handleInput(x, y, flags2, 256)) {
            ItemModel model = world;
            // The old slot values are read before selectSlot overwrites slot 0, so the events
            // below compare before and after.
            int oldItem  = model.slotItem(0);
            int oldLevel = model.slotIndex(0);
            int item     = this.attackCount;
            int level    = this.defendCount;
            model.selectSlot(item, level);
            // Event 20 fires when a different item is chosen, event 54 when the same item moves to
            // a higher level, and event 55 when the last level is reached.
            if (oldItem != item && item != -1)
                model.addEvent(20);
            if (oldItem == item && oldLevel < level)
                model.addEvent(54);
            if (level == model.levelCount(item) - 1)
                model.addEvent(55);
        }
    }

    private void drawSelected(Graphics g) {
        AppEngine s = screen;
        // Paint the selected item
        if (this.attackCount != -1) {
            paintDetails(g, true);
        }
        else {
            drawWorld(g);
            s.drawBackdrop(g);
            paintMain(g);
        }
        drawHud(g);
    }

    private void showStatus() {
        if (screen.getMeter() < 5) {
            int ci = world.nextEntry();
            setChoice(ci);
            return;
        }
        goToState(11);
    }

    private void handleMoveKey(int x, int y) {
        if (handleInput(x, y, 4128, 12)) {
            ItemModel model = world;
            if (model.isLocked()) {
                // A locked slot goes straight to its next level of the current item.
                selectEntry(model.slotItem(0), model.slotIndex(0) + 1, false);
                return;
            }
            if (screen.getMeter() < 15) {
                selectCell(this.world.nextSlot());
                return;
            }
            goToState(5);
        }
    }

    private void drawPauseMenu(Graphics g) {
        AppEngine s = screen;

        setSlotValue(1, 703);
        setSlotValue(2, 648);

        Icon ec = s.beginString();
        s.appendSigned(lastPage);
        int slot = -9;
        s.setIconAt(slot, ec);
        setSlotValue(3, slot);

        drawWorld(g);
        // Draw game backdrop
        s.drawBackdrop(g);
        paintRegion(g, 20);

        drawHud(g);
    }

    public final void selectDestination(int targetIndex, int targetLevel) {
        ItemModel model = world;
        this.attackCount = targetIndex;
        this.defendCount = targetLevel;
        int value  = model.messageFor(targetIndex);
        screen.measureWrapped(value, 1, innerWidth);
        goToState(12);
    }

    private void drawDetails(Graphics g) {
        ItemModel model = world;
        AppEngine s = screen;

        drawWorld(g);
        // Paint the backdrop
        s.drawBackdrop(g);

        int i = attackCount;
        // infoAt must return at least 4 bytes. An entry of -1 leaves out that pair.
        byte[] target = model.infoAt(i, defendCount);
        byte v1 = target[0];
        byte v2 = target[1];
        byte v3 = target[2];
        byte v4 = target[3];

        int level = model.levelOf(model.parentOf(i));
        setSlotValue(0, level);
        setSlotValue(1, level);

        int slotId = 1;
        if (v1 != -1) {
            slotId = 20;
            setSlotValue(2, ItemModel.costOf(v1));

            Icon ec = s.beginString();
            s.appendInt(model.nameOf(v1));
            s.appendValue(27);
            s.appendInt(v2);
            // -9 and -8 are text slots that are refilled on each draw. drawPauseMenu also writes
            // slot -9.
            s.setIconAt(-9, ec);
            setSlotValue(3, -9);
        }

        // When both pairs are present, the second one decides the layout: 21 overrides 20.
        if (v3 != -1) {
            slotId = 21;
            setSlotValue(4, ItemModel.costOf(v3));

            Icon ec = s.beginString();
            s.appendInt(model.nameOf(v3));
            s.appendValue(27);
            s.appendInt(v4);
            s.setIconAt(-8, ec);
            setSlotValue(5, -8);
        }

        paintRegion(g, slotId);
        drawHud(g);
    }

    private void handleCancelKey(int x, int y) {
        if (handleInput(x, y, 4128, 8)) {
            goToState(5);
        }
    }

    public final void resetNavigation() {
        isExiting = false;
        ItemModel model = world;
        int slot = model.slotItem(0);
        int str = model.costAt(slot, model.slotIndex(0));
        selectRow(705, str);
        goToState(13);
    }

    private void handleSubmitKey(int x, int y) {
        if (handleInput(x, y, 4128, 524)) {
            goToState(5);
        }
        else if (handleInput(x, y, 0, 256)) {
            // Clears slot 0 but stays in the current state. isExiting records that the clear
            // happened.
            world.selectSlot(-1, 0);
            isExiting = true;
            clearPanel();
            selectRow(706, 363);
        }
    }

    private void drawFooter(Graphics g) {
        drawWorld(g);
        screen.drawBackdrop(g);
        paintMain(g);
        drawHud(g);
    }

    public final void showHints() {
        hintsVisible = true;
    }

    public final void showMessage(int ci) {
        int op = 540;
        startIconSequence(op, world.idOfSlot(ci));
    }

    private void confirmAction2() {
        closeUpgradeMenu();
        screen.scheduleSave();
        int str = 544;
        // 545 is shown when the model is not full, 544 when it is.
        if (!world.isFull()) {
            str = 545;
        }
        screen.measureWrapped(str, 1, panelWidth);
        goToState(14);
    }

    private void drawHeader(Graphics g) {
        drawWorld(g);
        screen.drawBackdrop(g);
        paintRegion(g, 24);
        drawHud(g);
    }

    private void handleAdvanceKey(int x, int y) {
        // Input 196 leads straight to state 5. Input 8 first discards the selection when the model
        // is full. Any other touch changes nothing.
        if (!handleInput(x, y, 0, 196)) {
            if (handleInput(x, y, 4128, 8)) {
                if (world.isFull()) {
                    world.discardSelected();
                }
            }
            else {
                return;
            }
        }
        goToState(5);
    }

    public final void stopEffect(int value) {
        Animator anim = panels[value];
        anim.setSequence(597, 16);
    }

    public final void showTarget(int index, int value) {
        startIconSequence(541, world.idOfSlot(index));
        Actor self = board;
        self.setTaskAt(9, null, 0, 0);

        if (value != -1) {
            Animator anim = panels[value];
            anim.setSequence(598, 16);
        }
    }

    public final void markReady() {
        isAiming = true;
    }

    public final void showPrompt(int progress) {
        int type = world.levelOf(progress);
        startIconSequence(type, 537);
    }

    public final void setCursor(int weaponTypeId, int ownedCount, int maxCount, int range) {
        this.focusTown   = weaponTypeId;
        this.focusHouse  = ownedCount;
        this.focusFloor  = maxCount;
        // When the player already owns the maximum of this type, the passed range is replaced by
        // 717.
        if (world.countOf(weaponTypeId) == deck.maxOf(weaponTypeId)) {
            range = 717;
        }
        this.focusAction = range;
    }

    private void drawNavigation(Graphics g) {
        drawWorld(g);
        screen.drawBackdrop(g);
        paintRegion(g, 25);
        drawHud(g);
    }

    private void handleBackKey(int x, int y) {
        if (handleInput(x, y, 4128, 8)) {
            focusTown = -1;
            goToState(5);
        }

    }

    public final int drawBottomButtons(Graphics g, int x, int y, int width_cte) {
        if (g != null) {
            Region player = deck;
            AppEngine s = screen;
            int town = focusTown;
            int space = 8;
            int x1 = x + 3 + space;
            int y1 = y + 18;
            int x2 = x + 3 + 16 + 3 + 3;
            int y2 = y + 18;
            int x3 = x + width_cte - 3;
            Skin.drawTile(g, player.imageOf(town), 0, x1, y1);
            // Count and label
            Icon ec = s.beginString();
            // The count prefix is shown only when the count is not 1.
            if (focusHouse != 1) {
                s.appendInt(focusHouse);
                s.appendValue(718);
            }
            s.appendValue(player.labelOf(town));
            s.drawTextLine(ec, 1, x2, y2, 6);
            // Owned out of maximum
            ec = s.beginString();
            s.appendInt(world.countOf(town));
            s.appendValue(27);
            s.appendInt(player.maxOf(town));
            s.drawTextLine(ec, 1, x3, y2, 10);
        }
        // This is a fixed height returned even when g is null, so the call doubles as a
        // measurement.
        return 40 - 4;
    }

    /**
     * Returns true once more than 20000 ms have passed since the last reset.
     * @see ItemPainter#resetTimer
     */
    public final boolean isExpired() {
        // The comparison is strict, so exactly 20000 ms has not yet expired.
        if (activeSpeed > 20000) {
            return true;
        }
        return false;
    }

    /**
     * When an action is issued, we reset the timer.
     * @see ItemPainter#isExpired
     */
    private void resetTimer() {
        activeSpeed = 0;
        Actor self = board;
        self.clearFlags();
    }

    private void updateNpcHouses(int dt) {
        AppEngine s = screen;
        ItemModel model = world;

        // elapsedMs is shared with updateNpcSpawns and updateAmbush. Running two of these in the
        // same frame would make them reset each other's round timer.
        elapsedMs+=dt;
        int trigger_time = 3000;
        if (model.fastMode) {
            trigger_time = 1500;
        }
        if (elapsedMs > trigger_time) {
            elapsedMs =0;

            int owner = deck.currentPlayer();
            int n = model.slotTotal;
            // Starts at 1, so slot 0 is never spawned or flagged here.
            for (int i = 1; i < n; i++) {
                int attr = model.bitsAt(i);
                Actor self2 = findUnitById(i);
                if (self2 != null) {
                    if ((attr & 7) != 0) {
                        self2.addFlags(1);
                    }
                    if ((attr & 0x10) != 0) {
                        if (owner == model.ownerOf(i)) {
                            self2.addFlags(4);
                        } else {
                            self2.addFlags(256);
                        }
                    }
                    continue;
                }
                if ((attr & 8) != 0 && (owner == model.ownerOf(i)) &&
                    findFreeSlot() != -1) {
                    self2 = (Actor) spawnNear(1,
                            findObjectOfKind(4), i);

                    // All five terms test the same condition, so a spawned unit gets either all of
                    // 2|8|64|32|16 = 122 or none of them.
                    self2.addFlags(
                            ((s.getMeter() < 50) ? 2 : 0) |
                            ((s.getMeter() < 50) ? 8 : 0) |
                            ((s.getMeter() < 50) ? 64 : 0) |
                            ((s.getMeter() < 50) ? 32 : 0) |
                            ((s.getMeter() < 50) ? 16 : 0)
                    );
                }
            }

            Actor[] actors = getUnits();
            for (int i = 0; i < actors.length; i++) {
                // Picks a random unit each pass. Over one round some units may be flagged twice
                // and others not at all.
                Actor self2 = actors[ s.randomInRange(0, actors.length-1) ];
                if (!self2.canInterrupt() || !self2.isPlaceable() ||
                    (self2.rank == 0)) continue;

                int flags = ((s.getMeter() < 50) ? 2 : 0) |
                            ((s.getMeter() < 25) ? 8 : 0) |
                            ((s.getMeter() < 50) ? 64 : 0) |
                            ((s.getMeter() < 25) ? 16 : 0) |
                            ((s.getMeter() < 60) ? 32 : 0)
                ;
                if ((owner != model.ownerOf(self2.typeId))) {
                    // 0x12 clears flags 2 and 16 for units of other players.
                    flags &= ~0x12;
                }
                self2.addFlags(flags);
            }
        }

        Actor self = board;
        // The board actor's flags are cleared every tick unless saveOnQuit is set.
        if (!(s.saveOnQuit)) {
            self.clearFlags();
        }
        else {
            if (isExpired()) {
                if (self.canInterrupt()) {
                    int flags = model.defaultFlags();
                    if ((deck.currentPlayer() != 0) && !model.hasSlot(0, 1)) {
                        flags |= 0x20;
                    }
                    self.addFlags(flags);
                }
            }
            else {
                // The timer stops counting once it has expired. From then on, default flags are
                // added on every tick while the board actor is interruptible, until resetTimer
                // runs.
                activeSpeed+=dt;
            }
        }
    }

    private void updateNpcSpawns(int dt) {
        AppEngine s = screen;
        ItemModel model = world;

        elapsedMs+=dt;
        int trigger_time = 5000;
        if (model.fastMode) {
            trigger_time = 2500;
        }
        if (elapsedMs > trigger_time) {
            elapsedMs =0;

            Actor[] actors = getUnits();
            int p = 50;
            // Spawn chance drops from 50 to 5 once two or more units exist.
            if (actors.length >= 2 ) {
                p = 5;
            }
            // At most one spawn attempt per round
            int added = 0;
            int n = model.slotTotal;
            for (int j = 0; j < 4; j++) {
                int i = s.randomInRange(1, n-1);
                Actor self2 = findUnitById(i);
                int attr = model.bitsAt(i);
                if (self2 != null) {
                    if ((attr & 7) != 0) {
                        self2.addFlags(1);
                    }
                    if (((attr & 0x10) != 0)) {
                        self2.addFlags(256);
                    }
                    continue;
                }
                if (((attr & 8) != 0) &&
                    ((attr & 0x10) == 0) &&
                    findFreeSlot() != -1) {
                    // Only the first eligible empty slot in a round gets a roll; later eligible
                    // slots are skipped even when that roll fails.
                    if (!(added == 0)) continue;
                    added = 1;
                    if (s.getMeter() < p) {
                        self2 = (Actor)spawnNear(1,
                                findObjectOfKind(4), i);
                        self2.addFlags(32);
                    }
                }
            }

            // Uses the unit list taken before spawning, so a unit spawned this round is not in it;
            // that unit already got flag 32 above.
            for (int i = 0; i < actors.length; i++) {
                Actor other = actors[i];
                if (other.typeId != 0) {
                    other.addFlags(32);
                }
            }
        }
    }

    private void updateAmbush(int dt) {
        elapsedMs+=dt;
        if (elapsedMs > 5000) {
            elapsedMs =0;

            ItemModel model = world;
            Region player = deck;
            AppEngine s = screen;

            int n = model.slotTotal;
            int i = s.randomInRange(1, n-1);
            Actor self2;
            // A missing unit is spawned first, so the command below always goes to some unit.
            if ((self2 = findUnitById(i)) == null) {
                int owner = model.ownerOf(i);
                int size = player.typeOf(owner);
                Entity2 block   = findObjectOfKind(size);

                String str = "can't find an NPC house: " + owner;
                self2 = (Actor) spawnNear(1, block, i);
            }
            if (self2.canInterrupt()) {
                Entity2 target = pickRandomTarget();
                self2.command(106, target);
            }
        }
    }

    private void updateMusicIndex(int dt, int delta, short[] list) {
        hitCountE += dt;
        if (hitCountE > delta) {
            hitCountE = 0;

            // list must not be empty.
            int idx = screen.randomInRange(0, list.length - 1);
            screen.commands.selectedId = list[idx];
        }
    }

    private Entity2 pickRandomTarget() {
        AppEngine s  = screen;
        Entity2[] blocks = getObjects();
        int idx = s.randomInRange(0, blocks.length-1);
        // At most blocks.length probes, each at a different index while the array has 257 or fewer
        // entries. Returns null when no object has bit 2048.
        for (int i = 0; i < blocks.length; i++) {
            Entity2 block = blocks[ idx ];
            if (block.hasBit(2048)) {
                return block;
            }
            // Step to another index inside the array
            while ((idx = (1543 * idx + 3571) % 257) >= blocks.length) {}
        }
        return null;
    }

    public final void assignTask(Actor self) {
        Entity2[] buildings = getObjects();
        Entity2 other = null;
        Entity2 backup = null;
        // The first kind 4 object that the actor claims wins at once. Otherwise the last available
        // kind 9 object found is used as the fallback.
        for (int i = 0; i < buildings.length; i++) {
            Entity2 b = buildings[i];
            if (b.getKind() == 4) {
                if (self.claimTarget(b)) {
                    other = b;
                    break;
                }
            }
            else if (b.getKind() == 9) {
                int attr = b.isAvailable() ? 1 : 0;
                if (attr != 0) {
                    backup = b;
                }
            }
        }
        if (other == null) {
            other = backup;
        }
        if (other != null) {
            self.attachTo(other);
        } else
        if (self.typeId == 0) {
            self.command(6, (Entity2) null);
        }
    }

    public final void broadcastAction(int id, Actor sender, Entity2 target) {
        ItemModel model = world;
        int me = deck.currentPlayer();
        Actor[] actors = getUnits();
        int attr = model.flagsFor(id);

        // The level is set before any unit is asked, so every handler in the loop already sees it.
        if (id == 23) {
            model.setLevel(0, 1);
        }

        for (int i = 0; i < actors.length; i++) {
            Actor a = actors[i];
            if (a.typeId == 0) continue;
            // Skip self and sender
            if ((a == target) || (a == sender)) continue;
            // Flag 0x20000 limits the broadcast to units of the current player.
            if ((attr & 0x20000) != 0) {
                // Exclude those from other players
                if (model.ownerOf(a.typeId) != me) continue;
            }
            // Stop after the first unit that handles the action, if the action says so
            if (a.tryInteract(id, sender, target) && (
                    (attr & 0x400000) != 0)) {
                return;
            }
        }
    }

    private void handleKeyAction(int priority) {
        switch (priority) {
            case 60:
                screen.setMenu(1);
                return;
            case 61:
                screen.setMenu(3);
                return;
            case 67:
                stopPlacing();
                return;
            case 70:
                setMode(2);
                return;
            case 72:
                setMode(3);
                return;
            case 74:
                setMode(4);
                return;
            case 76:
                setMode(1);
                return;
            case 113:
                resetSelection();
                dequeueAction();
                return;
            case 114:
                resetSelection();
                goToState(7);
                setState(1);
                return;
            case 115:
                resetSelection();
                goToState(8);
                setMode2(1);
                return;
            case 116:
                resetSelection();
                goToState(8);
                setMode2(0);
                return;
            case 117:
                resetSelection();
                goToState(8);
                setMode2(2);
                return;
            case 118:
                resetSelection();
                goToState(8);
                setMode2(3);
                return;
            case 119:
                resetSelection();
                goToState(8);
                setMode2(4);
                return;
            case 120:
                resetSelection();
                goToState(8);
                setMode2(5);
                return;
            case 122:
                resetSelection();
                goToState(8);
                setMode2(6);
                return;
            case 123:
                switchToState5();
                return;
            case 124:
                resetSelection();
                cancelAction();
                return;
            // 274 and 275 only reset the selection. Leaving through break has the same effect as
            // return.
            case 274:
            case 275:
                resetSelection();
                break;
            case 324:
                resetSelection();
                setState(9);
                return;
            case 325:
                resetSelection();
                setState(11);
                return;
            case 326:
                resetSelection();
                currentTarget.clearTarget();
                deck.setPick(currentTarget.typeId, currentTarget.value);
                return;
            case 327:
                // In auto-play the action goes to the board actor at once. Otherwise the panel
                // opens instead.
                if (isModeAutoPlay()) {
                    resetSelection();
                    int item = world.slotItem(0);
                    applyAction(159, findObjectOfKind(world.indexOfItem(item)), 0, 0);
                    return;
                }
                showPanel();
                return;
            case 328:
                closeAll();
                return;
            case 329:
                openUpgradeMenu();
                return;
            default:
                break;
        }
    }

    /**
     * Reset the action queue and create the buffers.
     */
    private void resetQueue() {
        queueSize = 0;
        // The arrays are allocated once and reused. Only kinds and targets are cleared; costs and
        // the second arguments keep stale values until the next enqueue.
        if (queueKinds == null) {
            queueKinds = new int[3];
            equippedSlot = new Entity2[3];
            costTable = new int[3];
            queueArgs2 = new int[3];
        }
        AppEngine.fillInts(queueKinds, -1);
        AppEngine.fillObjects(equippedSlot, null);
    }

    private void advanceQueue() {
        Actor self = board;
        int[] kinds = queueKinds;
        Entity2[] targets = equippedSlot;
        // Slot 0 mirrors the action the board actor is running. An action issued at once leaves
        // queueSize at 0, and the next call here records it as entry 0 with size 1.
        if (queueSize > 0) {
            if (self.canInterrupt()) {
                // Commit the action
                queueSize--;
                // Shift all the actions one slot
                for (int idx = 0; idx < 2; idx++) {
                    kinds[idx] = kinds[idx+1];
                    targets[idx] = targets[idx+1];
                    costTable[idx] = costTable[idx+1];
                    queueArgs2[idx] = queueArgs2[idx+1];
                }
                targets[queueSize] = null;
                if (queueSize > 0) {
                    // Start the next queued action
                    applyAction(kinds[0], targets[0], costTable[0], queueArgs2[0]);
                    return;
                }
            }
            else {
                // The action being executed has changed
                if (kinds[0] != self.currentAction) {
                    int action = self.currentAction;

                    ItemModel model = world;
                    // Actions with flag 0x40000 are never mirrored into the queue.
                    if ((model.flagsFor(action) &
                         0x40000) == 0) {
                        kinds[0] = action;
                        targets[0] = self.partner;
                    }
                    return;
                }
            }
        }
        else {
            int action = self.currentAction;
            ItemModel model = world;
            if ((model.flagsFor(action) &
                    0x40000) == 0) {
                kinds[0] = self.currentAction;
                targets[0] = self.partner;
                queueSize = 1;
            }
        }
    }

    /**
     * If the actor is busy, the action is queued for later execution;
     * otherwise it is issued at once.
     */
    private void enqueue(int id, Entity2 b, int target, int value) {
        // Reset action timer
        resetTimer();

        if (board.canInterrupt()) {
            applyAction(id, b, target, value);
            return;
        }

        // Cap the queue size
        int slot = (queueSize == 3) ? 2 : queueSize++;
        // Place the action in the queue
        queueKinds[slot] = id;
        equippedSlot[slot] = b;
        costTable[slot] = target;
        queueArgs2[slot] = value;
    }

    /**
     * Issues the action to the board actor and tells the other units about the target.
     */
    public final void applyAction(int action, Entity2 b, int target, int value) {
        Actor self = board;
        self.issueCommand(action, b, target, value);

        Actor[] me = getUnits();
        for (int i = 0; i < me.length; i++) {
            Actor self2 = me[i];
            // Every other unit is told that b was taken, including when b is null.
            if (self2 == self) continue;
            self2.onTargetLost( b);
        }
    }

    /**
     * Undo the last action, returning back to the last queue state.
     */
    private void dequeueAction() {
        // Reset action timer
        resetTimer();
        // Because slot 0 is the running action, undoing down to an empty queue also cancels what
        // the board actor is doing.
        if (queueSize > 0) {
            queueSize--;
            equippedSlot[queueSize] = null;
            if (queueSize == 0) {
                board.cancel();
            }
        }
    }
}
