package unnamed.appengine;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Scene 1, the front end: the font set choice, the main menu, the three named save slots with
 * their name entry, the shared progress list, and the screens AppEngine draws itself (options,
 * help and about, the reset dialog, the more-games overlay), which get the keys, touches and
 * painting while they are open.
 *
 * States 4 and 5 are the start arguments; the menu states carry the id of their title text.
 */
public final class TextPainter extends MenuScreen2 {

    private static final int STATE_LANGUAGE = 4;

    private static final int STATE_MAIN = 5;

    private static final int STATE_OPTIONS = 60;

    private static final int STATE_HELP = 61;

    private static final int STATE_SLOTS = 63;

    private static final int STATE_PROGRESS = 64;

    private static final int STATE_SLOT_CHOICE = 65;

    private static final int STATE_NAME = 78;

    /** Layout records of resource 63: font set rows, name entry, progress list. */
    private static final int REGION_LANGUAGE = 26;

    private static final int REGION_NAME = 27;

    private static final int REGION_PROGRESS = 28;

    /** Ids of the font set names in the system string bank: set n has id 4 + n. */
    private static final int LANGUAGE_NAMES = 4;

    /** Name entry grid: the letters A to Z, then the digits, six to a row. */
    private static final int COLUMNS = 6;

    private static final int CHAR_COUNT = 36;

    /** Save names are stored 8 characters wide. */
    private static final int NAME_LENGTH = 8;

    private int state;

    /** Scene to start once the fade has ended (0 quits); -1 none, -2 requested. */
    private int nextScene;

    private int nextArg;

    private short[] mainList;

    private short[] slotList;

    private short[] choiceList;

    private final Icon[] slotLabels = new Icon[3];

    private Icon emptyLabel;

    private Icon savedName;

    private final Icon rowLabel = new Icon();

    private int column;

    private final int cellHeight;

    private int timer;

    public TextPainter(AppEngine screen) {
        super(screen);
        // Rows of the font set list and of the name grid are 10 pixels taller than a text line.
        cellHeight = lineHeight + 10;
    }

    public final void start(int arg) {
        AppEngine engine = screen;
        int set = Platform.resolveFontSet(engine.fontSet);
        // The constructor loads the strings before any scene exists, so the menu bank is loaded
        // here. Before the first choice (-1) set 0 stands in.
        engine.setFontSet(set < 0 ? 0 : set);

        // Entries start at index 5 of a list; handleKeys reads the chosen entry as list[5 +
        // list[2]]. So 10 shorts hold five items, 8 hold three, and 7 hold two.
        short[] list = new short[10];
        AppEngine.initScrollState(list, -1, engine.rowHeight);
        AppEngine.appendShort(list, 63);
        AppEngine.appendShort(list, 64);
        AppEngine.appendShort(list, 60);
        AppEngine.appendShort(list, 61);
        AppEngine.appendShort(list, 74);
        mainList = list;

        // The slot rows show the save names, so their ids are not used.
        list = new short[8];
        AppEngine.initScrollState(list, 63, engine.rowHeight);
        for (int i = 0; i < 3; i++) {
            AppEngine.appendShort(list, -1);
        }
        slotList = list;

        // Text slot -3 holds the chosen slot's name as the title.
        list = new short[7];
        AppEngine.initScrollState(list, -3, engine.rowHeight);
        AppEngine.appendShort(list, 65);
        AppEngine.appendShort(list, 68);
        choiceList = list;

        nextScene = -1;
        engine.fadeSpeed = 197379;
        engine.setFadeOut();
        engine.setScreen(10);
        // The game scene comes back with -1 or its other exit codes, all of which mean the main
        // menu.
        enterState(arg == STATE_LANGUAGE ? STATE_LANGUAGE : STATE_MAIN);
    }

    /**
     * Enters a state and sets its soft keys. AppEngine calls it with 60 after "reset all data",
     * having reopened the options menu itself.
     */
    public final void enterState(int newState) {
        AppEngine engine = screen;
        state = newState;
        // Touch areas of the screen before would otherwise still hit.
        AppEngine.resetAllSlots();
        switch (newState) {
            case STATE_LANGUAGE: {
                // resolveFontSet falls back to 0 past the last set, which gives the count.
                int count = 1;
                while (Platform.resolveFontSet(count) == count) {
                    count++;
                }
                // The highlight starts on the font set now in use.
                setRange(count, cellHeight, engine.fontSet);
                engine.setSoftKeys(0, 16);
                break;
            }
            case STATE_MAIN:
                engine.setSoftKeys(0, 16);
                break;
            case STATE_OPTIONS:
                engine.setMenu(0);
                break;
            case STATE_HELP:
                engine.setMenu(3);
                break;
            case STATE_SLOTS:
                emptyLabel = engine.getString(68).copy();
                engine.setSoftKeys(4, 16);
                break;
            case STATE_SLOT_CHOICE:
                engine.setTextSlotDirect(-3, engine.currentSaveName());
                // list[2] is the highlighted entry, so each visit starts on the first item.
                choiceList[2] = 0;
                engine.setSoftKeys(4, 16);
                break;
            case STATE_NAME:
                // The old name comes back if the entry is left empty.
                savedName = engine.currentSaveName().copy();
                engine.clearSaveName();
                // 36 characters at 6 per row give 6 rows.
                setRange(CHAR_COUNT / COLUMNS, cellHeight, 0);
                column = 0;
                engine.setSoftKeys(4, 256);
                break;
            case STATE_PROGRESS:
                updateScroll();
                engine.setSoftKeys(4, 0);
                break;
            default:
                break;
        }
    }

    /** Fades to black, then starts scene {@code scene} with {@code arg}; scene 0 quits. */
    private void leave(int scene, int arg) {
        AppEngine engine = screen;
        nextScene = scene;
        nextArg = arg;
        // When the screen is already black, no new fade starts. update then switches scenes once
        // engine.fadeDone is set.
        if (!engine.isFadedOut()) {
            engine.setFadeIn();
        }
    }

    private void openOverlay() {
        AppEngine engine = screen;
        // The overlay edits AppEngine.soundOn. Copying the current setting in first lets
        // closeOverlay tell whether it changed.
        AppEngine.soundOn = engine.sound.enabled;
        engine.game.closed = false;
        engine.menuOpen = true;
    }

    /** The overlay's sound choice is applied when it closes, then the options menu is back. */
    private void closeOverlay() {
        AppEngine engine = screen;
        engine.menuOpen = false;
        if (AppEngine.soundOn != engine.sound.enabled) {
            engine.sound.setEnabled(AppEngine.soundOn);
            if (AppEngine.soundOn) {
                engine.setScreen(10);
            }
        }
        engine.setMenu(0);
    }

    private void chooseMain(int id) {
        switch (id) {
            case 63:
                enterState(STATE_SLOTS);
                return;
            case 64:
                enterState(STATE_PROGRESS);
                return;
            case 60:
                enterState(STATE_OPTIONS);
                return;
            case 61:
                enterState(STATE_HELP);
                return;
            case 74:
                leave(0, 0);
                return;
            default:
                return;
        }
    }

    public final void handleKeys(int keys, int action) {
        AppEngine engine = screen;
        // Keys wait while a fade runs or once the scene is being left. While the overlay is open
        // AppEngine hands the keys to it directly.
        if (engine.isFading() || nextScene != -1 || engine.menuOpen) {
            return;
        }
        // Menu 5 is what item 3 of the options menu opens: the more-games overlay.
        if (engine.menuState == 5) {
            openOverlay();
            return;
        }
        if (engine.menuState != -1) {
            engine.handleMenuKeys(keys, action);
            // Backing out of the options or help menu returns to the main menu.
            if (engine.menuState == -1) {
                enterState(STATE_MAIN);
            }
            return;
        }
        switch (state) {
            case STATE_LANGUAGE:
                if (handleInput(keys, action, 4128, 16)) {
                    // Writing the save data keeps the chosen font set for the next run.
                    engine.writeSaveData();
                    enterState(STATE_MAIN);
                    return;
                }
                handleScroll(keys, action);
                // The highlighted set is applied at once, so the texts show in that language.
                if (selected != engine.fontSet) {
                    engine.setFontSet(selected);
                }
                return;
            case STATE_MAIN:
                if (handleInput(keys, action, 4128, 16)) {
                    // The id of the highlighted entry decides the action.
                    chooseMain(mainList[5 + mainList[2]]);
                    return;
                }
                engine.moveSelection(mainList, keys);
                return;
            case STATE_SLOTS:
                if (handleInput(keys, action, 0, 4)) {
                    enterState(STATE_MAIN);
                    return;
                }
                if (handleInput(keys, action, 4128, 16)) {
                    // Rows are in slot order, so the highlighted row, 0 to 2, is the slot number.
                    int slot = slotList[2];
                    engine.selectSaveSlot(slot);
                    // A used slot offers continue or rename. An empty slot goes straight to name
                    // entry.
                    enterState(engine.saveDoneAt(slot) ? STATE_SLOT_CHOICE : STATE_NAME);
                    return;
                }
                engine.moveSelection(slotList, keys);
                return;
            case STATE_SLOT_CHOICE:
                if (handleInput(keys, action, 0, 4)) {
                    enterState(STATE_SLOTS);
                    return;
                }
                if (handleInput(keys, action, 4128, 16)) {
                    // Entry 65 continues the saved game. The other entry, 68, renames the slot.
                    if (choiceList[5 + choiceList[2]] == 65) {
                        engine.reloadGame();
                        leave(2, -1);
                    } else {
                        enterState(STATE_NAME);
                    }
                    return;
                }
                engine.moveSelection(choiceList, keys);
                return;
            case STATE_NAME: {
                int count = engine.saveNameLength();
                // Back deletes the last character; on an empty name it restores the old one and
                // returns to the slots.
                if (handleInput(keys, action, 0, 4)) {
                    if (count > 0) {
                        engine.removeSaveChar(count - 1);
                    } else {
                        // enterState emptied the name, so inserting each character at its own
                        // index rebuilds it in order.
                        for (int i = 0; i < savedName.length; i++) {
                            engine.insertSaveChar(i, savedName.charAt(i));
                        }
                        enterState(STATE_SLOTS);
                    }
                    return;
                }
                if (handleInput(keys, action, 0, 256)) {
                    // Confirm does nothing while the name is empty.
                    if (count > 0) {
                        engine.startNewGame();
                        leave(2, -1);
                    }
                    return;
                }
                if (handleInput(keys, action, 4128, 16)) {
                    // Letters are ignored once the name is 8 characters long.
                    if (count < NAME_LENGTH) {
                        // Cell index is row * 6 + column. Row 4, column 2 is 26, the digit 0.
                        engine.insertSaveChar(count, cellChar(selected * COLUMNS + column));
                    }
                    return;
                }
                // 32784 is left or 4 and 65600 right or 6; up and down move by rows.
                if (handleInput(keys, action, 32784, 0)) {
                    // Adding COLUMNS - 1 moves left without a negative remainder: column 0 wraps
                    // to 5.
                    column = (column + COLUMNS - 1) % COLUMNS;
                } else if (handleInput(keys, action, 65600, 0)) {
                    column = (column + 1) % COLUMNS;
                } else {
                    handleScroll(keys, action);
                }
                return;
            }
            case STATE_PROGRESS:
                if (handleInput(keys, action, 0, 4)) {
                    enterState(STATE_MAIN);
                    return;
                }
                handleScroll(keys, action);
                return;
            default:
                return;
        }
    }

    private static char cellChar(int index) {
        // Indices 0 to 25 are A to Z, and 26 to 35 the digits; index 30 is '4'.
        if (index < 26) {
            return (char) ('A' + index);
        }
        return (char) ('0' + index - 26);
    }

    public final void update(int dt) {
        AppEngine engine = screen;
        timer += dt;
        engine.updateScrolls(dt);
        if (engine.menuOpen && engine.game.closed) {
            closeOverlay();
        }
        // A request only counts once the fade has ended. Setting -2 afterwards makes it run once,
        // while keys, touches and paint still treat the scene as being left.
        if (nextScene >= 0 && engine.fadeDone) {
            if (nextScene == 0) {
                engine.stopThread();
            } else {
                engine.requestScene(nextScene, nextArg);
            }
            nextScene = -2;
        }
    }

    /** Nothing in the menus runs on its own, so pausing leaves the state as it is. */
    public final void refresh() {
    }

    /** Closes AppEngine's menus and the overlay when the scene ends. */
    public final void reset() {
        AppEngine engine = screen;
        engine.menuOpen = false;
        engine.setMenu(-1);
    }

    public final void paint(Graphics g) {
        AppEngine engine = screen;
        int w = ((Displayable) engine).getWidth();
        int h = ((Displayable) engine).getHeight();
        // Once the fade to black has ended, black stays until the next scene takes over.
        if (nextScene != -1 && engine.fadeDone) {
            g.setColor(0);
            g.fillRect(0, 0, w, h);
            return;
        }
        // Colour 77 fills the background behind every state.
        Skin.setColor(g, 77);
        g.fillRect(0, 0, w, h);
        if (engine.menuOpen) {
            engine.game.paint(g);
        } else if (engine.menuState != -1) {
            engine.drawMenu(g);
        } else {
            switch (state) {
                case STATE_LANGUAGE:
                    paintRegion(g, REGION_LANGUAGE);
                    break;
                case STATE_MAIN:
                    paintEntries(g, mainList, 17);
                    break;
                case STATE_SLOTS:
                    for (int i = 0; i < 3; i++) {
                        // Labels are rebuilt on every paint, so a renamed slot shows at once. All
                        // empty slots share the one label copied from text 68.
                        slotLabels[i] = engine.saveDoneAt(i) ? engine.saveNameAt(i) : emptyLabel;
                    }
                    paintEntriesWith(g, slotList, 1, slotLabels);
                    break;
                case STATE_SLOT_CHOICE:
                    paintEntries(g, choiceList, 1);
                    break;
                case STATE_NAME:
                    // The state number is also the id of its title text.
                    setSlotValue(0, 78);
                    paintRegion(g, REGION_NAME);
                    break;
                case STATE_PROGRESS:
                    setSlotValue(0, 64);
                    paintMain(g, REGION_PROGRESS);
                    break;
                default:
                    break;
            }
        }
        engine.drawDefaultFrame(g);
    }

    /**
     * Layout slot kind 30: the name being entered, centred in a panel, with a blinking caret
     * while there is room for more. Returns the height; paints only when {@code g} is set.
     */
    public final int paintDetails(Graphics g, int x, int y, int w) {
        // The height is returned even without g, so the layout can measure before painting.
        int boxH = rowHeight + 8;
        if (g != null) {
            AppEngine engine = screen;
            Icon name = engine.currentSaveName();
            // The panel is four fifths of the width, centred. With w 200 it is 160 wide and starts
            // at x + 20; the minus binds before the shift.
            int boxW = w * 4 / 5;
            int boxX = x + (w - boxW >> 1);
            drawPanelFrame(g, boxX, y, boxW, boxH);
            int textW = engine.measureText(name, 0);
            int textX = boxX + (boxW - textW >> 1);
            engine.drawTextLine(name, 0, textX, y + (boxH >> 1) + 2, 6);
            // The caret shows while bit 8 of timer is clear, so it turns on and off every 256
            // units of dt. It is hidden once the name is full.
            if (engine.saveNameLength() < NAME_LENGTH && (timer & 256) == 0) {
                Skin.setColor(g, 0);
                g.fillRect(textX + textW + 1, y + 4, 2, boxH - 8);
            }
        }
        return boxH;
    }

    /**
     * List mode 0: one row per font set, named in the system string bank so every name reads in
     * its own language. Rows register hit areas 8 and up.
     */
    public final void paintListRows(Graphics g, int x, int y, int w, int h) {
        AppEngine engine = screen;
        Object names = Platform.getSystemStrings();
        int rowY = y;
        for (int i = scrollTop; i < itemCount && rowY < y + h; i++) {
            int font = 1;
            if (i == selected) {
                paintListRow(g, x, rowY, w, cellHeight, y + h, 81, i);
                font = 0;
            }
            // Hit ids count from the first visible row, so that row is always area 8. Only ids
            // below 38 are registered, which gives at most 30 areas.
            int hit = 8 + i - scrollTop;
            if (hit < 38) {
                AppEngine.registerHitbox(hit, x, rowY, w, cellHeight);
            }
            engine.drawTextLine(Platform.loadBankString(names, LANGUAGE_NAMES + i, rowLabel), font,
                    x + (w >> 1), rowY + (cellHeight >> 1) + 2, 3);
            rowY += cellHeight;
            drawSeparator(g, x, rowY, w);
        }
    }

    /**
     * List mode 1: the name entry grid, one list row per grid row, the chosen cell framed. Cells
     * register hit areas 8 and up while they fit in the 30 list areas.
     */
    public final void paintListCells(Graphics g, int x, int y, int w, int h) {
        AppEngine engine = screen;
        int cellW = w / COLUMNS;
        Icon cell = engine.beginString();
        cell.setLength(1);
        int rowY = y;
        for (int row = scrollTop; row < itemCount && rowY < y + h; row++) {
            for (int col = 0; col < COLUMNS; col++) {
                int cellX = x + col * cellW;
                int font = 1;
                if (row == selected && col == column) {
                    drawOutlineFrame(g, cellX, rowY, cellW, cellHeight);
                    font = 0;
                }
                // Visible row 4, column 5 is 8 + 24 + 5 = 37, the last area. Cells past the fifth
                // visible row register none.
                int hit = 8 + (row - scrollTop) * COLUMNS + col;
                if (hit < 38) {
                    AppEngine.registerHitbox(hit, cellX, rowY, cellW, cellHeight);
                }
                cell.setChar(0, cellChar(row * COLUMNS + col));
                engine.drawTextLine(cell, font, cellX + (cellW >> 1), rowY + (cellHeight >> 1) + 2, 3);
            }
            rowY += cellHeight;
            drawSeparator(g, x, rowY, w);
        }
    }

    public final void onPress(int x, int y, int id) {
        AppEngine engine = screen;
        if (engine.menuOpen || nextScene != -1) {
            return;
        }
        if (engine.menuState != -1) {
            engine.menuPressed(x, y, id);
            return;
        }
        switch (state) {
            case STATE_LANGUAGE:
                selectAt(id);
                return;
            case STATE_MAIN:
                engine.setScrollPos(mainList, id);
                return;
            case STATE_SLOTS:
                engine.setScrollPos(slotList, id);
                return;
            case STATE_SLOT_CHOICE:
                engine.setScrollPos(choiceList, id);
                return;
            case STATE_NAME:
                if (id >= 8 && id < 38) {
                    // This inverts the numbering paintListCells uses. Id 21 gives 13, which is row
                    // scrollTop + 2, column 1.
                    int row = scrollTop + (id - 8) / COLUMNS;
                    // Areas below the last row of the grid change nothing.
                    if (row < itemCount) {
                        selected = row;
                        column = (id - 8) % COLUMNS;
                    }
                }
                return;
            default:
                return;
        }
    }

    /** A release on the row or cell the press chose acts like key 5. */
    public final void onRelease(int x, int y, int id) {
        AppEngine engine = screen;
        if (nextScene != -1) {
            return;
        }
        if (engine.menuState != -1) {
            engine.menuReleased(x, y, id);
            return;
        }
        // The progress list has no rows to choose, so releases there are not checked.
        if (state != STATE_PROGRESS) {
            engine.checkHit(x, y, id);
        }
    }

    public final void onDrag(int x, int y, int id) {
        AppEngine engine = screen;
        if (engine.menuOpen || nextScene != -1) {
            return;
        }
        if (engine.menuState == 4) {
            tickScroll();
            return;
        }
        if (engine.menuState != -1) {
            engine.menuDragged(x, y, id);
            return;
        }
        switch (state) {
            case STATE_MAIN:
                AppEngine.scrollStep(mainList);
                return;
            case STATE_SLOTS:
                AppEngine.scrollStep(slotList);
                return;
            case STATE_SLOT_CHOICE:
                AppEngine.scrollStep(choiceList);
                return;
            // The font set list, the name grid and the progress list scroll through MenuScreen2.
            default:
                autoScroll();
                return;
        }
    }
}
