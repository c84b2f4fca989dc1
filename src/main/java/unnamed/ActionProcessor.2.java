package unnamed;
import java.util.Vector;

public final class ActionProcessor {
    public Model model;
    public Entity entity;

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
                        simcitydeluxe midlet = CityFileWriter.mainGame;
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
                                midlet.launchPending = true;
                                midlet.requestUrl = url;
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
                    break;
                case -60:
                    localPanel = ((GameMenu) CityFileWriter.gameState.currentScreen).script.cursor;
                    localPanel.visible = true;
                    break;
                case -82:
                    GameMenu rvmi = gsp;
                    GameMidlet gp = rvmi.script;
                    CityFileWriter.selectPanel(gp.panelData.entries[0]);
                    CityState bc = gp.context;
                    rvmi = (GameMenu) CityFileWriter.gameState.currentScreen;
                    rvmi.script.cursor.visible = true;
                    bc.value = 0;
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
                        gj.flags[j] = false;
                    }
                    gj.target = -1;
                    gp.boardState.move = gp.move;
                    handleEvent(-73, state);
                    break;
                case -76:
                    localPanel = ((GameMenu) CityFileWriter.gameState.currentScreen).script.panelData;
                    CityFileWriter.setPlayerState(0, localPanel);
                    CityFileWriter.setPlayerState(1, localPanel);
                    GameScreen invoice = state.panel.cursor;
                    if (invoice != null)
                        CityFileWriter.setScreenState(1, invoice);
                    break;
                case -79:
                case -81:
                    startTurn(true, code == -81, thisboard);
                    break;
                case -78:
                case -80:
                    startTurn(false, code == -80, thisboard);
                    break;
                case -72:
                    gsp.commit();
                    CityFileWriter.handleSelection(gsp);
                    finishTurn();
                    break;
                case -71:
                    panel.value = 2;
                    break;
                case -70:
                    panel.value = 1;
                    break;
                case -69:
                    panel.value = 0;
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
                if ((test + test3 - (cursor.top >> 16)) < (short) (owner.height + owner.offset - 1) - 2 - 52
                        && (test - (cursor.top >> 16)) > cursor.owner.offset + 2) {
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
        Terrain terrain = battle.terrain;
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
                    || CityFileWriter.isClearable(CityFileWriter.lookupTile(button.column, button.row, button.map))) {
                Battle current = ((GameMenu) CityFileWriter.gameState.currentScreen).script.boardState.battle;
                TileLayer currentLayer = current.layer;
                if (CityFileWriter.isClearable(CityFileWriter.lookupTile(width, height, getTileMap()))) {
                    Terrain currentTerrain = current.terrain;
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
                setPointer((Block) screen.frame);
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
}
