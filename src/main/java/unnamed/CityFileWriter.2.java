package unnamed;

// Reads stored values, restores a saved city and lays out text lines.
public final class CityFileWriter {
    public static SharedData sharedData;
    public static boolean enabled;
    public static short[] shortTable;
    public static byte[][] byteTables;
    public static short[][] shortTables;
    public static byte[] byteTable;
    public static byte[] buffer;
    public static byte state;
    public static short[][] shortGrid;
    public static short[] values;
    public static short[] offsets;
    public static byte[] bytes;
    public static String[] strings;
    public static byte[] extraBytes;
    public static byte mode;
    private static byte[] scratch;
    public static int counter;
    public static simcitydeluxe midlet;
    public static Thread[] threads;
    public static GameMidlet gameState;
    public static GameMenu activeMenu;
    private static short[] lookupTable;

    public static final Object readValue(byte typeHint, boolean forceRead, ScriptContext ctx) {
        short ref = readVarShort(ctx);
        Object result = null;
        // A reference of 0 means a new object follows in the stream; 1 means null; any larger
        // value points back to an object already read.
        if (ref != 0) {
            if (ref != 1) {
                // Back-references are numbered from 2, so subtracting 2 gives a zero-based index;
                // for example 7 becomes 5.
                ref -= 2;
                int childCount = ctx.childCount;
                // Each non-null child context covers the next block of indices, in array order;
                // the index is reduced by each child's size until it falls inside one. With child
                // sizes 3 and 4, index 5 resolves to entry 2 of the second child.
                for (int i = 0; i < childCount; i++) {
                    ScriptContext child = ctx.children[i];
                    if (child == null) {
                        continue;
                    }
                    if (ref < child.size) {
                        return child.entries[ref];
                    }
                    ref -= child.size;
                }
                // An index beyond every child's range and not below limit resolves to null.
                if (ref < ctx.limit) {
                    result = ctx.values[ref];
                }
            }
            return result;
        }
        // When forceRead is false the caller already knows the type and the stream carries no type
        // byte.
        byte type = typeHint;
        if (forceRead) {
            type = readByte(ctx.stream);
        }
        // The slot is reserved before the body is read, so nested reads made while loading this
        // object take later slots and the numbering matches the writer's order.
        int slot = ctx.count++;
        Object[] values = ctx.values;
        switch (type) {
            case 1: {
                boolean flag = false;
                byte b = readByte(ctx.stream);
                if (b != 0) {
                    flag = true;
                }
                result = new Boolean(flag);
                break;
            }
            case 2: {
                byte b = readByte(ctx.stream);
                result = new Byte(b);
                break;
            }
            case 3: {
                short s = readVarShort(ctx);
                result = new Short(s);
                break;
            }
            case 5: {
                int v = GameHelper.readInt(ctx.stream);
                result = new Integer(v);
                break;
            }
            case 88: {
                Record rec = new Record();
                result = rec;
                // rec.kind is tested straight after construction, before any data is read, so this
                // branch depends only on what the Record constructor sets.
                if (rec.kind == 1) {
                    readRecord(ctx, rec);
                    // The extra array is read as type 89 without a type byte, so the stream must
                    // hold it immediately after the record body.
                    rec.extra = (short[]) readValue((byte) 89, false, ctx);
                    break;
                }
                readRecord(ctx, rec);
                break;
            }
            case 68: {
                Entity ent = new Entity();
                result = ent;
                ent.load(ctx);
                break;
            }
            case 43: {
                Message msg = new Message(1);
                result = msg;
                msg.load(ctx);
                break;
            }
            case 52: {
                int len = readVarShort(ctx);
                // Each unit of the length stands for 8 items, so a length of 3 reads 24; the frame
                // code further down reads these arrays in groups of 8 shorts.
                result = ctx.readBytes(len * 8);
                break;
            }
            case 33: {
                int len = readVarShort(ctx);
                // The array holds len * 3 + 4 bytes; a length of 2 reads 10 bytes.
                byte[] arr = new byte[len * 3 + 4];
                readFully(arr, 0, arr.length, ctx.stream);
                result = arr;
                break;
            }
            case 37: {
                Sheet sh = new Sheet();
                result = sh;
                // Frames are read before the shape, with the frames untyped and the shape carrying
                // its own type byte; this order must match the stream.
                sh.frames = (short[]) readValue((byte) 52, false, ctx);
                sh.shape = (Shape) readValue((byte) 21, true, ctx);
                break;
            }
            case 36: {
                Message msg = new Message(0);
                result = msg;
                msg.table = (Table) readValue((byte) 112, true, ctx);
                msg.sheet = (Sheet) readValue((byte) 37, true, ctx);
                if (msg.table instanceof Table) {
                    short idx = ((Table) msg.table).head;
                    boolean found;
                    // follow the chain until it reaches 1 (found) or -1 (not found)
                    while (true) {
                        found = true;
                        if (idx != 1) {
                            if (idx != -1) {
                                idx = lookupTable[idx];
                                continue;
                            }
                            found = false;
                        }
                        break;
                    }
                    if (found) {
                        // On a match the sheet takes the table's key array as its frame array,
                        // replacing the frames it read.
                        msg.sheet.frames = ((Table) msg.table).keys;
                        short[] frames = msg.sheet.frames;
                        // Each frame takes 8 shorts, so a 40-element array holds 5 frames.
                        int count = msg.sheet.frames.length >> 3;
                        Table t = (Table) msg.table;
                        // links[1] holds the span of the key range and stays 0 until this block
                        // fills it, so the mapping is built only once per table.
                        if (t.links[1] == 0) {
                            // The key sits at offset 7 of each 8-short frame. Only its low byte is
                            // used, and first and last come from the first and last frames.
                            int first = frames[3 + 4] & 0xFF;
                            int last = frames[((count - 1) << 3) + 3 + 4] & 0xFF;
                            short[] links = t.links;
                            for (int i = first; i <= last; i++) {
                                // Every slot in the key range is first marked -1 so keys without a
                                // frame read as absent; slots start at index 2, after the two
                                // header entries.
                                links[i + 2 - first] = -1;
                            }
                            for (int j = 0; j < count; j++) {
                                int key = frames[(j << 3) + 3 + 4] & 0xFF;
                                links[key + 2 - first] = (short) j;
                            }
                            // Header: links[0] is the lowest key and links[1] the number of keys
                            // in the range; keys 10 to 14 give 10 and 5.
                            links[0] = (short) first;
                            links[1] = (short) ((last - first) + 1);
                        }
                    }
                }
                break;
            }
            case 41: {
                Table t = new Table(0);
                result = loadData(ctx, t);
                break;
            }
            case 51: {
                Table t = new Table(1);
                result = loadData(ctx, t);
                break;
            }
            case 53: {
                Frame frm = new Frame();
                result = frm;
                frm.load(ctx);
                break;
            }
            case 71: {
                Cursor3 cur = new Cursor3();
                result = cur;
                cur.load(ctx);
                break;
            }
            case 76: {
                ColorTable ct = new ColorTable();
                result = ct;
                ColorTable target = ct;
                ScriptContext src = ctx;
                GameHelper.readEntry(ctx, ct);
                short[] colors = target.colors;
                byte v1 = readByte(src.stream);
                // Each color component is masked to 0 to 255 so bytes above 127 are not stored as
                // negative shorts.
                colors[0] = (short) (v1 & 0xFF);
                byte v2 = readByte(src.stream);
                colors[1] = (short) (v2 & 0xFF);
                byte v3 = readByte(src.stream);
                colors[2] = (short) (v3 & 0xFF);
                break;
            }
            case 83: {
                Link lnk = new Link(2);
                result = lnk;
                int typeIdx = GameHelper.readInt(ctx.stream);
                String mime = "Undefined";
                // The index picks a media type string; indices with no known type, and any outside
                // 0 to 12, stay "Undefined".
                switch (typeIdx) {
                    case 0:
                        mime = "audio/x-wav";
                        break;
                    case 1:
                        mime = "audio/midi";
                        break;
                    case 2:
                        mime = "Undefined";
                        break;
                    case 3:
                        mime = "audio/vnd.qcelp";
                        break;
                    case 4:
                        mime = "audio/aac";
                        break;
                    case 5:
                        mime = "audio/x-tone-seq";
                        break;
                    case 6:
                        mime = "application/x-smaf";
                        break;
                    case 7:
                        mime = "text/x-imelody";
                        break;
                    case 8:
                        mime = "audio/mpeg";
                        break;
                    case 9:
                        mime = "Undefined";
                        break;
                    case 10:
                        mime = "audio/amr";
                        break;
                    case 11:
                        mime = "Undefined";
                        break;
                    case 12:
                        mime = "Undefined";
                        break;
                }
                lnk.next = new Link(0);
                lnk.next.mime = mime;
                Link next = lnk.next;
                // The payload belongs to the inner link, which carries the media type; the outer
                // link only holds it.
                next.payload = readPayload(ctx, next.payload);
                break;
            }
            case 89: {
                int len = readVarShort(ctx);
                result = ctx.readBytes(len);
                break;
            }
            case 35: {
                Font f = new Font('\0');
                result = f;
                Font font = f;
                short len = readVarShort(ctx);
                font.data = null;
                byte[] payload = new byte[len];
                readFully(payload, 0, len, ctx.stream);
                font.data = payload;
                break;
            }
            case 90: {
                ActorNode an = new ActorNode();
                result = an;
                an.load(ctx);
                break;
            }
            case 91: {
                Image2 img = new Image2();
                result = img;
                img.load(ctx);
                break;
            }
            case 93: {
                Bitmap b = new Bitmap();
                result = b;
                Bitmap bmp = b;
                b.size = GameHelper.readInt(ctx.stream);
                int size = bmp.size;
                // The stream holds size big-endian 32-bit values, 4 bytes each; a size of 3 reads
                // 12 bytes.
                int byteLen = size << 2;
                byte[] bytes = new byte[byteLen];
                readFully(bytes, 0, byteLen, ctx.stream);
                int[] data = new int[size];
                int bi = 0;
                for (int i = 0; i < byteLen; i += 4) {
                    // The top byte is shifted without a mask because its sign bits are shifted out
                    // anyway; the lower three bytes need & 0xFF so sign extension cannot set
                    // higher bits.
                    int val = bytes[i] << 24;
                    val |= (bytes[i + 1] & 0xFF) << 16;
                    val |= (bytes[i + 2] & 0xFF) << 8;
                    val |= bytes[i + 3] & 0xFF;
                    data[bi++] = val;
                }
                bmp.data = data;
                break;
            }
            case 96: {
                GameMenu gm = new GameMenu(4);
                result = gm;
                gm.load(ctx);
                break;
            }
            case 97: {
                Element elem = new Element();
                result = elem;
                elem.load(ctx);
                break;
            }
            case 98: {
                GameMenu menu = new GameMenu(3);
                result = menu;
                menu.load(ctx);
                break;
            }
            case 111: {
                // Always reads exactly 8 bytes, as two big-endian ints.
                byte[] buf = new byte[8];
                readFully(buf, 0, 8, ctx.stream);
                int[] ints = new int[2];
                int bi = 0;
                for (int i = 0; i < 8; i += 4) {
                    int bv = buf[i] << 24;
                    bv |= (buf[i + 1] & 0xFF) << 16;
                    bv |= (buf[i + 2] & 0xFF) << 8;
                    bv |= buf[i + 3] & 0xFF;
                    ints[bi++] = bv;
                }
                result = ints;
                break;
            }
        }
        // The result is stored in its reserved slot even when the type is unknown, in which case
        // it is null.
        values[slot] = result;
        return result;
    }

    /**
     * Fields are read in a fixed order from the save block; reordering any read shifts every later
     * field.
     */
    public static final void loadBoardState(SaveBlock data, GameMidlet midlet) {
        if (!data.active) {
            return;
        }
        Move move = midlet.move;
        // A leading -1 byte means no stats value was saved; that byte is then skipped.
        if (readByte(data) != -1) {
            // This read takes the byte after the marker, not the marker itself.
            move.stats.size = readByte(data);
            move.stats.count = move.count;
        } else {
            data.pos++;
        }
        move.pos = readByte(data);
        Move pos2 = move.pos2;
        GameHelper.clearCounters(pos2);
        if (GameHelper.getRecord().count != -1) {
            pos2.extra = GameHelper.isNonZero(data);
        } else {
            data.pos++;
        }
        Grid grid = midlet.grid;
        grid.value = GameHelper.readInt(data);
        boolean hasBit = GameHelper.isNonZero(data);
        grid.setFlag(grid.value, hasBit);
        Battle battle = midlet.battle;
        resetBattle(battle);
        Counter counter = battle.world.counter;
        // Exactly 15 counter values are read.
        for (int i = 0; i < 15; i++) {
            counter.values[i] = GameHelper.readInt(data);
        }
        counter.slots[0].set(GameHelper.readInt(data));
        short count = readShort(data);
        for (int j = 0; j < count; j++) {
            byte kind = (byte) (readByte(data) + 36);
            short raw = readShort(data);
            // The short packs a 56x56 position as x * 56 + y, shifted to start at (56, 28); 200
            // gives x = 59 and y = 36.
            int x = raw / 56 + 56;
            int y = 28 + (raw % 56);
            createNode(kind, x, y, battle);
        }
        // The node area is fixed at 900 bytes, 3 per node, and the unused part is skipped; 10
        // nodes skip 870 bytes.
        data.pos += 900 - (count * 3);
        Buffer buf = battle.buffer;
        buf.size = 0;
        NibbleGrid grid2 = new NibbleGrid();
        // 1568 bytes at two 4-bit cells each give 3136 cells, the 56x56 area.
        for (int i = 0; i < 1568; i++) {
            grid2.data[i] = readByte(data);
        }
        int rectCount = readShort(data);
        Placement[] rects = new Placement[rectCount];
        for (int i = 0; i < rectCount; i++) {
            byte itemKind = readByte(data);
            byte itemStyle = readByte(data);
            byte itemWidth = readByte(data);
            byte itemHeight = readByte(data);
            // Saved positions are relative to the area's origin at (56, 28).
            int newX = 56 + readByte(data);
            int newY = 28 + readByte(data);
            Placement r = GameHelper.createItem(itemWidth, itemHeight, newX, newY, itemKind, itemStyle, buf);
            GameHelper.setRange(data, r);
            rects[i] = r;
        }
        // A cell is marked in a placement's bit array when a placement later in the list, down to
        // just past r.index, also covers it.
        for (int i = 0; i < rectCount; i++) {
            Placement r = rects[i];
            int leftX = r.x - r.w;
            for (int x = leftX + 1; x <= r.x; x++) {
                int topY = r.y - r.h;
                for (int y = topY + 1; y <= r.y; y++) {
                    boolean inAny = false;
                    int check = rectCount - 1;
                    while (true) {
                        inAny = false;
                        if (check <= r.index) {
                            break;
                        }
                        if (GameHelper.containsPoint(x, y, rects[check])) {
                            inAny = true;
                            break;
                        }
                        check--;
                    }
                    if (inAny) {
                        BitArray arr = r.bits;
                        GameHelper.setBit(indexAt(x, y, r), true, arr);
                    }
                }
            }
            // The placement is added to the buffer before its sprites are spawned.
            buf.add(rects[i], true);
            Placement rect = rects[i];
            leftX = rect.x - rect.w;
            for (int x = leftX + 1; x <= rect.x; x++) {
                int topY = rect.y - rect.h;
                for (int y = topY + 1; y <= rect.y; y++) {
                    if (!isCellFilled(x, y, rect)) {
                        byte min = (byte) rect.low;
                        byte max = rect.high;
                        // each byte of the grid holds two 4-bit cells
                        int cell = GameHelper.cellIndex(x, y);
                        int nibble;
                        if (cell % 2 == 0) {
                            nibble = grid2.data[cell / 2] & 0xF;
                        } else {
                            nibble = grid2.data[cell / 2] >> 4 & 0xF;
                        }
                        byte fill;
                        if (nibble != 0) {
                            // A nibble of 0 means no sprite; otherwise the value counts up from 1
                            // on top of the smallest table entry in the placement's range.
                            fill = (byte) ((nibble + minByteInList(min, max, GameHelper.getPrimaryTable())) - 1);
                        } else {
                            fill = -1;
                        }
                        if (fill != -1) {
                            GameHelper.spawnSprite(x, y, fill, false, rect);
                        }
                    }
                }
            }
        }
        // Placement records take a fixed 200 slots of 10 bytes each, and the unused slots are
        // skipped.
        data.pos += (200 - rectCount) * 10;
        Context terrain = battle.context;
        byte bitmask = readByte(data);
        int bitIndex = 0;
        // The bit mask walks the 56x56 area column by column, with the lowest bit first and a new
        // byte every 8 cells.
        for (int ux = 56; ux < 112; ux++) {
            for (int uy = 28; uy < 84; uy++) {
                if (bitIndex == 8) {
                    bitIndex = 0;
                    bitmask = readByte(data);
                }
                if (((bitmask >> bitIndex++) & 1) == 1) {
                    processEntry(ux, uy, false, terrain);
                    GameHelper.updateArea(ux, uy, true, terrain.map);
                }
            }
        }
        Route route = midlet.route;
        Stats stats = route.stats;
        stats.count = readShort(data);
        stats.total = GameHelper.readInt(data);
        GameHelper.updateAll(stats);
        Buffer2 buf2 = route.buffer2;
        buf2.start = GameHelper.readInt(data);
        buf2.middle = GameHelper.readInt(data);
        buf2.end = GameHelper.readInt(data);
        buf2.mode = readByte(data);
        Bar bar = route.bar;
        bar.min = readByte(data);
        bar.max = readByte(data);
        Timer timer = route.timer;
        timer.running = GameHelper.isNonZero(data);
        timer.speed = readByte(data);
        route.active = GameHelper.isNonZero(data);
        Pool pool = midlet.pool;
        // Pool data comes from another save block at offset 4961; without that block the pool is
        // cleared instead.
        SaveBlock blk = GameHelper.pickSlot(((GameMenu) gameState.activeSession).script.saveData);
        if (blk.active) {
            blk.pos += 4961;
            for (int i = 0; i < 26; i++) {
                pool.values[i] = readByte(blk);
            }
            for (int i = 0; i < 12; i++) {
                pool.flags[i] = readByte(blk);
            }
        } else {
            GameHelper.clearArrays(pool);
        }
    }

    public static void layoutLines(Cursor3 cur) {
        int START_DECORATION = 4;
        int END_DECORATION = 8;
        int CHECK = 2;
        int CHARACTER = 16;
        // Without measuring, the text stays on one line with trailing spaces trimmed; empty text
        // gets length 0.
        if (cur.measured == false) {
            cur.lineCount = (short) 1;
            Font font = cur.text;
            int dataLen = cur.length;
            if (font != null && cur.font != null) {
                while (dataLen > 0) {
                    if (font.data[dataLen - 1] != ' ') {
                        break;
                    }
                    dataLen--;
                }
                cur.length = dataLen;
                cur.widths = new short[]{(short) GameHelper.measureText(font, dataLen, cur.font)};
                return;
            } else if (font == null) {
                cur.length = 0;
                return;
            }
            return;
        }
        short right = cur.maxWidth;
        Message curFont = cur.font;
        if (right != 0 && curFont != null) {
            // Scratch table with three ints per row: the row's start position, its end position
            // and its pixel width.
            Bitmap tab = new Bitmap(192, 192);
            Font text = cur.text;
            short rowCount = 1;
            int state = 4;
            short edge = -1;
            int lineWidth = 0;
            int edgeWidth = 0;
            boolean afterReturn = false;
            short skip = 0;
            ensureCapacityList(tab, 2);
            GameHelper.setEntry(tab, 0, 0);
            short pos = 0;
            byte ch = text.data[0];
            int carry = mapKeyCode(ch);
            // An empty string still yields one empty line.
            if (ch == 0) {
                setLink(tab, 0, 0);
                GameHelper.setEntry(tab, 1, 1);
                rowCount = 2;
            }
            while (ch != 0) {
                byte c = ch;
                int prevClass = carry;
                // Reading one character ahead requires the text to end in a 0 byte.
                ch = text.data[pos + 1];
                carry = mapKeyCode(ch);
                boolean fits = true;
                // The width with the character's final-form flag decides whether it fits; a
                // character that lands exactly on the edge fits only if the next one has the
                // END_DECORATION class.
                int nextWidth = lineWidth + GameHelper.findIndex(c, lineWidth == 0, true, curFont);
                if (nextWidth > right) {
                    fits = false;
                } else if (nextWidth == right) {
                    fits = GameHelper.hasBits(carry, END_DECORATION);
                }
                lineWidth += GameHelper.findIndex(c, lineWidth == 0, false, curFont);
                boolean marked = false;
                // CR LF counts as a single break, and the following blank is then two characters
                // wide.
                if (c == 13 && ch == 10) {
                    afterReturn = true;
                } else {
                    if (GameHelper.hasBits(prevClass, CHARACTER)) {
                        short blankW = (short) (afterReturn ? 2 : 1);
                        if (state == 1 && edge == pos - blankW) {
                            skip += blankW;
                        } else {
                            skip = blankW;
                        }
                        state = 0;
                        marked = true;
                    } else if (state > 0 && GameHelper.hasBits(prevClass, END_DECORATION)) {
                        if (state == 1 && edge == pos - 1) {
                            skip++;
                        } else {
                            skip = 1;
                        }
                        state = 1;
                        marked = true;
                    }
                    if (fits) {
                        if (state >= CHECK && GameHelper.hasBits(prevClass, START_DECORATION) && GameHelper.hasBits(carry, CHECK)) {
                            state = CHECK;
                            skip = 0;
                            marked = true;
                        }
                        if (state != 0 && ch == 0) {
                            state = 0;
                            if (!marked) {
                                skip = 0;
                            }
                            marked = true;
                        }
                    } else if (state == 4) {
                        edge = (short) (pos - 1);
                        edgeWidth = lineWidth - GameHelper.findIndex(c, lineWidth == 0, false, curFont);
                    }
                    if (marked) {
                        edge = pos;
                        edgeWidth = lineWidth;
                    }
                    // When a break is taken, or the text overflows, the line ends at the last
                    // break point, and skipped blank characters are not counted in its width.
                    if (state == 0 || !fits) {
                        pos = edge;
                        byte last = text.data[edge];
                        // step back over the characters that do not stay on this line
                        while (pos - skip < edge) {
                            edgeWidth -= GameHelper.findIndex(last, edgeWidth == 0, false, curFont);
                            if (--edge >= 0) {
                                last = text.data[edge];
                            }
                        }
                        // The last kept character is measured again in its final form, so the
                        // stored width matches how it is drawn at the end of the line.
                        if (edge > getNode(tab, rowCount - 1)) {
                            int trimmed = edgeWidth - GameHelper.findIndex(last, edgeWidth == 0, false, curFont);
                            edgeWidth = trimmed + GameHelper.findIndex(last, trimmed == 0, true, curFont);
                        }
                        ensureCapacityList(tab, rowCount + 1);
                        tab.data[2 + (rowCount - 1) * 3] = edgeWidth;
                        setLink(tab, rowCount - 1, edge);
                        GameHelper.setEntry(tab, rowCount, pos + 1);
                        rowCount++;
                        ch = text.data[pos + 1];
                        carry = mapKeyCode(ch);
                        edge = -1;
                        lineWidth = 0;
                        afterReturn = false;
                        state = 4;
                        skip = 0;
                    }
                }
                pos++;
            }
            ensureCapacityList(tab, rowCount + 1);
            GameHelper.setEntry(tab, rowCount, pos);
            setLink(tab, rowCount, -1);
            int lines = rowCount - 1;
            int[] breaks = new int[lines + 1];
            for (int i = 0; i <= lines; i++) {
                // Each entry packs the row start in the low 16 bits and the row end in the high 16
                // bits.
                breaks[i] = breaks[i] & ~0xFFFF | (short) getNode(tab, i);
                breaks[i] = (breaks[i] & 0xFFFF) | (tab.data[1 + i * 3] << 16);
            }

            short[] widths = new short[lines];
            for (int i = 0; i < lines; i++) {
                widths[i] = (short) tab.data[2 + i * 3];
            }
            cur.breaks = breaks;
            cur.widths = widths;
            cur.wrapWidth = right;
            cur.lineCount = (short) lines;
            // The total height is lines times the line height, minus the font metric at index 2.
            GameHelper.setWrapped(right, (short) (lines * measureWidth(cur) - cur.font.table.metrics[2]), cur);
        }
    }
}
