package unnamed.appengine;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Helper base used by the menu-like screens.  Holds shared drawing
 * helpers ({@code paintFrame}, {@code paintHeader}, the scroll-bar
 * paints, …) and the slot-driven layout.
 */
public abstract class MenuScreen2
        implements Scrollable, Selectable, Drawable {

    public final AppEngine screen;

    public final int[] bounds;

    public int colWidth;

    private int rowsVisible;

    public int lineHeight;

    public int itemWidth;

    public int innerWidth;

    public int panelWidth;

    public int rowHeight;

    /** Layout scratch: [0]=x [1]=y [2]=w [3]=h [4]=slot argument. */
    private static final int[] argBuffer = new int[6];

    private final short[] slotKinds = new short[11];

    public Animator keyLeft;

    public Animator keyRight;

    public Animator keyUp;

    public Animator keyDown;

    public int itemCount;

    private int pageSize;

    public int scrollTop;

    public int visibleRows;

    public int selected;

    private int offset;

    /**
     * Generic input dispatcher.  If any of the buttons named in masks
     * {@code heldMask} or {@code pressedMask} is set in {@code heldNow}
     * or {@code pressedNow} respectively, the engine drops the pending
     * soft-key action, clears the {@code heldMask} bits and returns true.
     */
    public boolean handleInput(int heldNow, int pressedNow, int heldMask, int pressedMask) {
        // Returns false unless a masked button is held or pressed; only held bits are cleared
        // afterwards.
        if ((pressedNow & pressedMask) == 0 && (heldNow & heldMask) == 0) {
            return false;
        }
        screen.clearActions();
        screen.clearKeys(heldMask);
        return true;
    }

    public MenuScreen2(AppEngine screen) {
        this.screen = screen;
        bounds = new int[4];
        // The fonts are loaded in the AppEngine constructor, before any scene exists.
        initMetrics();
    }

    public abstract void start(int arg);

    public abstract void refresh();

    public abstract void reset();

    public abstract void paint(Graphics g);

    public abstract void handleKeys(int keys, int action);

    public abstract void update(int dt);

    public final void paintRegion(Graphics g, int id) {
        Displayable display = screen;
        // Regions stop 34 px above the screen bottom, the strip kept free here and in kind 19 and
        // the popups.
        paintSlot(g, id, 0, 0, display.getWidth(),
                display.getHeight() - 34);
    }

    public final void paintRegionFrom(Graphics g, int id, int x) {
        Displayable display = screen;
        paintSlot(g, id, 0, x, display.getWidth(),
                display.getHeight() - 34 - x);
    }

    /**
     * One-time setup: pick up shared font/text metrics and seed the four
     * arrow-key Animators.
     */
    public final void initMetrics() {
        AppEngine engine = screen;
        lineHeight = engine.textHeight(1);
        itemWidth = ((Displayable) engine).getWidth() * 9 / 10;
        innerWidth = itemWidth * 4 / 5;
        // Column width is 85% of itemWidth minus the scrollbar column; resetRow wraps text to it.
        colWidth = (itemWidth * 17) / 20 - getScrollbarWidth();
        panelWidth = ((Displayable) engine).getWidth() * 4 / 5;
        // Rows that fit in three fifths of the screen height at font-1 line height.
        rowsVisible = ((Displayable) engine).getHeight() * 3 / 5 / engine.textHeight(1);
        rowHeight = engine.textHeight(1) + 2;
        keyLeft = new Animator();
        keyRight = new Animator();
        keyUp = new Animator();
        keyDown = new Animator();
        keyLeft.setSequence(0x235, 4);
        keyRight.setSequence(0x237, 4);
        keyUp.setSequence(0x22e, 4);
        keyDown.setSequence(0x230, 4);
    }

    public final void activateLeftKey() {
        keyLeft.setSequence(0x236, 0x10);
    }

    public final void activateRightKey() {
        keyRight.setSequence(0x238, 0x10);
    }

    public final void updateKeys(int dt) {
        keyLeft.advance(dt);
        keyRight.advance(dt);
        // Once a press animation ends, the idle frame comes back with a delay of 20 instead of 4.
        if (!keyLeft.isPlaying())
            keyLeft.setSequence(0x235, 20);
        if (!keyRight.isPlaying())
            keyRight.setSequence(0x237, 20);
    }

    public final void activateUpKey() {
        keyUp.setSequence(0x22d, 0x10);
    }

    public final void activateDownKey() {
        keyDown.setSequence(0x22f, 0x10);
    }

    public final void updateVerticalKeys(int dt) {
        keyUp.advance(dt);
        keyDown.advance(dt);
        if (!keyUp.isPlaying())
            keyUp.setSequence(0x22e, 20);
        if (!keyDown.isPlaying())
            keyDown.setSequence(0x230, 20);
    }

    public final void setSlotValue(int slot, int value) {
        slotKinds[slot] = (short) value;
    }

    /**
     * Paints the slot list stored under {@code id} inside the
     * given bounds.
     */
    public final void paintSlot(Graphics g, int id, int x, int y, int w, int h) {
        paintLayout(g, getRecord(id), x, y, w, h);
    }

    /**
     * Lays out a list of (kind, argument) pairs inside the bounds
     * ({@code rx, ry, rw, rh}): a measuring pass without graphics, then
     * a painting pass.  When the list has weighted slots they share the
     * height left over; otherwise the content is centred vertically.
     */
    public final void paintLayout(Graphics g, short[] records, int rx, int ry, int rw, int rh) {
        int[] args = argBuffer;

        args[0] = rx;
        args[1] = ry;
        args[2] = rw;
        // Height 0 going in means slots that use the passed-down height measure as 0 on this pass.
        args[3] = 0;

        // Measure pass with no graphics; only args[3] (total fixed height) is used afterwards.
        layoutItems(null, records, args);

        // Reset x and w because the measure pass leaves in args the bounds the last slot handed
        // on.
        args[0] = rx;
        args[2] = rw;

        int h0 = args[3];

        // A weighted list is handed the full height, minus what fixed slots measured, to share
        // out. An unweighted list keeps its measured height and is centred: rh 200, h0 120 puts it
        // at ry + 40.
        if (measureTotal(records) != 0) {
            args[1] = ry;
            args[3] = rh - h0;
        } else {
            args[1] = ry + (rh - h0 >> 1);
            args[3] = h0;
        }

        layoutItems(g, records, args);
    }

    private void layoutItems(Graphics g, short[] records, int[] args) {
        int aX = args[0];

        int aY = args[1];

        int aW = args[2];

        int aH = args[3];

        int totalHeight = 0;

        int totalWeight = 0;

        // Records are (kind, argument) pairs, so the length must be even or records[idx + 1]
        // throws.
        for (int idx = 0; idx < records.length; idx += 2) {
            int mkey = records[idx];

            int kind = records[idx + 1];
            args[4] = kind;
            paintSlotKind(null, mkey, args);
            int h = args[3];
            totalWeight += measureSlot(mkey, kind);
            totalHeight += h;
        }

        if (g != null) {
            int remaining = aH;

            // With weights, the spare height aH is added to the fixed heights, so weighted slots
            // share aH and fixed slots still get their measured size.
            if (totalWeight > 0)
                remaining += totalHeight;
            args[0] = aX;
            args[1] = aY;
            args[2] = aW;

            int used = 0;

            for (int idx = 0; idx < records.length; idx += 2) {
                int k = records[idx];

                int kind = records[idx + 1];
                args[4] = kind;

                int weight;
                if ((weight = measureSlot(k, kind)) != 0) {
                    // Weighted slots split aH by weight: aH 90 with weights 1 and 2 gives 30 and
                    // 60. Integer division may leave a few pixels unused.
                    args[3] = (aH * weight) / totalWeight;
                    paintSlotKind(g, k, args);
                } else {
                    // Unweighted slots get what is left of the budget after earlier slots. A
                    // slot's own measured height is not used here.
                    args[3] = remaining - used;
                    paintSlotKind(g, k, args);
                }

                used += args[3];
            }

        }

        // Measure pass: report only the summed slot heights. Weighted slots counted at their
        // measured size here.
        if (g == null) {
            args[3] = totalHeight;
            return;
        }

        // The reported height is aH plus the measured fixed heights, so a nested kind-29 list
        // advances its parent by everything it laid out.
        args[3] = aH + totalHeight;
    }

    /**
     * Layout weight of one slot: kind 22 weighs its argument, kind 27
     * weighs 1, kind 29 sums the weights of the referenced sub-list and
     * every other kind weighs nothing.
     */
    private final int measureSlot(int kind, int i) {
        int ret = 0;

        if (kind == 22) {
            return i;
        }
        if (kind == 27) {
            ret = 1;
        } else if (kind == 29) {
            // Kind 29 recurses into the referenced list. A list that refers back to itself never
            // ends.
            ret = measureTotal(getRecord(i));
        }
        return ret;
    }

    private final int measureTotal(short[] records) {
        int total = 0;
        for (int i1 = 0; i1 < records.length; i1 += 2) {
            total += measureSlot(records[i1], records[i1 + 1]);
        }
        return total;
    }

    /**
     * Interprets one slot kind.  When {@code g == null} (measure pass)
     * the kind only reports its height in args[3]; otherwise it paints
     * at the passed-down bounds.  The bounds left in args are the ones
     * the next slot starts from.
     */
    private void paintSlotKind(Graphics g, int kind, int[] args) {
        AppEngine engine = screen;

        int x = args[0];

        int y = args[1];

        int w = args[2];

        int h = args[3];

        int arg = args[4];

        int mode = 0;

        switch (kind) {
            case 0:
                if (g != null) {
                    g.setColor(0);
                    g.drawRect(x, y, w, h);
                }
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                if (kind == 4) {
                    w = itemWidth;
                    // Kind 4 ignores the passed width and centres an itemWidth-wide frame on the
                    // screen.
                    x = ((Displayable) screen).getWidth() - w >> 1;
                }
                if (g != null) {
                    paintFrame(g, x, y, w, h, arg, kind);
                }
                // Frame kinds 1 to 4 move content inside the frame: 5 px in from each side and 22
                // px down, clear of the title bar.
                x += 5;
                y += 22;
                w -= 10;
                mode = 27;
                break;
            case 5:
                if (g != null) {
                    drawThickFrame(g, x, y, w, h);
                }
                break;
            case 6:
                if (g != null) {
                    drawPanelFrame(g, x, y, w, h);
                }
                x += 8;
                y += 8;
                w -= 16;
                mode = 16;
                break;
            case 7:
                if (g != null) {
                    drawDarkFrame(g, x, y, w, h);
                }
                x += 4;
                y += 4;
                w -= 8;
                mode = 8;
                break;
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14: {
                Icon label;
                if (g != null && (label = getElement(arg)) != null) {
                    int tx = x;
                    int ty = y + 1;
                    int anchor = 20;
                    if (kind == 10 || kind == 13) {
                        tx += w;
                        anchor = 24;
                    } else if (kind == 11 || kind == 14) {
                        tx += w >> 1;
                        anchor = 17;
                    }
                    // Kinds 9 to 11 draw in font 1 and kinds 12 to 14 in font 0. Kinds 10 and 13
                    // align right, kinds 11 and 14 centre.
                    engine.drawTextLine(label, kind != 12 && kind != 13 && kind != 14 ? 1 : 0, tx, ty, anchor);
                }
                break;
            }
            case 15:
                mode = rowHeight;
                y += mode;
                break;
            case 16:
            case 17:
                // Height is the wrapped line count, but at least arg lines: arg 3 with 2 lines and
                // lineHeight 12 gives 36.
                mode = Math.max(arg, engine.getLastWidth()) * lineHeight;
                if (g != null) {
                    if (kind == 17) {
                        // Kind 17 paints centred in the passed-down height but measures like 16,
                        // so the two passes can disagree.
                        mode = h;
                    }
                    engine.drawString(1, x + (w >> 1), y + (mode >> 1), 3);
                }
                y += mode;
                break;
            case 18:
                mode = 1;
                if (g != null) {
                    int lineX = x + 1;
                    int lineW = w - 3;
                    Skin.setColor(g, arg);
                    g.fillRect(lineX, y, lineW, 1);
                }
                y++;
                break;
            case 19: {
                int width = ((Displayable) engine).getWidth();
                int bodyY = y + 3;
                int bodyBottom = ((Displayable) engine).getHeight() - 34 - 3;
                int bodyH = bodyBottom - bodyY;
                if (g != null) {
                    Skin.setColor(g, 77);
                    g.fillRect(0, y, width, 3);
                    Skin.setColor(g, 76);
                    g.fillRect(0, bodyY, width, bodyH);
                    y = bodyY;
                    // While painting, the body runs to 37 px above the screen bottom and the slot
                    // reports h - bodyH. Measuring reports h.
                    mode = h - bodyH;
                } else {
                    mode = h;
                    y = bodyY;
                }
                x = 0;
                w = width;
                break;
            }
            case 20:
                if (g != null) {
                    int barH = rowHeight + 2;
                    int width = ((Displayable) engine).getWidth();
                    int barY = y - 2;
                    Skin.setColor(g, 77);
                    g.fillRect(0, barY, width, 1);
                    g.fillRect(0, barY + barH - 1, ((Displayable) engine).getWidth(), 1);
                    Skin.setColor(g, 1);
                    g.fillRect(0, barY + 1, width, barH - 2);
                    int leftX = x + w - 25 + 3;
                    int rightX = x + w + 3;
                    Skin.drawFrame(g, 667, 0, leftX, y);
                    Skin.drawFrame(g, 666, 0, rightX, y);
                }
                break;
            case 21: {
                int boxH = rowHeight + 8;
                if (g != null) {
                    int boxW = w * 4 / 5;
                    int boxX = x + (w - boxW >> 1);
                    drawPanelFrame(g, boxX, y, boxW, boxH);
                    engine.drawTextLine(getElement(arg), 0, boxX + (boxW >> 1), y + (boxH >> 1) + 2, 3);
                }
                mode = boxH;
                y += mode;
                break;
            }
            // Kinds 22 and 27 take space only when painting, because their height comes from the
            // weighted share.
            case 22:
                if (g != null) {
                    mode = h;
                    y += mode;
                }
                break;
            case 23: {
                int pad = arg;
                x += pad;
                // Symmetric padding: arg 4 shrinks the width by 8 and reports 8 px of height,
                // though y moves only 4.
                w -= pad << 1;
                y += pad;
                mode = pad << 1;
                break;
            }
            case 24: {
                int pad = arg;
                x += pad;
                w -= pad << 1;
                break;
            }
            case 25: {
                int pad = arg;
                y += pad;
                mode = pad << 1;
                break;
            }
            case 26:
                mode = arg;
                y += mode;
                break;
            case 27:
                if (g != null) {
                    paintList(g, x, y, w, h, arg);
                    mode = h;
                    y += mode;
                }
                break;
            case 28:
                // paintSummary writes its own height into args[3] on both passes.
                paintSummary(g, args);
                mode = args[3];
                y += mode;
                break;
            case 29:
                layoutItems(g, getRecord(arg), args);
                mode = args[3];
                y += mode;
                break;
            case 30:
                // Casts this; only subclasses that are TextPainter may use kind 30. Kinds 32, 34,
                // 35, 37 and 38 need ItemPainter.
                mode = ((TextPainter) this).paintDetails(g, x, y, w);
                y += mode;
                break;
            case 31:
            case 33:
            case 36:
                mode = paintGroup(g, x, y, w, kind);
                y += mode;
                break;
            case 32:
                mode = ((ItemPainter) this).paintCostBar(g, x, y, w);
                y += mode;
                break;
            case 34:
                mode = ((ItemPainter) this).paintItemRow(g, x, y, w, arg);
                y += mode;
                break;
            case 35:
                mode = ((ItemPainter) this).drawItemRows(g, x, y, w);
                y += mode;
                break;
            case 37:
                ((ItemPainter) this).drawCenteredIcon(g, args);
                return;
            case 38:
                mode = ((ItemPainter) this).drawBottomButtons(g, x, y, w);
                y += mode;
                break;
            default:
                break;
        }
        args[0] = x;
        args[1] = y;
        args[2] = w;
        args[3] = mode;
    }

    /**
     * Paints a skinned window frame (sprite 590 across the top) with an
     * optional centred title.  Style 2 adds the up/down arrow keys,
     * style 3 adds side ornaments and style 4 draws a focus frame
     * instead of the plain body.
     *
     * @param titleRef the element to centre-draw as title, or -1
     *                 to skip.
     */
    public final void paintFrame(Graphics g, int x, int y, int w, int h,
                                 int titleRef, int style) {
        AppEngine engine = screen;

        // The focus frame replaces the plain body drawn below for the other styles.
        if (style == 4) {
            drawFocusFrame(g, x, y, w, h);
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int borderW = Skin.frameWidth(590, 0);
        int borderH = Skin.frameHeight(590, 0);

        // Top corners
        Skin.drawFrame(g, 590, 0, x, y);
        Skin.drawFrame(g, 590, 2, x + w - borderW, y);

        // Top edge between the corners
        g.setClip(x + borderW, clipY, w - (borderW << 1), clipH);
        Skin.drawFrame(g, 590, 1, x + borderW, y);

        // Restore clip
        g.setClip(clipX, clipY, clipW, clipH);

        if (style != 4) {
            // Black border outline
            Skin.setColor(g, 0);
            g.fillRect(x,             y + borderH,         1, h - borderH);
            g.fillRect(x + w - 1,     y + borderH,         1, h - borderH);
            g.fillRect(x,             y + h - 1,           w, 1);

            Skin.setColor(g, 76);
            g.fillRect(x + 1,         y + borderH,         w - 2, h - borderH - 1);
        }

        if (titleRef != -1) {
            engine.drawTextLine(getElement(titleRef), 0, x + (w >> 1), y + 5, 17);
        }

        if (style == 2) {
            int keyY = y + 3;
            int leftX = x + 4;
            int rightX = x + w - 4;

            keyUp.paint(g, leftX, keyY);
            keyDown.paint(g, rightX, keyY);

            // Hit areas 1 and 2 are the up and down arrows, each padded 5 px on every side.
            AppEngine.registerHitbox(1, leftX - 5, keyY - 5,
                    Skin.frameWidth(558, 0) + 10, Skin.frameHeight(558, 0) + 10);

            AppEngine.registerHitbox(2, rightX - 15, keyY - 5,
                    Skin.frameWidth(560, 0) + 10, Skin.frameHeight(560, 0) + 10);
        }

        if (style == 3) {
            // Style 3 ornaments depend on the slot value the title ref resolves through, so
            // titleRef must be a slot ref below -12.
            int icon = getSlotKind(titleRef);

            int sprite = -1;

            if (icon == 209)
                sprite = 673;
            else if (icon == 205)
                sprite = 675;
            else if (icon == 208)
                sprite = 674;
            else if (icon == 204)
                sprite = 676;
            if (sprite != -1) {
                int[] caps = bounds;
                Skin.getFrameBounds(caps, sprite, 0, 0);

                // Left ornament
                g.setClip(x + caps[0], y + caps[1],
                        caps[2], caps[3]);
                Skin.drawFrame(g, sprite, 0, x, y);

                // Right ornament
                g.setClip(x + w - caps[2] + caps[0], y + caps[1],
                        caps[2], caps[3]);
                Skin.drawFrame(g, sprite, 0, x + w - caps[2], y);

                g.setClip(clipX, clipY, clipW, clipH);
            }
        }
    }

    /**
     * 6-px-thick frame: top and bottom strips span the full width, left
     * and right strips run the band between.
     */
    public static void drawThickFrame(Graphics graphics, int x, int y, int w, int h) {
        final int T = 6;
        Skin.setColor(graphics, 0x4D);
        graphics.fillRect(x,         y,         w, T);          // top
        graphics.fillRect(x,         y + h - T, w, T);          // bottom
        graphics.fillRect(x,         y + T,     T, h - 2 * T);  // left
        graphics.fillRect(x + w - T, y + T,     T, h - 2 * T);  // right
    }

    /**
     * 9-slice border renderer: frames 0/2/6/4 of sprite {@code border}
     * are the corners, 7/3 the left/right edges and 1/5 the top/bottom
     * edges.  The centre is filled with colour {@code fill} unless it
     * is -1.
     */
    public static void drawBorder(Graphics g, int x, int y, int w, int h,
                                   int border, int fill) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        int hw = Skin.frameWidth(border, 0);
        int hh = Skin.frameHeight(border, 0);
        // The inner edges are laid out using the size of corner frame 0, so all corners are
        // assumed to match it.
        int cx = x + hw;
        int rx = x + w - hw;
        int cw = w - (hw << 1);
        int cy = y + hh;
        int by = y + h - hh;
        int ch = h - (hh << 1);

        Skin.drawFrame(g, border, 0, x, y);
        Skin.drawFrame(g, border, 2, rx, y);
        Skin.drawFrame(g, border, 6, x, by);
        Skin.drawFrame(g, border, 4, rx, by);

        // Side edges are clipped to the height between the corners, top and bottom edges to the
        // width between them.
        g.setClip(clipX, cy, clipW, ch);
        Skin.drawFrame(g, border, 7, x, cy);
        Skin.drawFrame(g, border, 3, rx, cy);

        g.setClip(cx, clipY, cw, clipH);
        Skin.drawFrame(g, border, 1, cx, y);
        Skin.drawFrame(g, border, 5, cx, by);

        g.setClip(clipX, clipY, clipW, clipH);

        if (fill != -1) {
            Skin.setColor(g, fill);
            g.fillRect(cx, cy, cw, ch);
        }
    }

    /** Panel border 584 with colour 1 inside. */
    public final void drawPanelFrame(Graphics g, int x, int y, int w, int h) {
        drawBorder(g, x, y, w, h, 584, 1);
    }

    /** Highlight border 588 with colour 81 inside. */
    public final void drawHighlightFrame(Graphics g, int x, int y, int w, int h) {
        drawBorder(g, x, y, w, h, 588, 81);
    }

    /**
     * Button with the label looked up by {@code iconRef}.
     */
    public final void drawIconButton(Graphics g, int x, int y,
                                     int w, int h, boolean flag, int iconRef) {
        drawButton(g, x, y, w, h, flag, screen.getString(iconRef));
    }

    /**
     * Button-style bordered panel with a centred label: the pressed
     * state uses border 586 grown by one pixel, the normal state
     * border 587.
     */
    public final void drawButton(Graphics g, int x, int y, int w, int h,
                                 boolean pressed, Icon label) {
        int font;
        if (pressed) {
            font = 0;
            drawBorder(g, x - 1, y - 1, w + 2, h + 2, 586, 94);
        } else {
            font = 1;
            drawBorder(g, x, y, w, h, 587, 90);
        }
        screen.drawTextLine(label, font, x + (w >> 1), y + (h >> 1) + 2, 3);
    }

    /** Focus border 585 with colour 76 inside. */
    public final void drawFocusFrame(Graphics g, int x, int y, int w, int h) {
        drawBorder(g, x, y, w, h, 585, 76);
    }

    /**
     * Bevelled rect: 1-px outline in {@code color}, a light inner edge
     * on the top and left (colour 73) and a face fill (colour 74).
     */
    public static void drawBevelFrame(Graphics g, int x, int y, int w, int h, int color) {
        Skin.setColor(g, color);
        g.drawRect(x, y, w - 1, h - 1);
        Skin.setColor(g, 0x49);
        g.fillRect(x + 1, y + 1, w - 2, 1);
        g.fillRect(x + 1, y + 2, 1, h - 3);
        Skin.setColor(g, 0x4a);
        g.fillRect(x + 2, y + 2, w - 3, h - 3);
    }

    /** Bevelled rect with a colour 77 outline. */
    public final void drawDarkFrame(Graphics g, int x, int y, int w, int h) {
        drawBevelFrame(g, x, y, w, h, 0x4D);
    }

    /** Bevelled rect with a colour 0 outline. */
    public final void drawPlainFrame(Graphics g, int x, int y, int w,
                                     int h) {
        drawBevelFrame(g, x, y, w, h, 0);
    }

    /**
     * Scrollable text panel: the last wrapped text inside a panel frame
     * with a scrollbar beside it.  With no graphics only the height is
     * written to args[3].
     */
    public final void paintSummary(Graphics g, int[] args) {
        AppEngine engine = screen;

        // Summary height is between 5 and rowsVisible text lines, plus 16 px padding. When
        // rowsVisible is below 5, it is 5 lines.
        int h = engine.textHeight(1) * Math.max(5, Math.min(engine.getLastWidth(),
                rowsVisible)) + 16;
        if (g == null) {
            args[3] = h;
            return;
        }

        int x = args[0];

        int w = args[2] - getScrollbarWidth();

        int y = args[1];

        drawPanelFrame(g, x, y, w, h);

        // Text starts at the scrolled line offset and shows up to rowsVisible lines.
        engine.drawTextRange(1, x + 8, y + 8, 20, offset, rowsVisible);
        paintScrollbar(g, x + w, y, h, offset, rowsVisible,
                engine.getLastWidth(), true);
    }

    /**
     * Top panel with a 25-px title bar.
     */
    public final int paintTitle(Graphics g, int x, int w, int textId) {
        return paintHeader(g, x, w, 25, textId);
    }

    /**
     * Header panel starting just above the screen top: a focus frame
     * with a highlighted bar holding the centred text {@code textId}.
     * Returns the visible height.
     */
    public final int paintHeader(Graphics g, int x, int w, int h, int textId) {
        AppEngine engine = screen;

        // The bar is inset 3 px from the top and bottom; the frame starts at y -3 so its top edge
        // is off screen.
        int rect = h - 3 - 3;
        int frameHeight = 6 + rect + 3;
        drawFocusFrame(g, x, -3, w, frameHeight);

        int inner = w - 6;
        int innerX = x + (w - inner >> 1);

        drawHighlightFrame(g, innerX, 3, inner, rect);

        engine.drawText(textId, 0, innerX + (inner >> 1),
                3 + (rect >> 1) + 2, 3);

        // Returns the part below y 0: for h 25, rect is 19, frame 28, visible 25.
        return frameHeight - 3;
    }

    /**
     * Header panel with a title bar and a value band below it; the
     * value text is skipped when {@code valueId} is -1.
     */
    public final int paintFooter(Graphics g, int x, int w, int titleId, int valueId) {
        AppEngine engine = screen;

        drawFocusFrame(g, x, -3, w, 47);
        int inner = w - 6;
        int innerX = x + (w - inner >> 1);

        drawHighlightFrame(g, innerX, 3, inner, 19);
        engine.drawText(titleId, 0, innerX + (inner >> 1),
                14, 3);
        drawPanelFrame(g, innerX, 25, inner, 16);
        if (valueId != -1)
            engine.drawText(valueId, 1, innerX + (inner >> 1),
                    34, 3);

        return 44;
    }

    public final void paintTitleAt(Graphics g, int x, int y) {
        paintLabelled(g, x, y, 0, false, 0);
    }

    /** Draws the marker sprite for store entry {@code index}; the sprite
     *  depends on the entry's first attribute and {@code arrow}, the
     *  frame on its third attribute. */
    public final void paintLabelled(Graphics g, int x, int y, int index, boolean arrow, int palette) {
        AppEngine engine = screen;
        ItemModel saveStore = engine.saveStore;

        int kind = saveStore.getAttribute(index, 0) == 0
                ? (arrow ? 602 : 601)
                : (arrow ? 600 : 599);
        int frame = saveStore.getAttribute(index, 2);

        Skin.setPalette(palette);
        Skin.drawFrame(g, kind, frame, x, y);
        Skin.setPalette(0);
    }

    /**
     * Rectangle outline of the given thickness in the current colour.
     */
    public static void drawDivider(Graphics g, int x, int y,
                                   int w, int h, int thickness) {
        int o = thickness;
        int middle = h - o - o;
        g.fillRect(x, y, w, o);
        g.fillRect(x, y + h - o, w, o);
        g.fillRect(x, y + o, o, middle);
        g.fillRect(x + w - o, y + o, o, middle);
    }

    /**
     * Lookup: refs from -12 up are direct strings; lower refs go through
     * the slot values, where 24 means no element.
     */
    public final Icon getElement(int idx) {
        AppEngine engine = screen;
        // Refs from -12 upward name strings directly; lower refs go through the slot table.
        if (idx >= -12) {
            return engine.getString(idx);
        }
        int slotKind;
        // A slot value of 24 stands for no element, so callers must handle a null Icon.
        if ((slotKind = getSlotKind(idx)) == 24)
            return null;
        return engine.getString(slotKind);
    }

    /**
     * Refs -13, -14, ... map to slotKinds indices 0, 1, ...; refs below -23 are out of range for
     * the 11 slots.
     */
    private int getSlotKind(int i) {
        return slotKinds[-13 - i];
    }

    /**
     * Slot list stored under {@code arg}.
     */
    public final short[] getRecord(int arg) {
        return screen.getActionData(arg);
    }

    /**
     * Sets up the list state: item count, row height and selection
     * ({@code -1} for none); scrolls back to the top.
     */
    public final void setRange(int count, int rows, int selection) {
        itemCount = count;
        pageSize = rows;
        scrollTop = 0;
        visibleRows = -1;
        selected = selection;
    }

    /**
     * Moves the selection, or the first visible row when nothing is
     * selected, on the down/up keys.  Returns whether the selection
     * changed.
     */
    public final boolean handleScroll(int held, int pressed) {
        // visibleRows stays -1 from setRange until the list is first painted, so keys do nothing
        // before that.
        if (visibleRows == -1)
            return false;
        int previous = selected;
        int target = selected != -1 ? selected : scrollTop;
        // 16640 is the down-key mask and 8196 the up-key mask; handleInput also clears those held
        // bits.
        if (handleInput(held, pressed, 16640, 0))
            target++;
        else if (handleInput(held, pressed, 8196, 0))
            target--;
        if (selected != -1)
            selected = Math.max(0, Math.min(target, itemCount - 1));
        else
            scrollTop = Math.max(0, Math.min(target, itemCount - visibleRows));
        return previous != selected;
    }

    /**
     * Selects the row behind hit area {@code i} (areas 8..37 are the
     * rows).  Returns whether the selection changed.
     */
    public final boolean selectAt(int i) {
        if (i >= 8 && i < 38) {
            // Hit areas past the last entry do not select anything.
            if (scrollTop + i - 8 >= itemCount)
                return false;
            int previous = selected;
            selected = scrollTop + i - 8;
            return previous != selected;
        }
        return false;
    }

    /**
     * Scrolls the list by one row following a pointer drag, keeping the
     * selection inside the visible rows.  Returns whether the selection
     * moved.
     */
    public final boolean autoScroll() {
        boolean flag = false;
        // One row per 30 px of drag; only the sign is used, so a long drag still moves one row per
        // call.
        int delta = (AppEngine.pointerDownY - AppEngine.pointerY) / 30;
        if ((delta > 0) && (scrollTop > 0)) {
            // Pulls the selection up before the view scrolls up, so it stays on screen.
            if (selected > scrollTop + visibleRows - 2) {
                selected = scrollTop + visibleRows - 2;
                flag = true;
            }
            scrollTop--;
        }
        if ((delta < 0) && (scrollTop + visibleRows < itemCount)) {
            scrollTop++;
            // Pushes the selection down one row once the view scrolls past it.
            if (selected != -1 && selected < scrollTop) {
                selected++;
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Framed list with a scrollbar; keeps the selection visible and
     * hands the rows to the painter chosen by {@code mode}.
     */
    public final void paintList(Graphics g, int x, int y, int w, int h, int mode) {
        AppEngine engine = screen;
        int listW = w - getScrollbarWidth();
        int innerX = x + 2;
        int innerY = y + 2;
        int innerW = listW - 2 - 1;
        int innerH = h - 2 - 1;
        drawPanelFrame(g, x, y, listW, h);
        // pageSize is the row height here, so setRange must have run first or this divides by
        // zero.
        int maxVisible = innerH / pageSize;

        int lineCount = itemCount;
        // Records the rows that fit, so handleScroll and autoScroll know the list has been laid
        // out.
        visibleRows = maxVisible;
        if (selected != -1) {
            // Keeps the selection in view: scroll up to it, or down so it sits on the last visible
            // row. selected 12 with 5 visible gives scrollTop 8.
            scrollTop = selected < scrollTop ? selected : (selected >= scrollTop + maxVisible ? Math.max(0, (selected - maxVisible) + 1) : scrollTop);
        }

        paintScrollbar(g, x + listW, y, h, scrollTop, maxVisible,
                lineCount, true);

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        g.setClip(innerX, innerY, innerW, innerH);

        TextPainter textPainter = engine.getMenuScene();
        ItemPainter itemPainter = engine.getGameScene();

        switch (mode) {
            case 0:
                textPainter.paintListRows(g, innerX, innerY, innerW, innerH);
                break;
            case 1:
                textPainter.paintListCells(g, innerX, innerY, innerW, innerH);
                break;

            case 2:
            case 4:
            case 8:
                paintItems(g, innerX, innerY, innerW, innerH, mode);
                break;

            case 3:
                itemPainter.drawScrollThumb(g, innerX, innerY, innerW, innerH);
                break;
            case 5:
            case 6:
            case 9:
                itemPainter.fillRowBottom(g, innerX, innerY, innerW, innerH, mode);
                break;
            case 7:
                itemPainter.paintList(g, innerX, innerY, innerW, innerH);
                break;
            case 10:
                itemPainter.paintUnitList(g, innerX, innerY, innerW, innerH);
                break;
            default:
                break;
        }

        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * 1-px divider drawn after each list row.
     */
    public static void drawSeparator(Graphics g, int x, int y, int w) {
        Skin.setColor(g, 75);
        g.fillRect(x, y, w, 1);
    }

    /**
     * Fills a list row background in {@code color}: the row at the top of
     * the view gets rounded top corners, a row reaching {@code bottom} is
     * cut off there with rounded bottom corners, others are plain.
     */
    public final void paintListRow(Graphics g, int x, int y, int w, int h, int bottom, int color, int index) {
        // The first visible row gets rounded upper corners, even if it also reaches the bottom.
        if (index == scrollTop) {
            fillRowTop(g, x, y, w, h, color);
            return;
        }
        // A row reaching bottom is cut to the space left and given rounded lower corners.
        if (y + h >= bottom) {
            fillRowMiddle(g, x, y, w, bottom - y, color);
            return;
        }
        fillRowBottom(g, x, y, w, h, color);
    }

    /** Plain row fill below a 1-px gap. */
    private static void fillRowBottom(Graphics g, int x, int y, int w, int h, int color) {
        Skin.setColor(g, color);
        g.fillRect(x, y + 1, w, h - 1);
    }

    /** Row fill with cut top corners. */
    private static void fillRowTop(Graphics g, int x, int y, int w, int h, int color) {
        Skin.setColor(g, color);
        g.fillRect(x + 1, y, w - 2, 1);
        g.fillRect(x, y + 1, w, h - 1);
    }

    /** Row fill with cut bottom corners. */
    private static void fillRowMiddle(Graphics g, int x, int y, int w, int h, int color) {
        Skin.setColor(g, color);
        g.fillRect(x, y + 1, w, h - 1 - 1);
        g.fillRect(x + 1, y + h - 1, w - 2, 1);
    }

    /**
     * Builds the two progress captions ("done / total") into strings -9
     * and -8, binds them to slots 1 and 2 and paints region {@code id}.
     */
    public final void paintMain(Graphics g, int id) {
        AppEngine engine = screen;
        int n = engine.saveStore.getCount();

        Icon img = engine.beginString();
        engine.appendValue(551);
        engine.appendInt(engine.countProgressB());
        engine.appendValue(27);
        engine.appendInt(n);
        // Strings -9 and -8 are rebuilt every paint and shared by ref.
        engine.setTextSlotDirect(-9, img);
        // Ref -13 resolves to slotKinds[0], so slots 1 and 2 are reached by refs -14 and -15.
        setSlotValue(1, -9);

        Icon text = engine.beginString();
        engine.appendValue(550);
        engine.appendInt(engine.countProgressA());
        engine.appendValue(27);
        engine.appendInt(n);
        engine.setTextSlotDirect(-8, text);
        setSlotValue(2, -8);

        paintRegion(g, id);
    }

    /**
     * (Re)initialises the list over all saved entries with 27-px rows
     * and no selection.
     */
    public final void updateScroll() {
        setRange(screen.saveStore.getCount(), 27, -1);
    }

    /**
     * Maps a list position to the entry it shows, or -1: B-progress
     * entries come first, then the other entries with progress, then
     * entries without progress.
     */
    private int findItemIndex(int index) {
        AppEngine engine = screen;
        int n = engine.saveStore.getCount();
        int countA = engine.countProgressA();
        int countB = engine.countProgressB();
        int matchedB = 0;
        int matchedOther = 0;

        for (int i = 0; i < n; i++) {
            // Entries without progress come after all countA progress entries, in store order.
            if (!engine.hasProgress(i) && index >= countA) {
                return i;
            }
            if (engine.hasProgress(i)) {
                if (engine.hasProgressB(i)) {
                    if (matchedB == index) {
                        return i;
                    }
                    matchedB++;
                } else {
                    // Non-B progress entries come after the countB B-entries; index - countB gives
                    // their rank among them.
                    if (matchedOther == index - countB && index >= countB) {
                        return i;
                    }
                    matchedOther++;
                }
            }
        }
        return -1;
    }

    /**
     * Entry rows: a status icon on the left, a vertical divider and the
     * entry name, with a separator under each row.
     */
    private void paintItems(Graphics g, int x, int y, int w, int h, int mode) {
        AppEngine engine = screen;
        ItemModel saveStore = engine.saveStore;
        int iconX = x + 3;
        int iconH = Skin.frameHeight(573, 0);
        int iconOffset = 13 - (iconH >> 1);
        int dividerX = x + 3 + iconH + 3;
        int textX = dividerX + 3;
        int textW = x + w - textX - 3;

        Skin.setColor(g, 75);
        g.fillRect(dividerX, y, 1, h);
        int rowY = y;

        int row = 0;

        // Stops at the list end or when the next row would start below the clip height. Rows are a
        // fixed 27 px.
        for (int itemIdx = scrollTop; rowY < y + h && itemIdx < itemCount; itemIdx++) {
            int container = itemIdx;
            int frame = 0;
            int nameId;
            int spriteId;

            if (mode == 2) {
                int entry = findItemIndex(container);
                // findItemIndex may return -1, which is passed to hasProgress unchecked.
                if (!engine.hasProgress(entry)) {
                    nameId = 549;
                    spriteId = 573;
                    frame = 2;
                } else {
                    nameId = saveStore.nameOf(entry);
                    spriteId = 573;
                    if (engine.hasProgressB(entry)) {
                        frame = 1;
                    } else {
                        frame = 0;
                    }
                }
            } else if (mode == 8) {
                int entry = saveStore.getEntryAt(container);
                nameId = saveStore.nameOf(entry);
                spriteId = 596;
                // In mode 8, a missing entry (-1) gets sprite 195 instead of 596.
                if (entry == -1) {
                    spriteId = 195;
                }
            } else {
                nameId = saveStore.nameOf(saveStore.getItemAt(container));
                spriteId = 573;
                if (saveStore.isMarked(container)) {
                    frame = 1;
                } else {
                    frame = 0;
                }
            }

            // Text is centred on the 27-px row (rowY + 13); row indexes the text cache slot, not
            // the entry.
            engine.drawSlotRow(row, nameId, 1, textW, textX, rowY + 13, 6);

            Skin.drawFrame(g, spriteId, frame, iconX, rowY + iconOffset);

            row++;
            rowY += 27;

            drawSeparator(g, x, rowY, w);
        }
    }

    /**
     * Numbered list of slot entries inside a bevelled frame, with an
     * underline for empty slots.  Returns the height; paints only when
     * {@code g} is set.
     */
    public final int paintGroup(Graphics g, int x, int y, int w, int kind) {
        // Fixed height, title line plus five slots plus 8 px of frame, reported on both passes.
        int totalH = 8 + 6 * lineHeight;
        if (g != null) {
            AppEngine engine = screen;
            ItemModel saveStore = engine.saveStore;
            int cursor = 0;
            int lines = 5;

            if (kind == 36) {
                cursor = ((ItemPainter) this).getSelectedSlot();
                // Kind 36 shows the current group's slot count, which may be more than the 6 line
                // heights reserved in totalH.
                lines = saveStore.getSlotCount(cursor);
            }

            drawDarkFrame(g, x, y, w, totalH);

            int lx = x + 4;

            int ty = y + 4;

            int valueX = lx + 12;

            int ny = ty + lineHeight + 2;

            int underlineOffset = lineHeight - 2;

            int halfW = w >> 1;

            int titleId = 644;
            if (kind == 31) {
                titleId = 745;
            }

            engine.drawText(titleId, 1, lx, ty, 20);
            engine.beginString();

            int lineY = ny;

            for (int i = 0; i < lines; i++) {
                Icon stripBase = engine.beginString();
                engine.appendInt(i + 1);
                engine.appendValue(29);
                engine.drawTextLine(stripBase, 1, lx, lineY, 20);

                int slotItem = saveStore.getSlotItem(cursor, i);

                // Kind 36 blanks slots whose item is not available, so they show the empty
                // underline.
                if ((kind == 36)
                        && (!saveStore.isSlotAvailable(cursor, slotItem))) {
                    slotItem = -1;
                }

                if (slotItem != -1) {
                    engine.drawTextLine(saveStore.getItemName(slotItem), 1, valueX, lineY, 20);
                } else {
                    Skin.setColor(g, 0);
                    g.fillRect(valueX, lineY + underlineOffset,
                            w - halfW, 1);
                }

                lineY += lineHeight;
            }

            if (kind == 36) {
                ((ItemPainter) this).drawHelpButton(g, x, y, w, totalH);
            } else if (kind == 33) {
                ((ItemPainter) this).drawCancelButton(g, x, y, w, totalH);
            }
        }

        return totalH;
    }

    /**
     * Binds slot 0 to {@code j} and wraps text {@code i} to the inner
     * width.
     */
    public final void selectRow(int i, int j) {
        setSlotValue(0, j);
        screen.measureWrapped(i, 1, innerWidth);
    }

    public final void paintBody(Graphics g) {
        paintRegion(g, 1);
    }

    /**
     * Binds slot 0 to {@code j}, wraps text {@code i} to the column
     * width and scrolls the text back to the top.
     */
    public final void resetRow(int i, int j) {
        setSlotValue(0, j);
        screen.measureWrapped(i, 1, colWidth);
        // New text starts at the first line.
        offset = 0;
    }

    public final void paintAlt(Graphics g) {
        paintRegion(g, 2);
    }

    /**
     * Scrolls the wrapped text by one line on the up ({@code 8196}) and
     * down ({@code 16640}) keys, stopping at either end.
     */
    public final void scrollByKey(int key) {
        if (handleInput(key, 0, 8196, 0)) {
            offset = Math.max(0, offset - 1);
        }

        // Down scrolls only while lines remain below the visible page.
        if (handleInput(key, 0, 16640, 0) &&
                screen.getLastWidth() > offset + rowsVisible)
            offset++;
    }

    /**
     * Pointer-drag scroll: one line per 30 px of drag, clamped to the
     * text.
     */
    public final void tickScroll() {
        int delta;
        if ((delta = (AppEngine.pointerDownY - AppEngine.pointerY)
                / 30) == 0) {
            return;
        } else if (delta > 0) {
            offset = Math.max(0, offset - delta);
        } else if (screen.getLastWidth() > offset + rowsVisible) {
            // Dragging down is clamped so the last page stays full.
            offset = Math.max(0, Math.min(
                    screen.getLastWidth() - rowsVisible,
                    offset + -delta));
        }
    }

    public final void paintEntries(Graphics g, short[] icons, int flags) {
        paintEntriesWith(g, icons, flags, null);
    }

    /**
     * Popup list painter.  {@code icons} holds [0]=count, [1]=title,
     * [2]=selection, [3]=first shown, [4]=row limit or -1, then the
     * entry ids; with {@code labels} set the entries come from there.
     * {@code flags} choose the frame, width, position and header.
     * Rows register hit areas 8 and up.
     */
    public final void paintEntriesWith(Graphics g, short[] icons, int flags, Icon[] labels) {
        AppEngine engine = screen;

        Region area = engine.statsStore;

        int totalItems = icons[0];
        int curpos = icons[3];
        int selected = icons[2];
        int rowCount = icons[4];
        if (rowCount != -1)
            rowCount = Math.min(rowCount, totalItems);
        else
            rowCount = totalItems;
        // A selection outside the shown window resets both the first row and the selection to 0,
        // and the change is written back to icons.
        if (selected < curpos || selected > curpos + rowCount - 1) {
            curpos = 0;
            selected = 0;
            icons[3] = 0;
            icons[2] = 0;
        }

        int w = ((Displayable) engine).getWidth();
        int h = ((Displayable) engine).getHeight();
        int frameAdd = (flags & 1) != 0 ? 4 : 0;

        boolean beside = (flags & 6) != 0;

        int w2;

        if (beside) {
            w2 = (w >> 1) + 20;
        } else if ((flags & 8) != 0) {
            w2 = w >> 1;
        } else {
            w2 = (w * 4) / 5;
        }

        int headerH = (flags & 16) == 0 ? 14 : 0;

        // Each row is 42 px. For example, with the header, no frame and 3 rows: 14 + 7 + 126 + 1 =
        // 148.
        int listH = headerH + 7 + 42 * rowCount + 1 + (frameAdd << 1);

        int wx;

        if ((flags & 2) != 0) {
            wx = area.x + 10;
        } else if ((flags & 4) != 0) {
            wx = area.x + area.width - w2 - 10;
        } else if ((flags & 8) != 0) {
            wx = 10;
        } else {
            wx = w - w2 >> 1;
        }

        int wy;

        if (beside) {
            // Beside placement centres the list on the stats area; with flag 2 it is moved up 42
            // px.
            wy = (area.y + area.height - listH >> 1) - ((flags & 2) != 0 ? 42 : 0);
        } else {
            wy = h - 34 - listH >> 1;
        }

        // Keeps the popup at least 5 px below the top edge, even if it then runs off the bottom.
        if (wy < 5) {
            wy = 5;
        }
        // Flag 1 adds a 4-px frame, then shrinks the working box so the content sits inside it.
        if (frameAdd != 0) {
            int frameColor = 61;
            if ((flags & 32) != 0) {
                frameColor = 0x4c;
            }
            Skin.setColor(g, 0x4D);
            g.drawRect(wx, wy, w2, listH);
            Skin.setColor(g, frameColor);
            drawDivider(g, wx + 1, wy + 1, w2 - 1, listH - 1, frameAdd - 1);
            wx += frameAdd;
            wy += frameAdd;
            w2 -= frameAdd << 1;
            listH -= frameAdd << 1;
        }
        boolean drawScrollbar = rowCount != totalItems;

        int textX = wx + 3;

        // Leaves 28 px for the scrollbar when not every row fits, otherwise gains 1 px.
        int innerW = w2 - 6 + (drawScrollbar ? -28 : 1);

        int innerX = textX + (innerW >> 1);

        Skin.setColor(g, 76);
        g.fillRect(wx, wy, w2, listH);
        Skin.setColor(g, 77);
        g.drawRect(wx, wy, w2, listH);
        if ((flags & 16) == 0) {
            g.fillRect(wx, wy + headerH, w2, 1);
            engine.drawScrollSlot(0, g, icons[1], 0, wx + 3, wy + 3, w2 - 6, 17);
        }
        if (drawScrollbar) {
            paintScrollbar(g, wx + w2 - getScrollbarWidth(), wy + headerH + 2, listH - headerH - 4, curpos, rowCount, totalItems, false);
        }

        int ly = wy + headerH + 7;

        for (int ti = 0; ti < rowCount; ti++) {
            int itemIndex = curpos + ti;
            int font = 1;
            AppEngine.registerHitbox(8 + ti, wx, ly - 2, innerW, 42);
            short res = -1;
            // With labels set, res stays -1, so the entry comes from labels instead of icons.
            if (labels == null) {
                res = icons[5 + itemIndex];
            }
            // Ids 0x112 and 0x113 never show the selection highlight.
            if (selected == itemIndex && res != 0x112 && res != 0x113) {
                font = 0;
                if ((flags & 0x20) != 0) {
                    Skin.setColor(g, 1);
                    g.fillRect(textX, ly, innerW, 42);
                } else if (beside) {
                    Skin.setColor(g, 0x4D);
                    g.fillRect(textX, ly, innerW, 42);
                } else {
                    drawOutlineFrame(g, textX, ly, innerW, 42);
                }
            }

            int pair;
            // Entries with a paired id draw both strings, separated by one space width, centred
            // together.
            if ((pair = engine.toggleText(res)) != -1) {
                // Two ids side by side, centred as a pair
                int labelWidth = engine.measureString(res, font) + engine.textWidth(font);
                int startX = innerX - (labelWidth + engine.measureString(pair, font) >> 1);
                int pairX = startX + labelWidth;
                engine.drawText(res, font, startX, ly + 14, 20);
                engine.drawText(pair, font, pairX, ly + 14, 20);
            } else if (res != -1) {
                if (selected == itemIndex) {
                    engine.drawScrollSlot(1, g, res, font, textX, ly + 14, innerW, 17);
                } else {
                    engine.drawScrollTextAt(g, res, font, textX, ly + 14, innerW, 17);
                }
            } else {
                Icon s = labels[itemIndex];

                if (selected == itemIndex) {
                    engine.drawScrollSlotText(1, g, s, font, textX, ly + 14, innerW, 17);
                } else {
                    engine.drawTextAt(g, s, font, textX, ly + 14, innerW, 17);
                }
            }

            ly += 42;
        }
    }

    /** Selection bar: light top line, body and dark bottom line. */
    public static void drawOutlineFrame(Graphics g, int x, int y, int w, int h) {
        Skin.setColor(g, 0x3e);
        g.fillRect(x, y, w, 1);
        Skin.setColor(g, 0x3f);
        g.fillRect(x, y + 1, w, h - 3);
        Skin.setColor(g, 0x40);
        g.fillRect(x, y + h - 2, w, 1);
    }

    /**
     * Vertical scrollbar with arrow buttons and a thumb sized to the
     * visible share; arrows light up while there is more content in
     * their direction.
     */
    public final void paintScrollbar(Graphics g, int x, int y, int h, int scrollPos, int pageSize, int totalItems, boolean drawOuter) {
        int barX = x + 3;

        int arrowH = Skin.frameHeight(606, 0);

        int trackY = y + arrowH + 1 + 2;
        int trackH = h - (arrowH + 1 + 2 << 1);
        int flagUp;
        int flagDown;
        int thumbFrame;
        int posY;
        int posSize;

        // Also covers an empty list, so the thumb math below never divides by zero.
        if (pageSize >= totalItems) {
            // Thumb fills the track when all content fits
            flagUp = 0;
            flagDown = 0;
            thumbFrame = 0;
            posY = trackY;
            posSize = trackH;
        } else {
            flagUp = scrollPos > 0 ? 1 : 0;
            flagDown = scrollPos + pageSize < totalItems ? 1 : 0;
            thumbFrame = 2;
            // Thumb height is the visible share of the track, never below 18 px: trackH 100,
            // pageSize 4, totalItems 10 gives 40.
            posSize = Math.max(18, trackH * pageSize / totalItems);
            // Thumb offset scales the free track by scroll position: trackH 100, posSize 25,
            // scrollPos 3 of (totalItems 10 - pageSize 4) gives 75*3/6 = 37. The divisor is never
            // zero because this branch needs pageSize < totalItems.
            posY = trackY + (trackH - posSize) * scrollPos / (totalItems - pageSize);
        }

        int upY = y + 2;
        int downY = y + h - 2 - arrowH;

        // Paint arrow buttons
        Skin.drawFrame(g, 606, flagUp, barX, upY);
        Skin.drawFrame(g, 605, flagDown, barX, downY);

        // Paint the track when there's scrollable content
        if (thumbFrame == 2)
            drawScrollThumb(g, barX, trackY, trackH, 1);
        // Paint scroll thumb
        drawScrollThumb(g, barX, posY, posSize, thumbFrame);
        if (drawOuter) {
            // Outer border around the scrollbar
            Skin.setColor(g, 0x4d);
            int borderX = barX - 2;
            int borderW = Skin.frameWidth(0x261, 0) + 4;
            g.fillRect(borderX, y, borderW, 1);
            g.fillRect(borderX, y + h - 1, borderW, 1);
            g.fillRect(borderX + borderW, y, 1, h);
        }
    }

    private static void drawScrollThumb(Graphics g, int x, int y, int h, int variant) {
        int topH = Skin.frameHeight(608, variant);
        int bottomH = Skin.frameHeight(607, variant);

        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();

        // Clips the caps to the thumb so a short thumb does not draw past its bounds.
        g.setClip(cx, y, cw, h);
        Skin.drawFrame(g, 608, variant, x, y);
        Skin.drawFrame(g, 607, variant, x,
                y + h - bottomH);
        int midY = y + topH;
        // The middle tile is clipped to the gap between the caps and repeats no further, so a tall
        // thumb needs a long tile.
        g.setClip(cx, midY, cw, h - (topH + bottomH));
        Skin.drawFrame(g, 609, variant, x, midY);

        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Width reserved for the scrollbar column: the middle tile width
     * plus a 6-px margin.
     */
    public static int getScrollbarWidth() {
        return Skin.frameWidth(609, 0) + 6;
    }

    /**
     * Moves {@code value} toward {@code target} by
     * {@code (target - value) * factor >> shift}, at least one step and
     * never past the target.
     */
    public static int approach(int value, int target, int factor, int shift) {
        if (value != target) {
            int diff;
            int step;
            // Step is the scaled gap, rounded toward minus infinity by the shift: gap 10, factor
            // 1, shift 2 gives 2. A zero step becomes ±1 so the value still reaches the target.
            if ((step = (diff = target - value) * factor >> shift) == 0) {
                step = FixedMath.sign(diff);
            } else if (diff > 0 && value + step > target || diff < 0 && value + step < target) {
                step = diff;
            }
            value += step;
        }
        return value;
    }

    public abstract void onPress(int x, int y, int id);

    public abstract void onRelease(int x, int y, int id);

    public abstract void onDrag(int x, int y, int id);

}
