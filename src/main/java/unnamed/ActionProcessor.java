package unnamed;

import java.util.Vector;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;

// Handles key input for the game screen and drives the stages of its tasks.
/**
 * Static helpers that act on game, media and layout objects passed in, or reached through
 * the global state's current screen (CityFileWriter.gameState.currentScreen).
 */
/**
 * Набор статических операций над игровыми объектами.
 */
public class ActionProcessor {
    public Sheet tileTable;
    public Transaction board;
    public Entity renderer;

    public static boolean processKeyEvent(int keyCode, int event, GameScreen g) {
        boolean isGameInput = (keyCode == -121);
        boolean consumed = false;

        if (keyCode != -119) {
            Move moveState = ((GameMenu) CityFileWriter.gameState.currentScreen).script.moveState;
            if (!isGameInput) {
                if (moveState.active) {
                    moveState.count = 0;
                    boolean noActiveEntry = true;
                    scan: {
                        // Only events 17 to 26 are recorded into the pattern buffer. Any other
                        // event skips matching and falls through to the no-match refresh below.
                        if (event >= 17 && event <= 26) {
                            // The index is advanced before any table entry is checked, so pos
                            // below already counts this event. Nothing here bounds the index
                            // against the buffer length; a long run of prefix matches keeps
                            // growing it.
                            moveState.buffer[moveState.index++] = event;
                            ScanEntry[] patternTable = ((GameMenu) CityFileWriter.gameState.currentScreen).script.scanTable;
                            for (int i = 0; i < 25; i++) {
                                ScanEntry ne = patternTable[i];
                                if (ne == null) continue;
                                int pos = moveState.index;
                                int[] buf = moveState.buffer;
                                int[] patt = ne.values;
                                int len = ne.length;
                                // Only the overlap of buffer and pattern is compared. When pos is
                                // past len, a pattern that matches its whole length still yields 1
                                // rather than 2, because result starts at 2 only when pos equals
                                // len exactly.
                                int limit = (pos < len) ? pos : len;
                                // 0: mismatch, 1: matching prefix, 2: full match
                                int result = (pos == len) ? 2 : 1;
                                for (int j = 0; j < limit; j++) {
                                    if (buf[j] != patt[j]) {
                                        result = 0;
                                        break;
                                    }
                                }
                                // A full match ends the whole scan. Entries later in the table are
                                // not tried, so when two patterns match, the lower table index
                                // wins.
                                if (result == 2) {
                                    apply: {
                                        // An enabled entry is only switched off, and only when its
                                        // kind is not 1. Kind 1 entries stay enabled and their
                                        // effect does not run again.
                                        if (ne.enabled) {
                                            if (ne.kind != 1) {
                                                ne.enabled = false;
                                            }
                                        } else {
                                            // While a route is active, a disabled entry is applied
                                            // only when that route's board tile table is empty and
                                            // the palette state is not displayable. Otherwise the
                                            // match is used up without effect.
                                            if (CityFileWriter.getActiveRoute() != null) {
                                                boolean boardEmpty = CityFileWriter.getActiveRoute().board.tileTable.size() == 0;
                                                if (!boardEmpty || CityFileWriter.isDisplayable(getPaletteState())) {
                                                    break apply;
                                                }
                                            }
                                            if (ne.kind != 1) {
                                                ne.enabled = true;
                                            } else if (ne.kindCode == 24) {
                                                Region flagged = ((GameMenu) CityFileWriter.gameState.currentScreen).script.midlet.region;
                                                for (int k = 0; k < 3; k++) {
                                                    flagged.flags[k] = true;
                                                }
                                            } else if (CityFileWriter.getActiveRoute() != null) {
                                                Route el3 = CityFileWriter.getActiveRoute();
                                                int i2 = ne.kindCode;
                                                GameMidlet ml = ((GameMenu) CityFileWriter.gameState.currentScreen).script.midlet;
                                                Region r = ml.region;
                                                switch (i2) {
                                                    case 20: {
                                                        Score score = el3.score;
                                                        // Code 20 adds 100000 to the route score through
                                                        // setClampedValue, so the stored score is expected
                                                        // to stay within that setter's range.
                                                        CityFileWriter.setClampedValue(score.value + 100000, score);
                                                        break;
                                                    }
                                                    case 21: {
                                                        // Code 21 changes the board status only when the
                                                        // midlet has active items and the route target is
                                                        // not a special type. Owner state 3 selects status
                                                        // 7, and any other state selects 3.
                                                        if (ml.activeCount != 0 && !isSpecialType(el3.target)) {
                                                            if (r.owner.state == 3) el3.board.status = 7;
                                                            else el3.board.status = 3;
                                                            CityFileWriter.queueEvent(5, ((GameMenu) CityFileWriter.gameState.currentScreen).script.frameCount);
                                                        }
                                                        break;
                                                    }
                                                    case 22: {
                                                        if (ml.activeCount != 0) {
                                                            Region ms3 = r.owner;
                                                            // Code 22 moves owner state 2 back to 0 and state 3
                                                            // to 4. It sets board status 5 and resets the region
                                                            // in either case.
                                                            if (ms3.state == 2) ms3.state = 0;
                                                            else if (ms3.state == 3) ms3.state = 4;
                                                            el3.board.status = 5;
                                                            CityFileWriter.resetRegionState(r);
                                                        }
                                                        break;
                                                    }
                                                    case 23:
                                                        ml.triggered = true;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        }
                                    }
                                    // After a full match the timer is refreshed and the scan is
                                    // left, whether or not the entry's effect was applied.
                                    CityFileWriter.refreshTimer(moveState);
                                    break scan;
                                }
                                // At least one entry is still a live prefix, so the timer is left
                                // alone and the buffered sequence can keep growing.
                                if (result == 1) noActiveEntry = false;
                            }
                        }
                        // No entry matched even as a prefix, so the timer is refreshed. This also
                        // happens for events outside 17 to 26.
                        if (noActiveEntry) {
                            CityFileWriter.refreshTimer(moveState);
                        }
                    }
                    // While the move state is active, every key event except -119 and -121 is
                    // consumed here, so it never reaches the screen handling below.
                    consumed = true;
                } else if (moveState.buffer2 != null && event == moveState.buffer2[moveState.index++]) {
                    moveState.count = 0;
                    dispatchOpcode(moveState.tileOffsetValue, CityFileWriter.gameState.currentScreen.board);
                    // Once the whole buffer2 sequence has been entered, the move state becomes
                    // active and the pattern index starts again at 0.
                    if (moveState.index == moveState.length) {
                        moveState.lookup = lookupCode(0, CityFileWriter.getActiveStatus());
                        moveState.active = true;
                        moveState.index = 0;
                        moveState.count = 0;
                        moveState.index = 0;
                    }
                } else {
                    moveState.index = 0;
                    readState(moveState.tileOffsetValue, CityFileWriter.gameState.currentScreen.board);
                }
            }
        }

        // Key -119 always reaches this point unconsumed. Key -121 reaches it only while the move
        // state above was skipped.
        if (!consumed) {
            if (isGameInput) {
                // Game input is handled only on a screen of kind 4. On any other screen it stays
                // unconsumed and falls to the command fallback.
                if (g.kind != 4) {
                    consumed = false;
                } else {
                    ((GameMenu) CityFileWriter.gameState.currentScreen).script.midlet.dungeon.dungeonListener.direction = 5;
                    boolean taskHandled;
                    // A locked board counts as handled, and the task loop is skipped.
                    if (isBoardLocked(CityFileWriter.getActiveRoute().board)) {
                        taskHandled = true;
                    } else {
                        taskHandled = false;
                        TaskList tasks = g.tasks;
                        for (int t = 0; t < tasks.count; t++) {
                            Task task = tasks.items[t];
                            boolean stop;
                            // Kinds 0, 1 and 4 stop the loop only when active and holding an
                            // entry. Any other kind always stops the loop, so no task after it is
                            // examined.
                            switch (task.kind) {
                                case 0:
                                case 1:
                                case 4:
                                    stop = isTaskActive(task) && CityFileWriter.hasEntry(task);
                                    break;
                                default:
                                    if (isTaskActive(task) && CityFileWriter.hasEntry(task)) {
                                        if (event == 6
                                            && CityFileWriter.hasSelection(((GameMenu) CityFileWriter.gameState.currentScreen).script.midlet.hud.panel.selection)) {
                                            setMode(false, 1, task);
                                        }
                                    }
                                    stop = true;
                                    break;
                            }
                            if (stop) {
                                taskHandled = true;
                                break;
                            }
                        }
                    }
                    // The pane checks are evaluated only when no task handled the event, because
                    // || stops at the first true value.
                    boolean handled = taskHandled
                        || CityFileWriter.isFilledOrFalse(event, g.leftPane.cursorPos)
                        || CityFileWriter.isFilledOrFalse(event, g.rightPane.softKey);
                    configureOutput(g);
                    consumed = handled;
                }
            } else if (keyCode == -119) {
                consumed = false;
            } else if (g.kind != 4) {
                consumed = false;
            } else {
                Route activeRoute = CityFileWriter.getActiveRoute();
                // Outside palette mode 8, and while the route is not busy, the event is consumed
                // without any action.
                if (getPaletteState().mode == 8 || CityFileWriter.isBusy(activeRoute)) {
                    RouteLink rr = activeRoute.link;
                    TaskList tasks = g.tasks;
                    boolean taskHandled = false;
                    for (int t = 0; t < tasks.count; t++) {
                        Task task = tasks.items[t];
                        boolean stop;
                        switch (task.kind) {
                            case 0:
                                stop = isTaskActive(task) && CityFileWriter.hasEntry(task);
                                break;
                            case 1: {
                                boolean used = false;
                                if (isTaskActive(task) && CityFileWriter.hasEntry(task) && event == 6) {
                                    GameMidlet current = getMidlet();
                                    if (CityFileWriter.isLocked(current) && current.region.owner.state == 1) {
                                        task.icon.setFrame(3);
                                        used = true;
                                    } else if (CityFileWriter.hasSelection(current.hud.panel.selection)) {
                                        setMode(false, 1, task);
                                        used = true;
                                    }
                                }
                                stop = used;
                                break;
                            }
                            case 4:
                                if (isTaskActive(task) && CityFileWriter.hasEntry(task)) {
                                    if (event == 5) {
                                        PaletteState palette = task.palette;
                                        boolean advanced = false;
                                        // Event 5 raises the palette level until it reaches the
                                        // limit for the current index. At the limit, the task's
                                        // mode is switched instead.
                                        if (palette.level < palette.levelLimits[palette.index]) {
                                            palette.level++;
                                            advanced = true;
                                        }
                                        if (advanced) {
                                            updateBounds(task);
                                            refreshControl(task.detailControl);
                                        } else {
                                            setMode(false, 0, task);
                                        }
                                    }
                                }
                                stop = true;
                                break;
                            default:
                                // For unlisted kinds, an active task with an entry stops the loop
                                // only when the event is 5. Any other task of such a kind always
                                // stops it.
                                if (isTaskActive(task) && CityFileWriter.hasEntry(task)) {
                                    boolean used = true;
                                    if (event == 5) {
                                        ((GameMenu) CityFileWriter.gameState.currentScreen).script.midlet.hud.panel.selection.clear();
                                        setMode(false, 0, task);
                                    } else {
                                        used = false;
                                    }
                                    stop = used;
                                    break;
                                }
                                stop = true;
                                break;
                        }
                        if (stop) {
                            taskHandled = true;
                            break;
                        }
                    }
                    // A route link flag, or a slot acquired by either pane, blocks the movement
                    // and action handling below. The event still counts as consumed in that case.
                    boolean blocked = taskHandled || rr.flag
                        || tryAcquireSlot(event, g.leftPane.cursorPos)
                        || tryAcquireSlot(event, g.rightPane.softKey);
                    if (!blocked && !CityFileWriter.isBusy(activeRoute) && !isRouteBlocked(activeRoute)) {
                        GameMidlet dither = ((GameMenu) CityFileWriter.gameState.currentScreen).script.midlet;
                        boolean isActive = isSpecialType(activeRoute.target);
                        boolean matched = true;
                        switch (event) {
                            // Events 1 to 4 map to directions 0 to 3. The value 5 is only the
                            // fallback and cannot occur inside this case.
                            case 1: case 2: case 3: case 4:
                                if (!CityFileWriter.canBeUsed(getActiveScreen())) {
                                    int require = 5;
                                    switch (event) {
                                        case 1: require = 0; break;
                                        case 2: require = 1; break;
                                        case 3: require = 2; break;
                                        case 4: require = 3; break;
                                        default: break;
                                    }
                                    DungeonGenerator controller = dither.dungeon;
                                    int direction = require;
                                    Cursor2 activationFrame = controller.dungeonListener;
                                    boolean moved = false;
                                    activationFrame.direction = (byte) require;
                                    // The cursor's direction and timer are set before the blocked
                                    // test, so blockedBefore reflects the new direction.
                                    activationFrame.delay = 500;
                                    boolean blockedBefore = CityFileWriter.isBlocked(activationFrame);
                                    if (require != 5) {
                                        // The loop runs at most once, because tick starts at 0. It
                                        // moves only if the blocked state still equals its value
                                        // before the move.
                                        for (int tick = 0; tick <= 0 && blockedBefore == CityFileWriter.isBlocked(activationFrame); tick++) {
                                            moved = activationFrame.move((byte) direction);
                                        }
                                    }
                                    if (moved) CityFileWriter.refreshMap(false, false, false, g);
                                    break;
                                }
                                // When the screen can be used, directional events are left
                                // unmatched and go to the command fallback.
                                matched = false;
                                break;
                            case 5: {
                                if (!isActive) {
                                    Cursor2 el3 = getActiveScreen();
                                    boolean rewarded = false;
                                    if (isKindFive(el3)) {
                                        GameMidlet d1 = ((GameMenu) CityFileWriter.gameState.currentScreen).script.midlet;
                                        // The first reward needs a resource total of 300 or more.
                                        // It sets message 20 and marks the board pending with 4.
                                        if (getTotal(d1.resources) >= 300) {
                                            d1.hud.panel.message = 20;
                                            rewarded = true;
                                            CityFileWriter.getActiveRoute().board.pending = 4;
                                        }
                                    }
                                    if (!rewarded) {
                                        Cursor2 el4 = getActiveScreen();
                                        boolean filledFive = false;
                                        if (CityFileWriter.isFiveKind(el4)) {
                                            Buffer buf3 = ((GameMenu) CityFileWriter.gameState.currentScreen).script.midlet.resources.stats;
                                            int sum = 0;
                                            for (int i9 = 0; i9 < 3; i9++) {
                                                sum += buf3.values[i9].amount;
                                            }
                                            // The second reward needs the first three stat amounts
                                            // to add up to at least 197. It is tried only when the
                                            // first reward was not given.
                                            if (sum >= 197) {
                                                ((GameMenu) CityFileWriter.gameState.currentScreen).script.midlet.hud.panel.message = 21;
                                                filledFive = true;
                                                CityFileWriter.getActiveRoute().board.pending = 4;
                                            }
                                        }
                                        rewarded = filledFive;
                                    }
                                    if (!rewarded) {
                                        if (handleAction(g)) {
                                            if (updateCollisionCheck(activeRoute)) {
                                                activateLink(g);
                                            }
                                            loadPanelConfig(g.navigator);
                                            dither.flag = true;
                                        } else if (!CityFileWriter.isLocked(dither)
                                            || activeRoute.board.tileTable.size() != 13 && dither.region.owner.state != 1) {
                                            releaseTile(g);
                                        }
                                    }
                                    ((GameMenu) CityFileWriter.gameState.currentScreen).frame = 0;
                                }
                                break;
                            }
                            case 6:
                                if (CityFileWriter.isSelected(g.leftPane.cursorPos)) {
                                    selectLeftPane(true, g);
                                } else if (CityFileWriter.isSelected(g.rightPane.softKey)) {
                                    CityFileWriter.selectRightPane(true, g);
                                } else if (updateCollisionCheck(activeRoute)) {
                                    activateLink(g);
                                    dither.hud.panel.selection.clear();
                                    CityFileWriter.checkSelectedEntity();
                                    CityFileWriter.tryRemoveEntity(g);
                                } else if (!CityFileWriter.tryRemoveEntity(g)
                                    && g.cursor.flag && !rr.flag) {
                                    CityFileWriter.applyEntityState(g);
                                }
                                ((GameMenu) CityFileWriter.gameState.currentScreen).frame = 0;
                                break;
                            default:
                                matched = false;
                                break;
                        }
                        configureOutput(g);
                        // Events outside 1 to 6, and directions on a usable screen, stay
                        // unconsumed so that the command fallback below can still act on them.
                        consumed = matched;
                    } else {
                        consumed = true;
                    }
                } else {
                    consumed = true;
                }
            }
        }

        // Unhandled key: 6 triggers the cancel command, 5 the exit command.
        if (!consumed) {
            if (event == 6) {
                // The command receives the opposite of isGameInput, so keys other than -121 pass
                // true.
                triggerCommand(!isGameInput, g.cancelCommand);
                return true;
            }
            if (event == 5) {
                triggerCommand(!isGameInput, g.exitCommand);
                return true;
            }
        }
        return consumed;
    }

    public static boolean processTaskEvent(int keyCode, int event, Task el) {
        DrawBuffer secondary = getSecondaryBuffer();
        ScreenControl control = el.control;
        // Stage 0: create the task's control and load its sheet.
        if (el.stage == 0) {
            switch (el.kind) {
                case 2:
                    el.control = new ScreenControl(5);
                    break;
                case 3:
                    CityFileWriter.setActive(true, getSecondaryBuffer());
                    el.control = new ScreenControl(4);
                    break;
                case 4:
                    el.detailControl = new ScreenControl(3);
                    el.control = el.detailControl;
                    // its pages (the sequence a kind-4 task takes when one runs): fire turns them
                    // (processKeyEvent) up to the palette's limit
                    el.palette = getPaletteState();
                    updateBounds(el);
                    break;
                case 5: {
                    Command ms = getActiveProfile();
                    el.control = new ScreenControl(ms.getLeft(), ms.getTop(), ms.getWidth(), ms.getHeight());
                    break;
                }
                default:
                    updateIcon((byte) 4, el.icon);
                    el.control = new ScreenControl(6);
                    break;
            }
            ((Reader) el.control).task = el;
            // the control belongs to the screen its task runs on (hasEntry waits for its frame)
            ((Reader) el.control).owner = el.screen;
            ScreenControl widget = el.control;
            switch (widget.kind) {
                case 0:
                    widget.sheet = loadSheet(widget.sheetId, (short) 11, 0, getBufferB());
                    break;
                case 4:
                    CityFileWriter.initTimer(widget);
                    widget.panel.sheet = loadSheet(1114146, (short) 11, 0, getBufferB());
                    break;
                case 6:
                    widget.sheet = loadSheet(widget.sheetId, (short) 11, 0, getBufferB());
                    widget.bitmap = new Bitmap2(4, 1);
                    break;
                default:
                    CityFileWriter.initTimer(widget);
                    break;
            }
            el.stage = 1;
            // Without an entry, the secondary buffer is activated. Stage 1 then waits until
            // hasEntry becomes true.
            if (!CityFileWriter.hasEntry(el)) {
                CityFileWriter.setActive(true, secondary);
            }
        } else if (1 == el.stage && CityFileWriter.hasEntry(el) || 2 == el.stage && isValidState(control)) {
            // Stage 1: bind the loaded sheet to the control.
            if (1 == el.stage) {
                ScreenControl widget = el.control;
                switch (widget.kind) {
                    case 0:
                        break;
                    case 1:
                        releaseResources(widget);
                        break;
                    case 4:
                        releaseResources(widget);
                        widget.content = (Entity) lookupState(1, widget.sheet.context);
                        widget.area.items = widget.items;
                        widget.panel.reset();
                        break;
                    case 5:
                        releaseResources(widget);
                        widget.area.items = widget.items;
                        break;
                    case 6: {
                        ScriptContext env = widget.sheet.context;
                        // The bitmap is created with kind 6 in stage 0, so here it is released and
                        // then reattached to the new header.
                        if (widget.bitmap != null) {
                            CityFileWriter.releaseBuilding(widget.bitmap);
                        }
                        widget.header = (Entity) lookupState(157, env);
                        widget.menu = (GameMenu) lookupState(160, env);
                        widget.subMenu = (GameMenu) lookupState(158, env);
                        widget.bitmap.attach(widget.header);
                        layoutComponent((Component) widget.bitmap);
                        break;
                    }
                    default: {
                        releaseResources(widget);
                        ScriptContext env = widget.sheet.context;
                        widget.menu = (GameMenu) lookupState(1, env);
                        widget.content = (Entity) lookupState(6, env);
                        widget.area.items = widget.items;
                        widget.area.content = widget.content;
                        break;
                    }
                }
                if (el.kind != 1) {
                    applyFlagTo(CityFileWriter.getFlags(el), el.control);
                    // The stage is set to 3 here and then overwritten with 2 at the end of this
                    // block. Stage 3 is reached only through the valid-state check below.
                    el.stage = 3;
                } else {
                    applyFlagTo(CityFileWriter.getFlags(el), el.control);
                    el.stage = 3;
                    int firstFontId = 0;
                    int secondFontId = 0;
                    int firstValue = 0;
                    int secondValue = 0;
                    switch (el.variant) {
                        case 0:  firstFontId = 286; secondFontId = 287; firstValue = 3; secondValue = 6;   break;
                        // Variant 1 stores -84 as its second label value. Unknown variants keep
                        // both font ids at 0.
                        case 1:  firstFontId = 284; secondFontId = 285; firstValue = 4; secondValue = -84; break;
                        case 2:  firstFontId = 284; secondFontId = 285; firstValue = 4; secondValue = 5;   break;
                        default: break;
                    }

                    ScreenControl com0 = el.control;
                    Sheet buf = loadSheet(1310760, (short) 11, 0, getBufferB());
                    ScriptContext env = com0.sheet.context;

                    ((Label) lookupState(161, env)).value = (short) firstValue;
                    ((Label) lookupState(162, env)).value = (short) secondValue;

                    CityFileWriter.setBytes((Font) lookupState(firstFontId, buf.context), com0.bitmap);
                    selectItem(com0.menu, 0);

                    Font s = (Font) lookupState(secondFontId, buf.context);
                    // The cache of the font sheet is cleared after both fonts have been looked up.
                    // Any later lookup on buf would come after that clear.
                    clearCache(buf);

                    // The init or reset step runs both before and after the load state is applied,
                    // so the entity reflects the new submenu contents.
                    if (com0.kind != 6) {
                        initEntityState(com0);
                    } else {
                        resetGame(com0);
                    }
                    CityFileWriter.applyLoadState(com0.subMenu, s);
                    if (com0.kind != 6) {
                        initEntityState(com0);
                    } else {
                        resetGame(com0);
                    }
                    // Buttons are laid out only when the submenu buffer fill is over 75.
                    if (CityFileWriter.getBufferFill(com0.subMenu) > 75) {
                        Entity sp = com0.subMenu.content;
                        layoutButtons(((Component) sp).layer, (short) 45, sp);
                    }
                }

                setPaused(true, control);
                CityFileWriter.setActive(false, secondary);

                if (control.kind != 0 && control.kind != 6) {
                    CityFileWriter.refreshBounds(control.area);
                }

                el.stage = 2;
            }

            // Stage 2 can finish in the same call that completed stage 1, as long as the control's
            // state is already valid.
            if (2 == el.stage && isValidState(control)) {
                setMode(true, 3, el);
                el.stage = 3;
            }
        } else if (4 == el.stage) {
            int phase = el.phase;
            if (phase == 0 || phase == 1) {
                boolean disposable;
                // Controls of kinds 0 and 6 have no area and are always disposable. Other kinds
                // wait until their area exceeds its limit.
                if (control.kind != 0 && control.kind != 6) {
                    disposable = exceedsLimit(control.area);
                } else {
                    disposable = true;
                }
                if (disposable) {
                    setMode(false, 3, el);
                    el.stage = 5;
                    el.phase = 3;

                    // Phases 0 and 1 pick different icon frames. Kind 4 gets frame 6 only in phase
                    // 0, and other kinds get 3 in phase 0 and 2 in phase 1.
                    if (phase == 0) {
                        switch (el.kind) {
                            case 0:  break;
                            case 1:  el.icon.frame = 5; break;
                            case 4:  el.icon.frame = 6; break;
                            default: el.icon.frame = 3; break;
                        }
                        return true;
                    }
                    if (phase == 1) {
                        switch (el.kind) {
                            case 0:
                            case 4:  break;
                            case 1:  el.icon.frame = 5; break;
                            default: el.icon.frame = 2; break;
                        }
                        return true;
                    }
                }
            }
        } else {
            el.handleEvent(keyCode, event);
        }
        return true;
    }

    /**
     * Dispatches an op code; returns whether it was handled.
     */
    private static boolean dispatchOpcode(int code, CityState state) {
        boolean handled = true;

        CityState context = state.context;
        // -77 only acts on screen phase 4, stage 5. Any other code falls through to the switch
        // blocks below.
        if (code == -77) {
            GameScreen current = context.parent.screen;
            if (current != null && current.phase == 4 && current.stage == 5) {
                boolean leftPending = needsRefresh(current.leftPane.content);
                boolean rightPending = needsRefresh(current.rightPane.footer);
                Cursor2 cursor = getActiveScreen();
                Route route = CityFileWriter.getActiveRoute();
                if (cursor != null && route != null
                        && (isIdle(cursor) && CityFileWriter.isRouteOpen(route) || leftPending || rightPending)) {
                    if (leftPending)
                        setPaneActive(false, current.leftPane);
                    if (rightPending)
                        setPaneActive(false, current.rightPane);
                    // The pane deactivation above runs whether or not the screen is refreshed
                    // here.
                    if (!isEmptyRoute(route.source) && !route.state.busy)
                        CityFileWriter.refreshScreen(current);
                }
            }
        } else {
            handled = false;
        }

        // Each switch block resets handled to true, and its default case sets it back to false so
        // the next block can try the code.
        if (!handled) {
            handled = true;
            switch (code) {
                case -73:
                case -87:
                    CityFileWriter.refreshState(state);
                    break;
                case -86:
                    GameScreen screen;
                    final int[] mode = new int[]{
                            -15,
                            -14,
                            -2,
                            -13,
                            0
                    };
                    int i = 0;
                    // The list ends at the 0 sentinel. Screens that are not found are skipped.
                    while (mode[i] != 0) {
                        screen = CityFileWriter.lookupScreen(mode[i], state);
                        if (screen != null)
                            addToQueue(screen, state.context);
                        i++;
                    }
                    // The panel is added after the found screens are queued.
                    CityFileWriter.addPanel(state.context.parent.screen, state.panel);
                    break;
                case -85:
                    drainQueue(context);
                    restoreBlock(CityFileWriter.lookupScreen(-16, state), state);
                    break;
                case -84:
                    drainQueue(context);
                    restoreBlock(CityFileWriter.lookupScreen(-15, state), state);
                    break;
                case -83:
                    GameScreen gm = context.parent.screen;
                    if (gm != null) {
                        CityFileWriter.addPanel(gm, state.panel);
                    }
                    break;
                case -59:
                    drainQueue(context);
                    break;
                case -39:
                    // The cast assumes the parent screen is a GameScreen when -39 is processed.
                    if (((GameScreen) context.parent.screen).kind == 23)
                        flushQueue(context.parent);
                    restoreBlock(CityFileWriter.lookupScreen(code, state), state);
                    break;
                case -37:
                case -38:
                    // open the URL held by the current menu in the browser
                    SaveEntry a = ((GameMenu) CityFileWriter.gameState.currentScreen).script.children;
                    Font urlBytes = new Font(a.data);
                    if (code == -38)
                        copyToBuffer(a.buffer, urlBytes);
                    CityFileWriter.flushPending();
                    boolean success = false;
                    // A leading zero byte means the URL is empty, so the browser is not launched.
                    if (urlBytes.bytes[0] != 0) {
                        // we have a non-empty url
                        String url = decodeString(urlBytes);
                        CityMidlet midlet = CityFileWriter.midlet;
                        // only launch the browser if it has been enabled
                        // in the application properties
                        boolean launchEnabled = false;
                        String str = decodeString(CityFileWriter.readAppProperty(stringToBytes("Browser-Launch-Enabled")));
                        // Launching happens only when the Browser-Launch-Enabled property is
                        // exactly "1". Any other value, or a missing property, disables it.
                        if (str != null && str.equals("1"))
                            launchEnabled = true;
                        if (launchEnabled) {
                            try {
                                midlet.openUrlOnExit = true;
                                midlet.exitUrl = url;
                                // success is set after exitGame, so an exception there leaves
                                // success false and routes to -39.
                                CityFileWriter.exitGame(midlet);
                                success = true;
                            } catch (Throwable t) {
                                // do nothing, we won't be running...
                            }
                        }
                    }
                    if (!success) {
                        // Whenever the URL is empty, launching is disabled or exitGame throws, -39
                        // is handled instead.
                        handleEvent(-39, state);
                    }
                    break;
                default:
                    // search for a screen with that id & restore it
                    // if not found, inform that the operation was not handled
                    screen = CityFileWriter.lookupScreen(code, state);
                    if (screen != null) {
                        restoreBlock(screen, state);
                    } else {
                        handled = false;
                    }
            }
        }

        if (!handled) {
            GameMenu gsp = (GameMenu) CityFileWriter.gameState.currentScreen;
            GameMidlet thisboard = ((GameMenu) CityFileWriter.gameState.currentScreen).script.boardState;
            CityState panel = ((GameMenu) CityFileWriter.gameState.currentScreen).script.context;
            handled = true;
            switch (code) {
                case -96:
                    if (canAdvance())
                        handleEvent(-24, state);
                    else
                        handleEvent(-78, state);
                    break;
                case -95:
                    if (canAdvance())
                        handleEvent(-25, state);
                    else
                        handleEvent(-79, state);
                    break;
                // 17 is forwarded to -95 and 18 to 21, so these codes reuse the handlers for those
                // codes.
                case 17:
                    handleEvent(-95, state);
                    break;
                case 18:
                    handleEvent(21, state);
                    break;
                case -61:
                    CityState localPanel = ((GameMenu) CityFileWriter.gameState.currentScreen).script.cursor;
                    localPanel.visible = false;
                    CityFileWriter.releaseSlot(localPanel.slots);
                    // the options' sound flag, which the screens and the sound cues read
                    CityFileWriter.settings().soundOn = localPanel.visible;
                    break;
                case -60:
                    localPanel = ((GameMenu) CityFileWriter.gameState.currentScreen).script.cursor;
                    localPanel.visible = true;
                    CityFileWriter.settings().soundOn = localPanel.visible;
                    break;
                case -82:
                    GameMenu rvmi = gsp;
                    GameMidlet gp = rvmi.script;
                    CityFileWriter.selectPanel(gp.panelData.entries[0]);
                    CityState bc = gp.context;
                    rvmi = (GameMenu) CityFileWriter.gameState.currentScreen;
                    rvmi.script.cursor.visible = true;
                    bc.value = 0;
                    CityFileWriter.settings().viewMode = bc.value;
                    resetScreen(bc.screen);

                    // This instance is not stored anywhere.
                    new GameMidlet(3);
                    ScoreTable e = gp.table;
                    // Zero every score value before a new board state is built from the table, so
                    // the new board starts from a cleared table.
                    for (int j = 0; j < e.values.length; j++)
                        e.values[j] = 0;
                    gp.boardState = null;
                    // The new board state is built from the table zeroed just above, and it
                    // receives the same move object as gp.
                    gp.boardState = new GameMidlet(gp.table);
                    Move gj = gp.move;
                    // The three move slots are reset to zero counts, cleared flags and no target
                    // (-1) before the board state takes over that move.
                    for (int j = 0; j < 3; j++) {
                        gj.counts[j] = 0;
                        gj.states[j] = false;
                    }
                    gj.target = null;
                    gp.boardState.move = gp.move;
                    // the new board's map and city, as GM(1) builds the first one
                    gp.boardState.newBoard(gp);
                    handleEvent(-73, state);
                    break;
                case -76:
                    localPanel = ((GameMenu) CityFileWriter.gameState.currentScreen).script.panelData;
                    // the city too (section 2, as beginMove keeps it with the move slots), kept
                    // with the sections the next two calls write
                    CityFileWriter.writeCityState(2, localPanel);
                    CityFileWriter.setPlayerState(0, localPanel);
                    CityFileWriter.setPlayerState(1, localPanel);
                    GameScreen invoice = state.panel.cursor;
                    if (invoice != null)
                        CityFileWriter.setScreenState(1, invoice);
                    break;
                case -79:
                case -81:
                    startTurn(true, code == -81, thisboard);
                    // a start ends in the city screen (-85, which nothing else sends; -84,
                    // its twin, is the cancel of the -25 prompt)
                    handleEvent(-85, state);
                    break;
                case -78:
                case -80:
                    startTurn(false, code == -80, thisboard);
                    // as -79 and -81
                    handleEvent(-85, state);
                    break;
                case -72:
                    gsp.commit();
                    CityFileWriter.handleSelection(gsp);
                    finishTurn();
                    break;
                // the options' view entry (its three items): the value is the view mode that the
                // options show and the city's keys 29 and 30 turn
                case -71:
                    panel.value = 2;
                    CityFileWriter.settings().viewMode = panel.value;
                    break;
                case -70:
                    panel.value = 1;
                    CityFileWriter.settings().viewMode = panel.value;
                    break;
                case -69:
                    panel.value = 0;
                    CityFileWriter.settings().viewMode = panel.value;
                    break;
                default:
                    handled = false;
            }
        }
        return handled;
    }

    public static boolean placeWindow(int column, int row, boolean snap, boolean force, boolean raised, Cursor cursor) {
        boolean dirty = false;
        int left = CityFileWriter.getValue(column, row + 1);
        int test = CityFileWriter.getRow(column, row);
        int test2 = CityFileWriter.getValue(column + 1, row);
        int test3 = CityFileWriter.getRow(column + 1, row + 1) - test;
        // x is the horizontal centre of the cell minus 120, shifted into 16.16 fixed point. For
        // left=100 and test2=300, the result is (200-120)<<16.
        int x = left + (test2 - left) / 2 - 120 << 16;
        int y = (raised ? -61 : 0) + test + test3 / 2;
        // With no owner, the defaults are a height of 245 and an offset of 20.
        y -= (cursor.owner == null ? 245 : cursor.owner.height) / 2;
        y -= cursor.owner == null ? 20 : cursor.owner.offset;
        y <<= 16;
        if (snap) {
            setPosition(x, y, cursor);
            dirty = true;
        }
        // The cursor is removed once it is already at the computed target.
        if (cursor.target == x && cursor.top == y) {
            CityFileWriter.removeCursor(cursor);
            return dirty;
        }
        if (!force) {
            if (isEmptyRoute(CityFileWriter.getActiveRoute().target)) {
                return dirty;
            }
            // keep the window where it is while it is still inside the visible area
            if ((test2 - (cursor.target >> 16)) < 216 && (left - (cursor.target >> 16)) > 24) {
                Block owner = cursor.owner;
                int height = owner == null ? 245 : owner.height, offset = owner == null ? 20 : owner.offset;
                if ((test + test3 - (cursor.top >> 16)) < (short) (height + offset - 1) - 2 - 52
                        && (test - (cursor.top >> 16)) > offset + 2) {
                    return dirty;
                }
            }
        }
        // Each call moves the cursor halfway toward the target. For target 0 and x 100, the step
        // lands at 50.
        cursor.width = cursor.target + ((x - cursor.target) >> 1);
        cursor.height = cursor.top + ((y - cursor.top) >> 1);
        cursor.count = 1;
        dirty = true;
        return dirty;
    }

    public static void loadPanelConfig(MenuData data) {
        // get parameters
        String str = decodeString(CityFileWriter.readAppProperty(stringToBytes("MG_Impl")));
        if (str == null) { // no MG_Impl
            data.mode = 0;
            return;
        } else {
            str = str.toLowerCase();
            if (str.equals("static")) {
                data.mode = 1;
            } else if (str.equals("wap")) {
                data.mode = 2;
            } else if (str.equals("wapstatic")) {
                data.mode = 3;
            } else {
                data.mode = 0;
                return;
            }
        }

        // read all available product IDs
        String midpids = decodeString(CityFileWriter.readAppProperty(stringToBytes("MG_PRODUCTS")));
        // Without any product IDs, mode falls back to 0.
        if (midpids == null || midpids.length() == 0) { // no products -> fallback
            data.mode = 0;
            return;
        }

        // determine how much memory we need
        int cnt = 0;
        int lastKomma = -1;
        int nextKomma;
        do {
            // get next ID part
            nextKomma = midpids.indexOf(',', lastKomma + 1);
            String id;
            if (nextKomma == -1) {
                id = midpids.substring(lastKomma + 1);
            } else {
                id = midpids.substring(lastKomma + 1, nextKomma);
            }
            lastKomma = nextKomma;
            // is ID part a sub panel?
            if (id.startsWith("MGPANEL") && id.length() == "MGPANEL".length() + 1 && id.charAt(id.length() - 1) >= '0' && id.charAt(id.length() - 1) <= '9') {
                // last char is 0-9 -> MGPANEL sub panel
                int p = id.charAt(id.length() - 1) - '0';
                str = decodeString(CityFileWriter.readAppProperty(stringToBytes("MG_MGPANEL" + p)));
                // Digits at or above subPanels.length are skipped here and also in the second
                // pass, so both passes count the same IDs.
                if (str != null && p < data.subPanels.length) {
                    // found and panel index in panel range
                    boolean foundMIDPID = false;
                    int lastParamKomma = -1;
                    int nextParamKomma;
                    do {
                        // get next ID part
                        nextParamKomma = str.indexOf(',', lastParamKomma + 1);
                        String subId;
                        if (nextParamKomma == -1) {
                            subId = str.substring(lastParamKomma + 1);
                        } else {
                            subId = str.substring(lastParamKomma + 1, nextParamKomma);
                        }
                        lastParamKomma = nextParamKomma;
                        // find MIDPID
                        for (int fkp = 0; fkp < data.subProductIds[p].length; fkp++) {
                            if (data.subProductIds[p][fkp].equals(subId))
                                foundMIDPID = true;
                        }
                        if (foundMIDPID) {
                            cnt++;
                            break; // sub panel MIDPID found
                        }
                    } while (nextParamKomma != -1);
                }
            } else {
                // locate MIDPID's panel
                boolean idfound = false;
                for (int j = 0; j < data.productIds.length; j++) {
                    if (data.productIds[j].equals(id)) {
                        idfound = true;
                        break; // panel found
                    }
                }
                if (idfound)
                    cnt++;
            }
        } while (nextKomma != -1);
        // With no match, mode falls back to 0, but the buffers below are still allocated with
        // length zero and the fill loop never runs.
        if (cnt == 0) { // no MIDPID or sub panel -> fall back
            data.mode = 0;
        }

        // create buffers
        data.panelIndices = new int[cnt];
        data.buyUris = new String[cnt];
        data.catalogUris = new String[cnt];
        // The second pass reparses MG_PRODUCTS from the start. It must accept the same IDs as the
        // counting pass, or it could run past the end of the list.
        lastKomma = -1;

        int maxSubPanels = 0;
        Vector mpids = new Vector();
        Vector fids = new Vector();

        // read panel and parameters
        for (int i = 0; i < data.panelIndices.length; i++) {
            // get next ID part
            nextKomma = midpids.indexOf(',', lastKomma + 1);
            String id;
            if (nextKomma == -1) {
                id = midpids.substring(lastKomma + 1);
            } else {
                id = midpids.substring(lastKomma + 1, nextKomma);
            }
            lastKomma = nextKomma;
            // is ID part a sub panel?
            if (id.startsWith("MGPANEL") && id.length() == "MGPANEL".length() + 1 && id.charAt(id.length() - 1) >= '0' && id.charAt(id.length() - 1) <= '9') {
                // last char is 0-9 -> MGPANEL sub panel
                int p = id.charAt(id.length() - 1) - '0';
                str = decodeString(CityFileWriter.readAppProperty(stringToBytes("MG_MGPANEL" + p)));
                if (str != null && p < data.subPanels.length) {
                    // found and panel index in panel range
                    mpids.setSize(0);
                    fids.setSize(0);
                    int lastParamKomma = -1;
                    int nextParamKomma;
                    do { // parse ID part for MIDPIDs
                        // get next ID part
                        nextParamKomma = str.indexOf(',', lastParamKomma + 1);
                        String subId;
                        if (nextParamKomma == -1) {
                            subId = str.substring(lastParamKomma + 1);
                        } else {
                            subId = str.substring(lastParamKomma + 1, nextParamKomma);
                        }
                        lastParamKomma = nextParamKomma;
                        // find MIDPID
                        for (int fkp = 0; fkp < data.subProductIds[p].length; fkp++) {
                            // The contains check drops duplicate sub IDs. For "a,a,b", two entries
                            // are kept.
                            if (data.subProductIds[p][fkp].equals(subId) && !mpids.contains(subId)) {
                                mpids.addElement(subId);
                                fids.addElement(new Short(data.subProductCodes[p][fkp]));
                            }
                        }
                    } while (nextParamKomma != -1);

                    if (mpids.size() != 0) {
                        // we found at least one MIDPID for the panel
                        data.panelIndices[i] = p | 0x80000000;
                        int fpids = mpids.size();
                        // This overwrites the sub panel's ID and code lists with only the matched
                        // IDs, in MG_MGPANEL order. A later call for the same panel will only see
                        // this reduced list.
                        data.subProductIds[p] = new String[fpids];
                        data.subProductCodes[p] = new short[fpids];
                        for (int j = 0; j < fpids; j++) {
                            data.subProductIds[p][j] = mpids.elementAt(j).toString();
                            data.subProductCodes[p][j] = ((Short) fids.elementAt(j)).shortValue();
                        }
                        // maxSubPanels tracks the largest matched sub list and sets the size of
                        // the subLabels and sub URI arrays.
                        if (maxSubPanels < fpids)
                            maxSubPanels = fpids;
                    } else {
                        i--; // mark item to be redone
                    }
                } else {
                    i--; // mark item to be redone
                }
            } else {
                // locate MIDPID's panel
                data.panelIndices[i] = -2;  // no MIDPanel
                data.buyUris[i] = null;
                data.catalogUris[i] = null;
                for (int fkp = 0; fkp < data.productIds.length; fkp++) {
                    if (data.productIds[fkp].equals(id)) {
                        data.panelIndices[i] = fkp;
                        data.buyUris[i] = decodeString(CityFileWriter.readAppProperty(stringToBytes("MG_BUYURI_" + id)));
                        data.catalogUris[i] = decodeString(CityFileWriter.readAppProperty(stringToBytes("MG_CATURI_" + id)));
                        // Surrounding whitespace is trimmed from the URIs. A missing property
                        // stays null.
                        if (data.buyUris[i] != null)
                            data.buyUris[i] = data.buyUris[i].trim();
                        if (data.catalogUris[i] != null)
                            data.catalogUris[i] = data.catalogUris[i].trim();
                        break; // one MIDPID per panel
                    }
                }
                if (data.panelIndices[i] == -2)
                    i--; // mark item to be redone
            }
        }

        data.subLabels = new Label[maxSubPanels];
        data.subBuyUris = new String[maxSubPanels];
        data.subCatalogUris = new String[maxSubPanels];
    }

    public static boolean handleAction(GameScreen screen) {
        GameMidlet gp = ((GameMenu) CityFileWriter.gameState.currentScreen).script.boardState;
        Battle battle = ((GameMenu) CityFileWriter.gameState.currentScreen).script.boardState.battle;
        TileLayer layer = battle.layer;
        Terrain terrain = battle.pathfinder;
        Cursor2 button = getActiveScreen();
        int width = button.getWidth();
        int height = button.getHeight();
        if (isKindFive(button)) {
            // The tile to place comes from the first table value, narrowed to a byte.
            byte panel = (byte) gp.table.values[0];
            if (CityFileWriter.canPlaceTile(width, height, CityFileWriter.readTile(panel, gp.tiles), gp.listeners)) {
                // remove old cursor graphic
                Buffer2 buffer = gp.cursorBuffer.values;
                int freed = buffer.length - buffer.offset;
                // Resetting offset drops the old cursor graphic. freed is the size formatBuffer
                // works on.
                buffer.offset = 0; // clear the buffer -> remove old cursor
                CityFileWriter.formatBuffer(freed, buffer);
                if (isActiveRoute(CityFileWriter.getActiveRoute())) {
                    gp.cursorBuffer.view.renderer.flush();
                    CityFileWriter.repaintAll();
                }
                // add building
                CityFileWriter.placeTile(panel, width, height, gp);
                CityFileWriter.advanceScreen(screen);
            }
            // Once the button is of kind five, it counts as handled even when the tile cannot be
            // placed.
            return true;
        }
        if (CityFileWriter.isKindThree(button)) {
            if (CityFileWriter.isCursorValid(button)
                    || CityFileWriter.isClearable(CityFileWriter.lookupTile(button.width, button.height, button.map))) {
                Battle current = ((GameMenu) CityFileWriter.gameState.currentScreen).script.boardState.battle;
                TileLayer currentLayer = current.layer;
                if (CityFileWriter.isClearable(CityFileWriter.lookupTile(width, height, getTileMap()))) {
                    Terrain currentTerrain = current.pathfinder;
                    TileMap map = currentTerrain.map;
                    boolean mutated = false;
                    // is it part of an utility?
                    if ((CityFileWriter.lookupTile(width, height, map) & 0xff00) == 0xa600) {
                        Utility util = CityFileWriter.findUtility(width, height,
                                ((GameMenu) CityFileWriter.gameState.currentScreen).script.boardState.battle.layer);
                        if (util != null) {
                            // The utility's type and variant are folded into a 0x2a00-based tile.
                            // For type 2, variant 1, the tile is 0x2a00|7.
                            CityFileWriter.setTile((short) (0x2a00 | (byte) util.type * 3 + util.variant), width, height, map);
                            util.changed = true;
                        } else {
                            CityFileWriter.clearTile(width, height, true, map);
                        }
                        markTile(width, height, false, map);
                        CityFileWriter.updateTile(width, height, 1, true, map);
                        map.dirty = true;
                        mutated = true;
                    }
                    if (mutated) {
                        CityFileWriter.applyCursor(CityFileWriter.resolve(CityFileWriter.spanOf(currentTerrain.map, (byte) 1, width, height),
                                currentTerrain), width, height, (byte) 2, currentTerrain);
                        // Count 4 drops only when a utility tile was changed.
                        currentTerrain.stats.counts[4]--;
                    }
                } else if (CityFileWriter.findBuilding(width, height, currentLayer) != null) {
                    CityFileWriter.removeBuilding(width, height, false, false, currentLayer);
                }
                // clear touching span
                Span span = CityFileWriter.findSpan(width, height, current.buildings);
                // Only complete, unlocked, non-repairable spans are cleared, and the region at the
                // span's origin is removed only if it is not protected.
                if (span != null && span.isComplete() && !CityFileWriter.isRepairable((Region) span) && !span.isLocked()) {
                    short y = span.y;
                    short x = span.x;
                    Region region = (Region) CityFileWriter.findSpan(x, y, current.buildings);
                    if (!region.isProtected()) { // remove the building
                        markRange(region, false, current.buildings);
                        CityFileWriter.clearCell(x, y, current.buildings.grid.cells);
                    }
                }
                setPointer(screen.frame);
            }
            return true;
        }
        if (CityFileWriter.isHoused(button)) {
            if (isInRegion(width, height, layer)) {
                fillRegion(gp.table.toggleMode, gp.table.toggleWidth, width, height, 3, 3, layer);
            }
            return true;
        }
        if (6 == button.kind) {
            CityFileWriter.setTileAt(width, height, true, terrain);
            return true;
        }
        return false;
    }

    public static void layoutButtons(Block b, Notifier m) {
        if (b instanceof Element) {
            byte type = ((Entity) (Element) b).type;
            if (type == -1 || type == -12) {
                setEnabled(true, m);
                short[] gf = decodeRange(CityFileWriter.scale(getAbsoluteX(b), CityFileWriter.getLength(b)));
                short x = b.width;
                Cursor3 no;
                if (type == -12) {
                    no = (Cursor3) getEntityChild(0, (Entity) (GameMenu) getElementChild(0, (Element) b));
                } else {
                    no = (Cursor3) getElementChild(0, (Element) b);
                }
                Message msg = no.message;
                // gd is half the text width plus 4, so the arrows sit 4 pixels outside the text
                // centred on the button.
                int gd = CityFileWriter.scale((short) measureText(no.text, -1, msg), (short) msg.font.metrics[1])[0] / 2 + 4;
                int wi = gf[0] + x / 2;
                // The arrows are centred vertically on the button, using the height of the left
                // arrow.
                short y = (short) (gf[1] + b.height / 2 - ((Block) m.arrows[0]).height / 2);
                CityFileWriter.placeAt((short) (wi - gd - ((Block) m.arrows[0]).width), y, m.arrows[0]);
                CityFileWriter.placeAt((short) (wi + gd), y, m.arrows[1]);
                return;
            }
            if (type == -3 || type == -4) {
                setEnabled(false, m);
                short[] gf = decodeRange(CityFileWriter.scale(getAbsoluteX(b), CityFileWriter.getLength(b)));
                // The 20-pixel tooltip is centred vertically, since it is placed 10 pixels above
                // the button's middle.
                short y = (short) (gf[1] + b.height / 2 - 10);
                CityFileWriter.placeAt((short) gf[0], y, m.tooltip);
                Tooltip tooltip = m.tooltip;
                setSize((short) CityFileWriter.scale(b.width, b.height)[0], (short) 20, tooltip);
                return;
            }
            if (type == -13) {
                setEnabled(true, m);
                GameMenu owner = (GameMenu) getElementChild(0, (Element) b);
                Cursor3 no = (Cursor3) getEntityChild(0, (Entity) owner);
                short y = (short) (CityFileWriter.getLength((Element) b) + b.height / 2 - ((Block) m.arrows[0]).height / 2);
                // left arrow
                CityFileWriter.placeAt((short) (getAbsoluteX(owner) - ((Block) m.arrows[0]).width - 4), y, m.arrows[0]);
                // right arrow uses the msg length
                short msgWidth = ((Block) owner).width;
                Message msg = no.message;
                int gd;
                // The right arrow follows the actual text width when it is narrower than the
                // owner, otherwise the owner's width.
                if ((gd = textWidth(no.text, msg)) < msgWidth) {
                    msgWidth = (short) gd;
                }
                CityFileWriter.placeAt((short) (msgWidth + getAbsoluteX(owner) + 4), y, m.arrows[1]);
            }
        }
    }

	public static boolean handleCommand(Block block, int commandId, int value, GameScreen screen) {
		switch (commandId) {
			case -118: {
				break;
			}

			case -117: {
				// The value packs two 14-bit fields: x in bits 18-31 and y in bits 4-17, so (100
				// << 18) | (50 << 4) gives x = 100 and y = 50. The low 4 bits are ignored.
				short x = (short) (value >> 18 & 0x3fff);
				short y = (short) (value >> 4 & 0x3fff);
				if (screen.kind == 4) {
					boolean handled =false;
					// While actions are queued, the tap is consumed but nothing is placed.
					if (screen.pendingActions.count > 0)
						handled = true;
					else {
						boolean foundIcon = false;
						NameList iconBox = screen.controller;
						for (int i = 0;i < 3;i++) {
							if (block == iconBox.board.slots[i].owner) {
								foundIcon = true;
								// Adding 18 and then subtracting it leaves index equal to the slot
								// number i (0 to 2).
								int index = i + 18;
								index -= 18;
								// Tapping a different icon moves the cursor there. Tapping the
								// current one only toggles or clears the unit state.
								if (index != iconBox.board.lo) {
									CityFileWriter.resetUnit(false,iconBox);
									Cursor cursor = iconBox.board;
									if (index != cursor.lo) {
										cursor.lo = index;
										CityFileWriter.updateSlot(cursor);
									}
									cursor.enabled = false;
									CityFileWriter.resetCounter(cursor);
									((GameMenu)CityFileWriter.game.target).renderer.scroll.focus.slot = index;
								} else if (iconBox.board.enabled==false)
									CityFileWriter.resetUnit(true,iconBox);
								else
									CityFileWriter.resetUnit(false,iconBox);
								// The action 7 dispatch runs only when the cursor ends up disabled
								// after the toggle.
								if (iconBox.board.enabled==false)
									dispatchAction((byte)7, iconBox.target);
								break;
							}
						}
						if (foundIcon) {
							handled = true;
						} else if (block == screen.host) {
							// A tap on the host surface, with no icon hit, is treated as a
							// placement at the decoded coordinates.
							handled = tryPlaceAt(x, y, screen);
						}
					}
					return handled?true:false;
				}
				break;
			}

			case -116: {
				short x = (short) (value >> 18 & 0x3fff);
				short y = (short) (value >> 4 & 0x3fff);
				if (screen.kind == 4) {
					boolean handled = false;

					if (screen.pendingActions.count > 0) handled = true;
					else if (block == screen.host) {
						handled = tryPlaceAt(x, y, screen);
					}
					return handled?true:false;
				}
				break;
			}

		}
		return false;
	}

	public static void configureOutput(GameScreen screen) {
		Cursor2 cursor = CityFileWriter.getSizeOrOneSource();
		// Special cursor kinds leave the current icons and enabled states untouched.
		if (isSpecialType(cursor.kind)) return;

		Cursor2 widget = getActiveScreen();
		int disabledOther = 192;
		boolean leftBusy = CityFileWriter.isVisibleNode(screen.rightPane.canvas);
		boolean rightBusy = CityFileWriter.isVisibleNode(screen.leftPane.parent);
		int primary = 1;
		if (screen.activeDialog != null) {
			setEnabled(false, screen.activeDialog);
		}
		int iconMode = 0;
		int cancelIcon;
		if (screen.caption != null) {
			disabledOther = 186;
			cancelIcon = 192;
		} else if (screen.pendingDialog != null) {
			disabledOther = 186;
			switch(screen.pendingDialog.kind) {
				case 0:
				case 1: {
					cancelIcon = 187;
					break;
				}

				case 4: {
					cancelIcon = 192;
					break;
				}

				default: {
					if (CityFileWriter.isVisibleNode(getActiveProfile())) {
						cancelIcon = 187;
					} else {
						cancelIcon = 192;
					}
				}
			}
		} else if (rightBusy || leftBusy) {
			disabledOther = 184;
			cancelIcon = 187;
			if (rightBusy) {
				Unit active = screen.leftPane.parent;
				int width = active.getWidth();
				int height = CityFileWriter.getLayoutValue(active);
				boolean flag = false;
				if (width != -1 && height != -1) {
					boolean flag2 = active.move(width, height) == 1?true:false;
					flag = active.speed == 6 && flag2 == false;
				}

				// The primary action stays allowed only when the left pane's unit cannot move to
				// its own layout position and its speed is 6.
				if (!flag) primary = 0;
			}
			// the right pane is only checked while the left pane still allows the action
			if (leftBusy && primary != 0) {
				if (!isPlacedBuilding(screen.rightPane.canvas) && !CityFileWriter.isFilled(screen.rightPane.canvas)) primary = 0;
			}
		} else if (4 == widget.height) {
			cancelIcon = 194;
			disabledOther = 190;
		} else if (canMoveTo(widget)) {
			cancelIcon = 194;
			disabledOther = 190;
			if (isSelectable(widget) == false) disabledOther = 192;
		} else if (6 == widget.height) {
			cancelIcon = 194;
			disabledOther = 188;
			if (isSelectable(widget) == false) disabledOther = 192;
		} else if (CityFileWriter.isActiveTarget(widget)) {
			cancelIcon = 194;
			CostTable table = getCostTable();
			// The mask 65280 keeps only bits 8-15 of the cost, so the comparisons below ignore the
			// low byte.
			int cost = CityFileWriter.getCostForType(widget.getWidth(),widget.getHeight(),table) & 65280;
			if (cost == 9984 || cost == 26368) {
				disabledOther = 192;
			} else if (isSelectable(widget) == false) {
				disabledOther = 192;
			} else {
				disabledOther = 188;
			}
		} else if (screen.choiceList != null) {
			disabledOther = 184;
			cancelIcon = 187;
		} else if (isInRegionCheck(cursor.target)) {
			cancelIcon = 193;
		} else {
			cancelIcon = 193;
			disabledOther = 183;
			GameMenu strip = (GameMenu)CityFileWriter.game.target;
			Scroller scroll = strip.renderer.scroll;
			Badge badge = scroll.badge;
			if (isEligibleBlock((byte)2,badge)) {
				iconMode = 1;
			} else if (isEligibleBlock((byte)4,badge)) {
				iconMode = 2;
			}
		}

		// Slot 34 holds the primary action and slot 35 the cancel action. Each keeps its previous
		// value in delay and countdown.
		screen.firstAction = pickSlotIndex(screen.sceneView, screen.exitCommand, screen.firstAction, disabledOther, 34);
		screen.countdown = pickSlotIndex(screen.sceneView, screen.cancelCommand, screen.countdown, cancelIcon, 35);
		updateIcon((byte)iconMode, screen);
		SaveFile actions = screen.exitCommand;
		// An icon value of 192 always disables the slot, whatever primary says.
		CityFileWriter.setActive(primary != 0 && disabledOther != 192?true:false, actions);
		SaveFile cancel = screen.cancelCommand;
		CityFileWriter.setActive(cancelIcon != 192?true:false, cancel);
	}

	public static void loadPanel(Link link) {
		while (true) {
			// Links of kind 3 are skipped by following next until another kind is found. Only that
			// one link is processed.
			if (link.kind == 3) {
				link = link.next;
				continue;
			}
			Link holder = link.holder;
			if (getSocketState(holder) == 200) {
				if (holder.player != null || createPlayer(holder)) {
					CityState panel = getSharedPage();
					boolean ready = true;
					boolean done = false;
					// reserve a player slot, evicting the oldest player when no free slot may be used
					while (done == false) {
						CityFileWriter.enterLock();
						try {
							if (holder.player.getState() != 300) {
								int exactIndex = -1;
								int fallbackIndex = -1;
								// The stamps come from an increasing counter, so the smallest
								// stamp is the oldest entry.
								int earliest = 2147483647;
								int earliestExact = earliest;
								boolean hasMatch = false;
								CityState pool = panel.pending;
								String dataType = holder.mime;
								short sameTypeCount = 0;
								Link[] items = pool.slots;
								int slotIndex = -1;
								boolean foundEmpty = false;
								CityFileWriter.enterLock();
								for (int i = 0;i < CityFileWriter.limit;i++) {
									if (items[i] == null) {
										// Once a pass has thrown, ready is false and free slots
										// are no longer taken, so the retry goes through eviction
										// instead. Reaching 15 entries of the same type also stops
										// free-slot use.
										if (ready && hasMatch == false) {
											releaseLock();
											slotIndex = i;
											foundEmpty = true;
											break;
										}
									} else if (items[i].mime == dataType) {
										sameTypeCount++;
									}
									// Each of the three audio types is capped at 15 entries.
									// Beyond that, the oldest entry of the same type is evicted
									// rather than the oldest overall.
									if (dataType.equals("audio/midi")) {
										if (sameTypeCount == 15) hasMatch = true;
									} else if (dataType.equals("audio/x-wav")) {
										if (sameTypeCount == 15) hasMatch = true;
									} else if (dataType.equals("audio/amr")) {
										if (sameTypeCount == 15) hasMatch = true;
									}
									// The mime strings are compared by reference here, not with
									// equals.
									if (items[i] != null && items[i].mime == dataType) {
										if (pool.stamps[i] < earliestExact) {
											earliestExact = pool.stamps[i];
											fallbackIndex = i;
										}
									}
									if (pool.stamps[i] < earliest && hasMatch == false && items[i] != null) {
										earliest = pool.stamps[i];
										exactIndex = i;
									}
								}
								if (foundEmpty == false) {
									// With the per-type cap reached, the oldest entry of the same
									// type is the eviction target. Otherwise it is the oldest
									// entry of any type.
									if (hasMatch) exactIndex = fallbackIndex;
									if (exactIndex != -1) {
										Link share = items[exactIndex];
										for (int j = 0;;j++) {
											if (j > 0) {
												CityFileWriter.closeStream(share);
												break;
											}
											if (getSharedPage().ports[j].owner.target.victim == share) {
												CityFileWriter.removeNode(share);
												break;
											}
										}
									}
									releaseLock();
									slotIndex = exactIndex;
								}
								// Storing a stamp from counter marks this holder as the newest
								// entry in the pool.
								if (slotIndex != -1) {
									holder.player.prefetch();
									CityState pend = panel.pending;
									CityFileWriter.enterLock();
									pend.slots[slotIndex] = holder;
									int counter = pend.counter;
									pend.counter = counter + 1;
									pend.stamps[slotIndex] = counter;
									releaseLock();
								} else done = true;
							} else done = true;
						} catch(Throwable ex) {
							// The exception is swallowed and the loop repeats, now with ready
							// false; a second one, after the eviction, gives the sound up.
							done = !ready;
							ready = false;
						}
						releaseLock();
					}
				}
			}
			CityFileWriter.enterLock();
			try {
				if (getSocketState(holder) == 300) {
					getSharedPage();
					if (getSharedPage().busy == false) {
						CityFileWriter.popStack(link);
						if (link.pending) link.pending = false;
						holder.player.start();
					}
				}
			} catch (Throwable ex) {
				// Each failure retries recursively, up to 20 times for this link, through the
				// retryCount field.
				if (link.retryCount < 20) {
					link.retryCount++;
					loadPanel(link);
				}
			}
			releaseLock();
			return;
		}
	}

	public static void addDirtyRegion(short x, short y, short width, short height, PolyData data) {
		// Empty or negative rectangles are ignored.
		if (width <= 0 || height <= 0) return;

		int bestIndex = 0;
		int secondBestIndex = 1;
		short otherBestX = 0;
		short otherBestY = 0;
		short otherBestWidth = 0;
		short otherBestHeight = 0;
		int bestScore = 2000000;
		boolean foundPair=false;
		// The int product keeps the area from wrapping, but the corner sums below are done in
		// short and wrap above 32767.
		int area = width * height;

		int[] areaArray = data.areas;
		int counter = data.size;
		for (int i = 0;i < counter;i++) {
			short currX = data.xs[i];
			short currY = data.ys[i];
			short currWidth = data.widths[i];
			short currHeight = data.heights[i];

			short mergeX = currX < x ? currX : x;
			short mergeY = currY < y ? currY : y;
			short mergeWidth = (short)(((short)(currX + currWidth) > (short)(x + width) ? (short)(currX + currWidth) : (short)(x + width)) - mergeX);
			short mergeHeight = (short)(((short)(currY + currHeight) > (short)(y + height) ? (short)(currY + currHeight) : (short)(y + height)) - mergeY);

			int mergedArea = mergeWidth * mergeHeight;
			// The score is the wasted area of a merge. Regions (0,0,10,10) and (10,0,10,10) merge
			// into 20x10 = 200, so the score is 200 - (100 + 100) = 0.
			int score = mergedArea - (data.areas[i] + area);

			// merge into an existing region when the wasted area stays small enough
			if (score <= data.maxArea) {
				data.xs[i] = mergeX;
				data.ys[i] = mergeY;
				data.widths[i] = mergeWidth;
				data.heights[i] = mergeHeight;
				areaArray[i] = mergedArea;
				return;
			} else {
				// The smallest merged bounding box is remembered in case no slot is free later.
				if (mergedArea < bestScore) {
					bestScore = mergedArea;
					bestIndex = i;
					otherBestX = mergeX;
					otherBestY = mergeY;
					otherBestWidth = mergeWidth;
					otherBestHeight = mergeHeight;
				}
			}
		}

		// At most 3 regions are kept in data.
		if (counter < 3) {
			data.xs[counter] = x;
			data.ys[counter] = y;
			data.widths[counter] = width;
			data.heights[counter] = height;
			areaArray[counter] = area;
			data.size++;
			return;
		}

		// all slots used: merge the cheapest pair of existing regions to free one
		for (int i = 0;i < 2;i++) {
			for (int j = i + 1;j < 3;j++) {
				short firstX = data.xs[i];
				short firstY = data.ys[i];
				short firstWidth = data.widths[i];
				short firstHeight = data.heights[i];
				short otherXA = data.xs[j];
				short otherYA = data.ys[j];
				short otherWidthA = data.widths[j];
				short otherHeightA = data.heights[j];

				short mergeX = otherXA < firstX ? otherXA : firstX;
				short mergeY = otherYA < firstY ? otherYA : firstY;
				short mergeWidth = (short)(((short)(firstX + firstWidth) > (short)(otherXA + otherWidthA) ? (short)(firstX + firstWidth) : (short)(otherXA + otherWidthA)) - mergeX);
				short mergeHeight = (short)(((short)(firstY + firstHeight) > (short)(otherYA + otherHeightA) ? (short)(firstY + firstHeight) : (short)(otherYA + otherHeightA)) - mergeY);
				int mergedArea = mergeWidth * mergeHeight;
				// bestScore already holds the best merge with the new rectangle. A pair of
				// existing regions only wins when its merged area is smaller than that.
				if (mergedArea < bestScore) {
					bestScore = mergedArea;
					bestIndex = i;
					otherBestX = mergeX;
					otherBestY = mergeY;
					otherBestWidth = mergeWidth;
					otherBestHeight = mergeHeight;
					secondBestIndex = j;
					foundPair = true;
				}
			}
		}

		// Either the chosen pair is merged into bestIndex, freeing secondBestIndex for the new
		// rectangle, or the new rectangle is merged into bestIndex.
		data.xs[bestIndex] = otherBestX;
		data.ys[bestIndex] = otherBestY;
		data.widths[bestIndex] = otherBestWidth;
		data.heights[bestIndex] = otherBestHeight;
		areaArray[bestIndex] = bestScore;
		if (foundPair) {
			data.xs[secondBestIndex] = x;
			data.ys[secondBestIndex] = y;
			data.widths[secondBestIndex] = width;
			data.heights[secondBestIndex] = height;
			areaArray[secondBestIndex] = area;
		}
		return;
	}

	public static int parseHeader(byte[] data) {
		// Only format byte 1 is parsed. Any other value returns 0 without changing any state.
		if (data[0] != 0x1) return 0;

		int offset = 1;
		CityFileWriter.currentLayer = data[offset++];

		// This is a 24-bit big-endian counter. The bytes 01 02 03 give 66051.
		CityFileWriter.headerCounter = ((data[offset++] & 0xFF) << 16) |
				((data[offset++] & 0xFF) << 8) |
				(data[offset++] & 0xFF);

		short rightOffX = CityFileWriter.readVarShort(data, offset);
		offset += 2;
		// The counts are signed bytes. The tableTwo and tableThree lengths are one more than the
		// stored value.
		byte tableOne = data[offset++];
		byte lengthFour = data[offset++];
		byte infoSections = data[offset++];

		int tableTwoLen = lengthFour + 1;
		int tableThreeLen = infoSections + 1;

		CityFileWriter.levelMap = new byte[tableOne];
		CityFileWriter.labelNames = new String[tableOne];
		CityFileWriter.buffer2 = new byte[tableOne];
		CityFileWriter.tileCounts = new short[tableThreeLen];
		CityFileWriter.buffer = new byte[tableThreeLen];
		CityFileWriter.byteBuffer = new byte[tableThreeLen];
		CityFileWriter.codeTables = new short[tableOne][tableThreeLen];
		CityFileWriter.dataLengths = new short[tableThreeLen];
		CityFileWriter.slotOffsetCounts = new short[tableThreeLen];
		CityFileWriter.headerBuffer = new byte[tableThreeLen];
		CityFileWriter.tileData = new byte[tableTwoLen][];
		CityFileWriter.tileOffsets = new short[tableTwoLen][];

		CityFileWriter.tileCounts[0] = rightOffX;
		short secondCounter = (short)(rightOffX + 1);
		for (int i = 0;i < tableOne;i++) {
			// Each label is a fixed 5-byte field, trimmed of padding and decoded with the platform
			// default charset.
			CityFileWriter.labelNames[i] = new String(data,offset,5).trim();

			offset += 5;
			CityFileWriter.levelMap[i] = data[offset++];
			CityFileWriter.buffer2[i] = data[offset++];
			if (rightOffX > 0) {
				if (CityFileWriter.tileOffsets[0] == null) {
					// This is a flat array of tableOne rows with rightOffX + 1 offsets per row.
					// Entry (i, j) sits at i * (rightOffX + 1) + j.
					CityFileWriter.tileOffsets[0] = new short[tableOne * secondCounter];
				}
				for (int j = 0;j < secondCounter;j++) {
					short val = CityFileWriter.readVarShort(data, offset);
					CityFileWriter.tileOffsets[0][i * secondCounter + j] = val;
					offset += 2;
				}
			}
		}

		if (rightOffX > 0) {
			// the last offset is the total size of the shared data block
			short size = CityFileWriter.tileOffsets[0][tableOne * secondCounter - 1];
			CityFileWriter.tileData[0] = new byte[size];
			// Index 0 of busy2 is taken from the header, so the per-entry loop below starts at 1.
			System.arraycopy(data,offset,CityFileWriter.tileData[0],0,size);
			offset += size;
		}

		for (int i = 1;i < tableThreeLen;i++) {
			// The top 2 bits of the byte are kept as flags, and the low 6 bits select the group
			// used to index bestDist and dataLengths.
			CityFileWriter.buffer[i] = (byte)(data[offset] & 0xC0);
			CityFileWriter.byteBuffer[i] = (byte)(data[offset] & 0x3F);
			offset += 1;
			CityFileWriter.tileCounts[i] = CityFileWriter.readVarShort(data,offset);
			offset += 2;
			// bestDist keeps the largest value + 1 seen in each group.
			if (CityFileWriter.tileCounts[i] + 1 > CityFileWriter.slotOffsetCounts[CityFileWriter.byteBuffer[i]]) {
				CityFileWriter.slotOffsetCounts[CityFileWriter.byteBuffer[i]] = (short)(CityFileWriter.tileCounts[i] + 1);
			}
			for (int j = 0;j < tableOne;j++) {
				CityFileWriter.codeTables[j][i] = CityFileWriter.readVarShort(data,offset);
				// The comparison is unsigned, so values above 32767 count as large rather than
				// negative.
				if ((CityFileWriter.codeTables[j][i]&0xFFFF) > (CityFileWriter.dataLengths[CityFileWriter.byteBuffer[i]]&0xFFFF)) {
					CityFileWriter.dataLengths[CityFileWriter.byteBuffer[i]] = CityFileWriter.codeTables[j][i];
				}
				offset += 2;
			}
		}
		if (CityFileWriter.levelMap[CityFileWriter.currentLang] > 1)
			CityFileWriter.fillRegion(CityFileWriter.levelMap[CityFileWriter.currentLang]);
		return tableOne;
	}

	public static void dispatchAction(byte action, GameScreen screen) {
		// Screens of kind 14 ignore every action and skip the icon refresh.
		if (screen.kind == 14) return;
		switch (action) {
			case 2: {
				handleList(screen.pendingDialog);
				CityFileWriter.applyEntityState(screen.pendingDialog,screen);
				screen.pendingDialog = null;
				break;
			}

			case 3: {
				handleList(screen.pendingDialog);
				CityFileWriter.applyEntityState(screen.pendingDialog,screen);
				screen.pendingDialog = null;
				if (getActiveProfile().loadState() == 0) {
					updateAllIcons(screen);
				}
				break;
			}

			case 8: {
				GameScreen midlet = screen;
				CityFileWriter.refreshEntity(midlet);
				break;
			}

			case 10: {
				Scroller popSlot = ((GameMenu)CityFileWriter.game.target).renderer.scroll;
				CityFileWriter.setActive(false, CityFileWriter.findById(getCurrentPage(), screen));
				popSlot.dirty = true;
				screen.handleAction(-84);
				break;
			}

			case 1: {
				if (isPlacedBuilding(screen.leftPane.parent) == false) {
					setPaused(false,screen);
				} else if (isPlacedBuilding(screen.rightPane.canvas) == false) {
					CityFileWriter.setFocus(false,screen);
				}
				NameList history = screen.controller;
				if (history.board.status.linked) {
					CityFileWriter.clearEntityView(screen);
				}
				break;
			}

			case 7: {
				tryEnterMode((byte)(((GameMenu)CityFileWriter.game.target).renderer.toolbar.kind == 0?0:1), screen);
				break;
			}

			case 4: {
				CityFileWriter.clearEntityView(screen);
				break;
			}

			case 0: {
				byte type = getFlagTable().mode;
				if (type == 4) {
					// The mode is switched to 8 before entering mode 4, so the original value 4 is
					// what gets passed on.
					getFlagTable().mode = 8;
					tryEnterMode(type,screen);
				}
				break;
			}

			case 9: {
				updateIcon((byte)1,screen);
				DungeonGenerator table = getFlagTable();
				if (isEligible((byte)5,table)) {
					table.mode = 5;
				}
				break;
			}

			case 6: {
				DungeonGenerator table = getFlagTable();
				table.count = 8;
				table.level = 1;
				CityFileWriter.triggerAction(screen);
				if (!CityFileWriter.isVisibleNode(screen.leftPane.parent)) {
					if (!CityFileWriter.isVisibleNode(screen.rightPane.canvas)) {
						updateAllIcons(screen);
					}
				}
				break;
			}

			case 11: {
				// This action does nothing while a caption is shown.
				if (screen.caption != null) break;
				byte state = getKind(screen.rightPane.canvas);
				if (state == 1) {
					if (CityFileWriter.getSizeOrOne(screen.rightPane.canvas) == 0)
						tryEnterMode((byte)2,screen);
					break;
				}
				if (state == 3) {
					tryEnterMode((byte)3,screen);
				}
				break;
			}

			case 5: {
				setAllFlags(false, false, screen);
				break;
			}
		}
		// Every handled action ends by recomputing the action and cancel icons, including unknown
		// action codes.
		configureOutput(screen);
	}

    /**
     * Draws a repeating tile pattern into the area, clipped against the clip rectangle held by the poly data.
     */
    public static void drawClipped(DrawTarget target, short tileWidth, short tileHeight, short verticalOffset, short horizontalOffset, short drawOffsetX, short drawOffsetY, short width, short height, short tileLeft, short tileTop, short tileWidthParam, short tileHeightParam, int mode, PolyData polyData) {
        short offsetX = polyData.offsetX;
        short offsetY = polyData.offsetY;
        short drawLeft = (short) (tileLeft + offsetX);
        short drawTop = (short) (tileTop + offsetY);
        // The clip rectangle keeps its left and top edges in maxX and maxY and its size in minX
        // and minY, so the right edge is maxX + minX.
        int clipRight = polyData.maxX + polyData.minX;
        int drawRight = drawLeft + tileWidthParam;
        int clipBottom = polyData.maxY + polyData.minY;
        int drawBottom = drawTop + tileHeightParam;
        if (polyData.maxX > drawLeft) {
            drawLeft = polyData.maxX;
        }
        if (polyData.maxY > drawTop) {
            drawTop = polyData.maxY;
        }
        if (clipRight < drawRight) {
            drawRight = clipRight;
        }
        if (clipBottom < drawBottom) {
            drawBottom = clipBottom;
        }
        short visibleWidth = (short) (drawRight - drawLeft);
        short visibleHeight = (short) (drawBottom - drawTop);
        // Nothing is drawn and done is left unchanged when the clipped area is empty.
        if (visibleWidth > 0 && visibleHeight > 0) {
            int startX = drawLeft - offsetX;
            int endX = startX + visibleWidth;
            int startY = drawTop - offsetY;
            int endY = startY + visibleHeight;
            int stepY;
            for (; startY < endY; startY += stepY) {
                // clipOffset is the row inside the current tile where this band starts; later
                // bands start on tile edges, so it becomes 0 after the first.
                int clipOffset = (startY - tileTop) % tileHeight;
                int spanY = endY - startY + clipOffset;
                if (tileHeight < spanY) {
                    spanY = tileHeight;
                }
                // stepY moves to the next tile boundary; with tileHeight 16, tileTop 0 and startY
                // 5, clipOffset is 5, spanY is at most 16 and stepY is 11.
                stepY = spanY - clipOffset;
                // horizontalOffset acts as the top inset of the image inside each tile: rows above
                // it are skipped on the target, and rows already past it are skipped in the
                // source.
                int destInsetY = horizontalOffset - clipOffset;
                if (destInsetY < 0) {
                    destInsetY = 0;
                }
                int srcInsetY = clipOffset - horizontalOffset;
                if (srcInsetY < 0) {
                    srcInsetY = 0;
                }
                int limitY = spanY - horizontalOffset;
                if (height < limitY) {
                    limitY = height;
                }
                int visibleRows = limitY - srcInsetY;
                if (visibleRows < 0) {
                    visibleRows = 0;
                }
                int stepX;
                for (int x = startX; x < endX; x += stepX) {
                    int horizontalClipPos = (x - tileLeft) % tileWidth;
                    int spanX = endX - x + horizontalClipPos;
                    if (tileWidth < spanX) {
                        spanX = tileWidth;
                    }
                    stepX = spanX - horizontalClipPos;
                    // verticalOffset plays the same role across columns as horizontalOffset does
                    // for rows.
                    int destInsetX = verticalOffset - horizontalClipPos;
                    if (destInsetX < 0) {
                        destInsetX = 0;
                    }
                    int srcInsetX = horizontalClipPos - verticalOffset;
                    if (srcInsetX < 0) {
                        srcInsetX = 0;
                    }
                    int limitX = spanX - verticalOffset;
                    if (width < limitX) {
                        limitX = width;
                    }
                    int visibleCols = limitX - srcInsetX;
                    if (visibleCols < 0) {
                        visibleCols = 0;
                    }
                    // done is held true while tiles are being drawn and cleared after the whole
                    // area, so drawTile can tell it is called from a tiling pass.
                    polyData.done = true;
                    drawTile(target, (short) (x + destInsetX), (short) (startY + destInsetY), (short) (drawOffsetX + srcInsetX), (short) (drawOffsetY + srcInsetY), (short) visibleCols, (short) visibleRows, mode, polyData);
                }
            }
            polyData.done = false;
        }
    }

    public static void applyActionCode(byte actionCode, Action action) {
        if (action.command != null && action.command.kind == 8) {
            Move feature;
            Move owner;
            byte state;
            // When the current command has kind 8, the current move is released first: if its
            // owner is in state 2 it is reset only when checkMove rejects the owner, and in state
            // 3 it is always reset.
            if ((state = (owner = (feature = ((GameMenu) CityFileWriter.gameState.currentScreen).script.flagBits.currentMove).owner).state) == 2) {
                if (!CityFileWriter.checkMove(owner)) {
                    CityFileWriter.resetMove(feature);
                }
            } else if (state == 3) {
                CityFileWriter.resetMove(feature);
            }
        }
        // The previous command is dropped before the new one is built, so a code that matches no
        // case (16, or anything above 21) leaves command null and the player assignment below
        // throws.
        action.command = null;
        if (actionCode != 0 && actionCode != 13) {
            ((GameMenu) CityFileWriter.gameState.currentScreen).refresh();
        }
        switch (actionCode) {
            case 0: {
                action.command = new Command(1);
            }
            // Case 0 sets no refresh because the refresh call just above skips codes 0 and 13;
            // every other code refreshes the current screen before its command is built.
            break;
            case 1: {
                action.command = new Command(18);
            }
            break;
            case 2: {
                action.command = new Command(3);
            }
            break;
            case 3: {
                action.command = new Command(4);
            }
            break;
            case 4: {
                action.command = new Command(5);
            }
            break;
            case 5: {
                action.command = new Command(6);
            }
            break;
            case 6: {
                action.command = new Command(16);
            }
            break;
            case 7: {
                action.command = new Command(17);
            }
            break;
            case 8: {
                action.command = new Command(9);
            }
            break;
            case 9: {
                action.command = new Command(10);
            }
            break;
            case 10: {
                action.command = new Command(11);
            }
            break;
            case 11: {
                action.command = new Command(12);
            }
            break;
            case 12: {
                action.command = new Command(7);
            }
            break;
            case 13: {
                action.command = new Command(8);
            }
            break;
            case 14: {
                action.command = new StageConfig();
            }
            break;
            case 15: {
                action.command = new Command(19);
            }
            break;
            case 17: {
                action.command = new Command(13);
            }
            break;
            case 18: {
                action.command = new Command(14);
            }
            break;
            case 19: {
                action.command = new Command(15);
            }
            break;
            case 20: {
                action.command = new Stub();
            }
            break;
            case 21: {
                action.command = new Command(20);
            }
            break;
            default:
                break;
        }
        // Every built command is bound to the current player before start runs, so start can rely
        // on player being set.
        action.command.player = CityFileWriter.getCurrentPlayer();
        action.command.start();
    }

    public static boolean isActionAllowed(byte cmdA, byte cmdB, Move context) {
        boolean allowed = false;
        if (CityFileWriter.canPerform(cmdA, context)) {
            if (cmdA == 4) {
                int energyRequired = getMoveValue(2048, context);
                Buffer2 energyPool = CityFileWriter.getCurrentPlayer().energy;
                // Allowed only when the required value fits in the unused part of the energy pool.
                boolean hasEnoughEnergy = energyRequired <= energyPool.capacity - energyPool.used;
                allowed = hasEnoughEnergy;
            } else if (cmdA == 1) {
                int resourceCost = getMoveValue(CityFileWriter.getResourceCode(cmdB), context);
                boolean hasEnoughResources = resourceCost <= CityFileWriter.getResourceAmount(cmdB, getRegionTable().battle.camp.resources);
                allowed = hasEnoughResources;
            } else {
                if (cmdA == 8) {
                    CommandWalk magicCommands = new CommandWalk(CityFileWriter.getModule().commands);
                    byte magicConfig = (byte) getMoveValue(4096, context);
                    Span op;
                    do {
                        if (!CityFileWriter.hasNext(magicCommands.iterator)) {
                            return false;
                        }
                    } while (!(op = (Span) CityFileWriter.next(magicCommands.iterator)).isUnit() || ((Region) op).typeId != magicConfig);
                    return true;
                }
                if (cmdA == 2) {
                    Battle battle;
                    Bag units = (battle = getRegionTable().battle).camp.units;
                    for (int i = 0; i < units.size; i++) {
                        Region unit;
                        // Any active camp unit for which tryAllSlots succeeds blocks the action.
                        if ((unit = (Region) CityFileWriter.getAt(i, units)).active && tryAllSlots(unit)) {
                            return false;
                        }
                    }
                    int slotIndex = 0;
                    nextSlot:
                    while (slotIndex < 3) {
                        Prototype slot;
                        (slot = battle.lists.walks[(byte) slotIndex]).current = null;
                        slot.position = slot.list.head;
                        do {
                            if (!CityFileWriter.hasNext(slot)) {
                                slotIndex++;
                                continue nextSlot;
                            }
                        } while (CityFileWriter.isIdle((Rect) CityFileWriter.next(slot)));
                        return false;
                    }
                    return true;
                }
            }
        }
        return allowed;
    }

    public static void layoutCards(GameMenu cardEditorDef, int selection) {
        Entity containerA = (Entity) getChild(0, (Entity) cardEditorDef);
        Entity containerB = (Entity) getChild(1, (Entity) cardEditorDef);

        Block slotBlock = getSlotBlock(0, cardEditorDef);
        Element cursorBlock = (Element) getChild(0, containerB);
        Element cursorBlockC;
        Element cursorBlockB = cursorBlockC = (Element) getChild(1, containerB);

        short containerWidth;
        short baseWidth = containerWidth = ((Block) cardEditorDef).width;
        short containerHeight = ((Block) cardEditorDef).height;
        short slotWidth = slotBlock.width;
        short slotHeight = slotBlock.height;
        short slotLeft = slotBlock.y;
        short cursorWidth = ((Block) cursorBlock).width;
        // Arrows are vertically centred on the slot: with slot top 10, slot height 40 and arrow
        // height 20 they sit at 20.
        int cursorCenterLeft = slotLeft + (slotHeight - cursorBlock.height) / 2;
        int contentLeft;
        CityFileWriter.moveTo(
                (short) (contentLeft = (baseWidth - slotWidth) / 2),
                (short) 0,
                containerA
        );
        setNodeValues((short) slotWidth, (short) slotHeight, (Block) containerA);
        cardEditorDef.rightArrow = cursorBlockB;
        cardEditorDef.leftArrow = cursorBlock;
        cardEditorDef.content = containerA;
        setNodeValues((short) containerWidth, (short) containerHeight, (Block) containerB);
        CityFileWriter.moveTo((short) 0, (short) 0, containerB);
        CityFileWriter.moveTo(
                (short) (contentLeft - cursorWidth),
                (short) cursorCenterLeft,
                cursorBlock
        );
        CityFileWriter.moveTo(
                (short) (contentLeft + slotWidth),
                (short) cursorCenterLeft,
                cursorBlockC
        );
        int cardCount = cardEditorDef.itemCount;
        int xOffset = 0;
        for (int index = 0; index < cardCount; ++index) {
            Element upgradeStage;
            (upgradeStage = getSlotBlock(index, cardEditorDef)).attachTo(containerA);
            CityFileWriter.moveTo(
                    (short) xOffset,
                    (short) slotLeft,
                    upgradeStage
            );
            // Slots are placed side by side, each slotWidth further right than the last.
            xOffset += slotWidth;
            if (getElementChild(0, upgradeStage) instanceof Cursor3) {
                Block activeUpgrade;
                CityFileWriter.moveTo(
                        ((Block) (activeUpgrade = (Cursor3) getElementChild(0, upgradeStage))).x,
                        (short) ((slotHeight - activeUpgrade.height) / 2),
                        activeUpgrade
                );
            }
        }

        alignElement(cardEditorDef);
        CityFileWriter.updateMenu(selection, false, cardEditorDef);
    }

    public static void layoutHeader(MenuScreen menuDef) {
        Cell script;
        Element headerPanel = (Element) getCellChild(7, script = menuDef.layout);
        GameMenu headerCardset = (GameMenu) getCellChild(5, script);

        Entity helpIcon = new Entity();
        setNodeValues(
                (short) (((Block) headerPanel).width - (getMargin(menuDef.font) << 2)),
                headerPanel.height,
                (Block) helpIcon
        );

        menuDef.titleLabel.attachTo(menuDef.titleContainer);
        CityFileWriter.moveTo((short) 0, (short) 0, menuDef.titleLabel);

        Transaction elements;
        Cell localContext = (elements = getOrCreateNode(1441836, (short) 11, 0, getBufferB())).cell;

        int fontIndex;
        // The smaller font index 1 is used when the card set has a single row or a single item.
        if (headerCardset.rowCount != 1 && headerCardset.itemCount != 1) {
            fontIndex = 3;
        } else {
            fontIndex = 1;
        }

        Message titleElement = (Message) getCellChild(fontIndex, localContext);
        short titleWidth;
        setNodeValues(titleWidth = (short) measureText(menuDef.titleLabel.text, titleElement), ((Block) menuDef.titleLabel).height, menuDef.titleLabel);
        releaseRef(elements);
        CityFileWriter.setupTicker(menuDef.titleLabel, helpIcon, 40, 2, 1000, menuDef.titleContainer);
        short horizontalOffset = (short) (getMargin(menuDef.font) << 1);
        // The title is centred when it fits within the card set width less four margins; otherwise
        // it stays two margins from the left.
        if (titleWidth < ((Block) headerCardset).width - (getMargin(menuDef.font) << 2)) {
            horizontalOffset = (short) ((((Block) headerCardset).width - titleWidth) / 2);
        }

        CityFileWriter.moveTo(horizontalOffset, (short) 0, menuDef.titleContainer);
        menuDef.titleContainer.attachTo(headerPanel);
        CityFileWriter.invalidate(menuDef.titleContainer);
        releaseSlots(menuDef.titleContainer);
    }

    public static void autoMoveCard(int direction, GameMenu cards) {
        int selectedIndex = -1;
        short[] coordinates = new short[2];
        Block[] cardList = cards.items;

        if (direction == 1) {
            for (int cardCount = 0; cardCount < cards.itemCount; ++cardCount) {
                CityFileWriter.getOffset(coordinates, cardList[cardCount], true, cards.content);
                // Moving forward picks the first focusable card whose offset is past the start;
                // backward picks the last one before it.
                if ((cards.vertical && coordinates[1] > 0 || !cards.vertical && coordinates[0] > 0) && cardList[cardCount].focusable) {
                    selectedIndex = cardCount;
                    break;
                }
            }
        } else {
            for (int cardCount = cards.itemCount - 1; cardCount >= 0; --cardCount) {
                CityFileWriter.getOffset(coordinates, cardList[cardCount], false, cards.content);
                if ((cards.vertical && coordinates[1] < 0 || !cards.vertical && coordinates[0] < 0) && cardList[cardCount].focusable) {
                    selectedIndex = cardCount;
                    break;
                }
            }
        }
        if (selectedIndex >= 0) {
            short scrollOffset = cards.scrollStep;
            // sideLimit is the distance left to scroll in the chosen direction, so no step passes
            // the content edge.
            short sideLimit = (short) (direction < 0 ? CityFileWriter.getScrollPos(cards) : CityFileWriter.getContentLength(cards) - (CityFileWriter.getScrollPos(cards) + getCurrentCost(cards)));
            if (scrollOffset > 0) {
                short actualOffset = (short) ((scrollOffset > sideLimit ? sideLimit : scrollOffset) * direction);
                if (cards.vertical) {
                    setPosition((short) 0, actualOffset, cards.content);
                } else {
                    setPosition(actualOffset, (short) 0, cards.content);
                }
            } else if (cardList[selectedIndex] instanceof Cursor3) {
                short preferredTravel = CityFileWriter.getStep((Cursor3) cardList[selectedIndex]);
                short travel = preferredTravel > sideLimit ? sideLimit : preferredTravel;
                setPosition((short) 0, (short) (direction * travel), cards.content);
            } else {
                CityFileWriter.scrollIntoView(cardList[selectedIndex], direction == 1, cards.content);
            }
            if (cards.mode != 4) {
                CityFileWriter.updateScroll(cards);
            } else {
                releaseSlotsFor(cards);
            }
            CityFileWriter.notifyEvent(cards, -105, 0, cards);
        }
    }

    /**
     * Returns the cached node for the code, building it and its children when it is not cached yet,
     * and adds one reference to it.
     */
    public static Transaction getOrCreateNode(int code, short group, int flags, Config menu) {
        // codeBuffer is shared by all recursive calls; each child call overwrites it, so a code
        // list longer than one entry is read back after its own children have replaced it.
        int childCount = lookupCodes(code, menu.codeBuffer);
        boolean cacheValid = false;
        Transaction entryRef;
        // A found entry counts as cached only when it still holds a cell; an entry whose cell was
        // cleared is rebuilt in place below.
        if ((entryRef = CityFileWriter.findNode(code, menu)) != null) {
            cacheValid = entryRef.cell != null;
        }
        Cell mapping;
        if (!cacheValid) {
            CityState library = menu.library;
            (mapping = new Cell()).library = library;
            // Bits 15 to 29 of the code become the cell id; for code 1441836 that is 1441836 >>>
            // 15 = 44.
            mapping.id = (short) ((code & 0x3fff8000) >>> 15);
            mapping.childCount = childCount;
            mapping.children = new Cell[mapping.childCount];
        } else {
            mapping = entryRef.cell;
        }
        // Children are fetched recursively even when this node was cached, so each child also
        // gains one reference per call; the child array is filled only for a freshly built node.
        for (int i = 0; i < childCount; ++i) {
            Transaction childRef = getOrCreateNode(
                    menu.codeBuffer[i], group, flags, menu
            );
            if (!cacheValid) {
                mapping.children[i] = childRef.cell;
            }
        }
        // A cell that is neither loaded nor active is marked loadState 1 and either queued for
        // later loading when the menu is not preloaded, or loaded at once.
        if (!CityFileWriter.isLoaded(mapping) && !isActiveState(mapping)) {
            boolean deferred = !menu.preloaded;
            // In low-memory mode a collection is requested before a new load is started.
            if (CityFileWriter.lowMemory) {
                Runtime.getRuntime().gc();
            }
            if (deferred) {
                Vector loadQueue = CityFileWriter.gameState.loadQueue;
                mapping.loadState = 1;
                loadQueue.addElement(mapping);
            } else {
                mapping.loadState = 1;
                CityFileWriter.loadCell(mapping);
            }
        }
        if (!cacheValid) {
            // The low 15 bits pick the cache slot, so two codes that share those bits overwrite
            // each other's entry; 1441836 & 0x7fff = 44.
            int hashIndex = code & 0x7fff;
            Transaction cached;
            if ((cached = menu.nodeCache[hashIndex]) == null) {
                cached = new Transaction();
                menu.nodeCache[hashIndex] = cached;
            }
            cached.cell = mapping;
            cached.code = code;
            entryRef = cached;
        }
        // Each call adds one reference, so every call must be paired with a release, as
        // layoutHeader does with releaseRef.
        ++entryRef.refCount;
        return entryRef;
    }

    public static void readState(int section, CityState engine) {
        SaveFile file = engine.saveFiles[0];
        switch (section) {
            case 0: {
                CityState state = getPageA();
                Mode mode;
                if ((mode = getOrCreateNodeMode(0, 0, file)).isOpen) {
                    // Fields are read in the stored order, including ones whose value is thrown
                    // away, so the reader stays aligned with the data.
                    boolean isValid = isNonZero(mode);
                    CityFileWriter.readShort(mode);
                    CityFileWriter.readByte(mode);
                    isNonZero(mode);
                    CityFileWriter.readShort(mode);
                    CityFileWriter.readShort(mode);
                    isNonZero(mode);
                    byte savedMode = CityFileWriter.readByte(mode);
                    readByteFrom(mode);
                    readByteFrom(mode);
                    readByteFrom(mode);
                    SeqState seqState = state.sequence;
                    for (int i = 0; i < 7; ++i) {
                        seqState.flags[i] = isNonZero(mode);
                    }
                    CityState session;
                    (session = ((GameMenu) CityFileWriter.gameState.currentScreen).script.city).enabled = isValid;
                    // A saved invalid flag disables the city session and resets its menu.
                    if (!isValid) {
                        CityFileWriter.reset(session.menu);
                    }
                    state.mode = savedMode;
                    // the options keep it as their view mode
                    CityFileWriter.settings().viewMode = savedMode;
                    return;
                }
                break;
            }

            case 1: {
                Mode mode;
                if ((mode = getOrCreateNodeMode(1, 0, file)).isOpen) {
                    Move base;
                    (base = ((GameMenu) CityFileWriter.gameState.currentScreen).script.flagBits.currentMove).level = CityFileWriter.readByte(mode);
                    for (int i = 0; i < 3; ++i) {
                        base.values[i] = CityFileWriter.readByte(mode);
                        base.unlocked[i] = isNonZero(mode);
                    }
                }
                break;
            }

            case 2: {
                RegionTable regions = ((GameMenu) CityFileWriter.gameState.currentScreen).script.flagBits;
                CityFileWriter.loadRegions(getOrCreateNodeMode(2, 0, file), regions);
                break;
            }

            default:
                break;
        }
    }

    private static void handleEvent(Entity cardSet, ScreenControl cardDef) {
        switch (cardDef.type) {
            case 0:
                prepareEntry(false, cardDef);
                cardDef.owner.register(cardDef);
                cardDef.attachTo(cardSet);
                // Type 0 never equals 3 here, so this branch always takes the standard layout.
                if (cardDef.type != 3) {
                    layoutStandard(cardDef);
                } else {
                    layoutCompact(cardDef);
                }
                break;

            case 1:
                CityFileWriter.addPanel(cardSet, cardDef);
                break;

            case 4:
                // Types 4, 5 and all others differ only in panelTop, 240, 214 and 168, before the
                // panel is added.
                cardDef.panelTop = 240;
                CityFileWriter.addPanel(cardSet, cardDef);
                break;

            case 5:
                cardDef.panelTop = 214;
                CityFileWriter.addPanel(cardSet, cardDef);
                break;

            case 6: {
                Frame mainGrid;
                CityFileWriter.resizeFrame((short) 240, mainGrid = cardDef.frame);
                CityFileWriter.refreshFrame(mainGrid);
                prepareEntry(false, cardDef);
                cardDef.owner.register(cardDef);
                cardDef.attachTo(cardSet);
                if (cardDef.type != 3) {
                    layoutStandard(cardDef);
                } else {
                    layoutCompact(cardDef);
                }
                cardDef.titleArea.attachTo(cardDef.frame);
                cardDef.footer.attachTo(cardDef.frame);
                break;
            }
            default: {
                cardDef.panelTop = 168;
                CityFileWriter.addPanel(cardSet, cardDef);
                cardDef.titleArea.attachTo(cardDef.contentArea);
                fillContent(cardDef);
                finishContent(cardDef);
                CityFileWriter.refreshPanel(cardDef);
                Action pending;
                if (((GameMenu) CityFileWriter.gameState.currentScreen).script.city.enabled
                        && (pending = ((GameMenu) CityFileWriter.gameState.currentScreen).script.flagBits.actionSlot.action).pendingItem != -1) {
                    CityFileWriter.selectItem(pending.pendingItem, ((GameMenu) CityFileWriter.gameState.currentScreen).script.city);
                    // The pending item is applied once and then cleared to -1.
                    pending.pendingItem = -1;
                }
                break;
            }
        }
    }

    /**
     * Writes the child codes of the given node code into the buffer and returns how many were written.
     */
    private static int lookupCodes(int code, int[] arr) {
        // Returns 0 for any code not listed, which makes that node a leaf in getOrCreateNode.
        int size = 0;
        switch (code) {
            case 65538:
                arr[0] = 589842;
                size = 2;
                arr[1] = 98307;
                break;

            case 524304:
            case 557073:
            case 622611:
            case 655380:
            case 688149:
            case 917532:
            case 1179684:
                arr[0] = 1441836;
                arr[1] = 1245222;
                arr[2] = 1277991;
                size = 4;
                arr[3] = 65538;
                break;

            case 589842:
                size = 1;
                arr[0] = 1441836;
                break;

            case 720918:
            case 753687:
            case 786456:
                arr[0] = 1441836;
                arr[1] = 1245222;
                arr[2] = 1277991;
                arr[3] = 65538;
                size = 5;
                arr[4] = 1212453;
                break;

            case 819225:
                arr[0] = 1441836;
                arr[1] = 1245222;
                arr[2] = 1310760;
                arr[3] = 98307;
                arr[4] = 589842;
                arr[5] = 1015839;
                arr[6] = 1048608;
                arr[7] = 1114146;
                arr[8] = 1081377;
                size = 10;
                arr[9] = 131076;
                break;

            case 851994:
            case 1146915:
                arr[0] = 1441836;
                arr[1] = 1245222;
                arr[2] = 1310760;
                arr[3] = 98307;
                size = 5;
                arr[4] = 589842;
                break;

            case 884763:
                arr[0] = 1441836;
                arr[1] = 1212453;
                arr[2] = 589842;
                size = 4;
                arr[3] = 98307;
                break;

            case 950301:
                arr[0] = 1441836;
                arr[1] = 1245222;
                arr[2] = 1310760;
                arr[3] = 98307;
                arr[4] = 589842;
                size = 6;
                arr[5] = 131076;
                break;

            case 1114146:
                arr[0] = 1441836;
                arr[1] = 1245222;
                arr[2] = 1310760;
                arr[3] = 98307;
                arr[4] = 589842;
                size = 6;
                arr[5] = 1048608;
                break;

            case 1245222:
                size = 1;
                arr[0] = 1212453;
                break;

            case 1441836:
                size = 1;
                arr[0] = 229383;
                break;

            default:
                break;
        }

        return size;
    }

    public static void insertEntry(Span cell, SpanGrid grid) {
        int leftMargin = cell.x;
        int topMargin = cell.y;
        int size = cell.getSize();
        // The square the cell covers runs from x - size + 1 to x and from y - size + 1 to y,
        // clamped to columns 56..111 and rows 28..83; for x = 60, size 3 this gives columns
        // 58..60.
        int startX = leftMargin - size + 1;
        startX = Math.max(startX, 56);
        int endX = Math.min(leftMargin, 111);
        int startY = topMargin - size + 1;
        startY = Math.max(startY, 28);
        int endY = Math.min(topMargin, 83);
        for (int x = startX; x <= endX; ++x) {
            for (int y = startY; y <= endY; ++y) {
                Span existingSpan;
                if ((existingSpan = CityFileWriter.findAt(x, y, grid)) != null) {
                    // Static spans found under the new cell are removed by position, others by
                    // unlinking them from the list and removing their table entry at their own
                    // origin.
                    if (existingSpan.isStatic()) {
                        removeAt(x, y, grid);
                        continue;
                    }
                    CityFileWriter.removeFromList(existingSpan, grid.spans);
                    removeFromTable(existingSpan.x, existingSpan.y, grid.index);
                }
            }
        }
        addToList(cell, grid.spans);
        HashTable table;
        // Grow the bucket array and rehash once the load limit is reached.
        if ((table = grid.index).count * 100 / table.capacity >= table.loadFactor) {
            int oldCapacity = table.capacity;
            table.capacity += table.growth;
            Span[] oldBuckets = table.buckets;
            table.buckets = new Span[table.capacity];
            // Every span from the old buckets is chained again by addToTable against the new
            // capacity, since bucket positions change with it.
            for (int i = 0; i < table.buckets.length; ++i) {
                table.buckets[i] = null;
            }
            for (int i = 0; i < oldCapacity; ++i) {
                Span span = oldBuckets[i];
                while (span != null) {
                    // next is read before re-adding because addToTable may overwrite the span's
                    // next link.
                    Span next = span.next;
                    addToTable(span, table);
                    span = next;
                }
            }
        }
        addToTable(cell, table);
        table.count++;
        grid.state.dirty = true;
    }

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
        try {
            input.close();
        } catch (IOException e) {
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
                int offset = reader.position;
                // Bytes are masked with 0xFF before shifting so negative bytes do not spread sign
                // bits, e.g. bytes 0x00 0x00 0x01 0x80 give 384.
                int value = (buffer[offset] & 0xFF) << 24 | (buffer[offset + 1] & 0xFF) << 16 | (buffer[offset + 2] & 0xFF) << 8 | buffer[offset + 3] & 0xFF;
                // Advances past the four bytes just consumed so the next read starts after them.
                reader.position += 4;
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
        GameLogic.gameState.currentScreen.reset();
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
                target = player.task.targetId;
            } else {
                target = player.targetId;
            }
            next.targetId = target;
        }
        player.step = 0;
        GameLogic.setEnabled(true, getBufferA());
        selectItem(player.currentScreen, GameLogic.gameState.currentScreen.currentLayer);
    }

    public static void initPanels(Tool tool) {
        updateMask((Widget) tool);
        ScriptContext context = ((Widget) tool).transaction.context;
        tool.icon = (Bitmap) nextOrIndexed(81, context);
        // Element indices run on consecutively from the starting index; when the player is not
        // displayable both the button run and the slot run shift, the slots by three in total.
        int index = 83;
        if (!GameLogic.isDisplayable(GameLogic.gameState.currentScreen.session.player)) {
            index = 84;
        }
        for (int i = 0; i < tool.count(); i++) {
            tool.buttons[i] = (Element) nextOrIndexed(index++, context);
        }

        if (!GameLogic.isDisplayable(GameLogic.gameState.currentScreen.session.player)) {
            index += 2;
        }
        for (int l = 0; l < tool.countB(); l++) {
            tool.slots[l] = (Element) nextOrIndexed(index++, context);
        }

        tool.layout.apply();
    }

    public static boolean canMoveTo(Cursor2 target) {
        if (6 == target.kind) {
            return isVisibleCell(target.width, target.height, GameLogic.gameState.currentScreen.session.player.map.overlay);
        }
        if (GameLogic.isKindFive(target)) {
            return isOpenCell(target.width, target.height, GameLogic.gameState.currentScreen.session.player.map.ground);
        } else {
            GameMidlet player = GameLogic.gameState.currentScreen.session.player;
            return GameLogic.isBlockedCell(target.width, target.height, target.depth(), player.pointer);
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
                releaseTileInfo(plan.primary[i], GameLogic.gameState.currentScreen.currentLayer);
                plan.primary[i] = null;
                if (hasSecondary) {
                    releaseTileInfo(plan.secondary[i], GameLogic.gameState.currentScreen.currentLayer);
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
        byte kind = (byte) getStatFive(region);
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
                if (pending && !GameLogic.gameState.currentScreen.locked) {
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
        GameMidlet player = GameLogic.gameState.currentScreen.session.player;
        Cursor2 target;
        if (player.pointer == null) {
            target = null;
        } else {
            target = player.pointer;
        }
        byte index = 0;
        if (GameLogic.isTargetEmpty(target)) {
            index = 1;
        } else if (6 == target.kind) {
            index = 5;
        } else if (GameLogic.isTargetActive(target)) {
            index = (byte) (2 + GameLogic.gameState.currentScreen.session.player.settings.difficulty);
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
        Task task = GameLogic.gameState.currentScreen.session.task.next;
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
            return option == 0 ? GameLogic.isPhaseOpen(GameLogic.gameState.currentScreen.session.phase) : true;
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
                player.targetId = getCurrentTask().next.targetId;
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
        Layer ground = GameLogic.gameState.currentScreen.session.player.map.ground;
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
        Slot2 slot = GameLogic.gameState.currentScreen.session.slot;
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

	public static int sumByType(byte queueIndex, byte buffType, ItemBuffer buffer)
	{
		final Queue queue;
		// Any queueIndex other than 0 or 1 uses queue 2.
		if(queueIndex == 0) queue = buffer.queues[0];
		else if(queueIndex == 1) queue = buffer.queues[1];
		else queue = buffer.queues[2];

		final QueueCursor cursor = new QueueCursor(queue);
		int sum = 0;
		while(GameCore.hasMore(cursor.node))
		{
			final Rect item = (Rect) GameCore.loadResource(cursor.node);
			if(item.kind == buffType) sum += item.amount;
		}
		return sum;
	}

	public static void refresh(Refresher refresher)
	{
		getSessionState().progress.marker.flag = 1;
		final Route route = GameCore.getActiveRoute();
		if(route.header != null) removeAt(refresher, route.header.index);
		GameCore.getActiveRoute().entry.phase = 4;
	}

	public static void setPosition(int x, int y, Cursor cursor)
	{
		cursor.x = x;
		cursor.y = y;
		if(cursor.owner != null) updateBounds((Block) cursor.owner.target);
	}

	public static void stop(GameScreen screen)
	{
		final SessionState state = GameCore.gameState.currentScreen.script.state;
		GameCore.setActive(true, screen.controller);
		GameCore.clearEntityView(screen);
		screen.leftPane.animator.setRunning(false);
		state.player.paused = true;
		state.selection.cursor.index = 0;
	}

	public static void closeStream(Mode stream)
	{
		final short mode = stream.mode;
		// Mode 2 does nothing here. Mode 3 goes to finishStream and keeps its buffer and target.
		// Every other mode drops both references.
		if(mode != 2)
		{
			if(mode != 3)
			{
				if(stream.dirty != 0)
				{
					// The checksum of the bytes after the 4-byte header is written at offset 0 and
					// the buffer goes to its record. This happens only when the stream is dirty.
					final int stringIndex = (int) GameCore.readValue(stream.buffer, stream.size - 4);
					stream.position = 0;
					GameCore.writeInt(stringIndex, stream);
					GameCore.writeBytes(stream.name, stream.buffer, stream.size, true);
				}
				stream.buffer = null;
				stream.target = null;
			}
			else finishStream(stream);
		}
	}

	public static Rect createItem(byte itemType, byte activationType, int reqSlot, int reqValue, int reqColor, int rankBonus, ItemBuffer buffer)
	{
		final Rect item;
		switch(itemType)
		{
			case 0:
			item = new PrimaryRect(activationType, reqSlot, reqValue, reqColor, rankBonus);
			break;

			case 1:
			item = new SecondaryRect(activationType, reqSlot, reqValue, reqColor, rankBonus);
			break;

			case 2:
			item = new TertiaryRect(activationType, reqSlot, reqValue, reqColor, rankBonus);
			break;

			default:
			item = null;
			break;
		}
		// An unknown itemType leaves item null, so this line throws NullPointerException. A serial
		// is used up only when an item is actually built.
		item.serial = buffer.nextSerial++;
		return item;
	}

	public static int computeDamage(Status status)
	{
		final int level = GameCore.scoreLevel((byte) 0, GameCore.getLevelData().levels);
		int penalty = 0;
		// The else belongs to the inner if. The penalty can only become 5 when the state is
		// scripted and the record header type is 1.
		if(GameCore.isScripted(GameCore.gameState.currentScreen.script.state))
			if(getRecord().header.type == 1) penalty = 5;
			else penalty = 0;
		// Example: level 40, rate 500, no penalty gives 15 * 40 * 500 / 10000 = 30. With a penalty
		// of 5 the factor becomes 10 and the result is 20. Integer division truncates toward zero.
		return ((15 - penalty) * level * status.rate) / 10000;
	}

	public static void initEffect(int layer, int columns, int verticalGap, int cellSize, ScreenControl control)
	{
		GameCore.bindControl(950301, control);
		control.columns = columns;
		control.rows = -1;
		control.count = cellSize;
		control.layer = createPanel(layer, (short) 11, 0, getLayout());
		control.panelFrame = createPanel( verticalGap, (short) 11, 0, getLayout());
	}

	private static int readCell(Sheet sheet, byte encodedValue, boolean skipExtra, boolean align, Table lookup)
	{
		final short[] table = sheet.values;
		int originX;
		final int boundsIndex = lookupByte(GameCore.codeOf(encodedValue), lookup);
		if(boundsIndex == 255) originX = 0;
		else
		{
			// Each entry takes 8 shorts. Slot 2 or slot 6 gives the base, and slot 4 is an
			// optional addition. A lookup result of 255 means there is no entry.
			final int offset = boundsIndex << 3;
			if(align)
			{
				originX = table[offset + 2];
			}
			else
			{
				originX = table[offset + 6];
			}
			if(!skipExtra)
			{
				originX += table[offset + 4];
			}
		}
		return originX;
	}

	public static void updateSprite(Region region, boolean apply, boolean fill, Battle battle)
	{
		if(apply && fill)
		{
			final DungeonGenerator generator = battle.world.generator;
			GameCore.fillRegion(((Span) region).x, ((Span) region).y, region.size(), true, generator);
		}
		applyDamage(region, apply, battle.world);
		final Cursor2 cursor = battle.world.generator.dungeonListener;
		if(!GameCore.isLocked(cursor))
		{
			cursor.state = 1;
			GameCore.resetTarget(cursor);
		}
	}

	public static Region spawnSprite(int x, int y, byte size, boolean flag, Rect item)
	{
		final Region region = GameCore.makeRegion(size, x, y, item.session);
		GameCore.resetCounter(item.session.selection.cursor);
		markRange(region, item.area);
		for(int i = 0; i <= 1; i++)
			item.offsets[i] -= region.origin[(byte) i];
		return region;
	}

	public static void resetGame(ScreenControl screen)
	{
		screen.focus = null;
		screen.mode = 13;
		final CityState city = GameCore.gameState.currentScreen.script.city;
		syncPage(city);
		syncQueue(city);
		city.page.current = null;
		if(screen.contextRef != null)
		{
			handleAction(screen.contextRef);
			screen.contextRef = null;
		}
		releaseResources(screen);
	}

	public static void setPlayerLoop(boolean loop, Link clip)
	{
		while(clip.state == 3) clip = clip.next;
		GameCore.acquireLock();
		clip.looping = loop;
		// Any exception from setLoopCount is swallowed. The lock is still released because nothing
		// escapes the try.
		if(clip.current != null && clip.current.player != null) try
		{
			// In MMAPI, -1 means loop indefinitely and 1 means play once.
			clip.current.player.setLoopCount(loop ? -1 : 1);
		}
		catch(Exception e)
		{
		}
		releaseLock();
	}

	public static void markTile(int face, int gx, int gy, DungeonGenerator generator)
	{
		final int raw = GameCore.getCellCode(gx, gy, generator);
		if((raw & 0xff00) != 0x2A00 || (raw & 0xff) != face) return;
		GameCore.setCellFlag(gx, gy, false, generator);
		GameCore.setCellState(gx, gy, 1, !isReadyAt(gx, gy, GameCore.gameState.currentScreen.script.state.map.layer), generator);
		generator.dirty = true;
	}

	public static void fillBuffer(Move target)
	{
		final Move move = GameCore.gameState.currentScreen.script.moves.current;
		int i = 0;
		int offset;
		int pinnedIndex;
		while(i < 10)
		{
			offset = i + 17;
			if(isSpecialState(move)) offset += 13;
			pinnedIndex = GameCore.getValueFor(offset, move);
			// The value -127 is stored as 0. Offsets run 17..26, or 30..39 when the move is in its
			// special state.
			if(pinnedIndex == -127) pinnedIndex = 0;
			target.values[i] = pinnedIndex;
			i++;
		}
	}

	public static void syncScore(ScoreLabel label)
	{
		final Status status = GameCore.gameState.currentScreen.script.state.progress.score;
		// The label text is reset only when the value changes, which avoids redundant setText
		// calls.
		int currentScore = status.total - status.spent;
		if(currentScore != label.value)
		{
			label.view.field.setText(GameCore.formatInt(currentScore, true));
			label.value = currentScore;
		}
	}

	public static void clearList(boolean reset, SeqState state)
	{
		final Bag bag;
		for(int i = 0; i < state.cells.size; i++)
		{
			final Cell cell = (Cell) GameCore.getItem(i, state.cells);
			cell.content = null;
			if(reset) cell.state = 1;
		}
		bag = state.cells;
		for(int i = 0; i < bag.size; i++) bag.items[i] = null;
		bag.size = 0;
	}

	public static void linkNodes(ScreenControl control)
	{
		setPosition(((Block) control.entity).x, ((Block) control.entity).y, (Block) control);
		GameCore.moveRange(((Block) control.target).x, ((Block) control.target).y, (Block) control);
	}

	private static void computeOffsets(Task task)
	{
		OffsetTable table = task.offsets;
		final int xOfs = table.values[GameCore.randomInRange(table)];
		table = task.offsets;
		final int yOfs = table.values[GameCore.randomInRange(table)] + table.base;
		task.target.offsetX = (short) xOfs;
		task.target.offsetY = (short) yOfs;
	}

	public static void setAllFlags(boolean f, Pursuit pursuit)
	{
		for(int i = 0; i < pursuit.group.count; i++) ((Block) pursuit.group.blocks[i]).marked = f;
	}

	public static void setVolume(byte ch, int vol, Counter counter)
	{
		// Channel 0 has no upper limit, while other channels are capped at 255. Negative volumes
		// become 0.
		if(vol < 0) vol = 0;
		else if(ch != 0 && vol > 255) vol = 255;
		counter.channels[ch].reset();
		counter.channels[ch].set(vol);
		if(GameCore.isScripted(GameCore.gameState.currentScreen.script.state) && ch == 0) decayStat(ch, counter);
	}

	public static void readBlock(Element element, Block block)
	{
		Object holder = null;
		block.baseX = GameCore.readVarShort(element);
		block.baseY = GameCore.readVarShort(element);
		block.x = GameCore.readVarShort(element);
		block.y = GameCore.readVarShort(element);
		final byte flags;
		block.active = ((flags = GameCore.readByte(element.input)) & 1) != 0;
		block.marked = (flags & 2) != 0;
	}

	public static int scaleValue(int baseValue, int maxValue)
	{
		// Example: base 10, max 100 gives (800 - 40) * 1024 = 778240, and >> 16 yields 11. Because
		// * binds tighter than >>, the shift is applied after the multiply.
		return 1024 * ((maxValue << 3) - (baseValue << 2)) >> 16;
	}

	private static void rebuildEffect(ScreenControl control)
	{
		if(control.anchor != null) GameCore.releaseEntity(control.anchor);
		final Element element = control.source.element;
		element.offset = 0;
		control.entity = (Entity) parseEntity(-1, element);
		if(control.anchor != null) control.anchor.attach(control.entity);
		GameCore.resetLink(control.link);
		control.link.entity = control.entity;
	}

	public static void releaseResources(ScreenControl screen)
	{
		resetFlags(GameCore.getFlagTable());
		// A menu screen holds a control only when one joined it (GameScreen.register).
		if(screen == null) return;
		if(screen.savedBlock != null) restoreBlock(screen.savedBlock, GameCore.gameState.currentScreen.root);
		screen.primaryView.content = null;
		screen.secondaryView.content = null;
		if(screen.anchor != null)
		{
			screen.anchor.attach((Entity) null);
			screen.anchor = null;
		}
		if(screen.ruleSource != null)
		{
			clearCache(screen.rule);
			screen.rule = null;
			screen.ruleSource = null;
		}
	}

	public static void advanceCursor(Cursor2 cursor)
	{
		int rowDelta = 0;
		int colDelta = 0;
		final int spawnRadius = cursor.radius();
		final DungeonGenerator generator = cursor.generator;
		boolean free;
		do
		{
			rowDelta = 0;
			// Scans rows 0..radius-1 in each column before moving to the next column. If no free
			// cell is found, the cursor stays where it is.
			while(!(free = GameCore.isFree(cursor.height + rowDelta, cursor.width + colDelta, spawnRadius, generator)))
			{
				++rowDelta;
				if(rowDelta >= spawnRadius) break;
			}
			if(free) break;
			++colDelta;
		}
		while(colDelta < spawnRadius);
		if(!free) return;
		cursor.height += rowDelta;
		cursor.width += colDelta;
	}

	public static int countVisible(Battle battle)
	{
		int count = 0;
		for(SpanIterator iterator = new SpanIterator(battle.world.sprites); GameCore.hasMore(iterator.node); )
		{
			final Region region;
			final Span span = (Span) GameCore.loadResource(iterator.node);
			if(span.isVisible() && !GameCore.isRemoved((region = (Region) span)) && !region.isHidden()) ++count;
		}
		return count;
	}

	private static void insertIntoBucket(Span span, HashTable table)
	{
		// A negative toIndex result would give a negative bucket index. New spans are appended at
		// the tail, so insertion order is kept within a bucket.
		final int idx = toIndex(span.x, span.y) % table.capacity;
		Span bucket = table.buckets[idx];
		// Clears any old link so a reused span does not drag its former chain into this bucket.
		span.next = null;
		if(bucket == null)
		{
			table.buckets[idx] = span;
			return;
		}
		while(bucket.next != null) bucket = bucket.next;
		bucket.next = span;
	}

	public static int findLocaleIndex()
	{
		final ByteText english = new ByteText(stringToBytes("en"));
		for(int i = 0; i < GameCore.labelNames.length; i++)
			if(sameBytes(substring(0, 2, stringToBytes(GameCore.labelNames[i])), english)) return i;
		return -1;
	}

	public static void layoutRow(int index, RowLayout row)
	{
		// Example: index 9 gives x 37, and the label and value follow at offsets of 4 and 8.
		final short originX = (short) (index * 37 / 9);
		setPosition(originX, ((Block) row.icon).y, row.icon);
		GameCore.placeAt((short) (originX + 4), ((Block) row.label).baseY, row.label);
		setBounds((short) (originX + 4 + 4), (short) 10, row.value);
	}

	public static void propagate(Block block, byte eventId, int intParam, byte mode, NodeGroup group)
	{
		if((mode == 0 || mode == 2) && block != null && group.enabled) GameCore.sendEvent(block, eventId, intParam, block);
		if(mode != 0 && mode != 1) return;
		// Mode 0 or 2 sends to the block itself, and only when the group is enabled. Mode 0 or 1
		// sends to each child. Mode 0 does both.
		for(int i = 0; i < group.children.items.size(); i++) GameCore.sendEvent(block, eventId, intParam, (Block) group.children.items.elementAt(i));
	}

	public static boolean containsPoint(int px, int py, Rect item)
	{
		// The box is half-open: its left and top edges are excluded, its right and bottom edges
		// are included.
		return px > item.right - item.width && px <= item.right && py > item.bottom - item.height && py <= item.bottom;
	}

	public static boolean canFit(GameMenu menu, int thresholdOffset)
	{
		return GameCore.getHighValue(menu) > (short) (GameCore.getWidthOf(menu) - (getCurrentCost(menu) - thresholdOffset));
	}

	public static void silence(GameScreen screen)
	{
		final Scrollable controller = screen.controller;
		if(!controller.owner.screen.active)
		{
			GameCore.setPaused(true, controller.owner.screen);
			GameCore.refreshView(controller.view);
		}
	}

	// The comparisons have no effect; only kind 0 is accepted.
	public static boolean isSupportedMime(byte kind, Link clip)
	{
		if(kind == 1)
		{
			clip.mimeType.equals("audio/x-wav");
			clip.mimeType.equals("audio/midi");
			if(clip.mimeType.equals("audio/amr"))
			{
			}
		}
		else if(kind == 0)
		{
			clip.mimeType.equals("audio/x-wav");
			clip.mimeType.equals("audio/midi");
			clip.mimeType.equals("audio/amr");
			return true;
		}
		return false;
	}

	public static Cell getCellAt(int px, int py, TileGrid grid)
	{
		// Integer division truncates toward zero, so points just left of or above the origin map
		// to cell 0 instead of -1.
		return grid.cells[GameCore.cellIndex((px - grid.originX) / grid.cellSize, (py - grid.originY) / grid.cellSize, grid)];
	}

	public static void appendInt(int value, ByteText text)
	{
		// Digits are written backward from index 14, and index 15 holds a 0 terminator that is not
		// copied. For Integer.MIN_VALUE, -value stays negative, and the % 10 step produces
		// non-digit bytes.
		final byte[] chars = new byte[16];
		boolean negative = false;
		int val = value;
		if(value < 0)
		{
			negative = true;
			val = -value;
		}
		chars[15] = 0;
		int index = 15;
		do
		{
			--index;
			chars[index] = (byte) (48 + val % 10);
			val /= 10;
		}
		while(val != 0);
		if(negative)
		{
			--index;
			chars[index] = 45;
		}
		// The appended length includes the trailing zero byte. For -42 the bytes copied are '-',
		// '4', '2', 0, which is 4 bytes starting at index 11.
		GameCore.appendBytes(chars, index, 16 - index, text);
	}

	public static void resetSlot(Task task)
	{
		if(task.kind == 4)
		{
			task.target = null;
			if(task.city != null)
			{
				drainQueue(task.city);
				task.city = null;
			}
			task.count = 0;
		}
		else
		{
			if(task.city != null)
			{
				drainQueue(task.city);
				task.city = null;
			}
			task.count = 0;
		}
	}

	public static int indexOfType(GameMenu menu, int typeId)
	{
		final int count = menu.count;
		for(int i = 0; i < count; i++)
			if(getSlotBlock(i, menu).type == typeId) return i;
		return -1;
	}

	public static void rebuildView(ScreenControl screen)
	{
		clearScreen(screen);
		if(screen.parentRef != null) clearBlock((Block) screen.menu);
		moveNode(screen.menu);
		final GameMenu menu = screen.menu;
		clearAttachment(screen);
		screen.pursuit = new Pursuit(menu, screen.side);
	}

	public static boolean createPlayer(Link clip)
	{
		// The Throwable catch makes sure releaseLock always runs. A player that fails to realize
		// is closed and cleared, so the return value shows whether creation succeeded.
		GameCore.acquireLock();
		try
		{
			clip.player = Manager.createPlayer(new ByteArrayInputStream(clip.resource.data), clip.mimeType);
			clip.player.realize();
			// the player whose state getSocketState reads
			clip.source = clip.player;
		}
		catch(Throwable t)
		{
			if(clip.player != null) clip.player.close();
			clip.player = null;
		}
		releaseLock();
		boolean created;
		if(clip.player != null) created = true;
		else created = false;
		return created;
	}

	private static void drainQueue(CityState city)
	{
		do
		{
			flushQueue(city.queue);
		}
		while(city.queue.head != null && ((GameScreen) city.queue.head).pending != 0);
	}

	public static void updateCursor(int rowIndex, ActorNode node)
	{
		final Sheet sheet;
		if((sheet = node.sheet) == null) return;
		// Each frame uses 8 shorts in sheet.values, which is why this is >> 3. An empty sheet
		// makes frameCount 0, and the % then throws ArithmeticException.
		final int frameCount = sheet.values.length >> 3;
		// A negative rowIndex gives a negative slot, because Java % keeps the sign of the
		// dividend.
		final int clampedRow = rowIndex % frameCount;
		node.slot = clampedRow;
		short x = GameCore.frameX(clampedRow, sheet);
		short y = frameY(clampedRow, sheet);
		if(node.fixedX) x = node.x;
		if(node.fixedY) y = node.y;
		setBounds(x, y, node);
	}

	public static byte getAdjustedIndex(Tool tool)
	{
		byte col = (byte) tool.index;
		if(tool.index != -1)
		{
			byte offset;
			if(GameCore.isScripted(GameCore.gameState.currentScreen.script.state)) offset = 0;
			else offset = 1;
			col = (byte) (tool.index + offset);
		}
		return col;
	}

	public static void setPaused(boolean f, GameScreen screen)
	{
		GameCore.gameState.currentScreen.script.state.player.paused = false;
		setAllFlags(f, screen.leftPane);
		silence(screen);
	}

	public static void resizeArray(int newCapacity, GameMenu menu)
	{
		menu.capacity = newCapacity;
		final Block[] dest = new Block[menu.capacity];
		final int copyCount;
		// Shrinking truncates and drops blocks past the new capacity. The count is left unchanged
		// even if it now exceeds the capacity.
		if(menu.capacity < menu.count) copyCount = menu.capacity;
		else copyCount = menu.count;
		for(int i = 0; i < copyCount; i++) dest[i] = menu.blocks[i];
		menu.blocks = dest;
	}

	public static void updateSlot(byte channel, int slotIndex, IconSet icons)
	{
		final int originalRow = icons.nodes[slotIndex].slot;
		final int newRowIndex = GameCore.slotFor(channel, GameCore.getLevelData());
		final ActorNode node = icons.nodes[slotIndex];
		setVisible(newRowIndex != -1, node);
		// Visibility is updated first, so a -1 result hides the node without moving it.
		if(newRowIndex == originalRow) return;
		if(newRowIndex == -1) return;
		updateCursor(newRowIndex, icons.nodes[slotIndex]);
	}

	public static void clearCache(Rule rule)
	{
		final DrawContext context;
		final int length = (context = rule.context).layers.length;
		for(int i = 0; i < length; i++) context.layers[i] = null;
		// Nested rules are cleared depth-first, then the chain continues through next by
		// recursion. A very long chain adds stack depth.
		if(context.nested != null)
		{
			clearCache(context.nested);
			context.nested = null;
		}
		context.nested = null;
		context.source = null;
		context.target = null;
		if(rule.next != null) clearCache(rule.next);
	}

	public static void advanceProgress(Rect item, Progress progress)
	{
		int delta = 0;
		switch(progress.mode)
		{
			case 0:
			delta = ((PrimaryRect) item).value;
			break;

			case 1:
			case 2:
			// Modes 1 and 2 read stats[0] and stats[1]. Any other mode adds 0 but still counts as
			// a step.
			delta = item.stats[(byte) (progress.mode - 1)];
			break;
		}
		progress.total += delta;
		++progress.steps;
	}

	public static boolean isChannelType(byte typeId)
	{
		boolean isPrimary = false;
		// Types 5..14 pass except 9. Any other type passes only if GameCore.isSpecialType accepts
		// it.
		if((typeId >= 5 && typeId <= 12) || (typeId >= 13 && typeId <= 14))
		{
			boolean exception = false;
			if(typeId == 9) exception = true;
			isPrimary = !exception;
		}
		if(!isPrimary && !GameCore.isSpecialType(typeId)) return false;
		return true;
	}

	// Maps types 5..14 to 0..9; any other type gives -7.
	private static int mapIndex(byte b)
	{
		switch(b)
		{
			case 5:
			return 6 - 6;

			case 6:
			return 7 - 6;

			case 7:
			return 8 - 6;

			case 8:
			return 9 - 6;

			case 9:
			return 10 - 6;

			case 10:
			return 11 - 6;

			case 11:
			return 12 - 6;

			case 12:
			return 13 - 6;

			case 13:
			return 14 - 6;

			case 14:
			return 15 - 6;

			default:
			return -1 - 6;
		}
	}

	public static short computeOffset(Sheet sheet, RenderTarget target, int index, short origin, short velocity, boolean subtractSize)
	{
		final short[] values = sheet.values;
		// Same 8-short layout: slot 4 is a leading size, slot 6 a width, slot 7 passed to
		// drawFrame.
		final int base = index << 3;
		final short width = values[base + 6];
		short minSize = values[base + 4];
		if(subtractSize) origin -= minSize;
		GameCore.drawFrame(index, target, origin, velocity, width, values[base + 7], false, false, sheet);
		// Returns the end position: leading size plus width plus the origin, after any shift
		// applied above.
		minSize = (short) (minSize + width + origin);
		return minSize;
	}

	public static void moveRange(Block g2, Block g3, int distance)
	{
		// Recursion walks from and to toward each other through next links. It ends only if they
		// meet, so both must be on the same chain with "to" reachable from "from".
		if(g2 == g3) return;
		Block from = g2;
		Block to = g3;
		int remaining = distance;
		// A distance of 0 enters both branches, so each call advances both ends.
		if(distance <= 0)
		{
			GameCore.setSelected(false, from);
			from = from.next;
			++remaining;
			if(from == to) GameCore.setSelected(true, to);
		}
		Block pin = null;
		if(distance >= 0)
		{
			pin = to;
			to = to.next;
			--remaining;
		}
		moveRange(from, to, remaining);
		if(pin != null) GameCore.setSelected(true, pin);
	}

	public static Rect addItem(byte itemType, byte activationType, int reqSlot, int reqValue, int reqColor, int rankBonus, ItemBuffer buffer)
	{
		final Rect item = buffer.add(createItem(itemType, activationType, reqSlot, reqValue, reqColor, rankBonus, buffer), false);
		if(item != null) registerItem(null, item);
		return item;
	}

	public static String decodeString(ByteText text)
	{
		final int length = lengthUntilZero(text.bytes);
		final char[] chars = new char[length];
		int index = 0;
		// Each byte is widened as unsigned to a char, which amounts to a Latin-1 decode up to the
		// first zero byte.
		for(int i = 0; i < length; i++) chars[i] = (char) (text.bytes[index++] & 0xFF);
		return new String(chars);
	}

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
            bits.bits[i] = bits.bits[i] | (1 << i2);
        } else {
            bits.bits[i] = bits.bits[i] & (~(1 << i2));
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
        // the drain walks the chain from head, the top under its other name (Chain.head)
        queue.head = queue.top;
        // a queued screen goes when a drain (-84, -85, -59) takes the screens off for another
        screen.pending = 1;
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

    // called as getSlot(section, 1, file) from writeCityState: the section opened for writing
    // (access 1) from its start; it keeps its length, which the saved file and the loading count on.
    public static Mode getSlot(int index, int access, SaveFile stack) {
        Mode seq = (Mode) stack.blocks[index];
        seq.accessMode = (byte) access;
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
        for (int i = 0; i < CityFileWriter.limit; i++) {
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

    public static void attachHandler(Entity container, Panel panel) {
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

    public static void applyFlag(boolean flag, SaveFile file) {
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
        return (bits.bits[i2] & (1 << i3)) != 0;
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
        return isCellBlocked(n + n2 * 168, dungeonGenerator.tileFlags);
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
        return isFlagSetHelper(n, CityFileWriter.gameState.currentScreen.script.flagPage);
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
        if (!(menu = CityFileWriter.gameState.currentScreen).finished) {
            final Container parent;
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
        return openBuffer(2, 0, cityState.saveFiles[0]);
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

    // called as isSpecialType from configureOutput (the cursor kind) and isPrimaryType (a type id):
    // types 17 to 19 are the special ones, as for a route's tile type above.
    public static boolean isSpecialType(byte type) {
        return type == 18 || type == 17 || type == 19;
    }

    // called as CityFileWriter.isBusy from the key handler with the active route: set while the
    // route is busy (no events are taken then).
    public static boolean isBusy(Route route) {
        return route.busy;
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
        return CityFileWriter.gameState.currentScreen.script.counter;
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
        final TaskList queue;
        (queue = gameScreen.tasks).items[queue.count++] = (Dialog) task;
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
        polyData.maxX = x1;
        polyData.maxY = y1;
        polyData.minX = x2;
        polyData.minY = y2;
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
        if (CityFileWriter.gameState.sharedPage == null) {
            CityFileWriter.gameState.sharedPage = new CityState(11);
        }
        return CityFileWriter.gameState.sharedPage;
    }
    
    // Lowers the calling thread's lock depth and clears its owner slot once it reaches zero
    public static void releaseLock() {
        final int indexOfThread = indexOfThread(Thread.currentThread());
        final int[] counts;
        // The depth is decremented before the test, so a release without a matching acquire drives
        // it below zero and still clears the owner slot.
        if (--(counts = CityFileWriter.lockDepth)[indexOfThread] <= 0) {
            CityFileWriter.tickets[indexOfThread] = 0;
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

    // called as CityFileWriter.isReady from hasLoadedData with a frame's loaded data (Object): a
    // Rule is ready once the parts it names are loaded (CityFileWriter.isReady(Rule)); any other
    // data is ready as soon as it is there.
    public static boolean isReady(Object data) {
        if (data instanceof Rule) {
            return CityFileWriter.isReady((Rule) data);
        }
        return data != null;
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

    // called as lookupState from the control loader (stage 1) with a sheet's context: entry id of
    // the loaded layout (its nodes, labels and texts), as nextOrIndexed reads it.
    public static Object lookupState(int id, ScriptContext context) {
        return nextOrIndexed(id, context);
    }

    // called as handleAction from detachChild with the screen's hint dialog, just before it is
    // detached from the screen: the dialog is closed (its node taken off, marked finished), as
    // GameScreen closes a pending dialog (CityFileWriter.closeDialog) before dismissing it.
    public static void handleAction(Dialog dialog) {
        CityFileWriter.closeDialog(dialog);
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
        // The sound page (kind 11, which sets currentState) has no sequence; the only SeqState is
        // the settings page's (kind 10, getPageA: its mode is saved in section 0).
        CityState page = CityFileWriter.gameState.currentState;
        if (page == null || page.sequence == null) return getPageA().sequence;
        return CityFileWriter.gameState.currentState.sequence;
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
        return CityFileWriter.gameState.options.enabled;
    }
    
    public static void setPackedValue(final short n, final int n2, final CityMidlet simcitydeluxe) {
        // Splits n2 into its high 16 bits and its low 16 bits, e.g. 0x00030002 becomes 3 and 2.
        CityFileWriter.applyPackedValue(n, (short)(n2 >> 16), (short)n2, simcitydeluxe);
    }
    
    // Returns 2 when the thread is not one of the registered ones
    public static int indexOfThread(final Thread thread) {
        int n = 2;
        while (--n >= 0) {
            if (thread == CityFileWriter.workerThreads[n]) {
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
        return CityFileWriter.gameState.currentScreen.script.dungeon;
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
        return CityFileWriter.gameState.currentScreen.script.randomState;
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
        return CityFileWriter.gameState.currentScreen.script.move;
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
        return CityFileWriter.gameState.currentScreen.script.secondaryBuffer;
    }
    
    public static Notifier getActiveNotifier() {
        return CityFileWriter.gameState.currentScreen.script.activeNotifier;
    }
    
    public static CityState getCurrentState() {
        return CityFileWriter.gameState.currentState;
    }
    
    public static CityState getSecondaryState() {
        return CityFileWriter.gameState.currentScreen.script.secondaryState;
    }
    
    public static RegionTable getRegionTable() {
        return CityFileWriter.gameState.currentScreen.script.flagBits;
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

    public static boolean placeTile(Counter beacon, boolean withBorder, DungeonGenerator dungeon) {

        int x = beacon.x;
        int y = beacon.y;
        boolean roofed = beacon.roofed;

        // A tile is placed only at a dead end or on a roofed beacon. In every other case nothing
        // changes.
        if (!Engine.isDeadEnd(x, y, dungeon) && !roofed) {
            return false;
        }

        // This is the row-major index into tileFlags, which assumes a row width of 168.
        int index = x + y * 168;
        int code;
        // Tile types map to codes 0–16. Any unlisted type falls back to 5, the same code as type
        // 129.
        switch (beacon.tileType) {
            case -1:
                code = 16;
                break;
            case 0:
                code = 0;
                break;
            case 28:
                code = 12;
                break;
            case 29:
                code = 13;
                break;
            case 30:
                code = 14;
                break;
            case 31:
                code = 11;
                break;
            case 36:
                code = 3;
                break;
            case 38:
                code = 2;
                break;
            case 40:
                code = 1;
                break;
            case 41:
                code = 4;
                break;
            case 67:
                code = 15;
                break;
            case 68:
                code = 9;
                break;
            case 70:
                code = 7;
                break;
            case 72:
                code = 10;
                break;
            case 73:
                code = 8;
                break;
            case 129:
                code = 5;
                break;
            case 130:
                code = 6;
                break;
            default:
                code = 5;
                break;
        }
        // The high byte chooses the tile family. Roofed beacons use 0x2c00, except code 16 (type
        // -1), which uses 0x2d00; unroofed beacons use 0xa600. For example, a roofed type 28 gives
        // 0x2c00 | 12 = 0x2c0c.
        int tileCode = roofed ?
                (code != 16 ? 0x2c00 : 0x2d00) :
                0xa600;

        Engine.setTileCode((short) (tileCode | code), x, y, dungeon);
        // The flag bit records whether the tile is roofed, and dungeon.lit is set after every
        // successful placement.
        setBit(index, roofed, dungeon.tileFlags);
        dungeon.lit = true;

        // This assumes the current screen is a GameMenu. Any other screen type makes the cast
        // throw.
        Battle battle = ((GameMenu) Engine.gameState.currentScreen).script.controller.battle;

        if (Engine.hasPendingTask(x, y, battle.world)) {
            assignTask(x, y, battle.world);
        }

        updateArea(x, y, true, dungeon);

        // A type -1 beacon still places its tile, but the method reports false for it.
        return beacon.tileType != -1;
    }

    // Finds the entry whose start is at or below the needle; the cached index in slot 7 is tried first.
    public static int lookupCodes(int needle, short[] haystack) {
        // Slot 7 holds the last index returned, or -1 when no cache is set. Slot 0 is the entry
        // count, slot 4 is the left shift applied to each stored start, and entries begin at slot
        // 8.
        if (haystack[7] != -1) {
            // The successor wraps to 0 past the last entry, so nextIndex == 0 means the cached
            // entry is the last one and has no upper bound.
            int nextIndex = haystack[7] < haystack[0] - 1 ? haystack[7] + 1 : 0;

            // A cache hit needs the cached start to be at or below the needle and the next start
            // to be above it, or no next entry to exist.
            if (haystack[haystack[7] + 8] << haystack[4] <= needle &&
                    (nextIndex == 0 || haystack[nextIndex + 8] << haystack[4] > needle)) {
                return haystack[7];
            }

            // On a miss, the entry just after the cache is tried once before falling back to the
            // search. This favours needles that move forward one entry at a time.
            int j = nextIndex;
            nextIndex = j < haystack[0] - 1 ? j + 1 : 0;

            // The empty branch means the neighbour test failed as well, and control falls through
            // to the binary search.
            if (haystack[j + 8] << haystack[4] > needle ||
                    (nextIndex != 0 && haystack[nextIndex + 8] << haystack[4] <= needle)) {
            } else {
                // The neighbour matched, so the cache is moved to it for the next call.
                haystack[7] = (short) j;
                return j;
            }
        }

        // The search starts probing at the middle entry. search holds the highest index known to
        // start below the needle.
        int rangeStart = haystack[0] >> 1;
        int rangeEnd = haystack[0] - 1;
        int search = 0;

        while (rangeEnd != search) {
            int mid = haystack[rangeStart + 8] << haystack[4];

            if (mid < needle) {
                search = rangeStart;
                // The probe moves up by half the remaining span, but always by at least 1 so the
                // loop keeps advancing.
                rangeStart = rangeStart + ((rangeEnd - rangeStart) >> 1 > 0 ? (rangeEnd - rangeStart) >> 1 : 1);
                continue;
            } else if (mid > needle) {
                rangeEnd = rangeStart - 1;
                rangeStart = rangeEnd - ((rangeEnd - search) >> 1);
                continue;
            } else {
                // An exact match on a start value is cached and returned immediately.
                haystack[7] = (short) rangeStart;
                return rangeStart;
            }
        }

        // If every start is above the needle, the cache is cleared. Slot 6 then gives a fallback
        // needle to retry with, unless it is 0 or equal to the current needle, which prevents
        // endless recursion. Without a usable fallback the result is -1.
        if (search == 0 && haystack[8] << haystack[4] > needle) {
            haystack[7] = -1;
            // Recursion ends because a retry with haystack[6] as the needle either finds an entry
            // or meets the haystack[6] == needle guard.
            return haystack[6] != 0 && haystack[6] != needle ? lookupCodes(haystack[6], haystack) : -1;
        } else {
            haystack[7] = (short) search;
            return search;
        }
    }

    public static void updateBounds(Block block) {
        if (!block.visible) {
            return;
        }

        PolyData poly = Engine.canvas;
        short left = block.x;
        short top = block.y;
        short width = block.width;
        short height = block.height;

        // Ancestors are walked through link. If any ancestor is hidden, the block is off screen
        // and no region is marked dirty.
        Container parent = block.parent;

        if (parent == null) {
            if (block == Engine.gameState.currentScreen) {
                addDirtyRegion(left, top, width, height, poly);
            }
        } else {
            short ox = 0;
            short oy = 0;
            Block last = block;

            for (; parent != null; parent = parent.parent) {
                if (!parent.visible) {
                    return;
                }
                last = parent;
                // last is assigned before the offset is taken, so last and parent are the same
                // entity here. Each step therefore adds that entity's own left minus its offsetX.
                ox = (short) (ox + (last.x - parent.offsetX));
                oy = (short) (oy + (last.y - parent.offsetY));
            }

            // A dirty region is added only when the top of the chain is the current screen.
            if (Engine.gameState.currentScreen == last) {
                short rx = (short) (left + ox);
                short ry = (short) (top + oy);
                short ix = (short) (ox + block.parent.offsetX);
                short iy = (short) (oy + block.parent.offsetY);
                int ix2 = ix + block.parent.width;
                int ix3 = rx + width;
                int iy2 = iy + block.parent.height;
                int iy3 = ry + height;

                // The rectangle is clipped to the direct parent's visible area. If the two do not
                // overlap, the width or height passed on can be zero or negative.
                short cx = ix > rx ? ix : rx;
                short cy = iy > ry ? iy : ry;
                int cw = ix2 < ix3 ? ix2 : ix3;
                int ch = iy2 < iy3 ? iy2 : iy3;

                addDirtyRegion(cx, cy, (short) (cw - cx), (short) (ch - cy), poly);
            }
        }
    }

    public static boolean handleEvent(Block block, int kind, int value, GameScreen screen) {
        boolean done = false;

        switch (kind) {
            case -125:
                if (value == 0 && screen.busy) {
                    Engine.setPaused(false, screen);
                    if (block instanceof Element &&
                            ((Element) block).count != 0) {
                        done = true;
                    }
                }
                break;
            case -117:
                // Only the low 4 bits of value are kept as the pending state, and later
                // -118/-115/-116 events are matched against them.
                screen.pendingState = (byte) (value & 0xF);
                boolean assetCondition = false;

                if (block instanceof GameMenu) {
                    short state = ((GameMenu) block).state;
                    short[] paletteIndices = Engine.sectorOffsets;

                    // walk up the chain until reaching entry 3 or the end (-1)
                    while (state != 3 && state != -1) {
                        state = paletteIndices[state];
                    }

                    // Pausing requires three things: the menu chain reaches entry 3, the menu has
                    // at least one child, and the current cost is below the limit.
                    if (state == 3 &&
                            ((GameMenu) block).phase > 0 &&
                            getCurrentCost((GameMenu) block) < Engine.getCostLimit((GameMenu) block)) {
                        assetCondition = true;
                    }
                }

                Engine.setPaused(assetCondition, screen);
                break;
            case -118:
            case -115:
            case -116:
                // An event whose state does not match marks the event as handled, which means
                // Engine.handleEvent is skipped.
                if ((byte) (value & 0xF) == screen.pendingState) {
                    if (kind == -118) {
                        Engine.setPaused(false, screen);
                    } else if (kind == -115) {
                        Engine.setPaused(true, screen);
                    }
                } else {
                    done = true;
                }
                break;
            default:
                break;
        }

        // The engine handler runs only when no case above has already consumed the event.
        if (!done && !Engine.handleEvent(block, kind, value, screen)) {
            return false;
        } else {
            return true;
        }
    }

    public static int measureText(Font font, int len, Message message) {
        if (len == 0) {
            return 0;
        } else {
            Table table = message.table;
            Sheet sheet = message.sheet;
            int width = 0;
            int i = len;
            byte ch;

            // A negative len means the measured length is taken from font.bytes itself.
            if (len < 0) {
                i = textLength(font.bytes);
            }

            if (i > 0) {
                boolean first = true;

                // skip trailing terminators, line breaks and unmapped characters
                while (true) {
                    // Each pass looks at the last character still counted. The loop also stops
                    // once nothing is left, so an all-skipped string has width 0.
                    ch = font.bytes[i + 0 - 1];

                    if (ch != -1 && ch != 10 && lookupByte(ch, table) != 255 || --i <= 0) {
                        break;
                    }
                }

                int k = 1;
                ch = font.bytes[0];

                // Each character before the last adds its cell width plus any kerning for the pair
                // (prev, ch). The pair table is only consulted when header[0] > 3.
                while (i-- > 1) {
                    byte prev = ch;
                    ch = font.bytes[k++];

                    width += readCell(sheet, prev, first, false, table);
                    if (table.header[0] > 3) {
                        int index = Engine.findIndexInTable((short) Engine.toIndex(prev), (short) Engine.toIndex(ch), table);

                        if (index != -1) {
                            width += (short) table.pairs[index][1];
                        }
                    }
                    first = false;
                }

                // The final character is measured separately, with the last flag set to true. When
                // only one character remains, first is still true for it.
                width += readCell(sheet, ch, first, true, table);
            }

            return width;
        }
    }

    public static int lookupState(int condition, Move card) {
        // Three mask/value pairs are checked in order, and the first whose mask contains every bit
        // of condition wins. Special states read keys 11–16; all others read keys 5–10. -127 means
        // no pair matched.
        return isSpecialState(card) ?
                ((Engine.getValueFor(11, card) & condition) == condition ?
                        Engine.getValueFor(12, card) :
                        ((Engine.getValueFor(13, card) & condition) == condition ?
                                Engine.getValueFor(14, card) :
                                ((Engine.getValueFor(15, card) & condition) == condition ?
                                        Engine.getValueFor(16, card) :
                                        -127))) :
                ((Engine.getValueFor(5, card) & condition) == condition ?
                        Engine.getValueFor(6, card) :
                        ((Engine.getValueFor(7, card) & condition) == condition ?
                                Engine.getValueFor(8, card) :
                                ((Engine.getValueFor(9, card) & condition) == condition ?
                                        Engine.getValueFor(10, card) :
                                        -127)));
    }

    private static boolean tryPlaceAt(short x, short y, GameScreen screen) {
        boolean inside = false;

        DungeonGenerator dungeon = getFlagTable();
        Cursor2 cursor2 = dungeon.dungeonListener;

        Block block = screen.canvas.root;

        // A listener direction of 0 cancels placement, so nothing else is checked.
        boolean canceled = cursor2.direction == 0;

        if (!canceled && isInRect(block.left, block.top, block.width, block.height, x, y)) {
            Cursor focus = screen.canvas.focus;
            // focus.right and focus.bottom are treated as 16.16 fixed point, so only their integer
            // parts shift the screen point.
            int scaleX = (focus.right >> 16) + x;
            int scaleY = y + (focus.bottom >> 16);
            int cellX = Engine.scaleFixed(scaleX, scaleY);
            int cellY = scaleValue(scaleX, scaleY);

            if (isInRegion(cellX, cellY, 1, 1) &&
                    hasFlagAt(cellX, cellY, dungeon) &&
                    isInRegion(cellX, cellY, cursor2.getMoveCost(), cursor2.getMoveCost())) {
                Engine.setTarget(cellX, cellY, cursor2);
                inside = true;
            }

            // The timer is reset whenever the point falls inside the root block, even if no target
            // was set.
            Engine.setTimerState(false, false, false, screen);
            return inside;
        } else {
            return false;
        }
    }

    public static void drawClipped(Painter painter, short x, short y, short chunkX, short chunkY, short chunkWidth, short chunkHeight, int anisotropy, PolyData poly) {
        short rx = (short) (x + poly.offsetX);
        short ry = (short) (y + poly.offsetY);

        short cx;
        short cy;
        short cw;
        short ch;

        cx = rx;
        cy = ry;
        cw = chunkWidth;
        ch = chunkHeight;

        // these transforms swap width and height
        boolean cond = (anisotropy & 0x70000) == 327680 ||
                (anisotropy & 0x70000) == 393216 ||
                (anisotropy & 0x70000) == 458752 ||
                (anisotropy & 0x70000) == 262144;

        if (cond) {
            cx = rx;
            cy = ry;
            cw = chunkHeight;
            ch = chunkWidth;
        }

        // Unless poly.done is set, the destination is intersected with the clip rectangle:
        // maxX/maxY act as its origin and minX/minY as its size.
        if (!poly.done) {
            short region = poly.maxX;
            short pageSize = poly.maxY;
            int dataSize = region + poly.minX;
            int dataVolume = rx + cw;
            int bufferSize = pageSize + poly.minY;
            int bufferVolume = ry + ch;

            cx = region > rx ? region : rx;
            cy = pageSize > ry ? pageSize : ry;
            cw = dataSize < dataVolume ? (short) dataSize : (short) dataVolume;
            ch = bufferSize < bufferVolume ? (short) bufferSize : (short) bufferVolume;

            cw = (short) (cw - cx);
            ch = (short) (ch - cy);
        }

        if (cw > 0 && ch > 0) {
            int sx;
            int sy;

            // When the axes are swapped, the amount clipped on screen x moves the source y, and
            // the amount clipped on screen y moves the source x.
            if (cond) {
                sx = chunkX + (cy - ry);
                sy = chunkY + (cx - rx);
            } else {
                sx = chunkX + (cx - rx);
                sy = chunkY + (cy - ry);
            }

            Engine.drawRegionClipped(painter, cx, cy, sx, sy, cw, ch, anisotropy, poly);
        }
    }

    public static void resetNode(Bitmap2 node) {
        ActorNode childNode;
        ActorNode side;

        switch (node.kind) {
            case 1:
                releaseSlots(node);
                node.caption = null;
                break;
            case 2:
                node.caption = null;
                if (node.first != null) {
                    node.first.setMessage(null);
                    node.first.setParent(null);
                }

                if (node.second != null) {
                    node.second.setMessage(null);
                    node.second.setParent(null);
                }

                // Type 2 nodes always have three entries in each row. A null entry would throw
                // here.
                for (int i = 0; i < 3; ++i) {
                    childNode = node.firstRow[i];
                    side = node.secondRow[i];

                    childNode.model = null;
                    detachSlot(childNode.slot, childNode);

                    side.model = null;
                    detachSlot(side.slot, side);
                    childNode.setParent(null);
                    side.setParent(null);
                }

                node.center.model = null;
                detachSlot(node.center.slot, node.center);
                node.center.setParent(null);
                if (node.extra != null) {
                    node.extra.setMessage(null);
                    node.extra.setParent(null);
                }

                // cells are treated as all set or all unset, and cells[0] decides which.
                if (node.cells[0] != null) {
                    for (int i = 0; i < 3; ++i) {
                        node.cells[i].setParent(null);
                        node.cells[i] = null;
                    }
                }

                releaseSlots(node);
                break;
            case 3:
                releaseSlots(node);
                attachHandler((Entity) null, node);
                break;
            default:
                releaseSlots(node);
        }
    }

    public static void updateArea(int x, int y, boolean flag, DungeonGenerator dungeonGenerator) {
        BuildList lists = ((GameMenu) Engine.gameState.currentScreen).script.controller.battle.lists;

        if (flag) {
            Engine.placeBuilding(x, y, true, true, lists);
        } else {
            Rect rect = Engine.findPlaceableRect(x, y, lists);
            if (rect != null) {
                Engine.adjustCount(x, y, false, rect);
            }
        }

        // Clearing a tile also refreshes tiles within 10 cells of it. That neighbourhood is
        // clamped to x 56–111 and y 28–83.
        if (flag) {
            invalidateRegion(x, y, true);
        } else {
            invalidateRegion(x, y, false);

            int startX = x - 10 > 56 ? x - 10 : 56;
            int endX = x + 10 < 111 ? x + 10 : 111;
            int startY = y - 10 > 28 ? y - 10 : 28;
            int endY = y + 10 < 83 ? y + 10 : 83;

            // x and y are reused as loop variables, so their original values are no longer
            // available after this point.
            for (x = startX; x <= endX; ++x) {
                for (y = startY; y <= endY; ++y) {
                    if (Engine.loadResource(Engine.getTileCode(x, y, dungeonGenerator))) {
                        invalidateRegion(x, y, true);
                    }
                }
            }
        }

    }

    public static void alignElement(GameMenu menu) {
        if (menu.phase > 0) {
            Block button = Engine.findActiveButtonIndex(menu);
            Block next = Engine.findActiveButton(menu);
            Entity item = menu.ownerItem;
            short targetX = item.offsetX;
            short targetY = item.offsetY;
            boolean shouldCenter =
                    menu.reversed ?
                            Engine.measureElement(menu) > item.height :
                            computeDeltaCost(menu) > item.width;

            // A looping menu whose content fits is centred. For example, item.width 100 with
            // content spanning 60 gives -(100 - 60) / 2 = -20, assuming button.left is 0.
            if (menu.looping && !shouldCenter) {
                if (menu.reversed) {
                    targetY = (short) (-(item.height + button.top - (short) (next.top + next.height - 1)) / 2);
                } else {
                    targetX = (short) (-(item.width + button.left - (short) (next.left + next.width - 1)) / 2);
                }
            } else if (menu.reversed) {
                targetY = button.top;
            } else {
                targetX = button.left;
            }

            Engine.centerOn(targetX, targetY, item);
        }

        updateCollision(menu);
    }

    public static void updateButton(Element element, byte buttonType, boolean hasSelectedElements, boolean someHovered, Layout expandStateStorage) {
        Entity container = (Entity) nodeAt(0, element);
        ActorNode actor = (ActorNode) nodeAt(2, container);

        // Type 0 always hides the actor. Type 4 also hides it while elements are both selected and
        // hovered.
        if (buttonType == 0 || someHovered && hasSelectedElements && buttonType == 4) {
            setSlotEnabled(false, actor);
        } else {
            int offsetX;
            int offsetY;

            if (buttonType == 3) {
                actor.model = expandStateStorage.pressFrame;
                detachSlot(actor.slot, actor);
                // Press and release frames are drawn 4 px right and 4 px up from the normal
                // position.
                offsetX = 4;
                offsetY = -4;
            } else if (buttonType == 4) {
                actor.model = expandStateStorage.releaseFrame;
                detachSlot(actor.slot, actor);
                offsetX = 4;
                offsetY = -4;
            } else {
                actor.model = expandStateStorage.normalFrame;
                detachSlot(actor.slot, actor);
                offsetX = 0;
                offsetY = 0;
            }

            updateCursor(buttonType == 2 ? 1 : 0, actor);
            Block frame = (Frame) nodeAt(0, container);
            // The actor is right-aligned to the frame's right edge.
            Engine.placeActor((short) (frame.left + frame.width - actor.width + offsetX), (short) (frame.top + offsetY), actor);
            setSlotEnabled(true, actor);
        }
    }

    public static void onAction(GameScreen gameScreen, Block block, int kind, int command) {
        if (block instanceof Element) {
            Element element = (Element) block;

            boolean allowed = element.kind == -1 ||
                    element.kind == -12 ||
                    element.kind == -13 ||
                    element.kind == -2;

            if (allowed && kind == -127) {
                Engine.dispatchEvent(element, 0);
            } else if (element.kind == -8 ||
                    element.kind == -7 ||
                    element.kind == -9 ||
                    element.kind == -10) {
                if (kind == -125 ||
                        kind == -126 ||
                        kind == -122 &&
                                command == 1) {
                    ActorNode actorNode = (ActorNode) nodeAt(0, element);

                    if (element.selected) {
                        if (!element.focused) {
                            updateCursor(0, actorNode);
                        } else {
                            updateCursor(1, actorNode);
                        }
                    } else if (actorNode.model.frames.length >> 3 == 3) {
                        updateCursor(2, actorNode);
                    } else {
                        updateCursor(1, actorNode);
                    }
                }
            } else if (element.kind == -11) {
                Engine.dispatchEvent(element, 1);
            }
        }

        boolean valid =
                hasFlagBits(2, gameScreen) &&
                kind == -127 &&
                command == 1;

        if (valid) {
            Notifier notifier = gameScreen.session;
            if (notifier != null) {
                layoutButtons(block, notifier);
            }
        }
    }

    public static void refreshMask(Tool tool) {
        int n = tool.endIndex();
        int i = tool.startIndex();

        while (i < n) {
            byte idx = (byte) i;
            int slot = tool.counts.values[i];

            for (int j = 0; j < slot; ++j) {
                boolean flag = false;
                if (Engine.hasRecord(((GameMenu) Engine.gameState.currentScreen).script.controller)) {
                    flag = Engine.computeSlotFlag((byte) 1, idx, j, ((GameMenu) Engine.gameState.currentScreen).script.exitCommand);
                }

                // Group 2 slots except the first, and every slot in group 3, are also flagged when
                // the session view handles the action.
                if (idx == 2 && j != 0 || idx == 3) {
                    flag |= handleAction(((GameMenu) Engine.gameState.currentScreen).script.controller.session.view);
                }

                tool.setFlag(idx, j, (byte) (flag ? 1 : 0));
            }

            ++i;
        }

    }

    public static byte classifyPiece(Region piece) {
        RandomState state = getPrimaryTable();
        byte group = piece.cell;

        if (!Engine.matchesPattern(piece.cell, (byte) 3, piece.state)) {
            return 4;
        }

        if (Engine.applyScale(group, 12, false, state) > 0) {
            return 0;
        }

        if (Engine.applyScale(group, 13, false, state) > 0) {
            return 1;
        }

        // Results are checked in order. The first positive result decides the class, and anything
        // that matches none returns 4.
        if (Engine.scoreCandidate(group, mapIndex((byte) 13), true, state) > 0) {
            return 2;
        }

        int index = -1;

        search:
        for (int i = 3; i < 10; ++i) {
            CellList list = state.pending[i];
            int limit = lengthOf(list);

            for (int j = 0; j < limit; ++j) {
                if (list.data[j] == group) {
                    index = i;
                    break search;
                }
            }
        }

        // Only a piece first found in pending list 7 gets class 3.
        return index == 7 ?
                (byte) 3 :
                (byte) 4;
    }

    public static void removeAt(GameMenu menu, int at) {
        Block element = menu.children[at];

        setNodeEnabled(false, element);

        int count = menu.phase;
        short next = element.height;

        // Later children shift down one place and are laid out again at index × height. This
        // assumes every child has the removed element's height.
        for (int index = at; index < count - 1; ++index) {
            menu.children[index] = menu.children[index + 1];
            Engine.setNodeOffset((short) 0, (short) (index * next), menu.children[index]);
        }

        menu.phase = count - 1;
        updateCollision(menu);
    }

    // Members callers use under these names.

    // GameScene's name for nextOrIndexed: its view is a resource context, not a node list.
    public static Object nodeAt(int index, ScriptContext context) {
        return nextOrIndexed(index, context);
    }

    // The objects of a loaded cell are read from the context the load filled.
    public static Object getCellChild(int index, Cell cell) {
        return nextOrIndexed(index, cell.context);
    }

    // The child at the index in the node's list of children (nodeAt).
    public static Block getChild(int index, Container parent) {
        return nodeAt(index, parent);
    }

    public static Block getEntityChild(int index, Container parent) {
        return nodeAt(index, parent);
    }

    public static Block getElementChild(int index, Container parent) {
        return nodeAt(index, parent);
    }

    // The menu's item at the index (getSlotBlock).
    public static Element getItem(int index, GameMenu menu) {
        return getSlotBlock(index, menu);
    }

    // called as GameCore.getItem from clearList with a sequence's cells (a Bag): entry index of
    // the list (CityFileWriter.getAt).
    public static Object getItem(int index, ObjectList list) {
        return CityFileWriter.getAt(index, list);
    }

    public static void removeItem(GameMenu menu, int index) {
        removeAt(menu, index);
    }

    // The byte string as the name of a resource, decoded up to its first zero byte.
    public static String resolvePath(Font name) {
        int length = lengthUntilZero(name.bytes);
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) chars[i] = (char) (name.bytes[i] & 0xFF);
        return new String(chars);
    }

    public static String asString(Font text) {
        if (text == null) return null;
        return resolvePath(text);
    }

    // Reads a whole resource (loadResource).
    public static byte[] openFile(String name) {
        return loadResource(name);
    }

    // Page pageID of the menu screen is a folder when its layout mode is 1 (group mode, set in
    // enter()); icon pages have mode 0. An index outside the pages is no folder.
    public static boolean isFolder(int pageID, MenuScreen screen) {
        PageLayout layout = screen.pageLayout;
        if (pageID < 0 || layout.modes == null || pageID >= layout.count) return false;
        return layout.modes[pageID] == 1;
    }

    // Sets a node's size, marking the old and the new area dirty like setBounds.
    public static void setSize(short width, short height, Block block) {
        updateBounds(block);
        block.width = width;
        block.height = height;
        block.recalculate();
        updateBounds(block);
    }

    public static void setNodeValues(short width, short height, Block block) {
        setSize(width, height, block);
    }

    public static void resize(short width, short height, Block block) {
        setSize(width, height, block);
    }

    public static void resizeBlock(short width, short height, Block block) {
        setSize(width, height, block);
    }

    // A text node takes the new size and lays its text out again in it.
    public static void setTextSize(short width, short height, Cursor3 text) {
        setSize(width, height, text);
        relayout(text);
    }

    public static void resizeText(short width, short height, Cursor3 text) {
        setTextSize(width, height, text);
    }

    // A text node's lines depend on its width and alignment, so a change lays it out again and
    // marks it dirty.
    public static void relayout(Cursor3 text) {
        updateBounds(text);
        text.recalculate();
        updateBounds(text);
    }

    // Position only (setPosition) under the name some callers use.
    public static void setBounds(short x, short y, Block block) {
        setPosition(x, y, block);
    }

    // Marks the node's area dirty (updateBounds), called before and after a change.
    public static void invalidate(Box box) {
        updateBounds(box);
    }

    // Width of the text in the font of the message, the whole text (length -1).
    public static int measureText(Font text, Message message) {
        return measureText(text, -1, message);
    }

    public static int textWidth(Font text, Message message) {
        return measureText(text, -1, message);
    }

    // Number of characters before the first zero byte.
    public static int wordLength(byte[] bytes) {
        return lengthUntilZero(bytes);
    }

    public static int textLength(byte[] bytes) {
        return lengthUntilZero(bytes);
    }

    // Scrolls the menu one step back (false) or forward (true), as the arrow options do.
    public static void collapseSpacing(GameMenu menu, boolean forward) {
        autoMoveCard(forward ? 1 : -1, menu);
    }

    // Whether the element lies inside the menu (containsNode walks its parents).
    public static boolean isHit(Element element, GameMenu menu) {
        return containsNode(element, menu);
    }


    // The cursor follows its target span while one is set.
    public static boolean hasTarget(Cursor2 cursor) {
        return cursor.target != null;
    }

    // Whether a w x h area ending at (x, y) lies in the play region (isInRegion).
    public static boolean isInBounds(int x, int y, int w, int h) {
        return isInRegion(x, y, w, h);
    }

    // Rectangle test with the corner at (left, top): the point lies inside width x height.
    public static boolean contains(short left, short top, short width, short height, int px, int py) {
        return px >= left && px < left + width && py >= top && py < top + height;
    }

    public static boolean isInRect(int x, int y, int w, int h) {
        return isInBounds(x, y, w, h);
    }

    // The node cache that getOrCreateNode fills and releaseRef empties; one per game state.
    public static Config getBufferB() {
        GameMidlet state = CityFileWriter.gameState;
        if (state.nodeCache == null) {
            state.nodeCache = new Config();
            // 32768 slots: getOrCreateNode picks the slot by the low 15 bits of the code.
            state.nodeCache.nodeCache = new Transaction[32768];
            state.nodeCache.library = createLibrary();
            // the screens read a frame's objects as soon as they ask for it (GameScreen.enter):
            // this cache loads at once
            state.nodeCache.preloaded = true;
        }
        return state.nodeCache;
    }

    // The layout library the node cache's cells load from (Cell.library, runScript's context.page):
    // one shared reader that loadInto fills with a cell's script, and its sources, which addSource
    // fills as cells are loaded. The layouts are single class-path files with no index header, so
    // the library's stream is the null stream (kind 2, zeros) and loadHeader leaves it alone.
    public static CityState createLibrary() {
        CityState library = new CityState(0);
        library.reader = new DataSource(0);
        library.stream = new Mode(0);
        library.stream.kind = 2;
        library.stream.type = 2;
        library.sources = new Link[0];
        return library;
    }

    // called as addSource(cell.library, cell.id) from CityFileWriter.loadCell before runScript
    // reads sources[id]: the source of cell id is the class-path file "l/<id>" (the script of the
    // layout code id * 32769); the sources grow to take the id.
    public static void addSource(CityState library, int id) {
        if (id >= library.sources.length) {
            Link[] grown = new Link[id + 1];
            System.arraycopy(library.sources, 0, grown, 0, library.sources.length);
            library.sources = grown;
        }
        if (library.sources[id] == null) {
            Link source = new Link(0);
            source.resource = stringToBytes(new StringBuffer().append("l/").append(id).toString());
            library.sources[id] = source;
        }
    }

    public static Config resourceContext() {
        return getBufferB();
    }

    public static Config getLayout() {
        return getBufferB();
    }

    // Loads (or finds cached) the resource node for the code and adds one reference; MenuScreen
    // reads its layout as the handle's context, as openResource gives it.
    public static Transaction loadResource(int code, short group, int flags, Config cache) {
        return openResource(code, group, flags, cache);
    }

    public static Transaction openResource(int code, short group, int flags, Config cache) {
        Transaction transaction = getOrCreateNode(code, group, flags, cache);
        // the handle's pack, which its callers read, is its layout once that is loaded (as
        // loadFrame gives a screen its own)
        if (transaction.context == null && transaction.cell != null) {
            transaction.setContext(transaction.cell.context);
        }
        return transaction;
    }

    // Drops the reference that loadResource added.
    public static void release(Transaction transaction) {
        releaseRef(transaction);
    }

    public static void releaseBuffer(Transaction transaction) {
        releaseRef(transaction);
    }

    // Visibility of a node (setNodeEnabled).
    public static void setVisible(boolean visible, Block block) {
        setNodeEnabled(visible, block);
    }

    public static void setSlotEnabled(boolean visible, ActorNode node) {
        setNodeEnabled(visible, node);
    }

    // After its model changes, a node shows frame slot of the new model again.
    public static void detachSlot(int slot, ActorNode node) {
        updateCursor(slot, node);
    }

    // The glyph row of an actor node: the state's glyph id is the row index, -1 meaning none yet,
    // which shows row 0.
    public static int lookupGlyph(int glyphId) {
        return glyphId < 0 ? 0 : glyphId;
    }

    // The option element at the index in an option menu (state 4 reads children[i] the same way).
    public static Element getOption(int index, GameMenu menu) {
        return (Element) menu.children[index];
    }

    public static boolean matchesBytes(Font first, Font second) {
        return sameBytes(first, second);
    }

    // The first length bytes from start on (subArray takes offset and length).
    public static Font substring(int start, int end, Font text) {
        return subArray(start, end - start, text);
    }

    public static boolean isTaskActive(Task task) {
        return task.active;
    }

    // The script state of the current screen (line 209 reads its hud the same way).
    public static GameMidlet getMidlet() {
        return CityFileWriter.gameState.currentScreen.script;
    }

    // The player of the current session (the chain isVisibleCell's caller spells out).
    public static GameMidlet getPlayer() {
        return CityFileWriter.gameState.currentScreen.session.player;
    }

    public static int getMenuPhase() {
        return CityFileWriter.gameState.currentScreen.session.phase;
    }

    // The resource context of a node of the cache is shared when another state holds it too.
    public static boolean isShared(ScriptContext context) {
        return CityFileWriter.gameState.contexts.contains(context);
    }

    // The text label of a screen is shown or hidden.
    public static void showLabel(boolean visible, Block label) {
        setNodeEnabled(visible, label);
    }

    // Sets the clip rectangle of the draw state: maxX/maxY hold its origin, minX/minY its size
    // (the fields the painters and GameCanvas clip against).
    public static void drawClipped(short x, short y, short width, short height, PolyData data) {
        data.maxX = x;
        data.maxY = y;
        data.minX = width;
        data.minY = height;
    }

    // Sets the clip rectangle (origin maxX/maxY, size minX/minY); Widget2 sets and restores it.
    public static void setClip(short x, short y, short width, short height, ScreenBuffer buffer) {
        buffer.maxX = x;
        buffer.maxY = y;
        buffer.minX = width;
        buffer.minY = height;
    }

    // Appends the first text to the second, in place.
    public static void concatBytes(Font part, Font text) {
        text.assign(text.concat(part).bytes);
    }

    // The destination takes the source's bytes (like relinkFont, for any byte string).
    public static ByteText copyInto(ByteText source, ByteText destination) {
        destination.bytes = source.bytes;
        destination.chars = source.bytes;
        destination.data = source.bytes;
        return destination;
    }

    // Index of the first byte equal to value before the terminating zero, -1 if none (indexOfByte).
    public static int indexOf(byte value, ByteText text) {
        for (int i = 0, n = wordLength(text.bytes); i < n; i++) {
            if (text.bytes[i] == value) return i;
        }
        return -1;
    }

    // sameBytes for byte strings that are not Fonts (findLocaleIndex compares with a ByteText).
    public static boolean sameBytes(ByteText first, ByteText second) {
        int length = wordLength(second.bytes);
        if (wordLength(first.bytes) != length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (second.bytes[i] != first.bytes[i]) {
                return false;
            }
        }
        return true;
    }

    public static Block childAt(int index, Container parent) {
        return nodeAt(index, parent);
    }

    // Index of cell (x, y) in the 168-wide row-major grids (gridValue reads x + y * 168).
    public static int cellIndex(int x, int y) {
        return x + y * 168;
    }

    // The options of the game state (volume, headless ...).
    public static Options getSettings() {
        return CityFileWriter.getOptions();
    }

    // Ends the section that CityFileWriter.enterCritical started.
    public static void leaveCritical() {
        releaseLock();
    }

    // A frame's y draw offset (field 5 of its 8-short record, frameY).
    public static short frameOffsetY(int index, Sheet sheet) {
        return frameY(index, sheet);
    }

    // One tile of a tiling pass, drawn clipped (drawRegion).
    public static void drawTile(Painter painter, short x, short y, short chunkX, short chunkY, short chunkWidth, short chunkHeight, int anisotropy, PolyData poly) {
        drawRegion(painter, x, y, chunkX, chunkY, chunkWidth, chunkHeight, anisotropy, poly);
    }

    public static short getWidth(Block block) {
        return block.width;
    }

    // The selection marker moves into the item it marks, so it is drawn and scrolled with it.
    public static void attachMarker(Block item, Block marker) {
        updateBounds(marker);
        marker.setParent((Container) item);
        updateBounds(marker);
    }

    // An image holder shows the image at its own size.
    public static void setImage(Image2 image, Actor holder) {
        holder.image = image;
        fitToImage(holder);
    }

    public static void fitToImage(Actor holder) {
        if (holder.image == null || holder.image.image == null) {
            setSize((short) 0, (short) 0, holder);
        } else {
            setSize((short) holder.image.image.getWidth(), (short) holder.image.image.getHeight(), holder);
        }
    }

    // Paging off lends the focus cursor to backRow (its parent is kept in previousParent); paging
    // on gives it back.
    public static void setPaging(boolean paging, MenuScreen screen) {
        Cursor3 cursor = screen.focusCursor;
        if (paging) {
            restoreFocusCursor(screen);
        } else if (cursor != null && cursor.parent != screen.backRow) {
            screen.backRow.previousParent = cursor.parent;
            cursor.setParent(screen.backRow);
        }
    }

    public static void restoreFocusCursor(MenuScreen screen) {
        Cursor3 cursor = screen.focusCursor;
        if (cursor != null && cursor.parent == screen.backRow && screen.backRow.previousParent != null) {
            cursor.setParent(screen.backRow.previousParent);
        }
    }

    // Soft key bindings of a menu: key code -> command (the startup menu maps keys 13 and 14, the
    // soft keys, to 0).
    public static void autoMoveCard(int key, int command, GameMenu menu) {
        menu.keyMap[key] = command;
    }

    // A menu of kind 1 (start-up) or of the default kinds becomes the current screen; the kind-1
    // constructor reads it right after.
    public static void initState(GameMenu menu) {
        CityFileWriter.gameState.setScreen(menu);
    }

    // The bytes of the text up to its first zero byte.
    public static byte[] toBytes(Font text) {
        int length = lengthUntilZero(text.bytes);
        byte[] bytes = new byte[length];
        System.arraycopy(text.bytes, 0, bytes, 0, length);
        return bytes;
    }

    // The length of the image data that follows (Image2.load): an int before the image's counts,
    // so that an image can stand anywhere in a layout, not only at its end.
    public static int getLength(Mode input) {
        return readInt(input);
    }

    // Image2 reads image data from the resource context's stream.
    public static int readBytes(byte[] buffer, int position, int length, ScriptContext context) {
        return CityFileWriter.readFully(buffer, position, length, context.stream);
    }

    // The scroll of a Buffer2 runs from start to end (BaseAction fields).
    public static int getStart(Buffer2 buffer) {
        return buffer.start;
    }

    // called as CityFileWriter.moveTo with a plain node (an upgrade stage's active child): a Box is
    // moved and laid out as CityFileWriter.moveTo(short, short, Box) does; any other node is
    // moved with its old and new areas drawn again.
    public static void moveTo(short x, short y, Block block) {
        if (block instanceof Box) {
            CityFileWriter.moveTo(x, y, (Box) block);
            return;
        }
        updateBounds(block);
        block.x = x;
        block.y = y;
        updateBounds(block);
    }

    // called as CityFileWriter.getLength from layoutButtons with a button node: its absolute y
    // (each ancestor's y added, its scroll offset taken off, up to the root), the twin of
    // getAbsoluteX (the Box version is CityFileWriter.absoluteY).
    public static short getLength(Block block) {
        Container parent = block.parent;
        if (parent == null) {
            return block.y;
        }
        return (short) (block.y + getLength(parent) - parent.offsetY);
    }

    // Bit flags: setBit / isBitSet under the names other callers use.
    public static void setPlane(int index, boolean value, BitArray bits) {
        setBit(index, value, bits);
    }

    public static void addDirtyRegion(int index, boolean value, BitArray bits) {
        setBit(index, value, bits);
    }

    public static boolean isBlocked(int index, BitArray mask) {
        return isBitSet(index, mask);
    }

    public static boolean isCellBlocked(int index, BitArray cells) {
        return isBitSet(index, cells);
    }

    // Places a tile code at (x, y) of the 168-wide dungeon map.
    public static void setColorAt(int tileId, int x, int y, DungeonGenerator map) {
        map.tiles[x + y * 168] = (short) tileId;
    }

    // called as readByteFrom from readState's settings section, where writeCityState wrote three
    // ints (the 30 bytes of the section): an int of the stream, high half first.
    public static int readByteFrom(Mode mode) {
        return CityFileWriter.readShortValue(mode) << 16 | CityFileWriter.readShortValue(mode) & 0xFFFF;
    }

    // An object of a loaded cell (getCellChild).
    public static Object getFrom(int index, Cell cell) {
        return getCellChild(index, cell);
    }

    public static Block elementAt(int index, Container parent) {
        return nodeAt(index, parent);
    }

    public static void releaseResource(Transaction transaction) {
        releaseRef(transaction);
    }

    // The text scroller starts over on the new text: no drag, no carried half step.
    public static void retargetPursuit(Pursuit pursuit, Block label) {
        pursuit.mode = 0;
        pursuit.carry = 0;
        pursuit.held = null;
        pursuit.source = label;
    }

    // Option index of the menu becomes the selected one; with notify the menu is told (-105), as
    // the kind-4 option menus do on a tap.
    public static void activateSlot(int index, boolean select, boolean notify, boolean pressed, GameMenu menu) {
        if (select) {
            menu.selectedIndex = index;
        }
        if (notify) {
            CityFileWriter.postCommand(menu, -105, pressed ? 1 : 0, menu);
        }
    }

    public static void setColor(int red, int green, int blue, DrawSurface surface) {
        surface.graphics.setColor(red, green, blue);
    }

    // The record store name held in the byte string.
    public static String recordName(Font name) {
        return resolvePath(name);
    }

    // A changed menu is marked for redraw and is clean again.
    public static void refreshMenu(GameMenu menu) {
        updateBounds(menu);
        menu.dirty = false;
    }

    // The state of the sound link's player (javax Player states: 200 realized, 300 prefetched,
    // 400 started); 0 without a player. The caller holds the lock.
    public static int getState(Link link) {
        if (link.player == null) return 0;
        return link.player.getState();
    }

    public static int getTarget(Buffer2 buffer) {
        return buffer.end;
    }

    // Sum of the amounts of the zones in queue list (0..2) of the buffer; sumByType without the
    // type filter.
    public static int getTotal(byte list, Buffer buffer) {
        final QueueCursor cursor = new QueueCursor(buffer.queues[list]);
        int sum = 0;
        while (GameCore.hasMore(cursor.node)) {
            final Rect item = (Rect) GameCore.loadResource(cursor.node);
            sum += item.amount;
        }
        return sum;
    }

    // The start-up menu's step 8 and the op-code handlers pass an op code on to dispatchOpcode.
    public static boolean handleEvent(int code, CityState state) {
        return dispatchOpcode(code, state);
    }

    // called as setWrapped from CityFileWriter (a wrapped text takes its new size): setTextSize
    public static void setWrapped(short width, short height, Cursor3 text) {
        setTextSize(width, height, text);
    }

    // The layout's sliding item is shown on the selected block or hidden (setNodeEnabled).
    public static void updateBlock(boolean visible, Block block) {
        setNodeEnabled(visible, block);
    }

    public static void setIndicator(boolean visible, Block indicator) {
        setNodeEnabled(visible, indicator);
    }

    // The page scroll offset (soft keys 11/12 move it by 51).
    public static void setOffset(short offset, CityState page) {
        page.offset = offset;
    }

    // A screen's drag scroller is dropped when the screen is rebuilt or released.
    public static void clearAttachment(GameScreen screen) {
        screen.pursuit = null;
    }

    // called as clearAttachment from rebuildView (ScreenControl): the control drops its drag
    // scroller before a new one is made for its menu.
    public static void clearAttachment(ScreenControl control) {
        control.pursuit = null;
    }

    // called as clearScreen from rebuildView (ScreenControl): the control lets go of its scroller
    // and the area it covered is drawn again before its menu is moved.
    public static void clearScreen(ScreenControl control) {
        clearAttachment(control);
        updateBounds(control);
    }

    // called as restoreBlock from releaseResources (ScreenControl): the block the control took
    // out of the screen goes back under the screen root and is drawn again.
    public static void restoreBlock(Block block, Container root) {
        block.setParent(root);
        updateBounds(block);
    }

    // called as GameCore.cellIndex from getCellAt: index of cell (column x, row y) in the grid,
    // whose cells are stored column by column (rows cells to a column, as TileGrid fills them).
    public static int cellIndex(int x, int y, TileGrid grid) {
        return x * grid.rows + y;
    }

    // called as CityFileWriter.setActive from configureOutput with the screen's exit/cancel command:
    // the command's soft key is enabled or not (CityFileWriter.setFlag).
    public static void setActive(boolean active, SaveFile command) {
        CityFileWriter.setFlag(active, command);
    }

    // called as triggerCommand from the screen key handler (events 5 and 6, the unhandled soft
    // keys): the command's action code goes to the screen state machine, as handleSoftKey does;
    // the code is the one the screen set (setIndex), else the key code of the soft key that
    // the layout binds to the command (loadPair).
    public static void triggerCommand(boolean pressed, SaveFile command) {
        if (!pressed || command == null || command.marker == null) {
            return;
        }
        int code = command.marker.position;
        if (code == 0 && command.element != null) {
            code = command.element.keyCode;
        }
        if (code != 0) {
            CityFileWriter.defaultKey(code);
        }
    }

    // called from GameMenu and MenuScreen after the more-games table
    // is read: the JAD's MG_* properties pick the panels (loadPanelConfig)
    public static void parseMenu(MenuData data) {
        loadPanelConfig(data);
        joinPanels(data);
    }

    // The picked panels as the catalogue screen reads them: its pages (entries, items: an app
    // index, or a panel's with the top bit set), each page's buy and catalogue link (the left and
    // right key's; "NULL" where the JAD has none), each panel's products and their texts (index in
    // the more-games texts, section 12), and the folder buffers (as long as the longest panel).
    private static void joinPanels(MenuData data) {
        data.entries = data.panelIndices == null ? new int[0] : data.panelIndices;
        data.items = data.entries;
        data.primaryActions = data.buyUris == null ? new String[0] : data.buyUris;
        data.secondaryActions = data.catalogUris == null ? new String[0] : data.catalogUris;
        data.groupNames = data.subProductIds;
        data.groupTextIds = new int[data.subProductCodes == null ? 0 : data.subProductCodes.length][];
        for (int p = 0; p < data.groupTextIds.length; p++) {
            data.groupTextIds[p] = new int[data.subProductCodes[p].length];
            for (int i = 0; i < data.groupTextIds[p].length; i++) {
                data.groupTextIds[p][i] = (12 << 16) | (data.subProductCodes[p][i] & 0xFFFF);
            }
        }
        int longest = data.subBuyUris == null ? 0 : data.subBuyUris.length;
        data.groupTexts = new String[longest];
        data.groupImages = new String[longest];
        data.groupLinks = new String[longest];
    }

    // The language in use before the header is read again (parseHeader does not change it); -1
    // while no header is loaded.
    public static int getSavedLanguage() {
        if (CityFileWriter.labelNames == null) {
            return -1;
        }
        return CityFileWriter.currentLang;
    }

    // called as charIndex from CityFileWriter.drawText: the glyph of a decoded character, 255 for
    // none (lookupByte)
    public static int charIndex(byte c, Table table) {
        return lookupByte(c, table);
    }

    // called as drawGlyph from CityFileWriter.drawText: draws glyph index at (x, y) and returns the
    // x after it; the first glyph of a text starts without its leading size (computeOffset)
    public static short drawGlyph(Sheet glyphs, PolyData p, int index, short x, short y, boolean first) {
        return computeOffset(glyphs, p, index, x, y, first);
    }

    // called as findIndex from CityFileWriter's line breaking: the width of character c in the
    // message's font, as measureText adds it up (readCell)
    public static int findIndex(byte c, boolean first, boolean last, Message font) {
        return readCell(font.sheet, c, first, last, font.table);
    }

    // called as writeShort(move.slots[i], file) from writeCityState's move slots, a byte each (the
    // section's 7 bytes, which readState reads back with readByte).
    public static void writeShort(byte value, Mode section) {
        appendByte(value, section);
    }

    // One byte into a save section at its write position, next to the bytes appendByte writes
    // there (writeCityState's flags and shorts).
    public static void writeByte(byte value, SaveBlock block) {
        appendByte(value, (Mode) block);
    }

    // Joins: the callers use these names for members written under another name.

    // called as setRgbShorts from GameCanvas:159
    public static void setRgbShorts(int n, int n2, int n3, PolyData polyData) {
        setColorAt(n, n2, n3, polyData);
    }

    // called as isInPanelRange(x + 1, y) from DungeonGenerator.generate and CityFileWriter's
    // tile reset, beside isSolidAt(x, y + 1): the cell lies off the board, so the board's last
    // column is walled as its last row is.
    public static boolean isInPanelRange(int n, int n2) {
        return !isInRegion(n, n2, 1, 1);
    }

    // called as isReserved from DungeonGenerator:90
    public static boolean isReserved(int n, int n2) {
        return isInRegion(n, n2);
    }

    // called as ensureCapacity from MenuScreen:66, MenuScreen:126
    public static void ensureCapacity(int newCapacity, GameMenu menu) {
        resizeArray(newCapacity, menu);
    }

    // called as hasBits from CityFileWriter:1018, CityFileWriter:1027
    public static boolean hasBits(int n, int n2) {
        return checkBits(n, n2);
    }

    // called as invalidateRegion from ActionProcessor:3033, ActionProcessor:6178
    public static void invalidateRegion(int x, int y, boolean active) {
        refreshArea(x, y, active);
    }

    // called as updateIcon from CityFileWriter:5076, ActionProcessor:479
    // callers pass the GameScreen; updateLabel reads it under Screen's names
    public static void updateIcon(byte state, GameScreen screen) {
        updateLabel(state, new Screen(screen));
    }

    // called as initScreen from CityFileWriter:6362, CityFileWriter:6514
    public static void initScreen(int offset, int count, GameScreen node) {
        initNode(offset, count, node);
    }

    // called as frameY from ActionProcessor:4056, ActionProcessor:6764
    public static short frameY(int n, Sheet sheet) {
        return getLowShort(n, sheet);
    }

    // called as updateMask from ActionProcessor:2919
    public static void updateMask(Tool tool) {
        refreshMask(tool);
    }

    // called as categoryOf from CityFileWriter:3568
    public static byte categoryOf(Region piece) {
        return classifyPiece(piece);
    }

    // called as refreshWidget from CityFileWriter:6277
    public static void refreshWidget(Widget element) {
        refreshIcon(element);
    }

    // called as addToTable from ActionProcessor:2764, ActionProcessor:2769
    public static void addToTable(Span span, HashTable table) {
        insertIntoBucket(span, table);
    }

    // called as newArray from ActionProcessor:3187
    public static Object[] newArray(int n) {
        return newNullArray(n);
    }

    // called as readBytes from CityFileWriter:502, CityFileWriter:674
    public static int readBytes(byte[] buffer, int offset, int length, Cell instance) {
        return readInto(buffer, offset, length, instance);
    }

    // called as finishRelease from ActionProcessor:3416, ActionProcessor:3423
    public static void finishRelease(ScreenControl screen) {
        freeSprite(screen);
    }

    // called as moveNode from ActionProcessor:4007
    public static void moveNode(Block block) {
        reinsertNode(block);
    }

    // called as getChange from CityFileWriter:4662
    public static int getChange(byte n, Counter counter) {
        return getRangeSpanFor(n, counter);
    }

    // called as isActive from Battle:53, BoardRenderer:146
    public static boolean isActive(Handle handle) {
        return isAssigned(handle);
    }

    // called as getRenderState from CityFileWriter:1689, CityFileWriter:4445
    public static Counter getRenderState() {
        return currentCounter();
    }

    // called as isSatisfied from CityFileWriter:2931, CityFileWriter:2940
    public static boolean isSatisfied(byte cmdA, byte cmdB, Move context) {
        return isActionAllowed(cmdA, cmdB, context);
    }

    // called as drawTiles from CityFileWriter:6833
    public static void drawTiles(ScreenBuffer context, Sheet tileTable, int position, int posZ, Layer screenOffset) {
        drawSprite(context, tileTable, position, posZ, screenOffset);
    }

    // called as drawRegionClipped from CityFileWriter:3921, ActionProcessor:6096
    public static void drawRegionClipped(DrawTarget target, short tileWidth, short tileHeight, short verticalOffset, short horizontalOffset, short drawOffsetX, short drawOffsetY, short width, short height, short tileLeft, short tileTop, short tileWidthParam, short tileHeightParam, int mode, PolyData polyData) {
        drawClipped(target, tileWidth, tileHeight, verticalOffset, horizontalOffset, drawOffsetX, drawOffsetY, width, height, tileLeft, tileTop, tileWidthParam, tileHeightParam, mode, polyData);
    }

    // called as drawRegion from CityFileWriter:3918, CityFileWriter:5043
    public static void drawRegion(Painter painter, short x, short y, short chunkX, short chunkY, short chunkWidth, short chunkHeight, int anisotropy, PolyData poly) {
        drawClipped(painter, x, y, chunkX, chunkY, chunkWidth, chunkHeight, anisotropy, poly);
    }

    // called as accumulate from Battle:354, Battle:365
    public static void accumulate(Rect item, Progress progress) {
        advanceProgress(item, progress);
    }

    // called as setValue from Battle:104, Battle:145
    public static void setValue(byte ch, int vol, Counter counter) {
        setVolume(ch, vol, counter);
    }

    // Members the start path and the menus call (MenuScreen, GameMenu, GameScene, ToolBar, Widget2).

    // called as lookupText from MenuScreen: the text of a string id of the loaded string tables. The
    // id packs the table section (high 16 bits, loaded by loadTile when it is not in its slot) and the
    // index of the string in it (low 16 bits); each string runs from its offset to the next one and is
    // decoded as Latin-1. null when the section or the string is missing.
    public static String lookupText(int id) {
        int section = id >>> 16;
        int index = id & 0xFFFF;
        if (CityFileWriter.byteBuffer == null || section >= CityFileWriter.byteBuffer.length) {
            return null;
        }
        int count = CityFileWriter.loadTile(section);
        byte slot = CityFileWriter.byteBuffer[section];
        short[] offsets = CityFileWriter.tileOffsets[slot];
        byte[] data = CityFileWriter.tileData[slot];
        if (offsets == null || data == null || index >= count) {
            return null;
        }
        int start = offsets[index] & 0xFFFF;
        int end = offsets[index + 1] & 0xFFFF;
        char[] chars = new char[end - start];
        for (int i = start; i < end; i++) {
            chars[i - start] = (char) (data[i] & 0xFF);
        }
        return new String(chars);
    }

    // called as finishLoading from MenuScreen: once the pages hold their texts, the cached resource
    // 12 (the more-games texts, loaded by prepare(12)) is let go (clearCachedEntry).
    public static void finishLoading() {
        bindTextSlots();
        clearCachedEntry();
    }

    // The loaded text sections under the names clearCachedEntry drops one by: the slots' offsets
    // and bytes (the same arrays) and each section's slot (a copy, as ints).
    private static void bindTextSlots() {
        CityFileWriter.resources = CityFileWriter.tileOffsets;
        CityFileWriter.resourceData = CityFileWriter.tileData;
        CityFileWriter.resourceIds = new int[CityFileWriter.byteBuffer.length];
        for (int i = 0; i < CityFileWriter.byteBuffer.length; i++) {
            CityFileWriter.resourceIds[i] = CityFileWriter.byteBuffer[i];
        }
    }

    // called as resetMenu from MenuScreen: a list built in code starts over with its itemCount
    // entries (the entries past it are let go), scrolled back to its start and with entry
    // selection selected (-1 or an index outside the list: none).
    public static void resetMenu(GameMenu menu, int selection) {
        if (menu.slots != null && menu.slots.length > menu.itemCount) {
            Block[] kept = new Block[menu.itemCount < 0 ? 0 : menu.itemCount];
            System.arraycopy(menu.slots, 0, kept, 0, kept.length);
            menu.slots = kept;
        }
        CityFileWriter.resetScroll(menu, 0, 0, 1);
        CityFileWriter.selectItem(selection, false, menu);
    }

    // called as forwardEvent from MenuScreen: an opened folder passes the event that opened it on
    // to its first row, as if the row had sent it, so the screen's own handling runs for that row.
    public static boolean forwardEvent(MenuScreen screen, Element row, int event, int value) {
        return screen.handleEvent(row, event, value);
    }

    // called as expandMenu from MenuScreen: the folder's list is shown open (its header, sized just
    // before, becomes visible) and its arrows and layout are brought up to date.
    public static void expandMenu(GameMenu folder) {
        folder.expanded = true;
        if (folder.header != null) {
            setNodeEnabled(true, folder.header);
        }
        updateBounds(folder);
    }

    // called as closeFolder from MenuScreen: the open folder of page index folds up again: its list
    // is hidden and back on its first entry, and the page list pages again.
    public static void closeFolder(int index, MenuScreen screen) {
        GameMenu folder = (GameMenu) getChild(0, getItem(index, screen.host));
        if (folder.expanded) {
            folder.expanded = false;
            if (folder.header != null) {
                setNodeEnabled(false, folder.header);
            }
            CityFileWriter.selectItem(0, false, folder);
            updateBounds(folder);
        }
        setPaging(true, screen);
        CityFileWriter.focusItem(screen.host, index);
    }

    // called as layoutMenu from MenuScreen: the soft-key list of an icon page, filled and selected,
    // gets its arrows and layout (updateBounds(GameMenu)).
    public static void layoutMenu(GameMenu menu) {
        updateBounds(menu);
    }

    // called as notifyToolBar from ToolBar (moved or focused while the first option is on): the
    // slots it marks are worked out again and the bar is redrawn.
    public static void notifyToolBar(ToolBar bar) {
        refreshMask(bar);
        updateBounds(bar);
    }

    // called as postEvent from ToolBar.dismiss: the event code goes to the block, which handles it
    // and passes it up to its parents.
    public static void postEvent(byte code, Block block) {
        if (block != null) {
            block.handleEvent(block, code, 0);
        }
    }

    // The tile width of record n of a sheet (records are 8 shorts, field 6; getHighShort is the
    // height in field 7).
    public static short getTileWidth(int n, Sheet sheet) {
        return sheet.values[(n << 3) + 6];
    }

    // called as registerEntity from Widget2: a frame drawn from a sheet is at least as large as its
    // border tiles (left and right corner widths, top edge and, with more than 3 tiles, bottom edge
    // heights).
    public static void registerEntity(Widget2 frame) {
        Sheet sheet = frame.sheet;
        short width = (short) (getTileWidth(0, sheet) + getTileWidth(2, sheet));
        short height = getHighShort(1, sheet);
        if ((sheet.tileTable.length >> 3) > 3) {
            height += getHighShort(6, sheet);
        }
        if (frame.width < width) {
            frame.width = width;
        }
        if (frame.height < height) {
            frame.height = height;
        }
    }

    // Screens, panels and the save sections (the screen stack, GameScreen's steps, readState).

    // called as getPageA from readState and CityFileWriter's save writer: the settings page of the
    // global state (a CityState of kind 10, whose sequence holds the seven enable flags and whose mode
    // is saved in section 0), made on first use.
    public static CityState getPageA() {
        if (CityFileWriter.gameState.page == null) {
            CityFileWriter.gameState.page = new CityState(10);
        }
        return CityFileWriter.gameState.page;
    }

    // called as getOrCreateNodeMode from readState: section index of a save file, to be read from
    // position start; isOpen tells whether the loaded file held a value for the section.
    public static Mode getOrCreateNodeMode(int section, int start, SaveFile file) {
        Mode mode = file.entries[section];
        mode.position = start;
        return mode;
    }

    // called as getSaveBlock from CityFileWriter.currentSaveBlock: the city section (2) of save
    // file slot (0 or 1) of the root script's two save files.
    public static SaveBlock getSaveBlock(int slot) {
        SaveFile file = CityFileWriter.gameState.currentScreen.script.cityState.saveFiles[slot];
        return file.blocks[2];
    }

    // called as openSaveBlock from CityFileWriter.getContextSaveBlock: the part is opened as a block
    // of the given kind for the given access (1 reading), from its start.
    public static SaveBlock openSaveBlock(int kind, int access, Mode part) {
        part.type = (byte) kind;
        part.accessMode = (byte) access;
        part.position = 0;
        part.isOpen = true;
        return part;
    }

    // called as finishStream from closeStream (mode 3): a stream being written keeps its buffer and
    // target; what was written so far goes to the target and the write position starts over.
    public static void finishStream(Mode stream) {
        if (stream.dirty != 0 && stream.target != null) {
            int length = stream.position < stream.target.length ? stream.position : stream.target.length;
            System.arraycopy(stream.buffer, 0, stream.target, 0, length);
            stream.dirty = 0;
        }
        stream.position = 0;
    }

    // called as restoreBlock from the op codes -85, -84, -39: after the queue was drained the
    // screen (from lookupScreen) is the one put on the state's screen chain.
    public static void restoreBlock(GameScreen screen, CityState state) {
        if (screen != null) {
            addToQueue(screen, state.context);
        }
    }

    // called as resetScreen: the screen lets go of what it loaded (CityFileWriter.resetScreen).
    public static void resetScreen(GameScreen screen) {
        CityFileWriter.resetScreen(screen);
    }

    // called as refreshScreen from CityFileWriter: the whole screen is drawn again.
    public static void refreshScreen(GameScreen screen) {
        CityFileWriter.refreshScreen(screen);
    }

    // called as disposeScreen from CityFileWriter.releaseScreen, the last step: the screen's
    // frame goes back to the cache and its views are dropped.
    public static void disposeScreen(GameScreen screen) {
        if (screen.frame != null) {
            releaseRef((Transaction) screen.frame);
            screen.frame = null;
        }
        if (screen.auxFrame != null) {
            releaseRef((Transaction) screen.auxFrame);
            screen.auxFrame = null;
        }
        screen.view = null;
        screen.sceneView = null;
    }

    // called as endState from CityFileWriter.applyLoadState: the screen leaves its loading step
    // (no state pending, not busy) and is drawn again.
    public static void endState(GameScreen screen) {
        screen.busy = false;
        screen.pendingState = -1;
        refreshScreen(screen);
    }

    // called as clearScreen from rebuildView: the screen's scene is taken down before it is rebuilt
    // (its drag scroller dropped, its root detached and redrawn).
    public static void clearScreen(GameScreen screen) {
        clearAttachment(screen);
        if (screen.rootNode != null) {
            updateBounds(screen.rootNode);
            screen.rootNode.setParent((Container) null);
        }
    }

    // called as clearBlock from rebuildView: the block leaves its parent (the area it covered is
    // drawn again).
    public static void clearBlock(Block block) {
        updateBounds(block);
        block.setParent((Container) null);
    }

    // called as clearScreen from CityFileWriter.addPanel: the panel's pages are hidden (or shown)
    // before it is attached to its owner screen.
    public static void clearScreen(boolean visible, ScreenControl panel) {
        setNodeEnabled(visible, panel);
        if (panel.primary != null) {
            setNodeEnabled(visible, panel.primary);
        }
        if (panel.secondary != null) {
            setNodeEnabled(visible, panel.secondary);
        }
    }

    // called as prepareScreen from CityFileWriter.addPanel (panels other than mode 3): the panel is
    // shown with its primary menu back on its first entry.
    public static void prepareScreen(ScreenControl panel) {
        clearScreen(true, panel);
        if (panel.primary != null) {
            CityFileWriter.selectItem(0, true, panel.primary);
        }
        updateBounds(panel);
    }

    // called as finishScreen from CityFileWriter.addPanel (mode 3, the two-menu panel): shown with
    // both menus on their first entries, the focus on the primary one.
    public static void finishScreen(ScreenControl panel) {
        clearScreen(true, panel);
        if (panel.secondary != null) {
            CityFileWriter.selectItem(0, false, panel.secondary);
        }
        if (panel.primary != null) {
            CityFileWriter.selectItem(0, true, panel.primary);
        }
        updateBounds(panel);
    }

    // called as prepareScreen from GameScene.runState: once both lists are filled, the scene is
    // shown from its start (a scroller of an earlier run is dropped) and drawn again.
    public static void prepareScreen(GameScene scene) {
        clearAttachment(scene);
        refreshScreen(scene);
    }

    // The city game: the battle of the zones (Battle, Rect) and the tutorial task.

    // The battle of the root script's controller.
    private static Battle currentBattle() {
        return CityFileWriter.gameState.currentScreen.script.controller.battle;
    }

    // called as getSupplyTable from Battle: the table of the battle's world, whose slot 0 holds the
    // ally force (Battle stores its summed strength there) and slot 1 the supply level from 0 to 255
    // (the morale Battle stores).
    public static Table getSupplyTable() {
        return currentBattle().world.table;
    }

    // called as setValue(byte, int, Table) from Battle: slot of a world table (a gauge of it) takes
    // the value.
    public static void setValue(byte slot, int value, Table table) {
        Gauge gauge = table.gauges[slot];
        gauge.reset();
        gauge.set(value);
    }

    // called as isActive(Rect) from Battle.recalculate: the zone is to be removed this time: it
    // holds nothing any more and has stood idle for a turn already.
    public static boolean isActive(Rect zone) {
        return zone.amount <= 0 && zone.idleTurns > 0;
    }

    // called as accumulate(Rect, AverageGauge) from Battle: an averaging gauge adds the zone's value
    // for its side (0 the zone's value, 1 and 2 its first or second statistic) and counts it, as
    // advanceProgress does for a route's progress.
    public static void accumulate(Rect zone, AverageGauge gauge) {
        int delta = 0;
        switch (gauge.side) {
            case 0:
                delta = zone.value;
                break;
            case 1:
            case 2:
                delta = zone.stats[gauge.side - 1];
                break;
        }
        gauge.total += delta;
        ++gauge.count;
    }

    // called as getCurrentTask from the tutorial steps: the task the session is running (its next
    // is the one queued after it).
    public static Task getCurrentTask() {
        return CityFileWriter.gameState.currentScreen.session.task;
    }

    // called as hasFlag from Battle: the flag bits (masks 4, 8 ...) are set in the task's variant
    // (mask 4: the task lets the battle pick a focus); status and state are its states.
    public static boolean hasFlag(byte flag, Task task) {
        return (task.variant & flag) == flag;
    }

    // called as getWeight from Battle: how full a zone is, in percent of what it can hold
    // (area() cells of multiplier units each).
    public static int getWeight(Rect zone) {
        int capacity = zone.area() * zone.multiplier;
        if (capacity <= 0) {
            return 0;
        }
        return zone.amount * 100 / capacity;
    }

    // called as getArea from the zone list sums: the cells a zone covers.
    public static int getArea(Rect zone) {
        return zone.area();
    }

    // called as applyDamage from Battle and Rect.apply: power is spent against the board of the
    // side around (x, y) (the 56 x 56 board covers x 56..111, y 28..83): the cell there first,
    // then rings of cells around it up to 3 cells away, each taking what it holds. What is not
    // used up is returned. A negative power puts that force on the cell (x, y) instead.
    public static int applyDamage(byte side, int x, int y, int power, Boardgame board) {
        int[] cells = board.cells;
        if (power < 0) {
            if (x >= 56 && x < 112 && y >= 28 && y < 84) {
                cells[(y - 28) * 56 + (x - 56)] -= power;
            }
            return 0;
        }
        int remaining = power;
        for (int radius = 0; radius <= 3 && remaining > 0; radius++) {
            for (int dy = -radius; dy <= radius && remaining > 0; dy++) {
                for (int dx = -radius; dx <= radius && remaining > 0; dx++) {
                    if (Math.abs(dx) != radius && Math.abs(dy) != radius) {
                        continue;
                    }
                    int cx = x + dx;
                    int cy = y + dy;
                    if (cx < 56 || cx >= 112 || cy < 28 || cy >= 84) {
                        continue;
                    }
                    int index = (cy - 28) * 56 + (cx - 56);
                    if (cells[index] > 0) {
                        int taken = cells[index] < remaining ? cells[index] : remaining;
                        cells[index] -= taken;
                        remaining -= taken;
                    }
                }
            }
        }
        return remaining;
    }

    // called as unlink from Battle, before a spent zone is disposed and its node removed: the zone
    // leaves the buffer's table of zones (values) and is emptied.
    public static void unlink(Rect zone, Buffer lists) {
        Rect[] zones = lists.values;
        for (int i = 0; zones != null && i < zones.length; i++) {
            if (zones[i] == zone) {
                zones[i] = null;
            }
        }
        zone.reset();
        zone.amount = 0;
        zone.dirty = true;
    }

    // called as isTracked from Battle: a gauge type that is not an average is recomputed when it is
    // a channel type (isChannelType: 5 to 14 but 9, or a special type).
    public static boolean isTracked(byte type) {
        return isChannelType(type);
    }

    // called as getLoss from Battle: how far a region in deficit is below zero for the team.
    public static int getLoss(byte team, Region region) {
        int balance = region.balance[team];
        return balance < 0 ? -balance : 0;
    }

    // Nodes, frames and panels of the city screens.

    // called as updateContainer from moveBy: a container whose scroll offset changed is drawn again.
    public static void updateContainer(Container container) {
        updateBounds(container);
    }

    // called as updateFrameX from applyOffset: the frame's content scrolls to offset along the
    // frame's axis (offsetY for a vertical frame, offsetX otherwise; getLeft reads it back).
    public static void updateFrameX(short offset, Frame frame) {
        updateBounds(frame);
        if (frame.vertical) {
            frame.content.offsetY = offset;
        } else {
            frame.content.offsetX = offset;
        }
        updateBounds(frame);
    }

    // called as updateCollision from applyOffset: a frame moved along its axis is laid out again
    // and drawn.
    public static void updateCollision(Frame frame) {
        frame.recalculate();
        updateBounds((Block) frame);
    }

    // called as updateCollision after a menu's entries changed (an entry removed, one centred): its
    // arrows and layout are brought up to date (updateBounds(GameMenu)).
    public static void updateCollision(GameMenu menu) {
        updateBounds(menu);
    }

    // called as layoutCoord from CityFileWriter.frameCoord (the frames that are not vertical): the
    // room between the right end of the frame's content and the frame's right edge, negative when
    // the content runs past it (computeFrameCost is the vertical one).
    public static short layoutCoord(Frame frame) {
        Container content = frame.content;
        return (short) (getAbsoluteX(frame) + frame.width - (getAbsoluteX(content) + content.width));
    }

    // called as moveItem from setEnabled: a sliding item set above its place (offsetY -350) comes
    // into view at its place (the area it left and the one it takes are drawn again); time is the
    // screen's clock at the start.
    public static void moveItem(Item item, int time) {
        updateBounds(item);
        item.shown = true;
        item.offsetY = 0;
        updateBounds(item);
    }

    // called as resetItem from setEnabled: a disabled sliding item goes back to its place at once.
    public static void resetItem(Item item, int time) {
        updateBounds(item);
        item.offsetY = 0;
        updateBounds(item);
    }

    // called as moveFrame from placeFrame: the frame, aligned (1 wide, 2 narrow), is laid out at
    // its alignment and drawn again.
    public static void moveFrame(Frame frame, int time) {
        frame.recalculate();
        updateBounds((Block) frame);
    }

    // called as updateState from CityFileWriter (keys -12/-13 on an open folder list): the list
    // scrolls with the key, so its arrows and layout follow.
    public static void updateState(GameMenu menu) {
        updateBounds(menu);
    }

    // called as triggerCommand from processKeyEvent (events 5 and 6, the two soft keys): a press
    // runs the screen's command (its mode goes to the screen); a release does nothing more.
    public static void triggerCommand(boolean pressed, Command command) {
        if (pressed && command != null) {
            command.resetMode();
        }
    }

    // called as layoutLabel: the label takes the place and width of its anchor; its lines are
    // broken again for that width.
    public static void layoutLabel(Block anchor, Label label) {
        setPosition(anchor.x, anchor.y, label);
        label.maxWidth = anchor.width;
        label.measured = false;
        setSize(anchor.width, label.height, label);
    }

    // called as detach from CityFileWriter.resetBuildingView: the block leaves its parent.
    public static void detach(Block block) {
        clearBlock(block);
    }

    // called as drawAllTriples from CityFileWriter.arrangeSlots: the three slot nodes of the panel
    // are hidden before the used ones are shown again (disableNodes).
    public static void drawAllTriples(Bitmap2 panel) {
        disableNodes(panel);
    }

    // called as updateLevel from CityFileWriter.arrangeSlots: slot's level picture shows level
    // (the frame of its secondary node; a kind below 0 hides it).
    public static void updateLevel(byte kind, int level, int slot, Bitmap2 panel) {
        if (panel.secondaryNodes == null || panel.secondaryNodes[slot] == null) {
            return;
        }
        ActorNode node = panel.secondaryNodes[slot];
        setNodeEnabled(kind >= 0, node);
        if (kind >= 0) {
            updateCursor(level, node);
        }
    }

    // called as elapsedSince from CityFileWriter.remainingTime: the time since the widget's
    // countdown started.
    public static int elapsedSince(int now, Widget widget) {
        return now - widget.startTime;
    }

    // called as applySettings from CityFileWriter.setBusyFlag: while the game is in the background
    // (headless) its music is stopped and the option timers are held.
    public static void applySettings(Options options) {
        if (options.headless && options.player != null && options.player.player != null) {
            try {
                options.player.player.stop();
            } catch (Exception e) {
            }
            options.player.playing = false;
        }
        options.timer.running = !options.headless;
        options.scroll.running = !options.headless;
    }

    // called as readEntry from CityFileWriter's loader (type 76): a colour table holds the three
    // colour components read right after.
    public static void readEntry(ScriptContext context, ColorTable table) {
        table.colors = new short[3];
    }

    // called as processCommand at the end of the map edge drawing: the clip of the draw state is
    // set on the graphics again (the sprites drew with their own clips).
    public static void processCommand(PolyData data) {
        if (data.graphics != null) {
            data.graphics.setClip(data.maxX, data.maxY, data.minX, data.minY);
        }
    }

    // called as fillStore from CityFileWriter.populateGroup: the group's entry takes the bytes of the
    // panel's source text.
    public static void fillStore(StoreInfo source, StoreInfo entry) {
        copyInto(source, entry);
    }

    // called as bindValue from CityFileWriter (a link stopped): the link keeps the value it was set
    // to and is no longer waiting.
    public static void bindValue(int value, Link link) {
        link.value = value;
        link.pending = false;
    }

    // called as attachMixer from CityFileWriter: the channel follows the world clock's speed.
    public static void attachMixer(Mixer channel, GameClock clock) {
        channel.rate = clock.speed;
    }

    // called as statOf from CityFileWriter.isNotSpecial: the actor's value at index
    // (CityFileWriter.getValueFor; -127 marks a special one).
    public static int statOf(int index, Actor actor) {
        return CityFileWriter.getValueFor(index, actor);
    }

    // The city map: routes, cells, statistics and tile codes.

    // called as getStats from updateCellIcon: the city statistics of the root script, made on
    // first use.
    public static Stats getStats() {
        GameMidlet script = CityFileWriter.gameState.currentScreen.script;
        if (script.stats == null) {
            script.stats = new Stats();
        }
        return script.stats;
    }

    // called as getStatDelta from decayStat: how far the stat's value has moved from the count
    // stored for it.
    public static int getStatDelta(byte index, Stats stats) {
        return stats.entries[index].value - stats.counts[index];
    }

    // called as getCellByIndex from incrementCounter: the cell of the map grid at (col, row), whose
    // cells run 168 a row (cellIndex, as CityFileWriter.gridValue reads them).
    public static MapCell getCellByIndex(int col, int row, Grid grid) {
        return grid.cells[cellIndex(col, row)];
    }

    // called as setIcon from updateCellIcon: the icon (0 none, 3 a high statistic ...) the cell
    // shows; the cell is drawn again when it changes.
    public static void setIcon(int icon, Cell cell) {
        if (cell.state != (byte) icon) {
            cell.state = (byte) icon;
            cell.mode = 3;
        }
    }

    // called as transformCode from CityFileWriter's route variants: the direction bits of a path
    // code (1 and 2 one axis, 16 and 32 the other) are mirrored and turned like the variant does
    // it: bit 4 swaps the two axes, bit 1 swaps 16 and 32, bit 2 swaps 1 and 2. Other bits stay.
    public static short transformCode(short code, byte variant) {
        boolean a = (code & 1) != 0;
        boolean b = (code & 2) != 0;
        boolean c = (code & 16) != 0;
        boolean d = (code & 32) != 0;
        boolean t;
        if ((variant & 4) != 0) {
            t = a; a = c; c = t;
            t = b; b = d; d = t;
        }
        if ((variant & 1) != 0) {
            t = c; c = d; d = t;
        }
        if ((variant & 2) != 0) {
            t = a; a = b; b = t;
        }
        int result = code & ~(1 | 2 | 16 | 32);
        if (a) result |= 1;
        if (b) result |= 2;
        if (c) result |= 16;
        if (d) result |= 32;
        return (short) result;
    }

    // called as isActiveRoute: the route exists and runs.
    public static boolean isActiveRoute(Route route) {
        return route != null && route.active;
    }

    // called as isEmptyRoute: no route, or one that has taken no step yet.
    public static boolean isEmptyRoute(Route route) {
        return route == null || route.progress == null || route.progress.steps == 0;
    }

    // called as isRouteBlocked from processKeyEvent: a route that is no longer valid takes no
    // input.
    public static boolean isRouteBlocked(Route route) {
        return !route.valid;
    }

    // called as isIdle: the cursor neither moves nor waits.
    public static boolean isIdle(Cursor2 cursor) {
        return cursor.state == 0 && cursor.delay == 0;
    }

    // called as currentTileSet from CityFileWriter's region packing: the tile set of the root script.
    public static TileSet currentTileSet() {
        return CityFileWriter.gameState.currentScreen.script.tiles;
    }

    // Tasks of the city screen, the sound nodes and the node cache.

    // called as setMode from processKeyEvent and processTaskEvent: the task takes phase (0
    // cancelled, 1 accepted, 3 running or done) and is switched on or off; a running task that is
    // switched off starts closing (stage 4), where its phase picks the icon it leaves.
    public static void setMode(boolean active, int phase, Task task) {
        task.phase = phase;
        task.active = active;
        if (!active && task.stage == 3) {
            task.stage = 4;
        }
    }

    // called as handleList from dispatchAction (2 and 3): the pending dialog is closed as accepted
    // before its state is applied to the screen.
    public static void handleList(Dialog dialog) {
        if (dialog != null && dialog.stage == 3) {
            setMode(false, 1, dialog);
        }
    }

    // called as updateAllIcons from dispatchAction: the icons of the screen's tasks are drawn again.
    public static void updateAllIcons(GameScreen screen) {
        TaskList tasks = screen.actions;
        for (int t = 0; t < tasks.count; t++) {
            Task task = tasks.items[t];
            if (task != null && task.icon != null) {
                updateBounds(task.icon);
            }
        }
    }

    // called as tryEnterMode from dispatchAction: unless the screen is busy, it switches to the mode
    // on its next step (pendingState).
    public static void tryEnterMode(byte mode, GameScreen screen) {
        if (!screen.busy) {
            screen.pendingState = mode;
        }
    }

    // called as getCurrentPage from dispatchAction (10): the page of the chapter being shown.
    public static short getCurrentPage() {
        return (short) CityFileWriter.gameState.currentScreen.script.chapter.index;
    }

    // called as getPhase and getSessionState: the session state of the root script.
    public static SessionState getPhase() {
        return CityFileWriter.gameState.currentScreen.script.state;
    }

    public static SessionState getSessionState() {
        return getPhase();
    }

    // called as getNodeState from attachNode: the state of the player a sound node holds (javax
    // Player: 300 prefetched, which keeps it loaded), 0 for none.
    public static int getNodeState(Node node) {
        if (node.value instanceof Link) {
            return getState((Link) node.value);
        }
        return 0;
    }

    // called as loadNode from attachNode: a sound node without data reads the resource its link
    // names.
    public static void loadNode(Node node) {
        if (node.value instanceof Link && ((Link) node.value).resource != null) {
            node.data = loadResource(resolvePath(((Link) node.value).resource));
        }
    }

    // called as placeNode from attachNode: the owner plays its newly attached child from position
    // on its next update.
    public static void placeNode(int position, Node owner) {
        owner.progress = position;
        owner.pending = true;
    }

    // called as countEntries from releaseRef: the codes of the resources a frame depends on go to
    // out and their count is returned - the children getOrCreateNode took a reference on
    // (lookupCodes), which releaseRef lets go in turn.
    public static int countEntries(int key, int[] out) {
        return lookupCodes(key, out);
    }

    // Panels (ScreenControl), cards and the start of a game.

    // called as loadSheet: the layout resource id is loaded into the cache (getOrCreateNode) and its
    // first object, the sheet, is returned; the frame stays held like any getOrCreateNode result.
    public static Sheet loadSheet(int id, short group, int flags, Config cache) {
        // the sheet keeps the context it was loaded from (SpriteSheet.context, which
        // nothing set; stage 1 of processTaskEvent reads the layout's nodes through it)
        Transaction resource = getOrCreateNode(id, group, flags, cache);
        ScriptContext loaded = resource.context != null ? resource.context
                : resource.cell != null ? resource.cell.context : null;
        // a layout not loaded yet (deferred: the loader thread's queue) has no sheet
        // yet; stage 1 of processTaskEvent waits for the control's resource (hasEntry)
        if (loaded == null) return null;
        Sheet sheet = (Sheet) nextOrIndexed(0, loaded);
        if (sheet != null) sheet.context = loaded;
        return sheet;
    }

    // called as initEntityState from processTaskEvent, before and after the load state is applied:
    // the control's entity is parsed again from its source, so it shows the new contents
    // (rebuildEffect).
    public static void initEntityState(ScreenControl control) {
        rebuildEffect(control);
    }

    // A control is laid out again for its menus' contents and drawn (the cards' and panels'
    // layout steps below).
    private static void relayoutControl(ScreenControl control) {
        control.recalculate();
        if (control.primary != null) {
            updateBounds(control.primary);
        }
        updateBounds((Block) control);
    }

    // called as refreshControl from processKeyEvent: a task's detail control shows the changed
    // palette level (refreshLinks: event 20 posted, resized to its block).
    public static void refreshControl(ScreenControl control) {
        if (control != null) {
            refreshLinks(control);
        }
    }

    // called as updateControl from CityFileWriter.checkHealth: the control goes to its entity and
    // its range to its target before the target's text is measured (linkNodes).
    public static void updateControl(ScreenControl control) {
        linkNodes(control);
    }

    // called as prepareEntry before a card is attached: the card starts unselected (or selected)
    // with its menus on their first entries.
    public static void prepareEntry(boolean selected, ScreenControl card) {
        ((Box) card).selected = selected;
        if (card.primary != null) {
            CityFileWriter.selectItem(0, false, card.primary);
        }
        if (card.secondary != null) {
            CityFileWriter.selectItem(0, false, card.secondary);
        }
    }

    // called as layoutStandard for a card just attached: its content sits at the top left of the
    // card and the card is laid out and drawn.
    public static void layoutStandard(ScreenControl card) {
        if (card.content != null) {
            card.content.offsetX = 0;
            card.content.offsetY = 0;
        }
        relayoutControl(card);
    }

    // called as layoutCompact for a card of type 3: only the card's frame shows, its content is
    // hidden.
    public static void layoutCompact(ScreenControl card) {
        if (card.content != null) {
            setNodeEnabled(false, card.content);
        }
        relayoutControl(card);
    }

    // called as fillContent and finishContent for the panels of the other types: the content is
    // shown and laid out, then the panel's menus select their first entries.
    public static void fillContent(ScreenControl panel) {
        if (panel.content != null) {
            setNodeEnabled(true, panel.content);
        }
        relayoutControl(panel);
    }

    public static void finishContent(ScreenControl panel) {
        prepareEntry(((Box) panel).selected, panel);
        updateBounds((Block) panel);
    }

    // called as releaseSlots from resetNode: the slot pictures of the panel let go of their
    // models and go back to their first frame.
    public static void releaseSlots(Bitmap2 node) {
        ActorNode[] nodes = node.actorNodes;
        if (nodes == null) {
            return;
        }
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] != null) {
                nodes[i].model = null;
                detachSlot(nodes[i].slot, nodes[i]);
            }
        }
    }

    // called as releaseSlotsFor after a kind-4 card set scrolled: the cards that went out of view
    // are drawn no more, the one in view is (updateBounds(GameMenu) lays the set out again).
    public static void releaseSlotsFor(GameMenu cards) {
        updateBounds(cards);
    }

    // called as setPaneActive from dispatchOpcode: the tabs and items of the pane take input or
    // not.
    public static void setPaneActive(boolean active, PaneHolder holder) {
        Pane pane = holder.pane;
        for (int i = 0; i < pane.tabs.length; i++) {
            if (pane.tabs[i] != null) {
                pane.tabs[i].enabled = active;
            }
        }
        for (int i = 0; i < pane.items.length; i++) {
            if (pane.items[i] != null) {
                pane.items[i].enabled = active;
            }
        }
    }

    // called as canAdvance from dispatchOpcode (-96, -95): with the option on, starting asks first
    // (-24, -25) (hasEnabledFlag).
    public static boolean canAdvance() {
        return hasEnabledFlag();
    }

    // called as startTurn from dispatchOpcode (-78 to -81): the board state starts playing, fresh
    // or resumed, on the first or the second side, from its first step.
    public static void startTurn(boolean fresh, boolean second, GameMidlet board) {
        board.active = true;
        board.resumed = !fresh;
        board.restored = !fresh;
        board.side = (byte) (second ? 1 : 0);
        board.step = 0;
        // the session mode in which the city save writes the city (writeCityState(2)), and the
        // settings' first flag, a city to continue at the next start
        board.mode = 5;
        CityFileWriter.state().soundOn = true;
        // its route takes keys (isRouteBlocked); a city that is not continued (-78, -79) gets the
        // terrain of the scenario picked (the state's chapter as its seed), and a continued board
        // with no terrain yet the city kept at the end (readState(2), whose loader makes the
        // terrain from the seed saved), its map cursor on the terrain's start
        board.route.valid = true;
        DungeonGenerator map = (DungeonGenerator) board.grid;
        if (!second || map.startX < 0) {
            if (second) {
                readState(2, CityFileWriter.gameState.currentScreen.script.cityState);
            } else {
                map.setFlag(CityFileWriter.state().chapter, false);
            }
            CityFileWriter.moveTo(map.startX, map.startY, map.dungeonListener);
        }
    }

    // Lists, signals, the sound page and the map cells (callers in CityFileWriter).

    // called as getSprite: the object at index of a list held as an Object (an Object array, a
    // Vector or an ObjectList); anything else is a list of one, itself at index 0.
    public static Object getSprite(int index, Object items) {
        if (items instanceof Object[]) {
            return ((Object[]) items)[index];
        }
        if (items instanceof Vector) {
            return ((Vector) items).elementAt(index);
        }
        if (items instanceof ObjectList) {
            return ((ObjectList) items).items[index];
        }
        return index == 0 ? items : null;
    }

    public static Object getSprite(int index, IntList list) {
        return getSprite(index, (Object) list);
    }

    // called as sendSignal from CityFileWriter: as postEvent, the code goes to the block and up
    // its parents.
    public static void sendSignal(byte code, Block block) {
        postEvent(code, block);
    }

    // called as notifyFrame from CityFileWriter.applyFrameNotice: the event value goes along the
    // frame's chain (value 1 with flag, 0 without); with redraw the frame is drawn again.
    public static void notifyFrame(int value, boolean flag, boolean first, boolean redraw, Frame frame) {
        CityFileWriter.dispatchAll(frame, value, flag ? 1 : 0, frame);
        if (redraw) {
            updateBounds((Block) frame);
        }
    }

    // called as applyCommand from CityFileWriter's screen events: a key going down (-120) or up
    // (-121) goes to the screen's key handler (processKeyEvent: the cheat digits, the city
    // screen's game keys and the soft keys, which mapKeyCode gives as 13 and 14 and it takes as 5
    // and 6); a key it leaves going down, or repeating (-119), is the screen's key (handleKey).
    public static boolean applyCommand(int event, int key, GameScreen screen) {
        if (event != -119 && processKeyEvent(event, key == 13 ? 5 : key == 14 ? 6 : key, screen)) {
            return true;
        }
        if (event == -120 || event == -119) {
            return screen.handleKey(key);
        }
        return false;
    }

    // called as selectCursor from CityFileWriter.handleSelection: the op code is run on the state
    // (dispatchOpcode).
    public static boolean selectCursor(int code, CityState state) {
        return dispatchOpcode(code, state);
    }

    // called as releasePage from CityFileWriter.exitGame: the players of the sound page are closed
    // and let go.
    public static void releasePage(CityState page) {
        Link[] channels = page.channels;
        for (int i = 0; channels != null && i < channels.length; i++) {
            Link link = channels[i];
            if (link != null && link.player != null) {
                try {
                    link.player.close();
                } catch (Exception e) {
                }
                link.player = null;
                link.playing = false;
            }
        }
    }

    // called as updateTarget from CityFileWriter: the list the pursuit shows changed value, so it is
    // drawn again.
    public static void updateTarget(Pursuit pursuit, List list) {
        list.dirty = true;
    }

    // called as isBuildable: a cell of the 168 x 112 map is inside it, in a region (its kind byte is
    // set) and holds nothing yet (its low byte is 0).
    public static boolean isBuildable(int x, int y, DungeonGenerator map) {
        if (x < 0 || y < 0 || x >= 168 || y >= 112) {
            return false;
        }
        int tile = map.tiles[y * 168 + x];
        return (tile & 0xff00) != 0 && (tile & 0xff) == 0;
    }

    // called as clearTile from CityFileWriter: the world's count of the cell is cleared before a
    // tile is set there.
    public static void clearTile(int x, int y, World world) {
        getCellByIndex(x, y, world.grid).count = 0;
    }

    // called as addElement from CityFileWriter: the label shows the target move's value.
    public static void addElement(Move move, Label label) {
        label.setText(new Font(CityFileWriter.formatInt(move.value, false)));
        updateBounds(label);
    }

    // Overloads for calls whose name exists with other parameter types.

    // called as readState(String) from CityFileWriter's screen factory and property reader: the
    // byte string of a Java string (stringToBytes).
    public static Font readState(String text) {
        return stringToBytes(text);
    }

    // called as readBlock(SaveBlock) from setRange: the int saved in the block's stream at its
    // position (readInt).
    public static int readBlock(SaveBlock block) {
        return readInt((Mode) block);
    }

    // called as readByte(byte, int, boolean, Buffer) from CityFileWriter.readBufferByte: the byte
    // of row row, column col of the buffer's per-row tables, sign-extended or (unsigned false) as
    // 0..255.
    public static int readByte(byte row, int col, boolean signed, Buffer buffer) {
        int value = readByte((int) row, col, buffer);
        return signed ? value : value & 0xFF;
    }

    // called as getSlot(int, ObjectList) from CityFileWriter.updateAll: the object in slot index.
    public static Object getSlot(int index, ObjectList list) {
        return list.items[index];
    }

    // called as updateBounds(Task): the task's icon is drawn again.
    public static void updateBounds(Task task) {
        if (task.icon != null) {
            updateBounds(task.icon);
        }
    }

    // called as updateBounds(GameMidlet) from resetSprite: the HUD of the state is drawn again.
    public static void updateBounds(GameMidlet state) {
        if (state.hud != null) {
            updateBounds(state.hud);
        }
    }

    // called as getTotal(Stats) from processKeyEvent: the running total of the statistics.
    public static int getTotal(Stats stats) {
        return stats.total;
    }

    // called as Engine.toIndex(byte) from the text measuring: the glyph index of a character byte,
    // its unsigned value.
    public static int toIndex(byte c) {
        return c & 0xFF;
    }

    // called as Engine.setValue(int, Buffer2) from Buffer2: the scroller's position.
    public static void setValue(int position, Buffer2 buffer) {
        buffer.value = position;
    }

    // The span grid of the city map (SpanGrid: spans in a list and in a hash table by position).

    // called as addToList: the span goes to the end of the list.
    public static void addToList(Span span, SpanList list) {
        Node node = new Node(span);
        if (list.tail == null) {
            list.head = node;
        } else {
            list.tail.next = node;
            node.previous = list.tail;
        }
        list.tail = node;
        list.size++;
    }

    // The span list loses the node holding the span.
    private static void removeSpanNode(Span span, SpanList list) {
        for (Node node = list.head; node != null; node = node.next) {
            if (node.value == span) {
                if (node.previous == null) {
                    list.head = node.next;
                } else {
                    node.previous.next = node.next;
                }
                if (node.next == null) {
                    list.tail = node.previous;
                } else {
                    node.next.previous = node.previous;
                }
                list.size--;
                return;
            }
        }
    }

    // called as removeFromTable: the span at (x, y) leaves its bucket of the table; returns it
    // (null when none is there).
    public static Span removeFromTable(short x, short y, HashTable table) {
        int idx = toIndex(x, y) % table.capacity;
        Span previous = null;
        for (Span span = table.buckets[idx]; span != null; span = span.next) {
            if (span.x == x && span.y == y) {
                if (previous == null) {
                    table.buckets[idx] = span.next;
                } else {
                    previous.next = span.next;
                }
                span.next = null;
                table.count--;
                return span;
            }
            previous = span;
        }
        return null;
    }

    // called as removeAt(int, int, SpanGrid): the span at (x, y) leaves the grid's table and list.
    public static void removeAt(int x, int y, SpanGrid grid) {
        Span span = removeFromTable((short) x, (short) y, grid.index);
        if (span != null) {
            removeSpanNode(span, grid.spans);
        }
    }

    // Overloads the map and drawing code in CityFileWriter and Battle call.

    // called as isInRegion with a context, a map or a layer: the cell lies on the board, x 56..111
    // and y 28..83 (isInRegion for a one-cell rectangle).
    public static boolean isInRegion(int x, int y, Context context) {
        return isInRegion(x, y, 1, 1);
    }

    public static boolean isInRegion(int x, int y, DungeonGenerator map) {
        return isInRegion(x, y, 1, 1);
    }

    public static boolean isInRegion(int x, int y, TileLayer layer) {
        return isInRegion(x, y, 1, 1);
    }

    // called as setPackedValue from CityFileWriter.sumNeighbors: bit weight of sum is set when the
    // map cell (x, y) holds tiles of kind value (its high byte); cells off the 168 x 112 map leave
    // sum as it is.
    public static short setPackedValue(DungeonGenerator map, byte value, short sum, int x, int y, int weight) {
        if (x < 0 || y < 0 || x >= 168 || y >= 112) {
            return sum;
        }
        if (((map.tiles[y * 168 + x] >> 8) & 0xFF) == (value & 0xFF)) {
            return (short) (sum | (1 << weight));
        }
        return sum;
    }

    // called as lookupGlyph(int, short[]) from CityFileWriter.readGlyphRow: the row of the font's
    // range table (entries from slot 8, count in slot 0) that holds the glyph (lookupCodes).
    public static int lookupGlyph(int glyph, short[] font) {
        return lookupCodes(glyph, font);
    }

    // called as releaseLock(GameScreen) from CityFileWriter.tryAdvance: the screen is no longer
    // held busy.
    public static void releaseLock(GameScreen screen) {
        screen.busy = false;
    }

    // called as updateIcon(int, int, int, Object) from CityFileWriter: a map cell shows the icon
    // code (a zone's kind * 3 + its count) when the target is a grid.
    public static void updateIcon(int code, int x, int y, Object target) {
        if (target instanceof Grid) {
            setIcon(code, (Cell) getCellByIndex(x, y, (Grid) target));
        }
    }

    // called as nodeAt(int, Object) from CityFileWriter: the child at index of a node, or the
    // object at index of a resource context.
    public static Object nodeAt(int index, Object holder) {
        if (holder instanceof ScriptContext) {
            return nextOrIndexed(index, (ScriptContext) holder);
        }
        return nodeAt(index, (Container) holder);
    }

    // called as refresh(byte, Table) from Battle while the control runs: the gauge of the type
    // shows its new level.
    public static void refresh(byte type, Table table) {
        Gauge gauge = table.gauges[type];
        if (gauge != null) {
            gauge.set(gauge.level);
        }
    }

    // The pointer scroller, the notifier, tasks and region slots.

    // called as applyPursuitCommand from CityFileWriter's pointer events (-117 press, -116 drag,
    // -118 release): the event goes on along what the scroller holds (its target menu when it
    // holds nothing), from the block it started on.
    public static void applyPursuitCommand(int event, int param, Pursuit pursuit) {
        Block target = pursuit.held != null ? pursuit.held : (Block) pursuit.target;
        if (target != null) {
            CityFileWriter.dispatchAll(pursuit.source, event, param, target);
        }
    }

    // called as assignBlock from syncPage and refreshPage: after its queue was emptied the notifier
    // shows its messages on the block (null: on none).
    public static void assignBlock(Block block, Notifier notifier) {
        notifier.indicator = block;
    }

    // called as clearState from resetSprite: the record of the state holds nothing any more.
    public static void clearState(Record record) {
        if (record != null) {
            record.state = 0;
            record.extra = null;
        }
    }

    // called as refreshTasks from removeListener: the player's screen shows its tasks again.
    public static void refreshTasks() {
        GameScreen screen = getPlayer().controls;
        if (screen != null) {
            updateAllIcons(screen);
        }
    }

    // called as resetTask from handleCommand (3): the task starts over from its first stage.
    public static void resetTask(Task task) {
        task.stage = 0;
        task.phase = 0;
        task.active = false;
        task.count = 0;
        task.elapsed = 0;
        task.finished = false;
    }

    // called as prepareRound from handleCommand (4): the player takes the task queued after the
    // current one, from its first step.
    public static void prepareRound(GameMidlet player) {
        player.task = getCurrentTask().next;
        player.step = 0;
    }

    // called as syncQueue from resetGame, after syncPage: what is queued on the city is flushed.
    public static void syncQueue(CityState city) {
        flushQueue(city);
    }

    // called as isTaskSlot from updateCellIcon: the task acts on this slot and statistic (its
    // selection).
    public static boolean isTaskSlot(byte slot, byte statIndex, Task task) {
        return task.selectionX == slot && task.selectionY == statIndex;
    }

    // called as checkSlot from tryAllSlots: slot n of the region has room (less used than its
    // limit).
    public static boolean checkSlot(byte n, Region region) {
        return region.used[n] < region.limits[n];
    }

    // called as isFullSlot from CityFileWriter.isPlacedBuilding: neither of the region's two slots
    // has room.
    public static boolean isFullSlot(Region region) {
        return !checkSlot((byte) 0, region) && !checkSlot((byte) 1, region);
    }

    // called as clearTarget from CityFileWriter.resetCounter: slot n of the region is emptied.
    public static void clearTarget(byte n, Region region) {
        region.used[n] = 0;
        region.amounts[n] = 0;
    }

    // The city screen's pointer, panes, cursor and scripts.

    // called as selectItem from processTaskEvent and resetPlayer: entry index of the menu becomes
    // the selection (the focus stays where it is).
    public static void selectItem(GameMenu menu, int index) {
        CityFileWriter.selectItem(index, false, menu);
    }

    // called as getTileMap: the map grid of the root script.
    public static TileMap getTileMap() {
        return CityFileWriter.gameState.currentScreen.script.grid;
    }

    // called as releaseTile from processKeyEvent (a tap that hits nothing): the map record the
    // screen held is cleared and the map is drawn again.
    public static void releaseTile(GameScreen screen) {
        clearState(screen.record);
        if (screen.canvas != null) {
            updateBounds(screen.canvas);
        }
    }

    // called as selectLeftPane from processKeyEvent: the selected tab of the left pane takes the
    // focus.
    public static void selectLeftPane(boolean focus, GameScreen screen) {
        Pane pane = screen.leftPane.pane;
        Button tab = pane.tabs[pane.selectedTab()];
        if (tab != null) {
            tab.setFocused(focus);
        }
    }

    // called as markRange when a building is removed (on false) or placed: the region is blocked
    // on the grid or free again, and the grid's map is drawn again.
    public static void markRange(Region region, boolean on, SpanGrid grid) {
        region.setBlocked(on);
        if (grid.state != null) {
            grid.state.dirty = true;
        }
    }

    // called as isInRegionCheck from configureOutput: the cursor's target lies on the board.
    public static boolean isInRegionCheck(Span target) {
        return target != null && isInRegion(target.x, target.y, target.size(), target.size());
    }

    // called as pickSlotIndex from configureOutput: the icon node in slot of the scene view (34 the
    // action, 35 the cancel key) shows frame icon when it differs from the one shown before;
    // returns the icon now shown.
    public static int pickSlotIndex(ScriptContext view, Object owner, int previous, int icon, int slot) {
        if (icon != previous) {
            Object node = nextOrIndexed(slot, view);
            if (node instanceof ActorNode) {
                updateCursor(icon, (ActorNode) node);
            }
        }
        return icon;
    }

    // called as assignTask from the battle: the world's focus goes to (x, y).
    public static void assignTask(int x, int y, World world) {
        world.focus[0] = (short) x;
        world.focus[1] = (short) y;
    }

    // called as isInBattle from Cursor2.getMoveCost: the cursor's target is a unit.
    public static boolean isInBattle(Cursor2 cursor) {
        return cursor.target != null && cursor.target.isUnit();
    }

    // called as isFreeMove from Cursor2.move: an overlay cursor (kind 6) moves at cost 1.
    public static boolean isFreeMove(Cursor2 cursor) {
        return cursor.kind == 6;
    }

    // called as isPlayable from CityFileWriter.setTarget: the cursor's new cell lies on the board.
    public static boolean isPlayable(Cursor2 cursor) {
        return isInRegion(cursor.width, cursor.height, 1, 1);
    }

    // called as loadInto from CityFileWriter.runScript (stage 1): the parser reads the resource the
    // link names from its start, as a stream of one chunk (kind and type 3, the stream that
    // readByte, readInt and readFully all read): data is readByte's one-byte buffer, buffer
    // readInt's four bytes.
    public static void loadInto(Link link, Mode parser) {
        byte[] data = loadResource(resolvePath(link.resource));
        if (data == null) {
            data = new byte[0];
        }
        parser.kind = 3;
        parser.type = 3;
        parser.input = new java.io.ByteArrayInputStream(data);
        parser.stream = parser.input;
        parser.data = new byte[1];
        parser.buffer = new byte[4];
        parser.capacity = data.length;
        parser.filled = 0;
        parser.block = 0;
        parser.position = 0;
        parser.length = data.length;
    }

    // called as statusOf from CityFileWriter.isPendingAt: the status byte of row kind of the
    // buffer's per-row tables (column 0, readBufferValue; readBufferByte reads column 1).
    public static byte statusOf(byte kind, Buffer source) {
        return readBufferValue(kind, source);
    }

    // called as createPanel from initEffect: the layout resource id is loaded into the cache
    // (getOrCreateNode).
    public static Transaction createPanel(int id, short group, int flags, Config cache) {
        return getOrCreateNode(id, group, flags, cache);
    }

    // called as updateIconFromTable when a region is placed: its picture is the sheet record of its
    // type (8 shorts a record; the types wrap round the records the sheet has), from its first
    // frame.
    public static void updateIconFromTable(Region region, Sheet sheet) {
        int records = sheet.values.length >> 3;
        region.offset = records == 0 ? 0 : (region.type & 0xFF) % records << 3;
        region.frame = 0;
        region.timer = 0;
    }

    // called as registerItem from addItem: a zone added to the buffer is drawn on its next update
    // (with a view, that view is drawn again too).
    public static void registerItem(Block view, Rect item) {
        item.dirty = true;
        if (view != null) {
            updateBounds(view);
        }
    }

    // called as updateCollisionCheck from processKeyEvent: the active route has a link to follow,
    // so the link updates are started (activateLink).
    public static boolean updateCollisionCheck(Route route) {
        return route.active && route.link != null;
    }

    // called as Engine.setTileCode: the tile code of map cell (x, y) (setColorAt).
    public static void setTileCode(short code, int x, int y, DungeonGenerator map) {
        setColorAt(code, x, y, map);
    }

    // called as Engine.getTileCode: the tile code of map cell (x, y) of the 168-wide map.
    public static short getTileCode(int x, int y, DungeonGenerator map) {
        return map.tiles[x + y * 168];
    }

    // called as Engine.setNodeOffset from removeAt: the child moves to (x, y) (setPosition).
    public static void setNodeOffset(short x, short y, Block block) {
        setPosition(x, y, block);
    }

    // called as Engine.hasPendingTask: a span of the world stands at (x, y).
    public static boolean hasPendingTask(int x, int y, World world) {
        for (Node node = world.spans.head; node != null; node = node.next) {
            if (node.value instanceof Span) {
                Span span = (Span) node.value;
                if (span.x == x && span.y == y) {
                    return true;
                }
            }
        }
        return false;
    }

    // called as Engine.findIndexInTable from the text measuring: the row of the font's sorted
    // kerning pairs for the two glyphs, -1 when there is none (CityFileWriter.indexOf).
    public static int findIndexInTable(short first, short second, Table table) {
        return CityFileWriter.indexOf(first, second, table);
    }

    // called as Engine.scaleFixed from tryPlaceAt: the other map axis of a screen point (scaleValue
    // gives (2y - x) / 16, this one (2y + x) / 16; cells are drawn at x 8 (row - col), y 4 (col +
    // row)).
    public static int scaleFixed(int x, int y) {
        return 1024 * ((y << 3) + (x << 2)) >> 16;
    }

    // called as Engine.findPlaceableRect from updateArea: the zone of the three lists whose cells
    // cover (x, y) (its corner is at right, bottom), null when none does.
    public static Rect findPlaceableRect(int x, int y, BuildList lists) {
        for (int list = 0; list < 3; list++) {
            for (Node node = lists.queues[list].head; node != null; node = node.next) {
                if (node.value instanceof Rect) {
                    Rect rect = (Rect) node.value;
                    if (x <= rect.right && x > rect.right - rect.width && y <= rect.bottom && y > rect.bottom - rect.height) {
                        return rect;
                    }
                }
            }
        }
        return null;
    }

    // called as Engine.hasRecord from refreshMask: the controller holds a map record.
    public static boolean hasRecord(GameMidlet controller) {
        return controller != null && controller.record != null;
    }

    // called as Engine.moveSelection from CityFileWriter.stepIndex: the selection of the list moves
    // by step, staying inside the list.
    public static void moveSelection(int step, GameMenu menu) {
        int count = menu.itemCount > 0 ? menu.itemCount : menu.phase;
        int index = menu.selectedIndex + step;
        if (index < 0) {
            index = 0;
        }
        if (index >= count) {
            index = count - 1;
        }
        CityFileWriter.selectItem(index, false, menu);
    }

    // called as Engine.select from CityFileWriter: entry index is selected (with focus, it takes
    // the focus); with notify the list is told (-105, 1 when pressed).
    public static void select(int index, boolean focus, boolean notify, boolean pressed, GameMenu menu) {
        CityFileWriter.selectItem(index, focus, menu);
        if (notify) {
            CityFileWriter.postCommand(menu, -105, pressed ? 1 : 0, menu);
        }
    }

    // called as Engine.prepareItem from CityFileWriter.insertItem: the item is shown (or hidden)
    // and unselected before it joins the list.
    public static void prepareItem(boolean visible, Widget item) {
        setNodeEnabled(visible, item);
        item.selected = false;
    }

    // called as Engine.finishLayout after a list was resized: its arrows and layout follow.
    public static void finishLayout(GameMenu menu) {
        updateBounds(menu);
    }

    // called as Engine.applyStyle from CityFileWriter: the marquee takes the root's style and is
    // drawn again.
    public static void applyStyle(GameMenu menu, short style) {
        menu.style = style;
        updateBounds((Block) menu);
    }

    // called as Engine.currentScene from CityFileWriter.onEvent: the screen the root script's
    // city state shows.
    public static Scene currentScene() {
        return (Scene) CityFileWriter.gameState.currentScreen.script.cityState.context.parent.screen;
    }

    // called as Engine.currentGoal from CityFileWriter: the progress of the root script's session.
    public static Progress currentGoal() {
        return getPhase().progress;
    }

    // called as Engine.submit from CityFileWriter.placeCity: the task starts from its first stage.
    public static void submit(Task task) {
        task.stage = 0;
        task.active = true;
    }

    // called as setAllFlags(boolean, boolean, GameScreen) from dispatchAction (5): the left and the
    // right pane of the screen take input or not (setPaneActive).
    public static void setAllFlags(boolean left, boolean right, GameScreen screen) {
        setPaneActive(left, screen.leftPane);
        setPaneActive(right, screen.rightPane);
    }

    // called as canProceed from CityFileWriter.processEntry: the tile at the beacon is placed (at a
    // dead end or a roofed beacon, placeTile) and the transitions follow only when it was.
    public static boolean canProceed(Counter beacon, boolean withBorder, DungeonGenerator map) {
        return placeTile(beacon, withBorder, map);
    }

    // called as canProceed from CityFileWriter.tryAdvance: the active cursor has come to rest.
    public static boolean canProceed(Cursor2 cursor) {
        return cursor != null && isIdle(cursor);
    }

    // called as setFlagsFor from CityFileWriter, after a path step was placed at the counter's
    // cell: the tile at the beacon is placed when it is a dead end or roofed (placeTile, the same
    // step canProceed runs).
    public static void setFlagsFor(Counter beacon, boolean withBorder, DungeonGenerator map) {
        placeTile(beacon, withBorder, map);
    }

    // called as getMoveValue from isActionAllowed (2048 the energy a move needs, 4096 its magic
    // kind, a resource code its cost): the value of the move's first mask/value pair whose mask
    // holds the code's bits, -127 when none does (lookupState).
    public static int getMoveValue(int code, Move move) {
        return lookupState(code, move);
    }

    // Overloads for arguments of a neighbouring class.

    // called as lengthOf with an IntList or Bytes (CityFileWriter): the length of its data array,
    // 0 without one (lengthOf(Bitmap) for the base class).
    public static int lengthOf(IntList list) {
        return (list.data == null) ? 0 : list.data.length;
    }

    // called as readInt / isNonZero with a save block (CityFileWriter's city loader): the blocks of
    // a save file are made as streams (Mode, createDefaultBuffers), read as such.
    public static int readInt(SaveBlock block) {
        return readInt((Mode) block);
    }

    public static boolean isNonZero(SaveBlock block) {
        return isNonZero((Mode) block);
    }

    // called as writeShort with an int (CityFileWriter's save writer): its low 16 bits.
    public static void writeShort(int value, SaveBlock block) {
        writeShort((short) value, block);
    }

    // called as setEnabled(boolean, Block) from CityFileWriter (a notifier's two parts): a sliding
    // item slides (setEnabled(boolean, Item)); any other node is switched on or off.
    public static void setEnabled(boolean enabled, Block block) {
        if (block instanceof Item) {
            setEnabled(enabled, (Item) block);
        } else {
            block.setEnabled(enabled);
        }
    }

    // called as clearList(boolean, BoardRenderer) from Unit.updateWith: the renderer's two path
    // lists are emptied before the zone's flow is worked out; with reset the renderer is also no
    // longer blocked.
    public static void clearList(boolean reset, BoardRenderer renderer) {
        Queue[] paths = { renderer.pathA, renderer.pathB };
        for (int i = 0; i < paths.length; i++) {
            Queue path = paths[i];
            if (path != null) {
                path.head = null;
                path.tail = null;
                path.size = 0;
            }
        }
        if (reset) {
            renderer.blocked = false;
        }
    }

    // called as createItem(width, height, x, y, kind, style, Buffer) from CityFileWriter's city
    // loader: a saved zone placed with its corner at (x, y); its index is its place in the list
    // being loaded (the buffer's size, which the loader set to 0 first, counts them).
    public static Placement createItem(int width, int height, int x, int y, byte kind, byte style, Buffer buffer) {
        Placement placement = new Placement(kind, style, width, height, x, y);
        placement.index = buffer.size++;
        return placement;
    }

    // called as removeAt(GameMenu, List) by the start-up menu (kind 1) on its root's list: the
    // slots the list's removed entries left (null) are dropped, so the list is compact and clean
    // again; a menu without a list yet has nothing to drop.
    public static void removeAt(GameMenu menu, List list) {
        if (list == null) {
            return;
        }
        Vector entries = list.entries;
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (entries.elementAt(i) == null) {
                entries.removeElementAt(i);
            }
        }
        list.dirty = false;
    }

    // called as layoutCards(GameMenu, List) at the end of the start-up sequence (step 9), with the same
    // arguments as removeAt in the start-up menu's constructor: the start-up menu (kind 1) has no
    // card slots, so nothing is laid out; the root's list, which the start-up steps may have left
    // with removed (null) entries, is compacted again as at the start (the card layout is the
    // (GameMenu, int) overload, for card sets only).
    public static void layoutCards(GameMenu menu, List list) {
        removeAt(menu, list);
    }

    // called as isSelectable from configureOutput: the selection is on, with a target that takes
    // input (else the action icon shows disabled, 192).
    public static boolean isSelectable(Selection selection) {
        return selection != null && selection.active && selection.target != null && selection.target.enabled;
    }

    // called as isSelectable from configureOutput with the map cursor (getActiveScreen): the action
    // icon shows disabled (192) while the cursor cell lies outside the playable area.
    public static boolean isSelectable(Cursor2 cursor) {
        return cursor != null && isPlayable(cursor);
    }

    // called as Engine.placeBuilding from updateArea: the cell is placed into the zone of the lists
    // that covers it (CityFileWriter.tryPlace: refresh redraws it and its icon, flag marks the cell).
    public static boolean placeBuilding(int x, int y, boolean refresh, boolean flag, BuildList lists) {
        return CityFileWriter.tryPlace(x, y, refresh, flag, (Buffer) lists);
    }

    // called as startTurnLeft from updateBounds(GameMenu): a scroll arrow of the list is enabled
    // while there is something to scroll to on either axis, and drawn again when that changes.
    public static void startTurnLeft(boolean enabled, BaseElement arrow) {
        if (arrow != null && arrow.enabled != enabled) {
            arrow.setEnabled(enabled);
            updateBounds(arrow);
        }
    }

    // Sound tracks (Menu, the base of Link) as CityFileWriter's releaseMenu and finishMenu take them.

    // called as stopPlayback from CityFileWriter.releaseMenu: the track's player stops and its
    // volume goes back to the options' volume for the next time it plays; a track without a
    // player, or one that fails to stop, is left as it is.
    public static void stopPlayback(Menu track, int volume) {
        javax.microedition.media.Player player = track.player;
        if (player == null) {
            return;
        }
        try {
            player.stop();
            javax.microedition.media.control.VolumeControl control =
                    (javax.microedition.media.control.VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
        } catch (Exception e) {
        }
    }

    // called as closeStream(Menu) from CityFileWriter.finishMenu: the player gives back the
    // resources it took to play (deallocate) before it is closed.
    public static void closeStream(Menu track) {
        if (track.player != null) {
            track.player.deallocate();
        }
    }

    // called as disposeMenu from CityFileWriter.finishMenu: the track's player is closed and let go.
    public static void disposeMenu(Menu track) {
        if (track.player != null) {
            track.player.close();
            track.setPlayer(null);
        }
    }

    // called as request from CityFileWriter.queueRequest (neither of the move's parts is loaded):
    // the move waits for its data for the host screen; the owner block is drawn again when it
    // comes (childLink, as resetPending reads it), and dirty keeps the request from being made
    // twice.
    public static void request(GameScreen host, Block owner, Move move) {
        move.host = host;
        move.childLink = owner;
        move.dirty = true;
    }

    // called as markRange(Region, Walker) from spawnSprite: the region made for the zone joins the
    // end of the zone's region list (the list the walker goes over).
    public static void markRange(Region region, Walker area) {
        Queue list = area.list;
        Node node = new Node(region);
        if (list.tail == null) {
            list.head = node;
        } else {
            list.tail.next = node;
            node.previous = list.tail;
        }
        list.tail = node;
        list.size++;
    }

    // called as detach(Link, Link) from CityFileWriter.closeStream: the link leaves the chain of
    // tracks that starts at the shared page's current one (next links).
    public static void detach(Link link, Link chain) {
        for (Link at = chain; at != null; at = at.next) {
            if (at.next == link) {
                at.next = link.next;
                link.next = null;
                return;
            }
        }
    }

    // called as refreshLayer from CityFileWriter.handleEvent: the screen the layer shows, if any, is
    // drawn again.
    public static void refreshLayer(CityState layer) {
        if (layer != null && layer.screen != null) {
            refreshScreen(layer.screen);
        }
    }

    // called as setEnabled(boolean, Notifier) from layoutButtons: a button that pages (types -1, -12,
    // -13) shows the notifier's two arrows around it; one that explains (-3, -4) shows its tooltip
    // instead.
    public static void setEnabled(boolean arrows, Notifier notifier) {
        for (int i = 0; i < 2; i++) {
            if (notifier.arrows[i] != null) {
                setNodeEnabled(arrows, notifier.arrows[i]);
            }
        }
        if (notifier.tooltip != null) {
            setNodeEnabled(!arrows, notifier.tooltip);
        }
    }

    // called as setEnabled(boolean, Dialog) from configureOutput: the active dialog's control takes
    // events or not (its keys go through processKeyEvent, which reads the task's own active flag).
    public static void setEnabled(boolean enabled, Task task) {
        if (task.control != null) {
            task.control.setEnabled(enabled);
        }
    }

    // called as isBoardLocked from processKeyEvent: while a message is pending on the route's board
    // (pending, e.g. 4 after a reward), game input is taken as handled and goes no further.
    public static boolean isBoardLocked(Transaction board) {
        return board.pending != 0;
    }


    // called as insertEntry(Cell, Sink) from CityFileWriter's route search: every cell put on the
    // open list is also kept in the renderer's list of cells the search touched.
    public static void insertEntry(Cell cell, Sink touched) {
        append(cell, touched);
    }

    // called as initArray(short, short, Step[], int, ItemSlots) from CityFileWriter's route table:
    // the route takes its start code (current), start direction (previous) and its steps.
    public static void initArray(short code, short direction, Step[] steps, int stepCount, ItemSlots route) {
        route.current = code;
        route.previous = direction;
        route.slotCount = stepCount;
        for (int i = 0; i < stepCount; i++) {
            route.slots[i] = steps[i];
        }
    }

    // called as sumLengths(ItemSlots, Sink) from CityFileWriter's route table: the route (or one of
    // its variants, which the caller keeps unique) is added to the context's sink.
    public static void sumLengths(ItemSlots route, Sink sink) {
        append(route, sink);
    }

    // called as mapIndex from CityFileWriter (the record's picture index); the byte member is private.
    public static int mapIndex(int code) {
        return mapIndex((byte) code);
    }

    // called as appendZeros(int, Buffer2) from CityFileWriter's entry pass: n more units go to the
    // buffer's total, which the caller commits (total less pending) right after.
    public static void appendZeros(int n, Buffer2 buffer) {
        buffer.total += n;
    }

    // called as layoutCards(GameMenu, GameClock) when an expanded card set closes: the cards are laid
    // out again with the card the menu has selected still selected (the first when none is).
    public static void layoutCards(GameMenu menu, GameClock clock) {
        layoutCards(menu, menu.selectedIndex < 0 ? 0 : menu.selectedIndex);
    }

    // called as getAdjustedIndex(Task) from CityFileWriter.isEventReady: the task's selected column
    // (selectionX), shifted by one as getAdjustedIndex(Tool) shifts a tool's index outside scripted
    // play; -1 stays -1.
    public static byte getAdjustedIndex(Task task) {
        byte col = (byte) task.selectionX;
        if (task.selectionX != -1) {
            byte offset;
            if (GameCore.isScripted(GameCore.gameState.currentScreen.script.state)) offset = 0;
            else offset = 1;
            col = (byte) (task.selectionX + offset);
        }
        return col;
    }

    // called as updateAll(Stats) from the city loader after the count and total: as updateAll resets
    // each updatable of a list, every statistic is reset: no modifier left to decay, and its value
    // stands at its stored count (getStatDelta 0).
    public static void updateAll(Stats stats) {
        for (int i = 0; i < stats.entries.length; i++) {
            stats.modifiers[i] = 0;
            stats.entries[i].setValue(stats.counts[i]);
        }
    }

    // called as isActive(Object) from CityFileWriter.isBufferReady/hasSource with an action's handle:
    // a Handle is active once assigned, a resource (Transaction) once its data has loaded.
    public static boolean isActive(Object handle) {
        if (handle instanceof Handle) {
            return isActive((Handle) handle);
        }
        if (handle instanceof Transaction) {
            return hasLoadedData((Transaction) handle);
        }
        return handle != null;
    }

    // called as hasLoadedData(GameScreen) from CityFileWriter.hasEntry with a control's owner screen:
    // the screen's layout resource is loaded (its frame holds its script context).
    public static boolean hasLoadedData(GameScreen screen) {
        return screen.frame != null && screen.frame.context != null;
    }

    // called as clearSlots(Pool) from CityFileWriter.disposeControl: a dirty pool drops every slot.
    public static void clearSlots(Pool pool) {
        for (int i = 0; i < pool.slots.length; i++) {
            pool.slots[i] = null;
        }
        pool.count = 0;
    }

    // called as clearArrays(Pool) from the city loader when the save holds no stored stats: the
    // pool's 26 values and 12 flags are zeroed (as clearArrays clears its two arrays).
    public static void clearArrays(Pool pool) {
        int i;
        for (i = 0; i < pool.values.length; i++) {
            pool.values[i] = 0;
        }
        for (i = 0; i < pool.flags.length; i++) {
            pool.flags[i] = 0;
        }
    }

    // called as layoutRow(int, MenuBoard) from CityFileWriter's board refresh, as layoutRow lays out
    // a row: the entry shown (sink) goes to index * 37 / 9, the label 4 and the amount (source) 8
    // further right (the amount at y 10).
    public static void layoutRow(int index, MenuBoard board) {
        short originX = (short) (index * 37 / 9);
        setPosition(originX, board.sink.y, board.sink);
        CityFileWriter.placeAt((short) (originX + 4), board.label.y, board.label);
        setBounds((short) (originX + 4 + 4), (short) 10, board.source);
    }

    // called as setContainerActive(boolean, Entity) from CityFileWriter.updatePanels: of the three
    // tab pages only the active tab's page is shown (its tab head and icon are set beside it).
    public static void setContainerActive(boolean active, Entity page) {
        setNodeEnabled(active, page);
    }

    // called as refresh(GameMenu) from GameMenu (closing a root menu, with CityFileWriter.getScreen()):
    // the same steps as refresh(Refresher), whose class is a GameMenu the callers do not make: the
    // session's progress marker is set, the route's header entry leaves the menu and its entry task
    // goes to phase 4.
    public static void refresh(GameMenu menu) {
        getSessionState().progress.marker.flag = 1;
        final Route route = GameCore.getActiveRoute();
        if (route.header != null) removeAt(menu, route.header.index);
        GameCore.getActiveRoute().entry.phase = 4;
    }

    // called as groupOf(byte, TileSet) from CityFileWriter's save writer (the region levels): the
    // pending list (3 to 9) of the primary table that holds the region value, searched as
    // classifyPiece searches it; CityFileWriter.groupBase takes that list's base value. -1 when no
    // list holds it. The tile set is not read: the lists are the primary table's.
    public static int groupOf(byte value, TileSet tiles) {
        RandomState state = getPrimaryTable();
        for (int i = 3; i < 10; ++i) {
            Bitmap list = state.pending[i];
            if (list == null) {
                continue;
            }
            int limit = lengthOf(list);
            for (int j = 0; j < limit; ++j) {
                if (list.data[j] == value) {
                    return i;
                }
            }
        }
        return -1;
    }

    // called as isReadyAt(int, int, byte) from CityFileWriter.canPlace/isClear with a zone's kind: a
    // zone keeps no span map of its own, so the spans are those placed on the city map (the map
    // layer markTile tests too); the span at (x, y) is ready. The kind picks no other map.
    public static boolean isReadyAt(int x, int y, byte kind) {
        return isReadyAt(x, y, CityFileWriter.gameState.currentScreen.script.state.map.layer);
    }

    // called as drawTiles(ScreenBuffer, TileData, int, int, Scope) from CityFileWriter.drawLayer: the
    // layer's tile table (a sprite sheet) is drawn as drawSprite(ScreenBuffer, Sheet, ...) draws a
    // Sheet: frame 0 at (x, y) when, shifted by the layer's offset, it falls on the screen.
    public static void drawTiles(ScreenBuffer context, TileData tiles, int x, int y, Layer layer) {
        if (CityFileWriter.isVisibleAt(tiles, 0, layer.offset, x, y)) {
            CityFileWriter.drawSprite(0, context, (short) x, (short) y, (short) 0, (short) 0, false, false, tiles);
        }
    }

    // called as releaseResources(GameScreen) from CityFileWriter.clearMap (the city screen closing):
    // the screen's control (the newest one registered with it) lets go of what it holds.
    public static void releaseResources(GameScreen screen) {
        if (screen.control != null) {
            releaseResources(screen.control);
        }
    }

    // called as releaseTileInfo from clearLinks: a view of the plan lets go of what it showed for the
    // map layer: its cell target, the frame it held (released to the cache) and its state.
    public static void releaseTileInfo(Widget view, byte layer) {
        view.target = null;
        if (view.owner != null) {
            releaseRef(view.owner);
            view.owner = null;
        }
        view.state = 0;
        updateBounds(view);
    }

    // called as detachFromMenu from CityFileWriter: the rule leaves the list; as List keeps it, its
    // slot is nulled and the list marked dirty until it is compacted (removeEntry).
    public static void detachFromMenu(Rule rule, List list) {
        int i = list.entries.indexOf(rule);
        if (i >= 0) {
            list.entries.setElementAt(null, i);
            list.dirty = true;
        }
    }

    // called as linkNode from CityFileWriter.sortList (insertion sort): the node, just unlinked, is
    // linked in again right in front of previous.
    public static void linkNode(Node previous, Node node, SortedList list) {
        node.previous = previous.previous;
        node.next = previous;
        if (previous.previous != null) {
            previous.previous.next = node;
        }
        previous.previous = node;
        list.size++;
    }

    // called as resetSlot(Task, Block) from CityFileWriter (the plan's views): the task's slot is
    // reset (resetSlot(Task)) and the screen's key target is drawn again.
    public static void resetSlot(Task task, Block focus) {
        resetSlot(task);
        if (focus != null) {
            updateBounds(focus);
        }
    }

    // called as resetSlot(Rule, Block) from CityFileWriter: the rule's slots are emptied, and the
    // rule and the screen's key target are drawn again.
    public static void resetSlot(Rule rule, Block focus) {
        for (int i = 0; i < rule.slots.length; i++) {
            rule.slots[i] = null;
        }
        updateBounds(rule);
        if (focus != null) {
            updateBounds(focus);
        }
    }

    // Members that Phase, Component, ViewState and TargetHolder call.

    // called as handleDefaultCommand from handleCommand(int, Phase): a command the phase does not
    // handle itself is run as an op code on the root menu's city state (dispatchOpcode, as
    // processKeyEvent runs its cheat codes).
    public static boolean handleDefaultCommand(int command, Phase phase) {
        return dispatchOpcode(command, CityFileWriter.gameState.currentScreen.board);
    }

    // called as layoutButtons(Block, short, Entity) when a submenu is filled past 75: the buttons of
    // the layer stand in a row step apart from its left edge, and the content is drawn again.
    public static void layoutButtons(Block layer, short step, Entity content) {
        if (layer instanceof Container) {
            short x = 0;
            for (Block button = ((Container) layer).head; button != null; button = button.next) {
                setPosition(x, button.y, button);
                x += step;
            }
        }
        updateBounds(content);
    }

    // called as layoutComponent for a header's component: its layer of buttons is laid out in a row
    // (45 apart, as the submenu's buttons are).
    public static void layoutComponent(Component component) {
        layoutButtons(component.layer, (short) 45, component);
    }

    // called as refreshView from resetPlayer: the view's nodes are drawn again
    // (CityFileWriter.refreshView).
    public static void refreshView(ViewState view) {
        CityFileWriter.refreshView((InfoPanel) view);
    }

    // called as moveHolder from setTarget: the holder moves to the target's position.
    public static void moveHolder(short x, short y, TargetHolder holder) {
        setPosition(x, y, holder);
    }

    // called as clearSlots(Block) from CityFileWriter.tryAdvance: the canvas's slots are no longer
    // selected or marked and it is drawn again (CityFileWriter.resetSlots).
    public static void clearSlots(Block target) {
        CityFileWriter.resetSlots(target);
    }

    // called as getCostTable from configureOutput: the city map whose tile codes say what building
    // the selected cell holds (the map the key handling moves the cursor on).
    public static CostTable getCostTable() {
        return new CostTable(CityFileWriter.gameState.currentScreen.script.midlet.dungeon);
    }

    // The panes of the city screen (PaneHolder: parent the unit shown, canvas the widget, content
    // and footer the parts drawn).

    // called as needsRefresh from dispatchOpcode (-77): a part of a pane is waiting to be drawn
    // again.
    public static boolean needsRefresh(Container part) {
        return part != null && part.dirty;
    }

    // called as isPlacedBuilding(Widget) from configureOutput and dispatchAction: the pane's widget
    // has its selected cell confirmed (state 8: isStateEight, which no other caller uses).
    public static boolean isPlacedBuilding(Widget widget) {
        return isStateEight(widget);
    }

    // called as isPlacedBuilding(Unit) from dispatchAction: the pane's unit stands on the map (a zone
    // not placed yet has its corner at -1, -1).
    public static boolean isPlacedBuilding(Unit unit) {
        return unit != null && unit.right >= 0 && unit.bottom >= 0;
    }

    // called as getKind from dispatchAction (11): the kind of tool the pane's widget is (Tool's type:
    // 1 the tool bar), 0 for a widget that is no tool.
    public static byte getKind(Widget widget) {
        return widget instanceof Tool ? ((Tool) widget).getType() : 0;
    }

    // called as releaseSprite from the control release (kind 6), after the effect was detached: the
    // sprite lets go of its image and stops.
    public static void releaseSprite(Sprite sprite) {
        sprite.image = null;
        sprite.active = false;
        sprite.timer = 0;
    }

    // called as openBuffer from pickSlot: section index of the save file read from position start
    // (getOrCreateNodeMode: pickSlot opens the city section 2 from its start).
    public static Mode openBuffer(int section, int start, SaveFile file) {
        return getOrCreateNodeMode(section, start, file);
    }

    // called as Engine.bindMarker from CityFileWriter's plan reset (resetTileSlotsA): the new marker
    // records the board slot it stands for: the slot's target as its id, its step as its value, its
    // side as the extra value and whether it is active as its flag.
    public static void bindMarker(GameMidlet slot, Marker marker) {
        marker.id = (short) slot.targetId;
        marker.value = slot.step;
        marker.extra = slot.side;
        marker.flag = slot.active;
    }


    // called as releaseResources(ProgressBar) from CityFileWriter.releaseScreen, after the bar was
    // detached: the bar gives back the resource it was built from (releaseRef) and keeps none.
    public static void releaseResources(ProgressBar bar) {
        if (bar.owner != null) {
            releaseRef(bar.owner);
        } else if (bar.transaction != null) {
            releaseRef(bar.transaction);
        }
        bar.owner = null;
        bar.transaction = null;
    }

    // called as clearBuffer(Navigator) from CityFileWriter.tryAdvance: what the player picked on the
    // map and the HUD held is used up (the HUD's selection dropped, as the task loop does once a
    // pick is used), and the HUD is drawn again.
    public static void clearBuffer(Navigator navigator) {
        HudPanel hud = navigator.hud;
        if (hud != null) {
            hud.panel.selection.clear();
            updateBounds(hud);
        }
    }

    // called as isSpecialState(Actor) from CityFileWriter.getLayoutValue: an actor that is a move
    // is in the special state as isSpecialState(Move) tells; other actors never are.
    public static boolean isSpecialState(Actor actor) {
        return actor instanceof Move && isSpecialState((Move) actor);
    }

    // called as isActive(int) from CityFileWriter.canBeUsed with the player frame's count: a count
    // that still runs (above zero) is active.
    public static boolean isActive(int count) {
        return count > 0;
    }

    // The ScreenControl versions the task code (processTaskEvent, freeSprite) calls.

    // called as CityFileWriter.initTimer(ScreenControl) from processTaskEvent's stage 0 (kinds other
    // than 0 and 6, which load theirs there): the control's sheet (sheetId: its layout, or kind 6's
    // timer) is loaded into the shared cache, for stage 1 to read its context.
    public static void initTimer(ScreenControl control) {
        control.sheet = loadSheet(control.sheetId, (short) 11, 0, getBufferB());
    }

    // called as setPaused(boolean, ScreenControl) from processTaskEvent once the control's sheet is
    // bound: as a screen's pause ends its text scroll (CityFileWriter.setPaused), the control's
    // scroll stops, and the control is marked paused (as setAllFlags marks a pane's buttons).
    public static void setPaused(boolean paused, ScreenControl control) {
        if (paused && control.pursuit != null) {
            CityFileWriter.endPursuit(control.pursuit);
        }
        control.marked = paused;
    }

    // called as setAllFlags(boolean, PaneHolder) from setPaused(boolean, GameScreen) with the left
    // pane: every tab and item button of the pane is marked (or unmarked), as setAllFlags(boolean,
    // Pursuit) marks every block of a group.
    public static void setAllFlags(boolean f, PaneHolder holder) {
        Pane pane = holder.pane;
        if (pane == null) {
            return;
        }
        for (int i = 0; i < pane.tabs.length; i++) {
            if (pane.tabs[i] != null) {
                pane.tabs[i].marked = f;
            }
        }
        for (int i = 0; i < pane.items.length; i++) {
            if (pane.items[i] != null) {
                pane.items[i].marked = f;
            }
        }
    }

    // called as CityFileWriter.disposeScreen(ScreenControl) from freeSprite, the last step of a
    // control's release: the resources the control loaded go back to the cache (releaseRef) and its
    // effect sprite lets go of its image; the control keeps none of them.
    public static void disposeScreen(ScreenControl control) {
        if (control.layer != null) {
            releaseRef(control.layer);
            control.layer = null;
        }
        if (control.panelFrame != null) {
            releaseRef(control.panelFrame);
            control.panelFrame = null;
        }
        if (control.extraTransaction != null) {
            releaseRef(control.extraTransaction);
            control.extraTransaction = null;
        }
        if (control.resource != null) {
            releaseRef(control.resource);
            control.resource = null;
        }
        if (control.effect != null) {
            releaseSprite(control.effect);
            control.effect = null;
        }
    }

    // The city map's layers (Layer: one value per cell of the 56 x 56 area, 0 for nothing).

    // called as isVisibleCell from canMoveTo (an overlay cursor, kind 6): the cell lies on the board
    // and the overlay layer shows something there.
    public static boolean isVisibleCell(int x, int y, Layer overlay) {
        return isInRegion(x, y, 1, 1) && overlay.cellAt(x, y) != 0;
    }

    // called as isOpenCell from canMoveTo (a ground cursor, kind 5): the cell lies on the board and
    // nothing stands on it on the ground layer.
    public static boolean isOpenCell(int x, int y, Layer ground) {
        return isInRegion(x, y, 1, 1) && ground.cellAt(x, y) == 0;
    }

    // called as Engine.loadResource(short) from updateArea: a map tile code that carries an object
    // (its low byte) is drawn from its own graphics, so it is drawn again when a tile near it was
    // cleared; plain ground is not.
    public static boolean loadResource(short tileCode) {
        return (tileCode & 0xFF) != 0;
    }

    // called as decodeRange from layoutButtons: its own copy of the scaled point (x, y) the arrows
    // and tooltip are placed from (copyPair, which no other caller uses).
    public static short[] decodeRange(short[] point) {
        return copyPair(point);
    }


    // called as isVisibleNode(getActiveProfile()) from configureOutput (default cancel icon 187,
    // else 192): the active command opens a screen area (setArea; the kind-5 control is built
    // from it), so that area is on screen.
    public static boolean isVisibleNode(Profile profile) {
        return profile != null && profile.getWidth() > 0 && profile.getHeight() > 0;
    }

    // called as cellAt(x, y, map) from checkCell: the terrain cell at x, y, null off the 56 x 56
    // playable area (TerrainMap.cellAt).
    public static Cell cellAt(int x, int y, TerrainMap map) {
        return map.cellAt(x, y);
    }

    // called as isCellValid(cellAt(x, y, map), x, y, map) from checkCell (isCellOpen,
    // isAreaClear): a cell on the playable area that nothing occupies.
    public static boolean isCellValid(Cell cell, int x, int y, TerrainMap map) {
        return cell != null && cell == map.cellAt(x, y) && cell.occupants == 0;
    }

    // called as checkCell(i, j, table) from isAreaClear (a 3 x 3 block, stopping at the first
    // blocked cell): the cell lies on the map the table indexes and no area (zone) covers it.
    private static boolean checkCell(int x, int y, Table table) {
        return CityFileWriter.isOpen((Rect) null, x, y, table) && CityFileWriter.cellAt(x, y, table) == null;
    }

    // called as getCostForType(widget.getWidth(), widget.getHeight(), getCostTable()) & 65280 from
    // configureOutput, compared with tile codes 0x2700 / 0x6700: the map tile under the cursor's
    // cell (x = width, y = height) in the cost table's map.
    public static int getCostForType(int x, int y, CostTable table) {
        return CityFileWriter.getCellCode(x, y, table.map);
    }

    // called as readFully(bytes, 0, bytes.length, text) from stringToBytes: the text takes a copy
    // of length bytes of buf from offset on, ended by the zero every byte string carries
    // (ByteText.copyOf; resolvePath reads up to it); returns the count taken (as the stream version).
    public static int readFully(byte[] buf, int offset, int length, Font text) {
        byte[] copy = new byte[length + 1];
        System.arraycopy(buf, offset, copy, 0, length);
        text.assign(copy);
        return length;
    }

    // called as isLocked(cursor) from updateSprite (a cursor that is not locked is woken and looks
    // for its span again) and Cursor2.getMoveCost (a locked cursor costs 3 a move): the span the
    // cursor is bound to is locked.
    public static boolean isLocked(Cursor2 cursor) {
        return cursor.target != null && cursor.target.isLocked();
    }

    // called as isLocked(player) from the task event pass and the key pass (AP ~254, ~397), next
    // to player.region.owner: the player's region is locked.
    public static boolean isLocked(GameMidlet player) {
        return player.region != null && player.region.isLocked();
    }

    // called as isBlocked(cursor) before and after a key move (AP ~340, 345; the move goes on only
    // while the state stays as it was): the cursor stands on a region that is blocked.
    public static boolean isBlocked(Cursor2 cursor) {
        return cursor.target instanceof Region && ((Region) cursor.target).blocked;
    }

    // called as removeNode(share) from the sound pool's eviction (AP ~1587) when the shared page's
    // port plays the evicted link: the port lets go of it and its player is closed.
    public static void removeNode(Link link) {
        Port[] ports = getSharedPage().ports;
        for (int i = 0; ports != null && i < ports.length; i++) {
            if (ports[i].victim == link) {
                ports[i].play(null);
            }
        }
        closeStream(link);
    }

    // called as popStack(link) from the sound start (AP ~1622) while the shared page is not busy,
    // before the link's player starts: the link plays on the shared page's channel (port 0).
    public static void popStack(Link link) {
        Port[] ports = getSharedPage().ports;
        if (ports != null && ports.length > 0) {
            ports[0].play(link);
        }
    }

    // called as removeFromList(existingSpan, grid.spans) from the span placement (AP ~2740),
    // before removeFromTable and next to addToList: the span's node leaves the grid's span list.
    public static void removeFromList(Span span, SpanList list) {
        removeSpanNode(span, list);
    }

    // called as Engine.drawRegionClipped(painter, cx, cy, sx, sy, cw, ch, anisotropy, poly) from
    // drawClipped once the chunk is clipped to the surface: cx, cy are screen positions (offset
    // already added), sx, sy the source corner, cw x ch the size on screen; the transform is bits
    // 16-18 of anisotropy (as CityFileWriter.drawRegion), and the transforms that swap the axes
    // read a ch x cw source. Pictures with an image are drawn; other painters have no region.
    public static void drawRegionClipped(Painter painter, short cx, short cy, int sx, int sy, short cw, short ch, int anisotropy, PolyData poly) {
        if (!(painter instanceof Image2) || ((Image2) painter).image == null || poly.graphics == null) {
            return;
        }
        int transform = (anisotropy & 458752) >>> 16;
        boolean swapped = transform >= 4;
        int sourceWidth = swapped ? ch : cw;
        int sourceHeight = swapped ? cw : ch;
        poly.graphics.drawRegion(((Image2) painter).image, sx, sy, sourceWidth, sourceHeight, transform, cx, cy, 20);
    }

    // called as drawRegion(clipX, clipY, clipWidth, clipHeight, buffer) from redrawClip (mode 1:
    // a widget repaints only its own clip): the clip rectangle goes to the canvas's dirty list,
    // so that part of the screen is drawn again.
    public static void drawRegion(int x, int y, int width, int height, ScreenBuffer buffer) {
        if (buffer instanceof PolyData) {
            addDirtyRegion((short) x, (short) y, (short) width, (short) height, (PolyData) buffer);
        }
    }

    // called as applyFlagTo from processTaskEvent (stage 0): the task's flags go to the control it
    // opens.
    public static void applyFlagTo(short flags, ScreenControl control) {
        control.flags = flags;
    }

    // called as resetBackground from resetPlayer: the map canvas is drawn again in full.
    public static void resetBackground(MapCanvas canvas) {
        canvas.dirty = true;
        updateBounds(canvas);
    }

    // called as lookupCode(0, getActiveStatus()) from processKeyEvent once a key sequence is
    // complete: the 8-direction remap of CityFileWriter's lookupCode (bit 4 swaps the axes, bit 1
    // mirrors one way, bit 2 the other), open to ActionProcessor.
    public static short lookupCode(int v, byte b) {
        int r = v;
        if ((b & 0x4) == 4) {
            int r2 = (v & 0x5) << 5;
            r2 |= ((v & 0x2) << 3);
            r2 |= (v & 0xA0) >> 5;
            r2 |= (v & 0x10) >> 3;
            r2 |= v & 0x48;
            r = r2;
        }
        if ((b & 0x1) == 1) {
            int r2 = (r & 0xA8) >> 1;
            r2 |= ((r & 0x54) << 1);
            r2 |= r & 0x3;
            r = r2;
        }
        if ((b & 0x2) == 2) {
            int r2 = (r & 0xC0) >> 4;
            r2 |= ((r & 0xC) << 4);
            r2 |= (r & 0x2) >> 1;
            r2 |= (r & 0x1) << 1;
            r2 |= r & 0x30;
            r = r2;
        }
        return (short) r;
    }

    // called as getMargin(font) from layoutHeader: the spacing a font leaves, its gap metric
    // (index 2 of the metrics, the part of the line height below the glyphs, as lineHeight and
    // the text wrap read it).
    public static int getMargin(Message font) {
        byte[] metrics = font.table.metrics != null ? font.table.metrics : font.table.header;
        return metrics[2];
    }

    // called as releaseSlots(titleContainer) from layoutHeader: the title marquee is laid out
    // again once its content is placed, as releaseSlotsFor does for a card set.
    public static void releaseSlots(GameMenu menu) {
        releaseSlotsFor(menu);
    }

    // called as getView from resetPlayer: the info panel of the game view's controller (made as a
    // ViewState), drawn again when the session runs in mode 1.
    public static ViewState getView() {
        return (ViewState) CityFileWriter.gameState.view.controller.info;
    }

    // called as setEnabled(true, getBufferA()) at the end of resetPlayer: the phase task of the
    // cursor's session (the one isOptionEnabled reads for screens of type 6) is opened again;
    // resetPlayer closed the menu phase's task (getPhaseBuffer(getMenuPhase())) at its start.
    public static Task getBufferA() {
        return CityFileWriter.getPhaseBuffer(CityFileWriter.gameState.currentScreen.session.phase);
    }

    // called as isActiveState(mapping) from getOrCreateNode: the library cell is on its way in
    // (loadState 1: queued on gameState.loadQueue or being read by loadCell), so it is not queued
    // or loaded a second time.
    public static boolean isActiveState(Cell cell) {
        return cell.loadState == 1;
    }

    // called as CityFileWriter.reset(session.menu) when a saved invalid flag disables the city
    // session: its menu goes back to the state after loading (no focus, nothing pressed).
    public static void reset(GameMenu menu) {
        if (menu != null) {
            menu.reset();
        }
    }

    // called as CityFileWriter.selectItem(pending.pendingItem, city) from the card set layout: the
    // pending item becomes the selection of the city session's menu (the focus stays).
    public static void selectItem(int index, CityState city) {
        if (city.menu != null) {
            CityFileWriter.selectItem(index, false, city.menu);
        }
    }

    // called as CityFileWriter.setTile(tile, x, y, terrain.map) from handleAction (a utility's
    // tile put back): the tile code of map cell (x, y) of a generated map (setTileCode), as
    // lookupTile/updateTile read and write a TileMap; the map is drawn again.
    public static void setTile(short tile, int x, int y, TileMap map) {
        if (map instanceof DungeonGenerator) {
            setTileCode(tile, x, y, (DungeonGenerator) map);
        }
        map.dirty = true;
    }

    // called as markTile(x, y, false, map) from handleAction once a utility tile was bulldozed: the
    // cell's flag bit (0x2000 of its tile, setCellFlag) is set or cleared on a generated map, as
    // markTile(face, x, y, generator) clears it for a matching utility tile.
    public static void markTile(int x, int y, boolean set, TileMap map) {
        if (map instanceof DungeonGenerator) {
            CityFileWriter.setCellFlag(x, y, set, (DungeonGenerator) map);
        }
        map.dirty = true;
    }

    // called as clearTile(x, y, true, map) from handleAction when a bulldozed utility tile belongs
    // to no utility: the cell goes back to bare ground (tile kind 0, which isClearable leaves
    // alone) on a generated map; redraw marks the map to be drawn again.
    public static void clearTile(int x, int y, boolean redraw, TileMap map) {
        if (map instanceof DungeonGenerator) {
            setTileCode((short) 0, x, y, (DungeonGenerator) map);
        }
        if (redraw) {
            map.dirty = true;
        }
    }

    // called as loadPanelConfig(g.navigator) once a route's action was handled: the HUD the
    // navigator shares with the map canvas is drawn again, as its ticker does when game time
    // moves on.
    public static void loadPanelConfig(Navigator navigator) {
        if (navigator != null && navigator.hud != null) {
            updateBounds(navigator.hud);
        }
    }

    // called as invalidateRegion(x, y, config) from applyDamage once a damaged region was placed on
    // the config's agent at (x, y): the maps of the configuration are drawn again (a TileMap is
    // redrawn as a whole, dirty). Not refreshArea: that runs applyDamage over the area again.
    public static void invalidateRegion(int x, int y, Config config) {
        if (config.agent != null) {
            config.agent.dirty = true;
        }
        if (config.map != null) {
            config.map.dirty = true;
        }
    }

    // called as clearCache(buf) from processTaskEvent once both fonts of the sheet are looked up:
    // the cache entry loadSheet holds for the sheet (the node whose first object it is) is let go
    // (releaseRef).
    public static void clearCache(Sheet sheet) {
        Transaction[] nodes = getBufferB().nodeCache;
        for (int i = 0; i < nodes.length; i++) {
            Transaction node = nodes[i];
            if (node != null && node.refCount > 0 && node.context != null && node.context.values != null
                    && node.context.values.length > 0 && node.context.values[0] == sheet) {
                releaseRef(node);
                return;
            }
        }
    }


    // called as CityFileWriter.isRunning(getRegionTable()) from Battle's tick: the region table's
    // values are being updated, i.e. its state is not 3 (state 3 keeps the last tick's values).
    public static boolean isRunning(RegionTable regions) {
        return regions != null && regions.state != 3;
    }

    // called as CityFileWriter.readBytes(buffer, offset, length, instance.data) from readInto: up to
    // length bytes of data, from its start, into buffer at offset; returns the count copied.
    public static int readBytes(byte[] buffer, int offset, int length, byte[] data) {
        if (data == null) {
            return 0;
        }
        int count = length < data.length ? length : data.length;
        System.arraycopy(data, 0, buffer, offset, count);
        return count;
    }

    // called as detachChildSlot(slots.slots[0], -114, getRange(-1, -1), 0, slots) from clearSlots:
    // the node in the slot is sent the event (code, first value of the range) and leaves its
    // parent, so the set holds nothing shown.
    public static void detachChildSlot(Block child, byte code, short[] range, byte mode, Slots slots) {
        if (child != null) {
            CityFileWriter.sendEvent((short) code, range[0], child);
            child.setParent((Container) null);
        }
    }

    // called as updateIcon(4, el.icon) from processTaskEvent (a task's other kinds): the task's icon
    // node shows the frame given, as the other task states set task.icon's frame (2, 3, 5, 6).
    public static void updateIcon(byte frame, ActorNode icon) {
        icon.setFrame(frame);
    }

    // called as GameLogic.positionLabel(x, label.top, label) from updateLabel: the label is put at
    // x (8 past where the layout's first part starts) on its own row, old and new areas redrawn.
    public static void positionLabel(short x, short y, Label label) {
        setPosition(x, y, label);
    }

    // called as swapMode(move.value, stack) from CityFileWriter.refreshTimer when no status is
    // waiting: the move's value is kept on the stack (nextIndex takes it back) and the value
    // switches to the other mode (0 <-> 1).
    public static int swapMode(int value, IntStack stack) {
        stack.push(value);
        return value == 0 ? 1 : 0;
    }

    // called as scrollContext(value, context) from CityFileWriter.applyScroll: the context's
    // cursor moves value rows.
    public static void scrollContext(int value, Context context) {
        context.cursor.y += value;
    }

    // The input getInput hands out (made on first use).
    private static Input input;

    // called as GameHelper.getInput().cursor from CityFileWriter.applyFlagsToCity: the input,
    // whose cursor is the global state's stored cursor.
    public static Input getInput() {
        if (input == null) {
            input = new Input();
        }
        input.cursor = CityFileWriter.gameState.record;
        return input;
    }

    // called as GameHelper.applyFlags(cursor.getX(), cursor.getY(), first, second, third, flags)
    // from CityFileWriter.applyFlagsToCity: the three flags are set on the building owner's flags
    // for the cursor's cell.
    public static void applyFlags(int x, int y, boolean first, boolean second, boolean third, Flags flags) {
        flags.x = x;
        flags.y = y;
        flags.first = first;
        flags.second = second;
        flags.third = third;
    }

    // The menu mode setMode(int, int) last set, and the board state it was set for.
    public static int menuMode;
    public static int menuModeState;

    // called as GameHelper.setMode(0/2/1, board.state) from CityFileWriter.setMenuState: the menu
    // mode becomes mode for the board's state.
    public static void setMode(int mode, int state) {
        menuMode = mode;
        menuModeState = state;
    }

    // called as setTarget(battle, getCurrentRecord().session.target) from CityFileWriter.buildRoutes:
    // the session's target move is the battle's pending item (Step.pending), so the battle has work
    // until a result is set.
    public static void setTarget(Battle battle, Move target) {
        battle.pending = target;
    }

    // called as clearBuffer(pursuit.source, gameState.currentScreen.map) from CityFileWriter's drag
    // handling (event -117) when the pressed node lies in the scene's map: the pressed node loses its
    // pressed marks and the map is drawn again.
    public static void clearBuffer(Block source, Block map) {
        source.selected = false;
        source.marked = false;
        source.focused = false;
        map.dirty = true;
    }

    // called as isFlagSet(buttons[i].next, menu.ownerItem) from CityFileWriter.findActiveButton and
    // resetProgressBlock: a button qualifies when the node after it is an enabled node other than
    // the item that owns the menu.
    public static boolean isFlagSet(Block next, Block ownerItem) {
        return next != null && next.enabled && next != ownerItem;
    }

    // called as isFlagSetHelper(n, script.flagPage) from isFlagSet: bit n of the page (bit n & 7
    // of byte n >> 3); a missing page or byte holds no flags.
    public static boolean isFlagSetHelper(int n, byte[] page) {
        return page != null && (n >> 3) < page.length && (page[n >> 3] & (1 << (n & 7))) != 0;
    }

    // called as flushQueue(city.queue) from drainQueue and refreshState: the screen on top of the
    // queue is taken off, so the one under it is shown next (the game loop shows the top).
    public static void flushQueue(Chain queue) {
        GameScreen top = queue.top;
        if (top == null) {
            return;
        }
        queue.top = top.next;
        top.next = null;
        queue.size--;
        if (queue.top == null) {
            queue.bottom = null;
        }
        queue.head = queue.top;
    }

    // called as CityFileWriter.setBusy((byte) 1, target) from activateLink: the byte form of
    // setBusy (nonzero is busy).
    public static void setBusy(byte busy, GameScreen screen) {
        CityFileWriter.setBusy(busy != 0, screen);
    }

    // called as needsRefresh(screen.cell) from refreshCell: the screen's cell waits to be drawn
    // again.
    public static boolean needsRefresh(Cell cell) {
        return cell != null && cell.dirty;
    }

    // called as Engine.setTimerState(.., screen) from the map placement test: the screen's
    // placement cursor, when it is a toggle, gets the state.
    public static void setTimerState(boolean checked, boolean notify, boolean value, GameScreen screen) {
        if (screen.cursor instanceof Element) {
            CityFileWriter.setToggleState(checked, notify, value, (Element) screen.cursor);
        }
    }

    // called as attachHandler(null, node) when a type 3 picture panel is released: as the Panel
    // form, the old content leaves the panel and the new one (if any) hangs on the panel itself.
    public static void attachHandler(Entity container, Bitmap2 node) {
        if (node.content != null) {
            node.content.setParent((Container) null);
        }
        node.content = container;
        if (container != null) {
            container.setParent(node);
        }
    }

    // called as CityFileWriter.writeBytes(text, file) from applyIndex: the text becomes the save
    // file's data.
    public static void writeBytes(Font text, SaveFile file) {
        file.data = text;
    }

    // called as findIndex(font, length, values) from findInArray: the index of the entry whose
    // value is the hash (h = 31 * h + b) of the text's first length bytes, or -1.
    public static int findIndex(Font font, int length, ValueArray values) {
        int hash = 0;
        for (int i = 0; i < length; ++i) {
            hash = 31 * hash + font.bytes[i];
        }
        for (int i = 0; i < values.values.length; ++i) {
            if (values.values[i] == hash) {
                return i;
            }
        }
        return -1;
    }

    // called as getRangeOf from getCostForTypeWithFlags: entry index's value, or with span the
    // room left up to its limit; with clamp a negative result counts as 0.
    public static int getRangeOf(int[] values, byte index, boolean span, boolean clamp, int[] limits) {
        int result = span ? limits[index] - values[index] : values[index];
        if (clamp && result < 0) {
            result = 0;
        }
        return result;
    }

    // called as applyLoadState(com0.subMenu, s) from the control stages, between two init (or
    // reset) steps: the submenu takes the second font looked up as its text, so the next step
    // shows it.
    public static void applyLoadState(GameMenu menu, Font text) {
        if (menu == null) {
            return;
        }
        menu.text = text;
        menu.dirty = true;
    }

    // called as addPanel(screen, state.panel) from dispatchOpcode (-83, -86): the panel is shown
    // on the screen: it becomes the screen's panel, the screen its owner (cursor, as syncOwner
    // copies it), and its node goes under the screen's root node.
    public static void addPanel(GameScreen screen, Panel panel) {
        if (screen == null || panel == null) {
            return;
        }
        screen.panel = panel;
        panel.owner = screen;
        panel.syncOwner();
        if (screen.rootNode != null && panel.parent != screen.rootNode) {
            panel.attach(screen.rootNode);
        }
    }

    // called as placeTile(tile, x, y, gp) from handleAction (building tool, after canPlaceTile
    // said yes): the building takes cell (x, y) of the board's zone, so canPlaceTile refuses it
    // from now on.
    public static void placeTile(byte tile, int x, int y, GameMidlet board) {
        Rect zone = board.listeners;
        if (zone == null || zone.occupied == null) {
            return;
        }
        int column = zone.right - x;
        int row = zone.bottom - y;
        if (column >= 0 && row >= 0 && column < zone.width && row < zone.height) {
            zone.set(x, y, true);
        }
    }

    // called as fillRegion(table.toggleMode, table.toggleWidth, x, y, 3, 3, layer) from
    // handleAction (housing tool): every free cell of the width x height square at (x, y) gets a
    // marker of the toggle tool's tile type, carrying its width as value.
    public static void fillRegion(byte type, byte size, int x, int y, int width, int height, TileLayer layer) {
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                if (layer.isFree(x + i, y + j)) {
                    Marker marker = new Marker(type);
                    marker.value = size;
                    marker.setPosition(x + i, y + j);
                    layer.setMarker(x + i, y + j, marker);
                }
            }
        }
    }

    // called as setTileAt(x, y, true, terrain) from handleAction (overlay tool, kind 6): the
    // cell flag of (x, y) on the terrain's map is set (or cleared), as markTile does on a map.
    public static void setTileAt(int x, int y, boolean set, Terrain terrain) {
        if (terrain.map == null) {
            return;
        }
        CityFileWriter.setCellFlag(x, y, set, terrain.map);
        terrain.map.dirty = true;
    }

    // called as isEligibleBlock(2, badge) / (4, badge) from the action icon choice: the strip's
    // badge is shown and is of that kind.
    public static boolean isEligibleBlock(byte kind, Badge badge) {
        return badge != null && badge.visible && badge.kind == kind;
    }

    // called as isBlockedCell(x, y, size, player.pointer) from canMoveTo (cursors other than
    // kinds 5 and 6): some cell of the size x size square at (x, y) is blocked on the map the
    // cursor moves on (cells off the board count as blocked).
    public static boolean isBlockedCell(int x, int y, int size, Cursor2 cursor) {
        DungeonGenerator map = cursor.map;
        if (map == null) {
            return false;
        }
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < size; j++) {
                if (!isInRegion(x + i, y + j, 1, 1) || isBlockedAt(x + i, y + j, map)) {
                    return true;
                }
            }
        }
        return false;
    }

    // called as moveRange(target.x, target.y, control) from linkNodes, right after the control
    // was put on its entity: the control's range reaches to the target point (its size is the
    // distance from its own position).
    public static void moveRange(short x, short y, Block node) {
        setSize((short) (x - node.x), (short) (y - node.y), node);
    }

    // called as isEligible(5, getFlagTable()) from the screen action (case 9): mode 5 may be
    // asked for when it is one of the table's modes and is not switched off.
    public static boolean isEligible(byte mode, DungeonGenerator table) {
        return mode >= 0 && mode < table.flags.length && !table.flags[mode];
    }

    // called as resetFlags(getFlagTable()) from releaseResources: as resetFlags(Mode), every mode
    // is switched on again, the current mode is 8 and the step 1.
    public static void resetFlags(DungeonGenerator table) {
        for (int i = 0; i < table.flags.length; i++) {
            table.flags[i] = false;
        }
        table.current = 8;
        table.step = 1;
    }

    // called as setPointer(screen.frame) from handleAction when the clear tool has emptied a cell:
    // the root layout of the screen's frame (the first object of its context), the view under the
    // pointer, is drawn again.
    public static void setPointer(ResourceFrame frame) {
        if (frame == null || frame.context == null) {
            return;
        }
        Object root = nodeAt(0, frame.context);
        if (root instanceof Block) {
            updateBounds((Block) root);
        }
    }

    // called as parseEntity(-1, element) from rebuildEffect, after the element's stream was
    // rewound: a new entity read from the element's stream; kind -1 reads its kind byte first,
    // another kind is given. Its base fields follow, as readBlock reads them.
    public static Entity parseEntity(int kind, Element element) {
        Entity entity = new Entity();
        if (kind < 0) {
            entity.kind = CityFileWriter.readByte(element.input);
        } else {
            entity.kind = (byte) kind;
        }
        readBlock(element, entity);
        return entity;
    }

    // called as getSlotBlock(screen.slotBlocks, screen.selected) from CityFileWriter.flushQueue:
    // the slot block at index of the menu, as getSlotBlock(int, GameMenu).
    public static Element getSlotBlock(GameMenu menu, int index) {
        return getSlotBlock(index, menu);
    }
}
