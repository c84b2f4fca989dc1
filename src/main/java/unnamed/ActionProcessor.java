package unnamed;

// Handles key input for the game screen and drives the stages of its tasks.
public final class ActionProcessor {
    public Sheet tileTable;
    public Transaction board;
    public Entity renderer;

    public static boolean processKeyEvent(int keyCode, int event, GameScreen g) {
        boolean isGameInput = (keyCode == -121);
        boolean consumed = false;

        if (keyCode != -119) {
            Move moveState = ((GameMenu) CityFileWriter.gameState.cursor).script.moveState;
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
                            ScanEntry[] patternTable = ((GameMenu) CityFileWriter.gameState.cursor).script.scanTable;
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
                                                Region flagged = ((GameMenu) CityFileWriter.gameState.cursor).script.midlet.region;
                                                for (int k = 0; k < 3; k++) {
                                                    flagged.flags[k] = true;
                                                }
                                            } else if (CityFileWriter.getActiveRoute() != null) {
                                                Route el3 = CityFileWriter.getActiveRoute();
                                                int i2 = ne.kindCode;
                                                GameMidlet ml = ((GameMenu) CityFileWriter.gameState.cursor).script.midlet;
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
                                                            CityFileWriter.queueEvent(5, ((GameMenu) CityFileWriter.gameState.cursor).script.frameCount);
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
                    dispatchOpcode(moveState.tileOffsetValue, CityFileWriter.gameState.cursor.board);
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
                    readState(moveState.tileOffsetValue, CityFileWriter.gameState.cursor.board);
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
                    ((GameMenu) CityFileWriter.gameState.cursor).script.midlet.dungeon.cursor.direction = 5;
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
                                            && CityFileWriter.hasSelection(((GameMenu) CityFileWriter.gameState.cursor).script.midlet.hud.panel.selection)) {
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
                                        ((GameMenu) CityFileWriter.gameState.cursor).script.midlet.hud.panel.selection.clear();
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
                        GameMidlet dither = ((GameMenu) CityFileWriter.gameState.cursor).script.midlet;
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
                                    Cursor2 activationFrame = controller.cursor;
                                    boolean moved = false;
                                    activationFrame.direction = (byte) require;
                                    // The cursor's direction and timer are set before the blocked
                                    // test, so blockedBefore reflects the new direction.
                                    activationFrame.timer = 500;
                                    boolean blockedBefore = CityFileWriter.isBlocked(activationFrame);
                                    if (require != 5) {
                                        // The loop runs at most once, because tick starts at 0. It
                                        // moves only if the blocked state still equals its value
                                        // before the move.
                                        for (int tick = 0; tick <= 0 && blockedBefore == CityFileWriter.isBlocked(activationFrame); tick++) {
                                            moved = activationFrame.move((byte) direction);
                                        }
                                    }
                                    if (moved) CityFileWriter.applyPauseState(false, false, false, g);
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
                                        GameMidlet d1 = ((GameMenu) CityFileWriter.gameState.cursor).script.midlet;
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
                                            Buffer buf3 = ((GameMenu) CityFileWriter.gameState.cursor).script.midlet.resources.stats;
                                            int sum = 0;
                                            for (int i9 = 0; i9 < 3; i9++) {
                                                sum += buf3.values[i9].amount;
                                            }
                                            // The second reward needs the first three stat amounts
                                            // to add up to at least 197. It is tried only when the
                                            // first reward was not given.
                                            if (sum >= 197) {
                                                ((GameMenu) CityFileWriter.gameState.cursor).script.midlet.hud.panel.message = 21;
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
                                    ((GameMenu) CityFileWriter.gameState.cursor).frame = 0;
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
                                ((GameMenu) CityFileWriter.gameState.cursor).frame = 0;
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

}
