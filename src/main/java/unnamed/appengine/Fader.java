package unnamed.appengine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Darkens a rectangle for screen fades. color is a brightness on the grey ramp from 0 (black) to
 * 0xFFFFFF (clear): black is drawn over the bounds with an opacity of 255 minus its low byte.
 */
public final class Fader {
    public int color;
    private int x;
    private int y;
    private int width;
    private int height;
    private Image row;
    private int rowAlpha = -1;

    public Fader() {
    }

    public final void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final void draw(Graphics g) {
        // Example: color 0x808080 has low byte 0x80, giving alpha 127. 0xFFFFFF gives alpha 0 and
        // nothing is drawn.
        int alpha = 255 - (this.color & 0xFF);
        if (alpha == 0 || this.width <= 0 || this.height <= 0) {
            return;
        }
        // Full black needs no blending, so a plain fill skips building the image.
        if (alpha == 0xFF) {
            g.setColor(0);
            g.fillRect(this.x, this.y, this.width, this.height);
            return;
        }
        // A translucent image one row high, rebuilt when the level or the width changes, is drawn
        // over each row of the bounds.
        if (this.row == null || this.rowAlpha != alpha || this.row.getWidth() != this.width) {
            int[] argb = new int[this.width];
            for (int i = 0; i < this.width; i++) {
                // Black pixels carrying the opacity in the top byte of ARGB.
                argb[i] = alpha << 24;
            }
            this.row = Image.createRGBImage(argb, this.width, 1, true);
            this.rowAlpha = alpha;
        }
        // One drawImage per row, so cost grows with height.
        for (int j = 0; j < this.height; j++) {
            g.drawImage(this.row, this.x, this.y + j, Graphics.TOP | Graphics.LEFT);
        }
    }
}
