/*
 * A Container that paints a frame of Sheet tiles around its area and then its children. paint cuts
 * its absolute bounds down to the buffer's clip, draws the top row from tiles 0 to 2 and, for
 * sheets of more than three tiles, the sides, bottom and corners (plus tile 8 as a centre fill
 * when there are more than eight), then restores the old clip before the base paint.
 */
package unnamed;

public final class Widget2 extends Container {

    public Sheet sheet = null;

    public Widget2(Sheet sheet) {
        // Only a non-null sheet is stored and registered; paint reads this.sheet, so it needs one.
        if (sheet != null) {
            this.sheet = sheet;
            ActionProcessor.registerEntity(this);
        }
    }

    public final void paint(ScreenBuffer buf) {
        short x = ((Block) this).x;
        short y = ((Block) this).y;
        short width = ((Block) this).width;
        short height = this.height;

        short cx = buf.clipX;
        short cy = buf.clipY;
        short cw = buf.clipWidth;
        short ch = buf.clipHeight;

        int x2 = ActionProcessor.getAbsoluteX(this);
        int y2 = Engine.absoluteY(this);

        int cx2 = cx + cw;
        int x3 = x2 + width;
        int cy2 = cy + ch;
        int y3 = y2 + height;

        // Intersects with the clip: a widget spanning x 10..60 under a clip of 0..40 keeps 10..40,
        // a visible width of 30.
        if (cx > x2) {
            x2 = cx;
        }
        if (cy > y2) {
            y2 = cy;
        }
        if (cx2 < x3) {
            x3 = cx2;
        }
        if (cy2 < y3) {
            y3 = cy2;
        }
        short visibleWidth = (short) (x3 - x2);
        short visibleHeight = (short) (y3 - y2);

        // Nothing visible: returns before any drawing, children included, leaving the clip
        // untouched.
        if (visibleWidth <= 0 || visibleHeight <= 0) {
            return;
        }

        ActionProcessor.setClip((short) x2, (short) y2, visibleWidth, visibleHeight, buf);

        // Eight table entries per tile, so a 72-entry table holds 9 tiles.
        int tileCount = this.sheet.tileTable.length >> 3;
        Sheet sheet = this.sheet;

        short top = ActionProcessor.getHighShort(1, sheet);
        short left = Engine.getTileWidth(0, sheet);
        short right = Engine.getTileWidth(2, sheet);
        short bottom = 0;
        if (tileCount > 3) {
            bottom = ActionProcessor.getHighShort(6, sheet);
        }

        // Example: width 100 with left and right tiles 8 wide gives innerWidth 84, innerX = x + 8
        // and innerX2 = x + 92.
        short innerWidth = (short) (width - left - right);
        short innerX = (short) (x + left);
        short innerX2 = (short) (innerX + innerWidth);

        short innerHeight = (short) (height - top - bottom);
        short innerY = (short) (y + top);
        short innerY2 = (short) (innerY + innerHeight);

        if (tileCount > 3) {
            if (tileCount >= 8 && tileCount != 8) {
                // The two flags are set for exactly the axes given a span; corners get spans of 0
                // and both flags false.
                Engine.drawTile(8, buf, innerX, innerY, innerWidth, innerHeight, true, true, this.sheet);
            }

            Engine.drawTile(3, buf, x, innerY, left, innerHeight, false, true, this.sheet);
            Engine.drawTile(4, buf, innerX2, innerY, right, innerHeight, false, true, this.sheet);
            Engine.drawTile(6, buf, innerX, innerY2, innerWidth, bottom, true, false, this.sheet);
            Engine.drawTile(5, buf, x, innerY2, (short) 0, (short) 0, false, false, this.sheet);
            Engine.drawTile(7, buf, innerX2, innerY2, (short) 0, (short) 0, false, false, this.sheet);
        }

        Engine.drawTile(1, buf, innerX, y, innerWidth, top, true, false, this.sheet);
        Engine.drawTile(0, buf, x, y, (short) 0, (short) 0, false, false, this.sheet);
        Engine.drawTile(2, buf, innerX2, y, (short) 0, (short) 0, false, false, this.sheet);
        // Restores the caller's clip before the children paint.
        ActionProcessor.setClip(cx, cy, cw, ch, buf);

        super.paint(buf);
    }

    public final void scroll(int index, boolean flag, Scrollable item) {
        super.scroll(index, flag, item);
    }
}
