package unnamed;

public final class CityFileWriter {
    public static DrawSurface canvas;
    public static boolean active;
    public static byte[][] tileData;
    public static short[][] tileOffsets;
    public static byte[] buffer;
    public static byte currentLayer;
    public static short[] dataLengths;
    public static short[] cellMasks;
    public static String[] labelNames;
    private static byte[] bitBuffer;
    public static CityView gameState;

    private static DataTable loadData(ResourcePack context, DataTable table) {
        short kind;
        // Kind 1 reads a short array, a count, and a 17-byte header; kind 2 returns null; any
        // other kind reads a length-prefixed byte block.
        if ((kind = table.kind) != 1) {
            if (kind != 2) {
                int length;
                byte[] bytes = new byte[length = Engine.readInt(context.source)];
                DataSource source = context.source;
                int count = length;
                Object unused = null;
                readFully(bytes, 0, count, source);
                table.data = bytes;
                return table;
            }
            return null;
        }
        table.shortData = (short[]) readValue((byte) 52, false, context);
        table.counts = new short[Engine.readInt(context.source)];
        byte[] header = new byte[17];
        DataSource source = context.source;
        Object unused = null;
        readFully(header, 0, 17, source);
        table.data = header;
        // Row data exists only when the first header byte is above 3; otherwise rows stays unset.
        if (table.data[0] > 3) {
            table.count = readVarShort(context);
            if (table.count > 0) {
                table.rows = new int[table.count][];
            }
            for (int index = 0; index < table.count; index++) {
                table.rows[index] = (int[]) readValue((byte) 111, false, context);
            }
        }
        return table;
    }

    public static void insertItem(MenuList menu, Widget item, int index) {
        Engine.prepareItem(true, item);
        // phase acts as the item count; it grows before the shift, so children must have room for
        // one more item.
        int count = menu.phase++;
        short height = item.height;
        // Items from the end down to the insertion point move one slot later and are repositioned
        // by row height, using the new item's height for every row.
        for (int i = count; i > index; i--) {
            menu.children[i] = menu.children[i - 1];
            placeAt((short) 0, (short) (i * height), menu.children[i]);
        }
        placeAt((short) 0, (short) (index * height), item);
        menu.children[index] = item;
        Engine.refreshMenu(menu);
    }

    private static MapObject createNode(byte kind, int x, int y, Session battle) {
        WorldConfig config;
        PlayerState state = (config = battle.world).state;
        state.position++;
        MapObject region = new MapObject(state, kind, x, y);
        Engine.applyBuffer(region, getRoute().target.buffer);
        for (int i = 0; i <= 1; i++) {
            if (region.counts[(byte) i] > 0) {
                Engine.applyModifier(region, config.slots[i]);
            }
        }
        Engine.applyModifier(region, config.generator);
        Engine.applyConfig(region, config);
        if (!isSupported(region)) {
            region.setBlocked(true);
        }
        markRegion(region, true);
        Grid grid = battle.world.grid;
        int flag;
        // Only regions whose type is not 1 claim their cells in the grid.
        if (region.type != 1) {
            flag = 1;
        } else {
            flag = 0;
        }
        if (flag != 0) {
            fillRegionCells(((MapEntity) region).x, ((MapEntity) region).y, region.size(), false, grid);
        }
        int current = Engine.costOf(region);
        byte code = Engine.categoryOf(region);
        int[] totals;
        // The region's cost is added to the route's per-category sum.
        int next = current + (totals = getRoute().pathA.sums)[code];
        totals[code] = next;
        return region;
    }

    public static void fillClipped(short posX, short posY, short width, short height, int red, int green, int blue, DrawSurface surface) {
        short left = (short) (posX + surface.offsetX);
        short top = (short) (posY + surface.offsetY);
        Engine.setColor(red, green, blue, surface);
        DrawSurface clip = surface;
        short h = height;
        short w = width;
        short y = top;
        short x = left;
        // The clip rectangle is minX..minX+size across and maxY..maxY+minY down; the fill is
        // intersected with it. An off-clip fill gives zero or negative width or height.
        int right = clip.minX + clip.size;
        int rightEdge = x + w;
        int bottom = clip.maxY + clip.minY;
        int bottomEdge = y + h;
        if (clip.minX > x) {
            x = clip.minX;
        }
        if (clip.maxY > y) {
            y = clip.maxY;
        }
        if (right < rightEdge) {
            rightEdge = right;
        }
        if (bottom < bottomEdge) {
            bottomEdge = bottom;
        }
        short clipW;
        short clipH;
        drawClip((int) x, (int) y, (int) (clipW = (short) (rightEdge - x)), (int) (clipH = (short) (bottomEdge - y)), clip);
        clip.graphics.fillRect(x, y, clipW, clipH);
    }

    public static void layoutText(MenuList menu, ByteText text) {
        Panel container = (Panel) Engine.childAt(1, (Panel) menu);
        Panel other;
        OptionItem first = (OptionItem) Engine.childAt(0, other = (Panel) Engine.childAt(0, (Panel) menu));
        OptionItem second = (OptionItem) Engine.childAt(1, other);
        short width = ((Widget) container).width;
        short height = container.height;
        int zero = 0;
        int maxH = height;
        menu.secondOption = second;
        menu.ownerItem = first;
        menu.firstOption = container;
        TextBox group;
        (group = (TextBox) menu.children[0]).bindPanel(container);
        Engine.resizeText((short) width, (short) maxH, group);
        group.setText(new ByteText(text));
        short itemH = itemHeight(group);
        // Visible height is cut to a whole number of rows when the text has more lines than fit,
        // so no row is partly shown. A zero item height would throw here.
        int rows = maxH / itemH;
        if (group.lineCount > rows) {
            maxH = itemH * rows;
        }
        Engine.resize((short) width, (short) maxH, (Widget) container);
        Engine.finishLayout(menu);
    }

    // Groups the digits by thousands with the separator read from the text resources;
    // the flag puts a '$' in front, and a negative value gets its sign right after it.
    public static ByteText formatInt(int value, boolean plus) {
        // A negative value is formatted from its magnitude with the '$' forced on, and the '-'
        // (45) goes in at index 1, right after the '$'; -1234 gives "$-1,234" when the separator
        // is ','. The plus flag is not used on this path.
        if (value < 0) {
            int abs = value;
            int neg;
            if (value < 0) {
                neg = 1;
            } else {
                neg = 0;
            }
            int isNeg = neg;
            if (neg != 0) {
                abs = -abs;
            }
            ByteText result = formatInt(abs, true);
            // A magnitude of zero gets no sign; the branch producing '+' (43) is never taken here
            // because the sign is always negative.
            if (abs != 0) {
                int sign;
                if (isNeg != 0) {
                    sign = 45;
                } else {
                    sign = 43;
                }
                result.insert(1, (byte) sign);
            }
            return result;
        }
        ResourceHandle transaction = Engine.openResource(1245222, (short) 11, 0, Engine.resourceContext());
        ByteText prefix = (ByteText) Engine.readEntry(5, transaction.pack);
        Engine.release(transaction);
        byte sep = prefix.chars[0];
        ByteText out = new ByteText('\0');
        // Groups are split from the lowest end, three digits at a time; each group except the
        // leading one is zero padded to three digits, so 1005 gives "1" then "005".
        for (; value >= 1000; value /= 1000) {
            ByteText part = new ByteText(value % 1000);
            while (Engine.textLength(part.chars) < 3) {
                part.insert(0, (byte) 48);
            }
            Engine.copyInto(part.concat(out), out);
            // The separator is the first byte of resource entry 5, placed before each three-digit
            // group.
            out.insert(0, sep);
        }
        Engine.copyInto(new ByteText(value).concat(out), out);
        if (plus) {
            // Byte 36 is '$', added after grouping so it always comes first.
            out.insert(0, (byte) 36);
        }
        return out;
    }

    public static final void showText(ByteText text, StatusPanel panel) {
        TextBox group = panel.textBox;
        MenuList frame = panel.menu;
        group.setText(new ByteText(text));
        Engine.resizeText(group.lineWidths[0], group.height, group);
        placeAt((short) 0, (short) 0, group);
        frame.phase = 0;
        Engine.applyStyle(frame, gameState.root.style);
        // The scroll start sits half the first line's width to the left; a text that does not need
        // scrolling is centred in the container instead.
        frame.scrollX = (short) (0 - group.lineWidths[0] / 2);
        updateScrollState(frame);
        if (!frame.needsScroll) {
            placeAt((short) ((((Widget) panel.container).width - group.width) / 2), group.y, group);
            return;
        }
        Engine.startScroll(frame);
    }

    private static void stepIndex(int step, MenuList menu) {
        if (menu.kind != 4) {
            Engine.moveSelection(step, menu);
            return;
        }
        // A list scrolled to a positive offset, or one of a kind other than 4, uses the engine's
        // own movement and skips this wrapping logic.
        if (menu.scrollX > 0) {
            Engine.moveSelection(step, menu);
            return;
        }
        int start;
        int index = start = menu.selected;
        int count = menu.phase;
        int wrapFlag;
        if ((menu.flags & 2) != 0) {
            wrapFlag = 1;
        } else {
            wrapFlag = 0;
        }
        int wrap = wrapFlag;
        int skipFlag;
        if ((menu.flags & 1) != 0) {
            skipFlag = 1;
        } else {
            skipFlag = 0;
        }
        int skip = skipFlag;
        // Moves by step and wraps at either end. With the wrap flag (bit 2) it stops on returning
        // to the start; without it, crossing an end undoes the last step and stays at the edge.
        do {
            int next = index += step;
            if (index < 0) {
                index = count - 1;
            }
            if (index >= count) {
                index = 0;
            }
            if (wrap != 0) {
                if (index == start) {
                    break;
                }
            } else if (index != next) {
                index = next - step;
                // With the skip flag (bit 1), reaching a disabled item at the edge falls back to
                // the current selection instead of stopping on it.
                if (skip != 0 && !((OptionItem) menu.children[index]).enabled) {
                    index = menu.selected;
                }
                break;
            }
        } while (skip != 0 && !((OptionItem) menu.children[index]).enabled);
        // A pending selection is committed before the move so the engine selects relative to it.
        if (menu.pendingSelection != menu.selected) {
            menu.selected = menu.pendingSelection;
        }
        Engine.select(index, true, true, false, menu);
    }

    public static void initCityScene(Scene scene) {
        scene.handle = Engine.openResource(scene.resourceId, (short) 11, 0, Engine.resourceContext());
        scene.pack = scene.handle.pack;
        if (isMovingEntity(scene)) {
            int kind;
            switch (scene.type) {
                case 7:
                case 10:
                case 11:
                case 12:
                case 19:
                case 22:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                    kind = 3;
                    break;
                case 8:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                    kind = 0;
                    break;
                case 14:
                case 15:
                    kind = 2;
                    break;
                case 16:
                    kind = 9;
                    break;
                case 17:
                case 18:
                case 20:
                case 21:
                    kind = 1;
                    break;
                default:
                    kind = 2;
                    break;
            }
            scene.statusPanel = new StatusPanel(kind, 0);
            scene.labels.handle = Engine.openResource(983070, (short) 11, 0, Engine.resourceContext());
        }
        if (scene.statusBar != null) {
            scene.statusBar.handle = Engine.openResource(32769, (short) 11, 0, Engine.resourceContext());
        }
    }

    // Replaces the '%' placeholder in target with the digits of value.
    public static ByteText appendInts(ByteText target, int value) {
        // The placeholder is the byte 37, '%'; only its first occurrence is replaced.
        int pos = Engine.indexOf((byte) 37, target);
        ByteText src = new ByteText(value);
        int len;
        // When the digit text is empty, the tail is pulled left by one to drop the placeholder,
        // copying up to and including the terminating zero byte.
        if ((len = Engine.textLength(src.chars)) <= 0) {
            for (int i = 0; i < len; i++) {
                target.chars[pos + i] = src.chars[i];
            }
            int shift = 1 - len;
            int end = pos + len;
            do {
                target.chars[end] = target.chars[end + shift];
            } while (target.chars[end++] != 0);
        } else {
            for (int i = 0; i <= 0; i++) {
                // The placeholder byte is overwritten with the first digit, so the loop runs
                // exactly once whatever its bound says.
                target.chars[pos] = src.chars[0];
            }
            // Each further digit is inserted after the previous one, so text after the placeholder
            // shifts right by one byte per extra digit; 12345 turns "a%b" into "a12345b".
            for (int i = 1; i < len; i++) {
                target.insert(pos + i, src.chars[i]);
            }
        }
        return target;
    }

    public static final void resetTileSlotsA(Plan plan) {
        for (int i = 0; i < 2; i++) {
            loadBoardState(plan.primary, plan.primarySlots[i]);
            ((Panel) plan.primary.view).dirty = true;
            plan.primaryMarkers[i] = new Marker();
            Engine.bindMarker(plan.primarySlots[i], plan.primaryMarkers[i]);
        }
        // Only the first marker of each pair is placed at the origin.
        plan.primaryMarkers[0].setPosition(0, 0);
        if (plan.secondary != null) {
            for (int i = 0; i < 2; i++) {
                loadBoardState(plan.secondary, plan.secondarySlots[i]);
                ((Panel) plan.secondary.view).dirty = true;
                plan.secondaryMarkers[i] = new Marker();
                Engine.bindMarker(plan.secondarySlots[i], plan.secondaryMarkers[i]);
            }
            plan.secondaryMarkers[0].setPosition(0, 0);
        }
    }

    public static final void copyFlags(Action source, Action target) {
        // Any of the eleven per-index flags present on the target sets bit 1 of its flags; bits 4
        // and 8 mirror flags 2048 and 4096, and bit 2 mirrors the source being active.
        for (int i = 0; i <= 10; i++) {
            if (isFlagSet(flagValue((byte) i), target)) {
                target.flags |= 1;
            }
        }
        if (isFlagSet(2048, target)) {
            target.flags |= 4;
        }
        if (isFlagSet(4096, target)) {
            target.flags |= 8;
        }
        if (source.active) {
            target.flags |= 2;
        }
    }

    public static final void drawSprite(int frame, DrawSurface target, short x, short y, short width, short height, boolean flipX, boolean flipY, SpriteSheet sheet) {
        int flags = 0;
        if (flipX) {
            flags = 524288;
        }
        if (flipY) {
            flags |= 0x100000;
        }
        int mask = 0xff | flags;
        // Each frame uses eight shorts: source x, y, width, height, draw offset x, y, then two
        // values passed only to the flipped path.
        int base = frame << 3;
        short[] rects = sheet.frames;
        short drawX = (short) (x + rects[base + 4]);
        short drawY = (short) (y + rects[base + 5]);
        // Unflipped frames draw directly; a flip goes through the clipped path with the frame's
        // offsets given relative to x, y.
        if (!flipX && !flipY) {
            Engine.drawRegion(sheet.image, drawX, drawY, rects[base], rects[base + 1], rects[base + 2], rects[base + 3], mask, target);
            return;
        }
        Engine.drawRegionClipped(sheet.image, rects[base + 6], rects[base + 7], (short) (drawX - x), (short) (drawY - y), rects[base], rects[base + 1], rects[base + 2],
                rects[base + 3], x, y, width, height, mask, target);
    }

    private static void layoutStack(short width, StatusPanel panel) {
        panel.background.setOwner(panel);
        Engine.initWidget(panel.background);
        panel.title.setOwner(panel);
        short y;
        Engine.resize(width, y = (short) panel.rowTable.offsets[panel.row], (Widget) panel);
        short h;
        Engine.resize(h = (short) (width - 14), (short) 21, panel.title);
        Engine.resize(width, y, (Widget) panel.background);
        Engine.resizeText((short) (h - 6), (short) 15, panel.textBox);
        TextBox group = panel.textBox;
        MenuList frame = panel.menu;
        Panel container = panel.container;
        group.setText(panel.text);
        container.add(panel.title);
        frame.add(container);
        group.bindPanel(frame);
        placeAt((short) 3, (short) 3, container);
        Engine.resize(group.width, group.height, (Widget) container);
        container.dirty = true;
        placeAt((short) 0, (short) 0, group);
        attachHandler(group, container, 40, 2, 1000, frame);
        Engine.startScroll(frame);
    }

    private static void updateFlags(MenuList menu) {
        short w = ((Widget) menu.inner).width;
        short h = ((Widget) menu.inner).height;
        short w1 = ((Widget) menu).width;
        short h1 = ((Widget) menu).height;
        if (menu.orientation != 0 && menu.orientation != 2) {
            short boundsH = boundsHeight(menu);
            boolean fits;
            // fitsFully is only true with alwaysScroll set and content that fits; needsScroll is
            // false only without alwaysScroll and with content that fits.
            if (menu.alwaysScroll && h - menu.padding <= h1 - boundsH) {
                fits = true;
            } else {
                fits = false;
            }
            menu.fitsFully = fits;
            boolean scroll;
            if (!menu.alwaysScroll && h - menu.padding <= h1 - boundsH) {
                scroll = false;
            } else {
                scroll = true;
            }
            menu.needsScroll = scroll;
            return;
        }
        int wide;
        // Orientations 0 and 2 compare widths; the others compare heights less padding against the
        // area left after the bounds height.
        if (w > w1) {
            wide = 1;
        } else {
            wide = 0;
        }
        int side = wide;
        boolean fits;
        if (menu.alwaysScroll && wide == 0) {
            fits = true;
        } else {
            fits = false;
        }
        menu.fitsFully = fits;
        boolean scroll;
        if (!menu.alwaysScroll && side == 0) {
            scroll = false;
        } else {
            scroll = true;
        }
        menu.needsScroll = scroll;
    }

    public static void initLayout(Scene scene) {
        Engine.prepareScene(scene);
        ResourcePack context = scene.pack;
        scene.title = (ByteText) Engine.readEntry(scene.titleIndex(), context);
        scene.pack.readMode = 4;
        if (isMovingEntity(scene)) {
            scene.body = (Panel) Engine.readEntry(5, scene.pack);
            scene.pack.readMode = 4;
            bindLabels(scene.labels);
        } else {
            scene.body = scene.defaultBody;
        }
        if (scene.statusBar != null) {
            StatusBar status;
            ResourcePack ctx = (status = scene.statusBar).handle.pack;
            for (int i = 0; i < 2; i++) {
                status.icons[i] = (Icon) Engine.readEntry(i + 0, ctx);
            }
            status.sprite = new AnimatedSprite((SpriteSheet) Engine.readEntry(2, ctx));
        }
        if (scene.statusPanel != null) {
            initPanel(scene.statusPanel);
        }
    }

    public static boolean overlaps(SpriteSheet sheet, int index, Panel container, int x, int y) {
        int left = x + frameOffsetX(index, sheet);
        int top = y + Engine.frameOffsetY(index, sheet);
        // The frame bounds are inclusive, hence the minus one; the test is an inclusive rectangle
        // overlap with the container.
        int right = left + sheet.frames[(index << 3) + 2] - 1;
        int bottom = top + sheet.frames[(index << 3) + 3] - 1;
        boolean inside;
        if (left <= (short) (((Widget) container).x + ((Widget) container).width - 1) && top <= (short) (((Widget) container).y + container.height - 1)
                && right >= ((Widget) container).x && bottom >= ((Widget) container).y) {
            inside = true;
        } else {
            inside = false;
        }
        return inside;
    }

    public static final void refreshBounds(Scene scene) {
        Widget box = scene.body;
        Layout slot;
        short offset;
        if (!(slot = scene.layout).owner.content.expanded) {
            offset = 0;
        } else {
            offset = (short) (((Widget) slot.owner.content).height - 46);
        }
        short right = (short) (box.x + box.width - 1);
        Engine.invalidate(box);
        box.width = (short) (right + 1 - box.x);
        // The bottom edge is fixed at 264, raised by the expanded content's height beyond 46.
        box.height = (short) ((short) (264 - offset) + 1 - box.y);
        box.updateBounds();
        Engine.invalidate(box);
        attachTo(false, false, evaluateOrigin(getRoute().origin), scene);
    }

    private static Scene createEntity(int code, SceneContext state) {
        Scene result = null;
        switch (code) {
            case -45:
                result = new Scene(32, -82, -73, 14);
                break;
            case -39:
                result = new SpecialScene(38, 14);
                break;
            case -25:
                result = new Scene(31, -79, -84, 12);
                break;
            case -24:
                result = new Scene(30, -78, -73, 12);
                break;
            case -23:
                result = new Scene(26, -72, -73, 10);
                break;
            case -22:
                result = new Scene(14, 688149, 0, (byte) 0);
                break;
            case -21:
                result = new CustomScene();
                break;
            case -19:
                result = new Scene(17, 720918, 8, (byte) 0);
                break;
            case -16:
                result = new Scene(39, 819225, 4, (byte) 0);
                break;
            case -15:
                result = new Scene(13, 622611, 6, (byte) 0);
                break;
            case -14:
                result = new Scene(4, 524304, 5);
                break;
            case -13:
                result = new Scene(8, 884763, 3, (byte) 0);
                break;
            case -2:
                result = new Scene(2, 557073, 2);
                break;
            case 21:
                result = new Scene(16, 917532, 13, (byte) 0);
                break;
            default:
                break;
        }
        // Codes not in the table fall back to createByCode.
        if (result == null) {
            result = createByCode(code, state);
        }
        return result;
    }

    public static void checkHealth(Dialog pair) {
        switch (pair.type) {
            case 3:
                pair.panel = new StatusPanel(8, 1);
                break;
            case 4:
                pair.panel = new StatusPanel(6, 1);
                break;
            case 5:
                pair.panel = new StatusPanel(7, 2);
                break;
            default:
                // Unlisted dialog types keep a panel already set and create a default only when
                // none exists.
                if (pair.panel == null) {
                    pair.panel = new StatusPanel(5, 1);
                }
                break;
        }
        pair.handle = Engine.openResource(pair.resourceId, (short) 11, 0, Engine.resourceContext());
        pair.labels.handle = Engine.openResource(983070, (short) 11, 0, Engine.resourceContext());
    }

    public static void onEvent(int key, Scene scene) {
        short state;
        if ((state = scene.state) != 4) {
            if (state != 8) {
                return;
            }
            // In state 8, key 1 is passed on as key 0 to the current scene; other states ignore
            // events.
            if (key == 1) {
                onEvent(0, Engine.currentScene());
            }
            return;
        }
        if (key == 1) {
            CityView bounds;
            int zero;
            // In state 4, key 1 replays keys 2 then 1 on the current scene unless the city view
            // has no pending items and is locked.
            if ((bounds = ((MenuList) gameState.root).content.cityView).pendingCount == 0) {
                zero = 1;
            } else {
                zero = 0;
            }
            int hidden;
            if (zero != 0 && bounds.locked) {
                hidden = 1;
            } else {
                hidden = 0;
            }
            if (hidden == 0) {
                onEvent(2, Engine.currentScene());
                onEvent(1, Engine.currentScene());
            }
        }
    }

    public static void initScene(Scene scene) {
        scene.handle = Engine.openResource(scene.resourceId, (short) 11, 0, Engine.resourceContext());
        scene.pack = scene.handle.pack;
        scene.gauge = new Gauge(((View) scene.owner).model);
        scene.menuHandle = Engine.openResource(196614, (short) 11, 0, Engine.resourceContext());
        ((MenuList) gameState.root).content.header.labelBox.handle = scene.menuHandle;
    }

    public static final void initBar(PanelBase rule) {
        ((View) rule).model.handle = Engine.openResource(851994, (short) 11, 0, Engine.resourceContext());
        rule.labels.handle = Engine.openResource(327690, (short) 11, 0, Engine.resourceContext());
        LabelSet holder;
        (holder = rule.labelSet).config = getConfig();
        holder.first.handle = Engine.openResource(294921, (short) 11, 0, Engine.resourceContext());
        holder.second.handle = Engine.openResource(393228, (short) 11, 0, Engine.resourceContext());
        rule.iconHandle = Engine.openResource(819225, (short) 11, 0, Engine.resourceContext());
    }

    public static void placeCity(int level, int variant, Scene scene) {
        CityView bounds = ((MenuList) gameState.root).content.cityView;
        PlayerState state;
        byte code = Engine.resolveCode((byte) level - 1 + 3, variant, state = bounds.playerState);
        bounds.selection.codes[0] = code;
        Engine.addToTotal(scaleByLayer(code, 2, false, state), getRoute().pathA);
        Engine.reset(scene.gauge);
        Task record;
        (record = bounds.taskQueue.current).target = null;
        record.status = 5;
        Engine.submit(record);
    }

    public static final boolean canInteract(Route route) {
        CityView bounds;
        Task target;
        if ((bounds = ((MenuList) gameState.root).content.cityView).taskQueue == null) {
            target = null;
        } else {
            target = bounds.taskQueue.current;
        }
        if (Engine.isIdle(target) && route.origin.request != null) {
            short kind;
            int ok;
            // Interaction needs an idle current task, a request of kind 1 or 2, and an incomplete
            // current goal.
            if ((kind = route.origin.request.kind) != 2 && kind != 1) {
                ok = 0;
            } else {
                ok = 1;
            }
            if (ok != 0 && !isComplete(Engine.currentGoal())) {
                return true;
            }
        }
        return false;
    }

    public static void markRange(byte slot, MapObject region, boolean reset, MapLayer scope) {
        if (reset) {
            region.changed = true;
            region.progress[slot] = 0;
        }
        short maxX;
        // A region covers a size by size square whose bottom-right corner is its own x, y.
        int minX = (maxX = ((MapEntity) region).x) - region.size() + 1;
        short maxY;
        int minY = (maxY = ((MapEntity) region).y) - region.size() + 1;
        int blocked = 0;
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                // Occupied cells are left alone and mark the range blocked; free cells are
                // cleared.
                if (Engine.cellAt(x, y, scope.cells).occupants > 0) {
                    blocked = 1;
                } else {
                    Engine.clearCell(x, y, scope.cells);
                }
            }
        }
        // When nothing was blocked and an object sits at the corner, clearing continues right
        // along the bottom row until an occupied cell is reached.
        if (blocked == 0 && objectAt(maxX, maxY, scope.objects) != null) {
            int x;
            for (Cell cell = Engine.cellAt(x = maxX + 1, maxY, scope.cells); cell.occupants == 0; cell = Engine.cellAt(x, maxY, scope.cells)) {
                Engine.clearCell(x, maxY, scope.cells);
                x++;
            }
        }
    }

    // Stats 6 to 15 are scaled by a bonus factor in 1/128 steps unless the raw value is asked for.
    public static final int scaleByLayer(byte layer, int statIndex, boolean raw, PlayerState state) {
        int value = state.layers[layer].stats[statIndex];
        // Only stat indices 6..15 are scaled, so bonus.factors must hold at least ten entries.
        if (!raw && statIndex >= 6 && statIndex <= 15) {
            int idx = statIndex - 6;
            int factor;
            if (hasSpecialEffect(state.activeAction)) {
                Action move = state.activeAction.linked;
                // The charged move override applies only to stat 7 (idx 1) and replaces the table
                // factor instead of combining with it.
                if (idx == 1 && move.kind == 2 && Engine.isCharged(move)) {
                    factor = 1408;
                } else {
                    factor = state.bonus.factors[idx];
                }
            } else {
                factor = state.bonus.factors[idx];
            }
            // The factor is in 1/128 units: 128 leaves the value unchanged, and 1408 multiplies by
            // 11; a value of 10 with factor 192 gives 15. The shift rounds toward negative
            // infinity for negative products.
            value = value * factor >> 7;
        }
        return value;
    }
}
