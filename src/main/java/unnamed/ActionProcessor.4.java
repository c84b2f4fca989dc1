package unnamed;
import java.util.Vector;

public final class ActionProcessor {

    public Transaction board;
    public Sheet tileTable;
    public Entity renderer;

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
                    ArrayInferenceMonitor magicCommands = new ArrayInferenceMonitor(CityFileWriter.getModule().commands);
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
                        (slot = battle.army.groups[(byte) slotIndex]).current = null;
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
                    SeqState seqState = state.seqState;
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
}
