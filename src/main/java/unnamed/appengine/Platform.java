package unnamed.appengine;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Text services: the header /hdr1 (font sets), fonts, string banks, and drawing, measuring and
 * wrapping text.
 *
 * /hdr1: int header id, byte font set count, then one UTF folder name per set (ending in '/').
 * A font's .rff: byte MIDP size, byte MIDP style, byte line spacing, int colour, int outline
 * colour (-1 for none); the glyph sheet PNG is not used, text is drawn with MIDP fonts.
 * A string bank (/s0 for the system bank, folder + "s" + bank for the others): short count, then
 * count times (short id, UTF text).
 */
public final class Platform {
    private static MIDlet midlet;
    private static Graphics graphics;
    private static String[] fontFolders = new String[0];
    private static int fontSet;
    private static Hashtable systemStrings;
    private static Hashtable[] banks = new Hashtable[3];

    private static Font font = Font.getDefaultFont();
    private static int fontColor;
    private static int outlineColor = -1;
    private static int lineSpacing;
    private static int drawMode;
    private static char breakChar = '\n';

    private Platform() {
    }

    public static void init(MIDlet app) {
        midlet = app;
        systemStrings = readBank("/s0");
    }

    public static void setGraphics(Graphics g) {
        graphics = g;
    }

    /** Reads the font set folders from the header and returns the header id. */
    public static int parseHeader(byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int id = in.readInt();
            int count = in.readByte();
            fontFolders = new String[count];
            for (int i = 0; i < count; i++) {
                fontFolders[i] = in.readUTF();
            }
            in.close();
            return id;
        } catch (IOException e) {
            // -1 marks a header that could not be read.
            return -1;
        }
    }

    /** A set that is not chosen yet stays -1; a set the header does not list falls back to 0. */
    public static int resolveFontSet(int set) {
        if (set < 0) {
            return -1;
        }
        return set < fontFolders.length ? set : 0;
    }

    public static String fontFolder(int set) {
        return fontFolders[set];
    }

    public static Object createFont(Image glyphs, byte[] rff) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rff));
            int size = in.readByte();
            int style = in.readByte();
            int spacing = in.readByte();
            int color = in.readInt();
            int outline = in.readInt();
            in.close();
            // setFont unpacks this exact pair: the MIDP font, then {colour, outline, spacing}.
            return new Object[] { Font.getFont(Font.FACE_PROPORTIONAL, style, size),
                    new int[] { color, outline, spacing } };
        } catch (IOException e) {
            // On a read error the font falls back to the default font: colour 0, no outline, no
            // spacing.
            return new Object[] { Font.getDefaultFont(), new int[] { 0, -1, 0 } };
        }
    }

    public static void setFontSet(int set) {
        // A negative set maps to 0, so loadStrings always reads from a listed folder.
        fontSet = set < 0 ? 0 : set;
    }

    public static void setFont(Object fontObject) {
        Object[] f = (Object[]) fontObject;
        int[] attrs = (int[]) f[1];
        font = (Font) f[0];
        fontColor = attrs[0];
        outlineColor = attrs[1];
        lineSpacing = attrs[2];
    }

    /** Bit 0: draw the font's outline, bit 2: draw in the font's colour (else the current one). */
    public static void setDrawMode(int mode) {
        drawMode = mode;
    }

    public static int getFontHeight() {
        return font.getHeight();
    }

    public static int getLineSpacing() {
        return lineSpacing;
    }

    /** Width of a space in the current font. */
    public static int getFontWidth() {
        return font.charWidth(' ');
    }

    public static void loadStrings(int bank) {
        // The folder names end in '/', so folder "xx/" and bank 1 read "/xx/s1".
        banks[bank] = readBank("/" + fontFolders[fontSet] + "s" + bank);
    }

    /** Text id from the loaded banks into out (a new Icon when out is null). */
    public static Icon loadString(int id, Icon out) {
        // Bank 2 is tried first. Bank 1 is used when bank 2 is not loaded or lacks the id. An id
        // found in neither gives empty text.
        Hashtable bank = banks[2];
        if (banks[1] != null && (bank == null || !bank.containsKey(new Integer(id)))) {
            bank = banks[1];
        }
        return loadBankString(bank, id, out);
    }

    public static Icon loadBankString(Object bank, int id, Icon out) {
        if (out == null) {
            out = new Icon();
        }
        // out is cleared first, so an unknown id leaves it empty rather than holding older text.
        out.setLength(0);
        String text = bank == null ? null : (String) ((Hashtable) bank).get(new Integer(id));
        if (text != null) {
            out.appendString(text);
        }
        return out;
    }

    public static Object getSystemStrings() {
        return systemStrings;
    }

    public static void drawText(Icon text, int x, int y, int anchor) {
        drawChars(text, 0, text.length, x, y, anchor);
    }

    public static int stringWidth(Icon text) {
        return font.charsWidth(text.chars, 0, text.length);
    }

    /**
     * Splits text into lines no wider than width, at spaces where possible; brk and '\n' force a
     * break. lines[0] gets the line count and lines[i] the end of line i.
     */
    public static void wrapText(Icon text, short[] lines, int width, short brk) {
        // breakChar is kept in a static because nextLineStart, which drawWrapped also uses, must
        // skip the same break character. Draw a text with the line table that wrapText made for
        // it.
        breakChar = (char) brk;
        char[] chars = text.chars;
        int len = text.length;
        int count = 0;
        int start = 0;
        // lines[0] holds the count, so at most lines.length - 1 lines are stored and any text
        // after them is dropped.
        while (start < len && count < lines.length - 1) {
            int end = start;
            int lastSpace = -1;
            int w = 0;
            while (end < len) {
                char c = chars[end];
                if (c == breakChar || c == '\n') {
                    break;
                }
                int cw = font.charWidth(c);
                // The end > start test keeps at least one character on every line, so a character
                // wider than width still moves the scan forward.
                if (w + cw > width && end > start) {
                    // A line breaks at its last space only when that space is after the line's
                    // first character. Otherwise the word is cut at the width.
                    if (lastSpace > start) {
                        end = lastSpace;
                    }
                    break;
                }
                if (c == ' ') {
                    lastSpace = end;
                }
                w += cw;
                end++;
            }
            // Line ends are exclusive. With every character 6 px wide and width 20, "aaa bbb"
            // gives lines = {2, 3, 7}. The space at 3 is skipped by nextLineStart and never drawn.
            lines[++count] = (short) end;
            start = nextLineStart(text, end);
        }
        lines[0] = (short) count;
    }

    /** Draws count wrapped lines from line first (1-based) down from y. */
    public static void drawWrapped(Icon text, short[] lines, int first, int count, int x, int y, int anchor) {
        if (count <= 0) {
            return;
        }
        // The block is laid out on steps of font height plus the font's extra spacing.
        int lineHeight = font.getHeight() + lineSpacing;
        if ((anchor & Graphics.VCENTER) != 0) {
            // Vertical anchors move the whole block, and each line is then drawn TOP-anchored.
            // Three lines on a 14 px step with VCENTER start 21 px above y.
            y -= count * lineHeight >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= count * lineHeight;
        }
        anchor = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT) | Graphics.TOP;
        for (int k = 0; k < count; k++) {
            int line = first + k;
            // Only line ends are stored, so each start is found again from the previous line's
            // end, skipping its separator.
            int start = line == 1 ? 0 : nextLineStart(text, lines[line - 1]);
            drawChars(text, start, lines[line] - start, x, y + k * lineHeight, anchor);
        }
    }

    private static int nextLineStart(Icon text, int end) {
        if (end < text.length) {
            char c = text.chars[end];
            if (c == ' ' || c == '\n' || c == breakChar) {
                return end + 1;
            }
        }
        return end;
    }

    private static void drawChars(Icon text, int offset, int count, int x, int y, int anchor) {
        Graphics g = graphics;
        if (count <= 0) {
            return;
        }
        // Graphics text drawing needs one horizontal and one vertical anchor. Missing ones default
        // to LEFT and TOP, and VCENTER is dropped because MIDP rejects it for text.
        if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0) {
            anchor |= Graphics.LEFT;
        }
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            anchor |= Graphics.TOP;
        }
        anchor &= ~Graphics.VCENTER;
        g.setFont(font);
        // Glyph sheets never changed the colour of the Graphics, so the caller's colour is kept.
        int color = g.getColor();
        // The outline is drawn first, 1 px down and right, so the main text lies over it. An
        // outline colour of -1 means the font has none.
        if ((drawMode & 1) != 0 && outlineColor != -1) {
            g.setColor(outlineColor);
            g.drawChars(text.chars, offset, count, x + 1, y + 1, anchor);
        }
        if ((drawMode & 4) != 0) {
            g.setColor(fontColor);
        }
        g.drawChars(text.chars, offset, count, x, y, anchor);
        // The caller's colour is put back, so drawing text never changes the colour of the
        // Graphics.
        g.setColor(color);
    }

    private static Hashtable readBank(String path) {
        Hashtable bank = new Hashtable();
        InputStream stream = midlet.getClass().getResourceAsStream(path);
        // A missing resource gives an empty bank, and every lookup in it yields empty text.
        if (stream == null) {
            return bank;
        }
        try {
            DataInputStream in = new DataInputStream(stream);
            int count = in.readShort();
            for (int i = 0; i < count; i++) {
                int id = in.readShort();
                bank.put(new Integer(id), in.readUTF());
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bank;
    }
}
