package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class ItemPainter extends MenuScreen2 implements Runnable
{
    private int[] menuBuffer = new int[10];
    private int cursorPosition;
    private int scrollX;
    private int cursorX2;
    private int cursorY2;
    private byte phase;
    private int bottomMargin;
    private int areaX;
    private int viewWidth;
    private Thread thread;
    private int drawY;
    private int currentSlot;
    private int currentValue;
    private int[] entryX = new int[32];
    private int[] entryY = new int[32];
    private byte bandIndex;
    private Animator bannerSprites;
    private Animator buttonSpritesA;
    private int displayScale;
    private int cooldown;
    private short colorIndex;
    private short bodyStyle;
    private Entity2 currentTarget;
    private int targetX;
    private int targetY;
    private int lastSelected;
    private boolean confirmed;
    private boolean rightHeld;
    private boolean animating;
    private int blinkTimer;
    private int cursorY;
    private boolean isAnimating;
    private boolean fireHeld;
    private short iconId;
    private short[] frameIndices;
    private int comboCount;
    private boolean buildOpen;
    private short[] buildCommands;
    private int lastState;
    private int eventTimer;
    private Entity2 activeDeal;
    private int currentMode;
    private int lastUnitIndex;
    private int bonusLevel;
    private int nameColumnWidth;
    private int iconColumnWidth;
    private int ambushCounter;
    private int lastSeenNpc;
    private int retreatCount;
    private int attackCount;
    private int defendCount;
    private Entity2[] equippedSlot;
    public ItemModel world;
    private Region deck;
    private Animator detailFont;
    private int activeTableRow;
    private int bestScore;
    public Animator iconLeft;
    public Animator iconRight;

    private void handleConfirmKey(int keys, int pressed)
    {
        updateInputFlags(keys);

        // The deal is captured before any state change, because both branches clear activeDeal but
        // still need the entity.
        Entity2 target = this.activeDeal;

        if (handleInput(keys, pressed, 0, 4))
        {
            refreshItems();

            if (lastState == 11)
            {
                refreshItems();
                target.setActive(true);
                target.release();
                this.activeDeal = null;
                setState(1);
            }
            else
            {
                setState(2);
            }
        }
        else if (handleInput(keys, pressed, 4128, 2048) && this.currentTarget != null)
        {
            if (lastState == 11)
            {
                Entity2 source;

                if ((source = this.currentTarget) != null)
                {
                    // The deal is released before it is moved to the target's coordinates and its
                    // cell is placed there.
                    target.release();
                    target.moveTo(source.x, source.y, source.z);
                    target.setActive(true);
                    deck.placeCell(
                        target.cellId,
                        source.x,
                        source.y,
                        source.z);
                    setTarget(target);
                    this.activeDeal = null;
                    refreshItems();
                    setState(1);
                }
            }
            else
            {
                setState(5);
            }
        }
    }

    private void handleTradeKey(int keys, int pressed)
    {
        if (handleInput(keys, pressed, 4128, 256))
        {
            Entity2 source;

            if ((source = this.currentTarget) != null)
            {
                ItemModel world = this.world;
                Region deck = this.deck;
                // The cost is debited before the result is computed, and the item is marked sold
                // only after the new deal becomes the target.
                int cost = this.deck.costOf(eventTimer);
                moveCursorCost(source.x, source.y, cost);
                world.adjustFunds(-cost);

                int result = deck.resultOf(
                    eventTimer,
                    source.x,
                    source.y,
                    source.z);

                refreshItems();
                setTarget(createDeal(eventTimer, source.x, source.y, source.z, result));
                world.markSold(eventTimer);
                setState(6);
            }
        }
        else if (handleInput(keys, pressed, 0, 516))
        {
            setState(4);
        }
    }

    private void handleSelectKey2(int keys, int pressed)
    {
        if (handleInput(keys, pressed, 4128, 256))
        {
            Entity2 source;

            // currentTarget must be non-null here. Its kind and position are read before the cell
            // is released and the target is detached, because the refund and the new cursor
            // position depend on them.
            int kind = (source = this.currentTarget).kind;
            int[] coords = this.menuBuffer;
            this.currentTarget.copyPosition(coords);
            deck.releaseCell(this.currentTarget.cellId);
            releaseTarget(this.currentTarget);
            this.currentTarget.detach();
            setTarget((Entity2) null);
            confirmed = true;
            targetX = coords[0];
            targetY = coords[1];

            int refund = deck.refundOf(kind);
            world.adjustFunds(refund);
            setState(1);
        }
        else if (handleInput(keys, pressed, 0, 516))
        {
            setState(1);
        }
    }

    private void handleActionKey(int keys, int pressed)
    {
        int mask2;
        int mask1;
        // Bit 8 of flags | pendingBits decides which action needs 4128. When it is set, mask1 is
        // 4128 and mask3 is 0; when it is clear, the two swap. The other action then takes a mask
        // of 0.
        int mask3 = (mask1 = ((mask2 = super.screen.flags
            | super.screen.pendingBits) & 8) != 0 ? 4128 : 0) == 0 ? 4128 : 0;

        // These two checks are not exclusive, so both actions can run for the same key event.
        if (handleInput(keys, pressed, mask1, 524))
        {
            enterState(5);
        }

        if (handleInput(keys, pressed, mask3, 256))
        {
            // reserveAmount() is read before deck.reset() runs.
            world.adjustFunds(-deck.reserveAmount());
            deck.reset();
            setState(0);
            resetMenu();
        }
    }

    private void paintPanel2(Graphics graphics)
    {
        AppEngine engine = super.screen;
        setSlotValue(1, 771);
        setSlotValue(2, 776);

        // The reserve is formatted into dynamic string -9, which slot 3 then refers to.
        Icon icon = engine.beginString();
        engine.appendSigned(deck.reserveAmount());
        engine.setIconSlot(-9, icon);
        setSlotValue(3, -9);
        drawWorld(graphics);
        engine.drawBackdrop(graphics);
        paintRegion(graphics, 20);
        drawHud(graphics);
    }

    private void setMode2(int mode)
    {
        switch (mode)
        {
            case 0:

                if (this.currentMode != 9)
                {
                    bonusLevel = 0;
                }

                refreshList();
                break;
            case 3:
                int key = 544;

                // Message 547 means no focus, 545 means a focus that is not ready, and 544 covers
                // the remaining case.
                if (world.focusIndex == -1)
                {
                    key = 547;
                }
                else if (!world.isReady())
                {
                    key = 545;
                }

                super.screen.measureWrapped(key, 1, panelWidth);
                showMainMenu();
                break;
            case 4:
                showBuyMenu();
                break;
            case 5:
                showSellMenu();
                break;
            case 6:
                showMapMenu();
                break;
            case 7:
                enterState(5);
                break;
            case 8:
                enterState(5);

                if (!buildOpen)
                {
                    fillInputMask();
                    int command = -1;

                    switch (this.currentMode)
                    {
                        case 0:
                            command = 116;
                            break;
                        case 1:
                            command = 115;
                            break;
                        case 2:
                            command = 117;
                            break;
                        case 3:
                            command = 118;
                            break;
                        case 4:
                            command = 119;
                            break;
                        case 5:
                            command = 120;
                            break;
                        case 6:
                            command = 122;
                    }

                    if (command != -1)
                    {
                        AppEngine.findShort(buildCommands, command);
                    }
                }

                break;
            case 9:
                bonusLevel = super.selected;
                refreshSelection();
                break;
            case 10:
                showUnitMenu();
        }

        // currentMode is assigned only after the switch, so the branches above still see the
        // previous mode. Case 0 uses this to keep bonusLevel when coming back from 9, case 8 uses
        // it to pick its command, and showMapMenu uses it to restore the selection when coming
        // back from 10.
        this.currentMode = mode;
        refreshLayout();
    }

    private void refreshSelection()
    {
        int slot;

        // The item actions are rebuilt only when the selected slot changes.
        if ((slot = getSelectedSlot()) != lastUnitIndex)
        {
            lastUnitIndex = slot;
            AppEngine engine = super.screen;
            engine.clearMask(98304, 1);
            // The two flags are 32768 and 65536. Together they make the 98304 cleared above, so
            // only the flag for the current tier stays set.
            int flag = world.tierOf(slot, 0) == 0 ? 2 << 14 : 2 << 15;
            deck.loadItems(slot, entryX, entryY);
            engine.runActions(flag, entryX, entryY, 1);
        }
    }

    private void handleMenuInput(int keys, int pressed)
    {
        ItemModel world = this.world;

        // Keys in mask 3072 take priority over every mode-specific handler.
        if (handleInput(keys, pressed, 3072, 0))
        {
            enterState(5);
        }
        else if (currentMode == 9)
        {
            if (handleInput(keys, pressed, 0, 1 << 2))
            {
                setMode2(0);
            }
            else
            {
                int count = world.count();

                if (handleInput(keys, pressed, 32784, 0))
                {
                    // Adding count - 1 instead of subtracting 1 keeps the operand non-negative, so
                    // it wraps backwards: with count 5, index 0 becomes 4. A count of 0 would
                    // throw ArithmeticException. Mode 9 is only entered from mode 0 while
                    // itemCount > 0.
                    bonusLevel = (bonusLevel + count - 1) % count;
                    activateLeftKey();
                    refreshSelection();
                }
                else if (handleInput(keys, pressed, 65600, 0))
                {
                    bonusLevel = (bonusLevel + 1) % count;
                    activateRightKey();
                    refreshSelection();
                }
            }
        }
        else if (currentMode == 10)
        {
            if (handleInput(keys, pressed, 0, 1 << 2))
            {
                setMode2(6);
            }
            else
            {
                handleScroll(keys, pressed);
            }
        }
        else if (handleInput(keys, pressed, 0, 1 << 2))
        {
            setMode2(8);
        }
        else
        {
            switch (currentMode)
            {
                case 0:
                    handleScroll(keys, pressed);

                    if (super.itemCount > 0 && handleInput(keys, pressed, 4128, 1 << 4))
                    {
                        setMode2(9);
                        // Returning here stops the same key event from also running the up and
                        // down mode cycling below.
                        return;
                    }

                    break;
                case 3:
                    handleScroll(keys, pressed);

                    if (world.focusIndex != -1 && world.isReady() && handleInput(keys, pressed, 4128, 0))
                    {
                        world.applyFocus();
                        super.screen.measureWrapped(546, 1, panelWidth);
                    }

                    if (super.screen.toggleFlag && handleInput(keys, pressed, 1, 0))
                    {
                        world.playSound(23);
                    }

                    break;
                case 4:
                case 5:
                    handleScroll(keys, pressed);
                    break;
                case 6:
                    if (handleScroll(keys, pressed))
                    {
                        refreshLayout();
                    }

                    int slot;

                    // The unit submenu opens only for a selected unit whose flags include bit
                    // 0x800.
                    if ((slot = getSelectedUnit()) != -1 && (deck.flagsAt(slot) & 0x800) != 0
                        && handleInput(keys, pressed, 4128, 1 << 4))
                    {
                        setMode2(10);
                    }

                    break;
                default:
            }

            if (handleInput(keys, pressed, 32784, 0))
            {
                // The up and down keys cycle only through modes 0 to 6. Modes 9 and 10 are reached
                // only from modes 0 and 6.
                currentMode--;

                if (currentMode < 0)
                {
                    currentMode = 6;
                }

                setMode2(currentMode);
                activateUpKey();
            }
            else if (handleInput(keys, pressed, 65600, 0))
            {
                currentMode++;

                if (currentMode > 6)
                {
                    currentMode = 0;
                }

                setMode2(currentMode);
                activateDownKey();
            }
        }
    }

    private void selectAndScroll(int index)
    {
        selectIndex(index);
        scrollToIndex(index);
    }

    private void paintMode(Graphics graphics)
    {
        switch (currentMode)
        {
            case 0:
                paintRegion(graphics, 14);
                break;
            case 1:
                paintDetails(graphics, false);
                break;
            case 2:
                paintRegion(graphics, 17);
                break;
            case 3:
                paintRegion(graphics, 11);
                break;
            case 4:
                paintStats(graphics);
                break;
            case 5:
                paintInfo(graphics);
                break;
            case 6:
                paintRegion(graphics, 12);
                break;
            case 9:
                paintDetail(graphics);
                break;
            case 10:
                paintUnitInfo(graphics);
                break;
            default:
        }

        drawHud(graphics);
    }

    private void refreshList()
    {
        setRange(world.count(), 30, bonusLevel);
    }

    public final void paintList(Graphics graphics, int x, int y, int w, int h)
    {
        AppEngine engine;
        ItemModel saveStore = (engine = super.screen).saveStore;

        if (super.itemCount == 0)
        {
            engine.drawText(664, 1, x + (w >> 1), y + 3, 1 | 16);
        }
        else
        {
            // Zero means not measured yet. The widest name is cached after the first paint, and a
            // measured width of 0 causes a new measurement on every paint. The loop starts at row
            // 1, so row 0 is never measured.
            if (nameColumnWidth == 0)
            {
                int widest = 0;
                int rows = saveStore.rowCount;

                for (int k = 1; k < rows; ++k)
                {
                    int measured;

                    if ((measured = engine.measureString(saveStore.nameAt(k), 1)) > widest)
                    {
                        widest = measured;
                    }
                }

                nameColumnWidth = widest;
            }

            // nameX comes out as x + nameColumnWidth + 6. With w = 200 and a widest name of 60,
            // the value area is 131 wide and starts at x + 66.
            int nameWidth = w - nameColumnWidth - 9;
            int nameX = x + w - nameWidth - 3;
            int textX = x + 3;
            int rowY = y;
            int index = super.scrollTop;
            int selectedRow = super.selected;
            int shade = 0;

            while (rowY < y + h && index < super.itemCount)
            {
                int item = saveStore.indexAt(index);
                int nameId = saveStore.nameAt(item);

                if (index == selectedRow)
                {
                    paintListRow(graphics, x, rowY, w, 30, y + h, 82, index);
                }

                engine.drawText(nameId, 1, textX, rowY + 5, 4 | 16);
                paintValueRow(graphics, nameX, rowY + 2, nameWidth, saveStore.costAt(item), 2 << 15, true);

                // The cell is registered only for rows that start above the last pixel of the
                // area. Each row gets id 8 + shade, one per row.
                if (rowY < y + h - 1)
                {
                    AppEngine.drawCell(8 + shade, x, rowY, w, 30);
                }

                ++shade;
                rowY += 30;
                ++index;
                MenuScreen2.drawSeparator(graphics, x, rowY, w);
            }
        }
    }

    private void paintDetails(Graphics graphics, boolean compact)
    {
        ItemModel world = this.world;
        int x = 0;
        int slot = 0;
        int rowCount;
        int selected;

        // The row count grows with the content: 5 rows with no item selected, 6 with an item, and
        // 8 in compact mode.
        if (compact)
        {
            rowCount = 8;
            selected = this.attackCount;
            slot = defendCount;
        }
        else if ((selected = world.itemAt(0)) == -1)
        {
            rowCount = 5;
        }
        else
        {
            rowCount = 6;
            slot = world.levelAt(0);
        }

        int title = 115;

        if (selected == -1)
        {
            if (compact)
            {
                title = 628;
            }
        }
        else
        {
            AppEngine engine = super.screen;

            if (compact)
            {
                title = selected == world.itemAt(0) ? 630 : 629;
            }

            setSlotValue(1, title);
            setSlotValue(2, world.nameOf(selected));
            setSlotValue(3, world.priceOf(selected, slot));
            int iconValue = world.iconOf(selected, slot);

            Icon icon = engine.beginString();
            engine.appendSigned(iconValue);
            engine.setIconSlot(-9, icon);
            setSlotValue(4, -9);
            int rank = world.rankOf(selected);
            setSlotValue(5, deck.statusIcon(rank));
            setSlotValue(6, world.nameAt(world.typeOf(selected)));
            int flags = world.flagsOf(selected, slot);
            Icon flagsIcon = engine.beginString();
            Icon separator = engine.getString(27);
            int shown = 0;

            // Matching effect names are joined with string 27 between them. The extra names below
            // are appended without a separator.
            for (int k = 0; k < ItemModel.EFFECT_FLAGS.length; ++k)
            {
                if ((flags & ItemModel.EFFECT_FLAGS[k]) != 0)
                {
                    if (shown > 0)
                    {
                        engine.appendText(separator);
                    }

                    engine.appendValue(ItemModel.EFFECT_NAMES[k]);
                    ++shown;
                }
            }

            engine.setIconSlot(-8, flagsIcon);
            setSlotValue(7, -8);
            Icon durationIcon = engine.beginString();
            engine.appendClock(world.durationOf(selected, slot));
            engine.appendValue(662);
            engine.appendClock(world.rangeOf(selected, slot));
            engine.setIconSlot(-7, durationIcon);
            setSlotValue(8, -7);

            if (!compact)
            {
                Icon extraIcon = engine.beginString();
                int extraShown = 0;

                for (int k = 0; k < ItemModel.EXTRA_FLAGS.length; ++k)
                {
                    if ((flags & ItemModel.EXTRA_FLAGS[k]) != 0)
                    {
                        engine.appendValue(ItemModel.EXTRA_NAMES[k]);
                        ++extraShown;
                    }
                }

                if (extraShown > 0)
                {
                    engine.setIconSlot(-6, extraIcon);
                    setSlotValue(9, -6);
                }
                else
                {
                    setSlotValue(9, 664);
                }
            }
        }

        // Slot 1 is set here again so the title also appears when nothing is selected.
        setSlotValue(1, title);
        paintRegion(graphics, rowCount);
    }

    public final int paintItemRow(Graphics graphics, int x, int y, int w, int index)
    {
        AppEngine engine = super.screen;
        ItemModel world = this.world;

        // The icon column width is cached like the name column: measured once, with 0 meaning not
        // yet done.
        if (iconColumnWidth == 0)
        {
            int count = world.itemTotal();
            int widest = 0;

            for (int k = 0; k < count; ++k)
            {
                int measured;

                if ((measured = engine.measureString(world.iconAt(k), 1)) > widest)
                {
                    widest = measured;
                }
            }

            iconColumnWidth = widest;
        }

        if (graphics != null)
        {
            int iconId = world.iconAt(index);
            int colorId = world.colorOf(index);
            int labelId = world.labelAt(index);
            // labelX works out to x + iconColumnWidth + 3. The slider takes the remaining iconX
            // pixels: with w = 176 and a widest icon of 50, iconX = 123 and labelX = x + 53.
            int iconX = w - iconColumnWidth - 3;
            int labelX = x + w - iconX;
            engine.drawText(iconId, 1, x, y + 1, 4 | 16);
            paintSlider(graphics, labelX, y + 1, iconX, colorId);
            engine.drawText(labelId, 1, labelX, y + lineHeight + 1, 4 | 16);
        }

        // Every row takes two text lines. With a null Graphics the call only measures the widths
        // and returns this height.
        return lineHeight << 1;
    }

    private static void paintSlider(Graphics graphics, int x, int y, int w, int value)
    {
        int innerW;
        // Subtraction binds tighter than the shift, so this is (value >> 10) * (w - 2) / 320. A
        // shifted value of 320 fills the whole inner width; for example, value 163840 gives 160,
        // so with w = 102 the fill is 100 * 160 / 320 = 50 pixels.
        int fillW = (innerW = w - 2) * (value - 0 >> 10) / 320;
        int height = Skin.heightOf(664, 0);
        int innerX = x + 1;
        int innerY = y + 1;
        int boxH = height + 2;
        Skin.setColor(graphics, 77);
        graphics.drawRect(x, y, w - 1, boxH - 1);
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // Only the x range is narrowed. The caller's clip is saved above and restored after each
        // sprite so later drawing is not cut off.
        graphics.setClip(innerX, clipY, innerW, clipHeight);
        Skin.drawSprite(graphics, 664, 0, innerX, innerY);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        Skin.setColor(graphics, 77);
        int k;

        for (k = 1; k < 5; ++k)
        {
            // The four tick marks split the full outer width into fifths. With w = 100 they sit at
            // x + 20, 40, 60 and 80.
            graphics.fillRect(x + w * k / 5, innerY, 1, height);
        }

        // The second pass is clipped to the filled width. Only the tick marks inside the fill are
        // redrawn in colour 76; the rest keep colour 77.
        graphics.setClip(innerX, clipY, fillW, clipHeight);
        Skin.drawSprite(graphics, 665, 0, innerX, innerY);
        Skin.setColor(graphics, 76);

        for (k = 1; k < 5; ++k)
        {
            graphics.fillRect(x + w * k / 5, innerY, 1, height);
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private void showMainMenu()
    {
        setRange(4, 27, -1);
    }

    public final int paintCostBar(Graphics graphics, int x, int y, int w)
    {
        if (graphics != null)
        {
            int iconX = x + 10;
            // The vertical centring uses sprite 573's height, not the height of the icon actually
            // drawn.
            int iconY = 13 - (Skin.heightOf(573, 0) >> 1);
            int barW = w - 30;
            int barX = x + w - barW;
            ItemModel world;
            byte focus = (world = this.world).focusIndex;
            int progress = world.progressOf(focus);
            int icon = 596;

            if (focus == -1)
            {
                icon = 195;
            }

            super.screen.drawGauge(19, progress, 1, barW, barX, y + 13 + 2, 6);
            Skin.drawSprite(graphics, icon, 0, iconX, y + iconY);
        }

        // The bar height is always 30. With a null Graphics the call only reports it.
        return 30;
    }

    private void paintStats(Graphics graphics)
    {
        AppEngine engine = super.screen;
        ItemModel world = this.world;
        setSlotValue(1, world.titleId());
        int count = world.pendingCount();
        Icon icon = engine.beginString();
        engine.appendInt(count);
        engine.setIconSlot(-9, icon);
        setSlotValue(2, -9);
        Icon page = engine.beginString();
        engine.appendSigned(world.selectedPage);
        engine.setIconSlot(-8, page);
        setSlotValue(3, -8);
        paintRegion(graphics, 10);
    }

    private void showBuyMenu()
    {
        setRange(world.listCount, 17, -1);
    }

    public final void paintUnitList(Graphics graphics, int x, int y, int w, int h)
    {
        AppEngine engine;
        ItemModel saveStore;
        int listCount = (saveStore = (engine = super.screen).saveStore).listCount;

        // ambushCounter serves here as the cached width of the widest icon name, with 0 meaning
        // not yet measured.
        if (ambushCounter == 0)
        {
            int widest = 0;

            for (int k = 0; k < listCount; ++k)
            {
                int measured;

                if ((measured = engine.measureString(saveStore.iconNameAt(k), 1)) > widest)
                {
                    widest = measured;
                }
            }

            ambushCounter = widest;
        }

        int textX = x + 3;
        int valueW = w - ambushCounter - 9;
        int valueX = x + w - valueW - 3;
        int rowY = y;
        int index = super.scrollTop;

        while (rowY < y + h && index < super.itemCount)
        {
            engine.drawText(saveStore.iconNameAt(index), 1, textX, rowY + 5, 4 | 16);
            paintUnitValue(graphics, valueX, rowY + 5, valueW, saveStore.valueAt(index));
            rowY += 17;
            ++index;
            MenuScreen2.drawSeparator(graphics, x, rowY, w);
        }
    }

    private void showSellMenu()
    {
        setRange(world.filterCount(), 27, -1);
    }

    private void paintInfo(Graphics graphics)
    {
        AppEngine engine;
        Icon header = (engine = super.screen).currentSaveName();
        engine.setIconSlot(-9, header);
        setSlotValue(1, -9);
        setSlotValue(2, world.describe(world.focusSlot));
        paintRegion(graphics, 16);
    }

    private void showMapMenu()
    {
        int count = 0;

        // The saved row is restored only when leaving the unit submenu; otherwise the list starts
        // at 0.
        if (currentMode == 10)
        {
            count = retreatCount;
        }

        setRange(world.totalCount(), 36, count);
    }

    private void showUnitMenu()
    {
        // The map list selection is saved before setRange replaces it, so showMapMenu can restore
        // it on the way back from mode 10.
        retreatCount = super.selected;
        lastSeenNpc = deck.listFor(getSelectedUnit());
        setRange(deck.indexFor(lastSeenNpc), 36, -1);
    }

    private int getSelectedUnit()
    {
        return world.slotAt(super.selected);
    }

    public final void fillRowBottom(Graphics graphics, int x, int y, int w, int h, int mode)
    {
        AppEngine engine = super.screen;
        ItemModel world = this.world;
        Region deck = this.deck;
        int iconX = x + 3 + 8;
        int priceX;
        int nameX = (priceX = x + 3 + 16 + 3) + 3;
        int rightX;
        // This places the count column from the right edge. With w = 240 and an iconRight width of
        // 10, rightX = x + 229 and the divider valueX = x + 194.
        int valueX = (rightX = x + w - 3 - Skin.widthOf(iconRight.index, iconRight.frame) + 2) - 25 - Skin.widthOf(iconRight.index, iconRight.frame) - 0;
        int leftX = x + 107;
        int rightIconX = x + 160;
        // This parses as (36 - height) >> 1, centring the arrow icon in a 36-pixel row. A 12-pixel
        // icon gets an offset of 12.
        int midY = 36 - Skin.heightOf(iconLeft.index, iconLeft.frame) >> 1;
        Skin.setColor(graphics, 75);
        graphics.fillRect(priceX, y, 1, h);
        graphics.fillRect(valueX, y, 1, h);
        int shade = 0;
        int rowY = y;
        int index = super.scrollTop;

        for (int selectedRow = super.selected; rowY < y + h
            && index < super.itemCount; ++index)
        {
            int slotValue;

            if (mode == 5)
            {
                slotValue = world.slotAt(index);
            }
            else if (mode == 9)
            {
                slotValue = deck.typeAt(this.activeTableRow, index);
            }
            else
            {
                slotValue = deck.rowAt(this.lastSeenNpc, index);
            }

            int image = deck.imageOf(slotValue);
            int label = deck.labelOf(slotValue);

            if (index == selectedRow)
            {
                paintListRow(graphics, x, rowY, w, 36, y + h, 82, index);

                if (mode == 9)
                {
                    leftArrow.paint(graphics, leftX, rowY + midY);
                    rightArrow.paint(graphics, rightIconX, rowY + midY);
                    AppEngine.drawCell(1, leftX, rowY + midY, Skin.widthOf(this.iconLeft.index, this.iconLeft.frame), Skin.heightOf(this.iconLeft.index, this.iconLeft.frame));
                    AppEngine.drawCell(2, rightIconX, rowY + midY, Skin.widthOf(this.iconRight.index, this.iconRight.frame), Skin.heightOf(this.iconRight.index, this.iconRight.frame));
                }
            }

            if (rowY < y + h - 1)
            {
                AppEngine.drawCell(8 + shade, x, rowY, w, 36);
            }

            ++shade;
            Skin.drawSprite(graphics, label, 0, iconX, rowY + 18);

            if (index == selectedRow)
            {
                super.screen.drawIconSelected(0, graphics, image, 1, nameX, rowY + 18, 64 | 2 | 4, 6);
            }
            else
            {
                engine.drawIconAt(graphics, image, 1, nameX, rowY + 18, 64 | 2 | 4, 6);
            }

            int count = world.countOf(slotValue);

            if (index == selectedRow)
            {
                // bestScore is added only to the selected row's count.
                count += bestScore;
            }

            // A count is drawn when it is positive, always in mode 6, and on the selected row in
            // mode 9 even when it is zero.
            if (count > 0 || mode == 6 || index == selectedRow && mode == 9)
            {
                Icon countIcon = engine.beginString();
                engine.appendInt(count);
                engine.appendValue(27);

                if (mode == 6)
                {
                    engine.appendInt(1);
                }
                else
                {
                    engine.appendInt(deck.rankOf(slotValue));
                }

                engine.drawTextLine(countIcon, 1, rightX, rowY + 18, 8 | 2);
            }

            rowY += 36;
            MenuScreen2.drawSeparator(graphics, x, rowY, w);
        }
    }

    private void paintUnitInfo(Graphics graphics)
    {
        Displayable screen = super.screen;
        Region deck = this.deck;
        Skin.setColor(graphics, 77);
        graphics.fillRect(0, 0, screen.getWidth(), screen.getHeight());
        int textY = paintTitle(graphics, 4, screen.getWidth() - 8, 122);
        setSlotValue(1, deck.imageOf(deck.hintOf(lastSeenNpc)));
        paintRegionFrom(graphics, 13, textY);
    }

    public final int getSelectedSlot()
    {
        return world.indexAt(bonusLevel);
    }

    private void paintDetail(Graphics graphics)
    {
        Displayable screen = super.screen;
        ItemModel world = this.world;
        int slot = getSelectedSlot();
        Skin.setColor(graphics, 77);
        graphics.fillRect(0, 0, screen.getWidth(), screen.getHeight());
        int textY = paintTitle(graphics, 4, screen.getWidth() - 8, 116);
        setSlotValue(1, world.nameAt(slot));
        int linked;

        // With no linked entry, both slots fall back to string 24.
        if ((linked = world.linkedOf(slot)) == -1)
        {
            setSlotValue(2, 24);
            setSlotValue(3, 24);
        }
        else
        {
            setSlotValue(2, 645);
            setSlotValue(3, world.nameAt(linked));
        }

        setSlotValue(4, world.nameOf(world.itemAt(slot)));
        paintRegionFrom(graphics, 15, textY);
    }
}
