package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Screen that runs the buy/sell quantity picker and the debug menu, and turns touch input into
 * keypad key codes (50, 52, 53, 54 and 56 are the MIDP codes for keys 2, 4, 5, 6 and 8).
 */
public final class ItemPainter extends MenuScreen2 implements Runnable {
    private int[] menuBuffer = new int[10];

    private int mode;

    private int cursorPosition;

    private int scrollX;

    private byte phase;

    private boolean paused;

    private int areaX;

    private int viewWidth;

    private int animTick;

    private int drawX;

    private Thread thread;

    private int[] entryX = new int[32];

    private byte bandIndex;

    private byte[] saveBuffer;

    private boolean fading;

    private int camX;

    private int camY;

    private int bandStart;

    private int cursorStep;

    private int lastSelected;

    private int attackTimer;

    private int barStep;

    private int blinkTimer;

    private int cursorY;

    private boolean isAnimating;

    public Item3 focusedObject;

    private boolean blocked;

    private short[] frameIndices;

    private boolean dialogOpen;

    private short[] keyScriptB;

    private int comboCount;

    private boolean commandsOpen;

    private short[] buildCommands;

    private int lastState;

    private int currentMode;

    public ItemModel world;

    private Renderer deck;

    private int cameraX;

    private int cameraY;

    private int aiCooldown;

    private int aiPriority;

    private int aiMode;

    private int gridOriginX;

    private int gridOriginY;

    /**
     * Only element 0 is read here, as the divisor that gives cellSize, so it must stay nonzero.
     */
    private static final byte[] ITEM_SIZES = {2, 2, 2, 0, 0, 2, 2, 1};

    private int barPos;

    private int mapOffsetY;

    private int dragOffsetX;

    private int dragOffsetY;

    private int energyD;

    private int energyE;

    private int energyF;

    private int activeTableRow;

    private int bestScore;

    private short[] fuelCosts;

    private Icon[] effects;

    public int leftBound = 70;

    public int menuRight = 170;

    public int menuTop = 110;

    public int bottomBound = 210;

    public int arrowPhase = 0;

    /**
     * Only energyF == 0 handles input. Left and right do not return, so both can apply in one
     * call.
     */
    private void handleMainInput(int i, int i1) {
        ItemModel world = this.world;
        Renderer deck = this.deck;
        switch (energyF) {
            case 0:
                if (handleInput(i, i1, 0, 4)) {
                    setPhase2(1);
                    return;
                }
                if (handleScroll(i, i1)) {
                    adjustSelection(0);
                    return;
                }
                // A positive bestScore buys at the buy price and a negative one sells at the sell
                // price. Funds change by -(bestScore * price): selling 2 at 30 gives i3 = -60, so
                // funds rise by 60.
                if (handleInput(i, i1, 4128, 12288) && bestScore != 0) {
                    int j = deck.findIndex(activeTableRow, super.selected);
                    int i3 = bestScore * (bestScore > 0 ? deck.buyPrice(j) : deck.sellPrice(j));
                    world.addAmount(j, bestScore);
                    if (bestScore > 0) world.markBought(j);
                    world.addFunds(-i3);
                    // Resets the quantity to 0, clamped again against the new amount and funds.
                    adjustSelection(0);
                    return;
                }
                if (handleInput(i, i1, 32784, 0)) {
                    adjustSelection(bestScore - 1);
                    activateLeftKey();
                }
                if (handleInput(i, i1, 65600, 0)) {
                    adjustSelection(bestScore + 1);
                    activateRightKey();
                }
                return;
            default:
                return;
        }
    }

    /**
     * Clamps the requested quantity to [i2, i1]. i2 is minus the owned amount, or 0 if the item
     * can't be sold. i1 is the most that can be bought. Example: funds 500, price 120, max 10,
     * owned 3 gives min(10 - 3, 500 / 120, 10) = min(7, 4, 10) = 4.
     */
    private void adjustSelection(int i) {
        ItemModel world1 = this.world;
        Renderer deck1;
        int j = (deck1 = this.deck).findIndex(activeTableRow, super.selected);
        int funds = world1.funds;
        int x = deck1.buyPrice(j);
        int y = deck1.sellPrice(j);
        int i1;
        // A price of 0 or less blocks buying, and this also keeps funds / x from dividing by zero.
        if (x <= 0) {
            i1 = 0;
        } else {
            i1 = Math.min(Math.min(deck1.maxAmount(j) - world1.getAmount(j), funds / x), deck1.maxAmount(j));
        }
        int i2;
        if (y <= 0) {
            i2 = 0;
        } else {
            i2 = -world1.getAmount(j);
        }
        bestScore = MathUtil.clamp(i, i2, i1);
        refreshStatus();
    }

    private void switchToState5() {
        if (mode != 5 || (dialogOpen && comboCount == 5)) return;
        clearPlacement();
        resetSlots();
        setMode(5);
    }

    private void buildCheatMenu() {
        AppEngine AppEngine2 = super.screen;
        ItemModel world8 = this.world;
        short[] word0 = new short[35];
        Icon[] iconArray = new Icon[35];
        // Each appendShort adds one row whose value matches the label set on the next line, so
        // labels and rows must stay in the same order.
        AppEngine.fillSlots(word0, 123, AppEngine2.rowHeight - 4);
        AppEngine.appendShort(word0, 0);
        iconArray[0] = AppEngine.newString("Give Money");
        AppEngine.appendShort(word0, 0);
        iconArray[1] = AppEngine.newString("Advance 1 hour");
        AppEngine.appendShort(word0, 0);
        iconArray[2] = AppEngine.newString("Advance 1 day");
        AppEngine.appendShort(word0, 0);
        iconArray[3] = AppEngine.newString("Clear Motives");
        AppEngine.appendShort(word0, 0);
        iconArray[4] = AppEngine.newString("Get Friends");
        AppEngine.appendShort(word0, 0);
        iconArray[5] = AppEngine.newString("Break everything");
        AppEngine.appendShort(word0, 0);
        iconArray[6] = AppEngine.newString("Fix everything");
        AppEngine.appendShort(word0, 0);
        iconArray[7] = AppEngine.newString("Dirty everything");
        AppEngine.appendShort(word0, 0);
        iconArray[8] = AppEngine.newString("Clean everything");
        AppEngine.appendShort(word0, 0);
        iconArray[9] = AppEngine.newString("Unlock bonus");
        AppEngine.appendShort(word0, 0);
        iconArray[10] = AppEngine.newString("Give all");
        AppEngine.appendShort(word0, 0);
        iconArray[11] = AppEngine.newString(new StringBuffer().append("< Cooking: ").append(world8.getLevel(0)).append(" >").toString());
        AppEngine.appendShort(word0, 0);
        iconArray[12] = AppEngine.newString(new StringBuffer().append("< Cleaning: ").append(world8.getLevel(1)).append(" >").toString());
        AppEngine.appendShort(word0, 0);
        iconArray[13] = AppEngine.newString(new StringBuffer().append("< Fishing: ").append(world8.getLevel(2)).append(" >").toString());
        AppEngine.appendShort(word0, 0);
        iconArray[14] = AppEngine.newString(new StringBuffer().append("< Repairing: ").append(world8.getLevel(3)).append(" >").toString());
        AppEngine.appendShort(word0, 0);
        iconArray[15] = AppEngine.newString(new StringBuffer().append("< Gardening: ").append(world8.getLevel(4)).append(" >").toString());
        // The relationship rows (16 to 24) exist only while a character is selected. Their row
        // values 3 to 11 are read back in the default branch of handleCheatMenuInput.
        int i2;
        if ((i2 = world8.selectedIndex) != -1) {
            String string = AppEngine2.getString(world8.nameOf(i2)).toString();
            AppEngine.appendShort(word0, 3);
            iconArray[16] = AppEngine.newString(new StringBuffer().append(string).append(": Friends").toString());
            AppEngine.appendShort(word0, 4);
            iconArray[17] = AppEngine.newString(new StringBuffer().append(string).append(": Disliked").toString());
            AppEngine.appendShort(word0, 5);
            iconArray[18] = AppEngine.newString(new StringBuffer().append(string).append(": Romance").toString());
            AppEngine.appendShort(word0, 6);
            iconArray[19] = AppEngine.newString(new StringBuffer().append(string).append(": Good Friends").toString());
            AppEngine.appendShort(word0, 7);
            iconArray[20] = AppEngine.newString(new StringBuffer().append(string).append(": Enemies").toString());
            AppEngine.appendShort(word0, 8);
            iconArray[21] = AppEngine.newString(new StringBuffer().append(string).append(": Date").toString());
            AppEngine.appendShort(word0, 9);
            iconArray[22] = AppEngine.newString(new StringBuffer().append(string).append(": Best Friends").toString());
            AppEngine.appendShort(word0, 10);
            iconArray[23] = AppEngine.newString(new StringBuffer().append(string).append(": Nemesis").toString());
            AppEngine.appendShort(word0, 11);
            iconArray[24] = AppEngine.newString(new StringBuffer().append(string).append(": Partner").toString());
        }
        fuelCosts = word0;
        effects = iconArray;
        // Index 2 holds the selected row, which handleCheatMenuInput reads as j. Resetting it
        // starts the cursor on the first row.
        fuelCosts[2] = 0;
    }

    private void handleCheatMenuInput(int i, int i1) {
        AppEngine AppEngine1;
        (AppEngine1 = super.screen).moveSelection(fuelCosts, i);
        ItemModel world1 = this.world;
        // j is the selected row index, the same index used in effects.
        short j = fuelCosts[2];
        if (handleInput(i, i1, 4128, 16)) {
            switch (j) {
                case 0:
                    world1.addFunds(1000);
                    return;
                case 1:
                    world1.setValue(0);
                    return;
                case 2:
                    world1.setValue(1);
                    return;
                case 3:
                    world1.setValue(2);
                    stopPlacing();
                    return;
                case 4:
                    world1.setValue(12);
                    stopPlacing();
                    return;
                case 5:
                    Item3 ai[] = getObjects();
                    // Rows 5 and 6 act only on objects with capability flag 0x4000000, and change
                    // only those whose flag 256 is not yet in the target state. Rows 7 and 8 do
                    // the same with 0x8000000 and 512.
                    for (int i5 = 0; i5 < ai.length; i5++) {
                        if (ai[i5].hasFlags(0x4000000) && !ai[i5].hasFlag(256))
                            ai[i5].start();
                    }

                    stopPlacing();
                    return;
                case 6:
                    Item3 ai1[] = getObjects();
                    for (int j5 = 0; j5 < ai1.length; j5++) {
                        if (ai1[j5].hasFlags(0x4000000) && ai1[j5].hasFlag(256))
                            ai1[j5].stop();
                    }

                    stopPlacing();
                    return;
                case 7:
                    Item3 ai2[] = getObjects();
                    for (int k5 = 0; k5 < ai2.length; k5++) {
                        if (ai2[k5].hasFlags(0x8000000) && !ai2[k5].hasFlag(512))
                            ai2[k5].pause();
                    }

                    stopPlacing();
                    return;
                case 8:
                    Item3 ai4[] = getObjects();
                    for (int l5 = 0; l5 < ai4.length; l5++) {
                        if (ai4[l5].hasFlags(0x8000000) && ai4[l5].hasFlag(512))
                            ai4[l5].resume();
                    }

                    stopPlacing();
                    return;
                case 9:
                    world1.setValue(24);
                    stopPlacing();
                    return;
                case 10:
                    world1.setValue(25);
                    stopPlacing();
                    return;
                // The skill rows ignore confirm. They change only with left and right, further
                // down.
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    return;
                default:
                    world1.setValue(fuelCosts[5 + j]);
                    stopPlacing();
                    return;
            }
        }
        // 98384 is 0x18050, the union of the left mask (0x8010) and the right mask (0x10040). j1
        // is 1 for left and 0 for right. Left sends the odd value and right the even one, and the
        // label is rebuilt so the shown level stays current.
        if (handleInput(i, i1, 98384, 0)) {
            int j1 = (i & 0x8010) == 0 ? 0 : 1;
            int k1 = 0;
            if (j == 11) {
                world1.setValue(j1 == 0 ? 14 : 13);
                effects[11] = AppEngine.newString(new StringBuffer().append("< Cooking: ").append(world1.getLevel(0)).append(" >").toString());
            } else {
                if (j == 12) {
                    world1.setValue(j1 == 0 ? 16 : 15);
                    effects[12] = AppEngine.newString(new StringBuffer().append("< Cleaning: ").append(world1.getLevel(1)).append(" >").toString());
                    return;
                }
                if (j == 13) {
                    world1.setValue(j1 == 0 ? 18 : 17);
                    effects[13] = AppEngine.newString(new StringBuffer().append("< Fishing: ").append(world1.getLevel(2)).append(" >").toString());
                    return;
                }
                if (j == 14) {
                    world1.setValue(j1 == 0 ? 20 : 19);
                    effects[14] = AppEngine.newString(new StringBuffer().append("< Repairing: ").append(world1.getLevel(3)).append(" >").toString());
                    return;
                }
                if (j == 15) {
                    world1.setValue(j1 == 0 ? 22 : 21);
                    effects[15] = AppEngine.newString(new StringBuffer().append("< Gardening: ").append(world1.getLevel(4)).append(" >").toString());
                    return;
                }
            }
        } else if (handleInput(i, i1, 0, 4)) {
            stopPlacing();
        }
    }

    private void drawCheatMenu(Graphics g) {
        paintEntriesWith(g, fuelCosts, 0, effects);
    }

    public final void releaseAllKeys() {
        arrowPhase = 0;
        simulateDirectionKeys(0, 0, false);
    }

    /**
     * With flag false, releases every key whose bit is set in arrowPhase. With flag true, presses
     * one key and sets its bit. Bits: 0x10 is key 53, 4 is 50, 1 is 52, 2 is 54, 8 is 56. Every
     * press has to set its bit, or the key is never released.
     */
    private void simulateDirectionKeys(int i, int i1, boolean flag) {
        // (k, l) is the camera focus in screen pixels: the 16.16 camera minus the deck offset,
        // plus half the view.
        int k = (camX >> 16) - (deck.offsetX >> 16) + (viewWidth >> 1);
        int l = (camY >> 16) - (deck.offsetY >> 16) + (animTick >> 1);
        if (!flag) {
            if ((arrowPhase & 0x10) != 0) {
                super.screen.keyReleased(53);
                // -17 is ~0x10, and likewise -5, -2, -3 and -9 clear bits 4, 1, 2 and 8.
                arrowPhase &= -17;
            }
            if ((arrowPhase & 4) != 0) {
                super.screen.keyReleased(50);
                arrowPhase &= -5;
            }
            if ((arrowPhase & 1) != 0) {
                super.screen.keyReleased(52);
                arrowPhase &= -2;
            }
            if ((arrowPhase & 2) != 0) {
                super.screen.keyReleased(54);
                arrowPhase &= -3;
            }
            if ((arrowPhase & 8) != 0) {
                super.screen.keyReleased(56);
                arrowPhase &= -9;
            }
        } else {
            // i1a and j1a are the screen's two diagonals at x = i. On a 240x320 screen with i =
            // 120, both equal 160, so they cross at the centre. Which side of each the tap falls
            // on picks up, left, right or down.
            int i1a = (-(((Displayable) super.screen).getHeight() * i) / ((Displayable) super.screen).getWidth()) + ((Displayable) super.screen).getHeight();
            int j1a = ((Displayable) super.screen).getHeight() * i / ((Displayable) super.screen).getWidth();
            int k1 = (-(((Displayable) super.screen).getHeight() * k) / ((Displayable) super.screen).getWidth()) + ((Displayable) super.screen).getHeight();
            int l1 = ((Displayable) super.screen).getHeight() * k / ((Displayable) super.screen).getWidth();
            // A tap inside the leftBound..menuRight by menuTop..bottomBound box acts as select.
            if (i > leftBound && i1 > menuTop && i < menuRight && i1 < bottomBound) {
                super.screen.keyPressed(53);
                arrowPhase |= 0x10;
            } else if (i1 < i1a && i1 < j1a) {
                // In each wedge, select is sent instead of the direction when the focus point lies
                // in the same wedge and past the bound on that side.
                if (l < k1 && l < l1 && l < menuTop) {
                    super.screen.keyPressed(53);
                    arrowPhase |= 0x10;
                } else {
                    super.screen.keyPressed(50);
                    arrowPhase |= 4;
                }
            } else if (i1 < i1a && i1 >= j1a) {
                if (l < k1 && l >= l1 && k < leftBound) {
                    super.screen.keyPressed(53);
                    arrowPhase |= 0x10;
                } else {
                    super.screen.keyPressed(52);
                    arrowPhase |= 1;
                }
            } else if (i1 >= i1a && i1 < j1a) {
                if (l >= k1 && l < l1 && k > menuRight) {
                    super.screen.keyPressed(53);
                    arrowPhase |= 0x10;
                } else {
                    super.screen.keyPressed(54);
                    arrowPhase |= 2;
                }
            } else if (i1 >= i1a && i1 >= j1a) {
                if (l >= k1 && l >= l1 && l > bottomBound) {
                    super.screen.keyPressed(53);
                    arrowPhase |= 0x10;
                } else {
                    super.screen.keyPressed(56);
                    arrowPhase |= 8;
                }
            }
        }
    }

    public final void onSlotChanged(int i, int j, int k) {
        // k == -1 is acted on only in modes 5 and 7. A dialog comes first, then the blocking
        // overlay, then fading, then the mode.
        if (k == -1 && mode != 5 && mode != 7) return;
        if (dialogOpen) {
            if (super.screen.menuState != -1) {
                super.screen.touchAction(i, j, k);
            } else {
                super.screen.setScrollPos(keyScriptB, k);
            }
            return;
        }
        if (!paused && blocked) {
            super.screen.setScrollPos(frameIndices, k);
            return;
        }
        if (fading) return;
        switch (mode) {
            case 1:
            case 3:
            case 9:
            case 10:
            case 12:
            case 13:
            case 14:
            case 15:
            case 6:
            default:
                break;

            case 17:
                if (handleSlotKey(k))
                    adjustSelection(0);
                break;

            case 7:
                switch (lastState) {
                    case 2:
                        handleSlotKey(k);
                        break;

                    case 1:
                    case 4:
                    case 6:
                    case 11:
                        simulateDirectionKeys(i, j, true);
                        break;
                }
                break;

            case 8:
                switch (currentMode) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        break;

                    case 0:
                    case 6:
                        if (handleSlotKey(k))
                            refreshStatus();
                        break;

                    case 9:
                    case 10:
                    default:
                        break;
                }
                break;

            case 16:
                System.out.println("STATE_MINIGAME");
                switch (aiCooldown) {
                    case 0:
                        // Buttons from 8 to 8 + gridOriginX map to 0-based grid columns.
                        if (AppEngine.touchedButton >= 8
                                && AppEngine.touchedButton < 8 + gridOriginX)
                            gridOriginY = k - 8;
                        break;

                    case 1:
                        // Buttons 8 and 9 hold left and right. onLayoutChanged releases both when
                        // the touch ends.
                        if (k == 8)
                            super.screen.keyPressed(52);
                        else if (k == 9)
                            super.screen.keyPressed(54);
                        break;
                }
                break;

            case 5:
                if (!paused && blocked) {
                    super.screen.setScrollPos(frameIndices, k);
                    return;
                }
                if (fading)
                    return;
                if (!paused && commandsOpen) {
                    super.screen.setScrollPos(buildCommands, k);
                    return;
                }
                simulateDirectionKeys(i, j, true);
                break;

            case 11:
                break;
        }
    }

    /**
     * Touch release. A button counts as tapped only when the release lands on the same button the
     * press started on, and the tap is sent as a press and release of key 53.
     */
    public final void onLayoutChanged(int i, int j, int k) {
        if (dialogOpen) {
            super.screen.releaseAction(i, j, k);
            return;
        }
        if (!paused && blocked) {
            super.screen.releaseOverlay(i, j, k);
            return;
        }
        if (fading) return;
        switch (mode) {
            case 1:
            case 3:
            case 9:
            case 10:
            case 12:
            case 13:
            case 14:
            case 15:
            case 6:
            default:
                break;

            case 7:
                switch (lastState) {
                    case 2:
                        if (AppEngine.touchedButton != -1 && AppEngine.touchedIndex(i, j) == AppEngine.touchedButton) {
                            super.screen.keyPressed(53);
                            super.screen.keyReleased(53);
                        }
                        break;

                    case 1:
                    case 4:
                    case 6:
                    case 11:
                        simulateDirectionKeys(i, j, false);
                        break;
                }
                break;

            case 8:
                switch (currentMode) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        break;

                    case 0:
                    case 6:
                        if (AppEngine.touchedButton >= 8
                                && AppEngine.touchedButton < 38
                                && AppEngine.touchedIndex(i, j) == AppEngine.touchedButton) {
                            super.screen.keyPressed(53);
                            super.screen.keyReleased(53);
                        }
                        break;

                    case 9:
                    case 10:
                    default:
                        break;
                }
                break;

            case 16:
                switch (aiCooldown) {
                    case 1:
                        super.screen.keyReleased(54);
                        super.screen.keyReleased(52);
                        break;

                    case 0:
                        if (AppEngine.touchedButton >= 8
                                && AppEngine.touchedButton < 8 + gridOriginX
                                && AppEngine.touchedIndex(i, j) == AppEngine.touchedButton) {
                            super.screen.keyPressed(53);
                            super.screen.keyReleased(53);
                        }
                        break;

                    case 2:
                        // The release must land within a 15x15 square around the press point, so a
                        // drag does not count as a tap.
                        if (AppEngine.inRect(i, j, AppEngine.pointerDownX - 7, AppEngine.pointerDownSlot - 7, 15, 15)) {
                            int gridSize, cellSize, gridH;
                            // The shift applies to the whole difference, so the bar of height
                            // gridH is centred vertically in aiPriority + aiMode.
                            int startY = (aiPriority
                                    + aiMode
                                    - (gridH = (cellSize =
                                    (gridSize = GfxUtil.sizeOf(637, 0))
                                            / ITEM_SIZES[0]) * 4
                                    * mapOffsetY)) >> 1;
                            // Hit box of the bar's handle
                            if (AppEngine.inRect(
                                    i,
                                    j,
                                    areaX + (viewWidth >> 1) - (viewWidth >> 2) + cellSize * 11
                                            - 10,
                                    startY
                                            + MathUtil.multiply(gridH, MathUtil.scale(barPos, 0x20000))
                                            - 15, 50, 30)) {
                                super.screen.keyPressed(53);
                                super.screen.keyReleased(53);
                            }
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 5:
                if (!paused && blocked) {
                    super.screen.releaseAction(i, j, k);
                    return;
                }
                if (fading)
                    return;
                if (!paused && commandsOpen) {
                    super.screen.releaseAction(i, j, k);
                    return;
                }
                simulateDirectionKeys(i, j, false);
                break;

            case 11:
                break;
        }
    }

    /**
     * Drag handler. flag stays true only when no mode used the drag, and only then does the drag
     * scroll below.
     */
    public final void onSelectionChanged(int i, int j, int k) {
        boolean flag = true;
        if (dialogOpen) {
            if (super.screen.menuState == 4)
                cancelAction();
            else if (super.screen.menuState != -1)
                super.screen.handleAction2(i, j, k);
            else
                AppEngine.scrollStep(keyScriptB);
            flag = false;
        } else if ((paused || !blocked) && !fading) {
            switch (mode) {
                case 5:
                    if (!paused && blocked) {
                        AppEngine.scrollStep(frameIndices);
                        flag = false;
                        break;
                    }
                    if (fading)
                        break;
                    if (!paused && commandsOpen) {
                        AppEngine.scrollStep(buildCommands);
                        flag = false;
                        break;
                    }
                    if (arrowPhase != 0)
                        flag = false;
                    break;

                case 7:
                    switch (lastState) {
                        case 1:
                        case 4:
                        case 6:
                        case 11:
                            if (arrowPhase != 0)
                                flag = false;
                            break;

                        default:
                            break;
                    }
                    break;

                case 8:
                    switch (currentMode) {
                        case 0:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 9:
                        case 10:
                            confirmFocus();
                            flag = false;
                            break;

                        default:
                            break;
                    }
                    break;

                case 16:
                    switch (aiCooldown) {
                        case 2: {
                            int gridSize, cellSize, gridH;
                            gridH = (cellSize = (gridSize = GfxUtil.sizeOf(637, 0)) / ITEM_SIZES[0]) * 4
                                    * mapOffsetY;
                            // barPos is the pointer's offset along the bar as a fraction, with
                            // 0x20000 for the full length. For gridH 200, a point 100 px below the
                            // bar top gives 0x10000.
                            barPos = 0x20000 * (j - (aiPriority + aiMode - gridH >> 1)) / gridH;
                            flag = false;
                            break;
                        }

                        case 3: {
                            int width = GfxUtil.sizeOf(610, 0);
                            int boxW = 4 * width;
                            int boxH = 4 * width;
                            int centerX;
                            // The box is a 4 * width square, centred horizontally on the view and
                            // vertically in aiPriority + aiMode.
                            int left = (centerX = areaX + (viewWidth >> 1)) - (boxW >> 1);
                            int top = aiPriority + aiMode - boxH >> 1;
                            // The position in the box is scaled to 0..1 << 19. The centre gives 1
                            // << 18 = 0x40000, and energyD and energyE are then subtracted.
                            dragOffsetX = (i - left << 19) / boxW - energyD;
                            dragOffsetY = (j - top << 19) / boxH - energyE;
                            flag = false;
                            break;
                        }

                        default:
                            break;
                    }
                    break;

                case 17:
                    if (confirmFocus())
                        adjustSelection(0);
                    flag = false;
                    break;

                default:
                    break;
            }
        }
        // Dragging on empty space scrolls by one key step per 30 pixels
        if (flag)
            if (AppEngine.touchedIndex(AppEngine.pointerDownX,
                    AppEngine.pointerDownSlot) == -1) {
                // Integer division truncates toward zero, so -45 / 30 gives -1. The press point is
                // reset only when a step is sent, so smaller movements build up until they reach
                // 30 pixels.
                int l = (AppEngine.pointerDownY - AppEngine.pointerY) / 30;
                // Negative means the pointer moved down, which sends key 8. Upward movement sends
                // key 2.
                if (l < 0) {
                    for (int i1 = 0; i1 < -l; i1++) {
                        super.screen.keyPressed(56);
                        super.screen.keyReleased(56);
                    }

                } else {
                    for (int j1 = 0; j1 < l; j1++) {
                        super.screen.keyPressed(50);
                        super.screen.keyReleased(50);
                    }

                }
                if (l != 0)
                    AppEngine.pointerDownY = AppEngine.pointerY;
            }
    }
}
