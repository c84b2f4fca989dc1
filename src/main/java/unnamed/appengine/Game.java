package unnamed.appengine;

import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Graphics;

/**
 * The more-games overlay: a panel with the overlay's own text (resource 52, UTF-8 lines) and the
 * sound on/off choice, shown while AppEngine.menuOpen is set. AppEngine toggles soundOn itself;
 * the choice registers hit ids 8 (on) and 9 (off).
 */
public final class Game {
    private int width;
    private int height;
    private Object[] fonts;
    private Icon[] lines = new Icon[0];
    private int topLine;
    /** Set by either soft key; the scene that opened the overlay closes it and clears this. */
    public boolean closed;

    public Game(int width, int height) {
        setSize(width, height);
    }

    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final void setFonts(Object[] fonts) {
        this.fonts = fonts;
    }

    public final void loadText(byte[] data) {
        String text;
        try {
            text = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            text = new String(data);
        }
        int count = 0;
        // Counts newlines plus one. Empty text gives 1 line, and "a\n" gives 2, the last one
        // empty.
        for (int start = 0; start <= text.length(); count++) {
            int end = text.indexOf('\n', start);
            start = end < 0 ? text.length() + 1 : end + 1;
        }
        this.lines = new Icon[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            this.lines[i] = new Icon(text.substring(start, end));
            start = end + 1;
        }
        this.topLine = 0;
    }

    /** Keys 4 and 6 (or left and right) page through the text; the soft keys close the overlay. */
    public final void handleKey(int keyCode) {
        // 52 and 54 are the codes of keys '4' and '6'.
        if (keyCode == -6 || keyCode == -7) {
            this.closed = true;
        } else if (keyCode == 52 || keyCode == -3) {
            this.topLine = Math.max(0, this.topLine - pageLines());
        } else if (keyCode == 54 || keyCode == -4) {
            // Pages forward only while the next page starts before the end, so the last page is
            // never empty.
            if (this.topLine + pageLines() < this.lines.length) {
                this.topLine += pageLines();
            }
        }
    }

    private int pageLines() {
        // This switches the current font to fonts[0] as a side effect.
        Platform.setFont(this.fonts[0]);
        int lineHeight = Platform.getFontHeight() + Platform.getLineSpacing();
        // Reserves the bottom 34 pixels, 16 pixels of margins and two lines for the sound choice.
        // Example: height 320, line height 20 gives (320-34-16-40)/20 = 11. Max keeps paging
        // moving on tiny screens.
        return Math.max(1, (this.height - 34 - 16 - 2 * lineHeight) / lineHeight);
    }

    public final void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        // The bottom 34 pixels are left unpainted.
        g.fillRect(0, 0, this.width, this.height - 34);
        Platform.setFont(this.fonts[0]);
        Platform.setDrawMode(5);
        int lineHeight = Platform.getFontHeight() + Platform.getLineSpacing();
        int y = 8;
        int last = Math.min(this.lines.length, this.topLine + pageLines());
        for (int i = this.topLine; i < last; i++) {
            Platform.drawText(this.lines[i], this.width >> 1, y, Graphics.TOP | Graphics.HCENTER);
            y += lineHeight;
        }

        // Sound line: the label, then the on and off choices, the current one framed.
        int soundY = this.height - 34 - 8 - lineHeight;
        Platform.setFont(this.fonts[3]);
        Icon label = Platform.loadString(79, null);
        Icon on = Platform.loadString(87, null);
        Icon off = Platform.loadString(88, null);
        int onW = Platform.stringWidth(on) + 8;
        int offW = Platform.stringWidth(off) + 8;
        // Centres the label and both choices, with 8 pixels between the label and the choices.
        int x = (this.width - Platform.stringWidth(label) - onW - offW - 8) >> 1;
        Platform.drawText(label, x, soundY, Graphics.TOP | Graphics.LEFT);
        x += Platform.stringWidth(label) + 8;
        AppEngine.registerHitbox(8, x, soundY, onW, lineHeight);
        Platform.drawText(on, x + 4, soundY, Graphics.TOP | Graphics.LEFT);
        if (AppEngine.soundOn) {
            g.setColor(0);
            g.drawRect(x, soundY - 1, onW - 1, lineHeight);
        }
        x += onW;
        AppEngine.registerHitbox(9, x, soundY, offW, lineHeight);
        Platform.drawText(off, x + 4, soundY, Graphics.TOP | Graphics.LEFT);
        if (!AppEngine.soundOn) {
            g.setColor(0);
            g.drawRect(x, soundY - 1, offW - 1, lineHeight);
        }
    }
}
