package unnamed;

public final class GameHelper {

    public Dispatcher board;
    public Entity renderer;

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
        short left = block.left;
        short top = block.top;
        short width = block.width;
        short height = block.height;

        // Ancestors are walked through link. If any ancestor is hidden, the block is off screen
        // and no region is marked dirty.
        Entity parent = block.link;

        if (parent == null) {
            if (block == Engine.gameState.currentScreen) {
                addDirtyRegion(left, top, width, height, poly);
            }
        } else {
            short ox = 0;
            short oy = 0;
            Block last = block;

            for (; parent != null; parent = parent.link) {
                if (!parent.visible) {
                    return;
                }
                last = parent;
                // last is assigned before the offset is taken, so last and parent are the same
                // entity here. Each step therefore adds that entity's own left minus its offsetX.
                ox = (short) (ox + (last.left - parent.offsetX));
                oy = (short) (oy + (last.top - parent.offsetY));
            }

            // A dirty region is added only when the top of the chain is the current screen.
            if (Engine.gameState.currentScreen == last) {
                short rx = (short) (left + ox);
                short ry = (short) (top + oy);
                short ix = (short) (ox + block.link.offsetX);
                short iy = (short) (oy + block.link.offsetY);
                int ix2 = ix + block.link.width;
                int ix3 = rx + width;
                int iy2 = iy + block.link.height;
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
        Cursor2 cursor2 = dungeon.listener;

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
        RandomState state = piece.state;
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

}
