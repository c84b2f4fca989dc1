package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ItemPainter extends MenuScreen2 implements Runnable {
    private int[] counters = new int[10];
    private int currentState;
    private int phaseTime;
    private int stepCount;
    private byte mode;
    private int optionCount;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private short scriptResume;
    private Thread worker;
    private int offsetX;
    private int offsetY;
    private int[] entryX = new int[32];
    private int[] entryY = new int[32];
    private byte subMode;
    private boolean paused;
    public int score;
    private Animator panels;
    private Animator buttonSpritesA;
    private Animator buttonSpritesB;
    private int cursorCol;
    private int cursorRow;
    private int viewX;
    private int viewY;
    private int viewSpeed;
    private short statusMessage;
    private int lastPointerX;
    private int lastPointerY;
    private Entity2 currentTarget;
    private int dragX;
    private int dragY;
    private int dragTime;
    private boolean dragging;
    private boolean redraw;
    private boolean keyHeld;
    private boolean pointerDown;
    private boolean scrollDone;
    private boolean locked;
    public Actor board;
    private boolean menuOpen;
    private boolean playerWon;
    private short currentRow;
    private short[] outcomeScore;
    private short[] enemyX;
    private short[] enemyY;
    private int timerStart;
    private int partnerSlot;
    private int rangeStart;
    private int rangeEnd;
    private Animator[] sprites;
    private int spriteCount;
    private int spriteIndex;
    private int queueSize;
    private int[] queueKinds;
    private Entity2[] equippedSlot;
    private int[] costTable;
    private int[] queueArgs2;
    public ItemModel world;
    private Region deck;
    private int areaX;
    private int pendingSeconds;
    private Animator overlaySprite;
    private int cursorX;
    private int cursorPosition;
    private int menuState;
    private int queueX;
    private boolean showTutorial;
    private int animPhase;
    private int sceneType;
    private int iconA;
    private int iconB;
    private int selectedIndex;
    private int animClock;
    private Entity2 savedTarget;
    private int[][] grid;

    /**
     * Entry 0 is never shifted out; a match there cancels the board instead. A negative index
     * changes nothing. resetTimer runs even for null or an empty queue.
     */
    private void removeTarget(Entity2 actor) {
        resetTimer();
        if (actor != null && queueSize > 0) {
            int i;
            if ((i = AppEngine.indexOf(actor, equippedSlot)) != 0) {
                if (i > 0) {
                    queueSize--;
                    // The four arrays are parallel and must shift together, or kinds, costs and
                    // args drift off their entities.
                    for (int j = i; j < queueSize; j++) {
                        queueKinds[j] = queueKinds[j + 1];
                        equippedSlot[j] = equippedSlot[j + 1];
                        costTable[j] = costTable[j + 1];
                        queueArgs2[j] = queueArgs2[j + 1];
                    }
                    // Clears the vacated tail slot so the queue holds no stale reference past
                    // queueSize.
                    equippedSlot[queueSize] = null;
                }
            } else {
                board.cancel();
            }
        }
    }

    private void handleScriptA() {
        // Entries 0, 2 and 4 of outcomeScore are read and written as header fields, so row r's
        // data sits at index r + 5 in both outcomeScore and enemyX.
        int offset = outcomeScore[2] + 5;
        short type = enemyX[offset];
        short kind = outcomeScore[offset];
        if (kind == 308 || kind == 309) {
            currentRow = outcomeScore[2];
            playerWon = true;
            world.runCombat(outcomeScore, enemyX, type);
            // Written after the run, so the resume value is not overwritten by it. Pending work is
            // kept unless entry 0 comes back zero.
            outcomeScore[4] = scriptResume;
            if (outcomeScore[0] == 0) {
                clearPending();
                pushCommand(761, 760);
                return;
            }
        } else {
            clearPending();
            int actorId = world.slotForKind(kind);
            enqueue(type, currentTarget, actorId, 0);
        }
    }

    public final void onKeyAction(int type, int slot) {
        ItemModel model = world;
        if (type == 137) {
            // An id that already has a unit is refused before any slot or placement check.
            if (findUnitById(slot) != null) {
                pushCommand(762, 309);
                return;
            }
            // The free-slot check runs before canPlaceAt; the spawn point is taken from the kind-4
            // object.
            if (findFreeSlot() != -1 && model.canPlaceAt(slot)) {
                Entity2 spawn = findObjectOfKind(4);
                Actor actor = (Actor) createObject(1, spawn.col, spawn.row, spawn.depth, slot);
                actor.addFlags(0x20);
                pushCommand(763, 309);
            } else {
                pushCommand(764, 309);
            }
        } else if (type == 136) {
            if (findUnitById(slot) != null) {
                pushCommand(762, 308);
                return;
            }

            // From here on, type holds the unit's flags.
            type = model.flagsAt(model.indexOfUnit(slot));
            if ((type & 0x10) != 0) {
                model.setFlagBits(4, 0xf << 16);
            }
            return;
        }
    }

    private void handleScriptB() {
        int offset = outcomeScore[2] + 5;
        short type = enemyX[offset];
        short kind = outcomeScore[offset];
        if (kind == 284) {
            currentRow = outcomeScore[2];
            playerWon = true;
            world.runTrade(outcomeScore, enemyX, type);
            outcomeScore[4] = scriptResume;
            if (outcomeScore[0] == 0) {
                clearPending();
                pushCommand(783, 782);
                return;
            }
        } else {
            clearPending();
            int actorId = deck.kindIndex(kind);
            enqueue(type, currentTarget, actorId, 0);
        }
    }

    private void handleScriptC() {
        int offset = outcomeScore[2] + 5;
        short type = enemyX[offset];
        short kind = outcomeScore[offset];
        if (kind == 300) {
            currentRow = outcomeScore[2];
            playerWon = true;
            world.runBuild(outcomeScore, enemyX, type);
            outcomeScore[4] = scriptResume;
            if (outcomeScore[0] == 0) {
                clearPending();
                pushCommand(781, 780);
                return;
            }
        } else {
            clearPending();
            int actorId = deck.costIndex(kind);
            enqueue(type, currentTarget, actorId, 0);
        }
    }

    public final void beginTurn() {
        // Pending work is cleared before the state change, so nothing queued carries into state 7.
        clearPending();
        enterState(7);
        setState(2);
    }

    public final void confirmMove() {
        clearPending();
        int count;
        // -1 and 0 are distinct outcomes, each with its own message.
        if ((count = deck.availableCards()) != -1) {
            if (count == 0) {
                pushCommand(774, 310);
                return;
            }
            enterState(7);
            setState(10);
        } else {
            pushCommand(775, 310);
        }
    }

    private void advanceTime(int count) {
        ItemModel world = this.world;
        // A pending seconds value replaces this frame's step once, in milliseconds: 3 becomes
        // 3000, then it is cleared.
        if (pendingSeconds != 0) {
            world.waitTicks(pendingSeconds * 1000);
            pendingSeconds = 0;
        } else {
            int ticks = count;
            if (world.fastMode) {
                // Fast mode runs 16 times the ticks: 50 becomes 800.
                ticks <<= 4;
            }
            world.waitTicks(ticks);
        }
        int elapsed = world.elapsed;
        areaX = MenuScreen2.stepTowards(areaX, elapsed, count, 8);
        if (!board.isFinishing()) {
            int flags;
            // Icon 638 (bit 1) wins over 639 (bit 2). Neither is started while a primary icon is
            // already shown.
            if (((flags = world.pendingFlags(0)) & 1) == 0 || hasPrimaryIcon()) {
                if ((flags & 2) != 0 && !hasPrimaryIcon()) {
                    startIconSequence(639, -1);
                }
                return;
            }
            startIconSequence(638, -1);
        } else {
            refreshDisplays();
        }
    }

    private void refreshDisplays() {
        clearPrimaryIconIfMatch(639);
        clearPrimaryIconIfMatch(638);
    }

    public final void checkCombo(int startX, int endX) {
        ItemModel world = this.world;
        if (!board.isFinishing() && world.getRoster(0) != -1) {
            // This reads cell x + 1, so endX must leave room for one more cell. Only the first
            // pair with bit 2 followed by bit 4 is handled.
            for (int x = startX; x < endX; x++) {
                int flags = world.getCell(0, x);
                int nextFlags = world.getCell(0, x + 1);
                if ((flags & 2) != 0 && (nextFlags & 4) != 0) {
                    world.clearLinks();
                    refreshDisplays();
                    // The event is chosen after clearLinks, by whether roster 0 still exists.
                    if (world.getRoster(0) == -1) {
                        queueEvent(643, 642, 2);
                    } else {
                        queueEvent(641, 640, 2);
                    }
                    return;
                }
            }
        }
    }

    public final void paintLayer(Graphics g, int xOffset, int yOffset) {
        // State 19 is the animation scene entered by startAnimation, where the overlay is not
        // drawn.
        if (currentState != 19) {
            overlaySprite.paint(g, xOffset, yOffset);
        }
    }

    private void paintSlots(Graphics g) {
        AppEngine canvas = super.screen;
        ItemModel world = this.world;
        int left = panelX;
        int textX = left + 8;
        int bandHeight = 12;
        // Slots stack upward from above the 34 px bottom band. The status message pushes them up
        // by one icon height.
        int y = canvas.getHeight() - 34 - optionCount;
        if (statusMessage != -1) {
            y -= Skin.measureIcon(677, 0);
        }
        for (int i = 0; i < 6; i++) {
            int index = world.slotIndex(i);
            // Empty slots take no band, so the shown slots stay contiguous.
            if (index != -1) {
                int id = world.slotX(index);
                int style = world.slotY(index);
                int textWidth = canvas.measureString(id, 1);
                Skin.applyColor(g, 76);
                g.fillRect(left, y - bandHeight, textWidth + textX - left + 4, bandHeight);
                Animator spriteSet;
                if ((style & 1) == 0) {
                    spriteSet = buttonSpritesB;
                } else {
                    spriteSet = buttonSpritesA;
                }
                spriteSet.paint(g, left, y - 1);
                canvas.drawText(id, 1, textX, y + 1, 36);
                y -= bandHeight;
            }
        }
    }

    private void selectCell(int cellIndex) {
        cursorX = cellIndex;
        // Clearing cursorPosition and queueX makes changeMenuState use the default name, and
        // starts the secondary pick fresh.
        cursorPosition = -1;
        queueX = -1;
        enterState(18);
        changeMenuState(0);
    }

    public final void setSelection(int x, int cellIndex) {
        cursorX = x;
        cursorPosition = cellIndex;
        enterState(18);
        changeMenuState(2);
    }

    /**
     * Only records the cell; no state or menu change happens here.
     */
    public final void setPending(int x, int cellIndex) {
        showTutorial = true;
        cursorX = x;
        cursorPosition = cellIndex;
    }

    private void changeMenuState(int newState) {
        ItemModel world = this.world;
        menuState = newState;
        int cursorX = this.cursorX;
        int itemId = -1;
        switch (newState) {
        case 0:
            itemId = world.primaryOf(cursorX);
            break;
        case 1:
            itemId = world.secondaryOf(cursorX, queueX);
            break;
        case 2:
            itemId = world.tertiaryOf(cursorX);
            break;
        case 3:
            itemId = world.altOf(cursorX);
            break;
        case 4:
            // Case 4 leaves itemId at -1, so no item is selected. refreshView still runs.
            enterState(5);
            break;
        default:
            break;
        }
        if (itemId != -1) {
            int index;
            if (cursorPosition != -1) {
                index = world.nameOf(cursorPosition);
            } else {
                // With no cell position set, the default name 816 is used.
                index = 816;
            }
            selectItem(itemId, index);
        }
        refreshView();
    }

    private void paintAll(Graphics g) {
        drawWorld(g);
        super.screen.drawBackdrop(g);
        drawBase(g);
        drawHud(g);
    }

    private void handleMenuKey(int x, int y) {
        ItemModel world = this.world;
        switch (menuState) {
        case 0:
            // The two inputs pick the secondary item with pickFor true or false, then go on to
            // menu state 1.
            if (handleInput(x, y, 4128, 256)) {
                queueX = world.pickFor(cursorX, true);
                changeMenuState(1);
                return;
            }
            if (handleInput(x, y, 0, 516)) {
                queueX = world.pickFor(cursorX, false);
                changeMenuState(1);
                return;
            }
            break;
        case 1:
            if (handleInput(x, y, 4128, 12)) {
                // The menu is left before the commit is applied.
                changeMenuState(4);
                world.commit(cursorX, queueX);
                return;
            }
            break;
        case 2:
            if (handleInput(x, y, 4128, 8)) {
                int flags = world.rewardFlags(cursorX);
                if ((flags & 2) != 0) {
                    playSound((byte) 6);
                } else if ((flags & 4) != 0) {
                    playSound((byte) 7);
                }
                changeMenuState(4);
                return;
            }
            break;
        case 3:
            if (handleInput(x, y, 4128, 8)) {
                world.consume(cursorX);
                changeMenuState(4);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Busy only in phases 2, 3 and 4.
     */
    public final boolean isBusy2() {
        return animPhase != 0 && animPhase != 1 && animPhase != 5;
    }

    public final void startAnimation(int scene, int textId, int target) {
        Painter painter = super.screen.resources;
        ItemModel world = this.world;
        int[] entryX = this.entryX;
        int[] entryY = this.entryY;
        Region deck = this.deck;
        world.resetSession();
        super.screen.scheduleSave();
        sceneType = scene;
        enterState(19);
        setPhase(1);
        int enemyForce = 0;
        int creature = -1;
        int counterparty = -1;
        switch (scene) {
        case 0:
            creature = textId;
            enemyForce = 0x80000;
            break;
        case 1:
            creature = 790;
            enemyForce = 0x100000;
            break;
        case 2:
            creature = 789;
            enemyForce = 0x200000;
            break;
        case 3:
            creature = 791;
            enemyForce = 0x400000;
            break;
        case 4:
            creature = 792;
            counterparty = textId;
            enemyForce = 0x800000;
            break;
        case 5:
            creature = 794;
            enemyForce = 0x1000000;
            break;
        case 6:
            creature = 795;
            counterparty = textId;
            enemyForce = 0x2000000;
            break;
        case 7:
            creature = 797;
            counterparty = textId;
            enemyForce = 0x2000000;
            break;
        case 8:
            creature = world.lookupCost(world.activeStage);
            counterparty = 799;
            enemyForce = 0x4000000;
            break;
        default:
            break;
        }
        // Layers 13 and 14 are reset first, so no pairs from an earlier scene remain.
        Skin.resetLayer(painter, 14);
        Skin.resetLayer(painter, 13);
        // Scenes 6 and 7 share 0x2000000 and take this branch. Scenes 1, 4, 6 and 7 fill skin
        // layers; all others push their force bit as a frame.
        if (enemyForce == 0x2000000) {
            deck.fillRegion(0, entryX, entryY);
            Skin.fillPairs(painter, 7, entryX, entryY, 0);
            deck.fillRegion(world.rowOf(partnerSlot), entryX, entryY);
            Skin.fillPairs(painter, 8, entryX, entryY, 0);
        } else if (enemyForce == 0x100000) {
            deck.fillRegion(0, entryX, entryY);
            Skin.fillPairs(painter, 11, entryX, entryY, 0);
            deck.fillRegion(target, entryX, entryY);
            Skin.fillPairs(painter, 12, entryX, entryY, findUnitById(target).colorIndex);
        } else if (enemyForce == 0x800000) {
            deck.fillRegion(0, entryX, entryY);
            Skin.fillPairs(painter, 16, entryX, entryY, 0);
        } else {
            super.screen.pushFrame(enemyForce);
        }
        iconA = creature;
        iconB = counterparty;
        this.selectedIndex = target;
    }

    private void finishAnimation() {
        // Bits 19 to 26 cover every enemyForce bit that startAnimation can push. In auto-play, bit
        // 24 (0x1000000, scene 5) is left out of the mask.
        int mask = 0x7f80000;
        if (isModeAutoPlay()) {
            mask &= 0xfeffffff;
        }
        super.screen.setKeyMask(mask, -1);
        switch (sceneType) {
        case 0:
            super.screen.setPointer(1, -1);
            break;
        case 2:
            enterState(5);
            break;
        case 3:
            if (world.hasAllies()) {
                showNotice(804);
                setPhase(2);
            } else {
                enterState(5);
            }
            break;
        case 5:
            if (deck.hasPending()) {
                world.setFilter(63);
            }
            enterState(5);
            break;
        default:
            enterState(5);
            break;
        }
    }

    /**
     * phaseTime restarts at every phase change. The timeouts in tickPhase count from here.
     */
    private void setPhase(int phase) {
        animPhase = phase;
        phaseTime = 0;
        switch (phase) {
        case 1:
            // The target is restored in phase 5, so phase 1 must run first to save it.
            savedTarget = currentTarget;
            setTarget((Entity2) board);
            break;
        case 5:
            setTarget(savedTarget);
            savedTarget = null;
            finishAnimation();
            break;
        default:
            break;
        }
        refreshView();
    }

    private void tickPhase(int dt) {
        animClock += dt;
        // Phase 1 scrolls until done, 2 lasts 500 ms, 3 waits for a key, 4 lasts 1000 ms, and 5
        // ends the scene.
        switch (animPhase) {
        case 1:
            scrollView(dt);
            if (scrollDone) {
                setTarget((Entity2) null);
                setPhase(2);
            }
            break;
        case 2:
            if (phaseTime > 500) {
                setPhase(3);
            }
            break;
        case 4:
            if (phaseTime > 1000) {
                setPhase(5);
            }
            break;
        default:
            break;
        }
    }

    private void handlePhaseKey(int x, int y) {
        switch (animPhase) {
        case 3:
            if (handleInput(x, y, 4128, 8)) {
                setPhase(4);
            }
            break;
        default:
            break;
        }
    }

    private void paintPhase(Graphics g) {
        AppEngine canvas = super.screen;
        switch (animPhase) {
        case 1:
            drawWorld(g);
            drawHud(g);
            break;
        case 2:
        case 3:
        case 4:
            paintPanel(g);
            canvas.drawLayers(g);
            break;
        default:
            break;
        }

        // fade from white over 500 ms, to white over 1000 ms
        if (animPhase == 2) {
            // At 250 ms into phase 2, 127 is subtracted, giving 0xff808080; from 500 ms on it
            // stays 0xff000000.
            int count = 255 - Math.min(phaseTime * 255 / 500, 255);
            int v = 0xff000000 | (count << 16) | (count << 8) | (count << 0);
            canvas.fillScreen(g, 1, v, 0, 0, canvas.getWidth(), canvas.getHeight());
            return;
        }
        if (animPhase == 4) {
            int count = 255 - Math.min(phaseTime * 255 / 1000, 255);
            int v = 0xff000000 | (count << 16) | (count << 8) | (count << 0);
            canvas.fillScreen(g, 0, v, 0, 0, canvas.getWidth(), canvas.getHeight());
        }
    }

    private void paintPanel(Graphics g) {
        AppEngine canvas = super.screen;
        ItemModel world = this.world;
        int borderHeight = 17;
        Skin.drawSkin(g, 45, 0, canvas.getHalfWidth(), canvas.getHalfHeight() - borderHeight);
        Icon creatureString = null;
        if (selectedIndex != -1) {
            creatureString = canvas.getString(this.world.nameOf(selectedIndex));
        }
        switch (sceneType) {
        case 0:
            paintCard(g, 62, canvas.currentSaveName(), canvas.getString(800));
            return;
        case 1:
            paintWaves(g, 59, 56);
            paintCard(g, 67, canvas.currentSaveName(), creatureString);
            paintPairs(g);
            return;
        case 2:
            paintWaves(g, 56, 195);
            paintCard(g, 66, canvas.currentSaveName(), creatureString);
            paintConnector(g);
            return;
        case 3:
            paintWaves(g, 56, 61);
            paintCard(g, 81, canvas.currentSaveName(), creatureString);
            return;
        case 4: {
            int selectedIndex = this.selectedIndex;
            int i1 = world.widthOf(selectedIndex);
            int i2 = world.heightOf(selectedIndex);
            int i3 = world.labelOf(selectedIndex);
            int i4 = (world.valueAt(0, 0) != 0 ? 79 : 80);
            paintWaves(g, i1, i2);
            paintCard(g, i3, null, null);
            Skin.drawSkin(g, i4, 0, canvas.getHalfWidth(), canvas.getHalfHeight());
            return;
        }
        case 5:
            paintWaves(g, 60, 87);
            paintCard(g, 65, null, null);
            return;
        case 6:
            paintWaves(g, 60, world.rowCount(world.getRoster(0)));
            paintCard(g, 63, null, null);
            return;
        case 7:
            paintWaves(g, 60, world.rowCount(world.getRoster(0)));
            paintCard(g, 64, null, null);
            return;
        case 8:
            paintWaves(g, 86, world.countCards());
            paintCard(g, 74, null, null);
            break;
        default:
            break;
        }
    }

    private void paintCard(Graphics g, int d1, Icon s1, Icon s2) {
        AppEngine canvas = super.screen;
        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();

        int i = sceneType;
        int heightAdjust = 0;
        if (sceneType == 0) {
            // Scene 0 lowers the card by a tenth of the height: 32 px on a 320 px screen.
            heightAdjust = canvasHeight / 10;
        }
        int x = canvasWidth >> 1;
        int y = (canvasHeight >> 1) + heightAdjust;

        Skin.drawSkin(g, d1, 0, x, y);
        int[] offsets = this.iconOffsets;

        if (s1 != null) {
            Skin.loadIconOffset(offsets, d1, 0, 0);
            canvas.drawTextLine(s1, 1, x + offsets[0], y + 1 + offsets[1], 17);
        }
        if (s2 != null) {
            Skin.loadIconOffset(offsets, d1, 0, 1);
            canvas.drawTextLine(s2, 1, x + offsets[0], y + 1 + offsets[1], 17);
        }

        if (i == 8) {
            Skin.loadIconOffset(offsets, d1, 0, 0);
            paintLabelled(g, x + offsets[0], y + offsets[1], 0, true, 0);
        } else if (i == 5) {
            int d2 = deck.currentIcon();
            Skin.loadIconOffset(offsets, d2, 0, 1);
            Skin.drawSkin(g, d2, 0, x - offsets[0], y - offsets[1]);
        }

        if (animPhase == 3) {
            if (iconA != -1) {
                // iconA is centred halfway between the screen top and the card top.
                int top = y - (Skin.measureIcon(d1, 0) >> 1);
                top >>= 1;
                int anchor = 3;
                if (i != 3 && i != 7) {
                    canvas.drawImage(0, iconA, 0, super.innerWidth, x, top, anchor);
                } else {
                    canvas.drawImageAt(0, iconA, 0, x, top, anchor);
                }
            }
            if (iconB != -1) {
                int baseY = y + (Skin.measureIcon(d1, 0) >> 1);
                int maxY = canvasHeight - 34;
                // iconB is centred midway between the card bottom and the 34 px bottom band.
                // Example: height 320 and card bottom 200 give 243.
                int top = maxY - ((maxY - baseY) >> 1);
                canvas.drawImage(0, iconB, 0, super.innerWidth, x, top, 3);
            }
        }
    }

    private void paintWaves(Graphics g, int baseSprite, int altSprite) {
        AppEngine canvas = super.screen;
        int height = canvas.getHeight() - 34;
        int canvasWidth = canvas.getWidth();
        int leftCenter = canvasWidth / 3 >> 1;
        int rightCenter = canvasWidth - leftCenter;
        int radiusX = (canvasWidth * 15) / 100;
        int maxY = height + Math.max(Skin.measureIcon(baseSprite, 0), Skin.measureIcon(altSprite, 0));
        // scroll offset in 16.16 fixed point; past half a cycle the columns start with the other sprite
        int travel = -(animClock * 850 % 5898240);
        int sprite = baseSprite;
        if (travel < -2949120) {
            travel += 2949120;
            sprite = altSprite;
        }
        int v10 = animClock * 125 % 411775;
        // The sway phase is tied to the scroll offset, so a row keeps its sideways position as it
        // moves up.
        int phasePos = v10 - FixedMath.mod(FixedMath.mul(164709, -travel), 2949120);
        int y = travel >> 16;
        while (y < maxY) {
            int x1 = leftCenter + FixedMath.mul(radiusX, FixedMath.sinOf(phasePos));
            if (sprite == altSprite && sceneType == 7) {
                Skin.drawSkin(g, 90, 0, x1, y - 15);
            }
            Skin.drawSkin(g, sprite, 0, x1, y);
            // The right column is shifted by about half the per-row phase step and drawn 22 px
            // lower, half a row, so the two columns stagger.
            int x2 = rightCenter + FixedMath.mul(radiusX, FixedMath.sinOf(phasePos + 82354));
            int secondY = y + 22;
            if (sprite == altSprite && sceneType == 7) {
                Skin.drawSkin(g, 90, 0, x2, secondY - 15);
            }
            Skin.drawSkin(g, sprite, 0, x2, secondY);
            y += 45;
            phasePos += 164709;
            sprite = sprite == baseSprite ? altSprite : baseSprite;
        }
    }

    private void paintPairs(Graphics g) {
        AppEngine canvas = super.screen;
        ItemModel world = this.world;
        int aH = selectedIndex;
        int playerSprite;
        int playerStyle;
        int targetSprite;
        int targetStyle;
        // The player and target sprites depend on field 0 of each side. The styles follow the same
        // split, 488 or 381.
        if (world.valueAt(0, 0) == 0) {
            playerSprite = 73;
            playerStyle = 488;
            if (world.valueAt(aH, 0) == 0) {
                targetSprite = 70;
                targetStyle = 488;
            } else {
                targetSprite = 68;
                targetStyle = 381;
            }
        } else {
            if (world.valueAt(aH, 0) == 0) {
                playerSprite = 71;
                targetSprite = 69;
                targetStyle = 488;
            } else {
                playerSprite = 72;
                targetSprite = 68;
                targetStyle = 381;
            }
            playerStyle = 381;
        }
        // Tile counts are the stored value plus one, so a stored 0 still draws one tile.
        int b1 = world.valueAt(0, 2) + 1;
        int b2 = world.valueAt(aH, 2) + 1;
        Skin.setTint(0);
        Skin.drawSkinTiles(g, playerSprite, 0, canvas.getHalfWidth(), canvas.getHalfHeight(), playerStyle, b1, null);
        // Only the target is tinted by its unit colour. The tint is reset to 0 afterwards, so
        // later draws are untinted.
        Skin.setTint(findUnitById(aH).colorIndex);
        Skin.drawSkinTiles(g, targetSprite, 0, canvas.getHalfWidth(), canvas.getHalfHeight(), targetStyle, b2, null);
        Skin.setTint(0);
    }

    private void paintConnector(Graphics g) {
        Region deck = this.deck;
        Entity2 board = this.board;
        Entity2 target = findUnitById(selectedIndex);
        int[] offsets = this.iconOffsets;
        int c1 = board.col;
        int d1 = board.row;
        int c2 = target.col;
        int d2 = target.row;
        // The connector is anchored at the midpoint between the board and the target cells.
        int x = deck.xAt(c1, d1) + deck.xAt(c2, d2) >> 1;
        int y = deck.yAt(c1, d1) + deck.yAt(c2, d2) >> 1;
        Skin.loadIconOffset(offsets, 66, 0, 2);
        // The icon offset is shifted by 16 to match deck coordinates. The vertical one is shifted
        // by 17, which also doubles it.
        int cx = x + (offsets[0] << 16);
        int cy = y - (offsets[1] << 17);
        this.deck.drawLink(g, board, target, cx, cy);
    }

    public final boolean isEnded() {
        return currentState == 16;
    }

}
