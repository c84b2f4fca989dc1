package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.CityHost.get;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * What the GameCanvas program's own paint draws: the shown screen's panel is in the drawn tree, its
 * list's entries show their labels (glyphs of the layouts' font) and the selected entry its
 * highlight, which moves with the selection.
 */
public class CityDrawTest {

    private static final int BACKDROP = 0xD0D0C8;
    private static final int HIGHLIGHT = 0x4860B0;
    private static final int GLYPH = 0x181818;

    /** The canvas painted as the game loop paints it, into an image: its pixels. */
    private static int[] paint(CityHost city) throws Exception {
        Thread.sleep(200);
        Image image = Image.createImage(240, 320);
        Object canvas = get(city.cityFileWriter(), "gameCanvas");
        // what the passes before marked is drawn already; the whole screen is marked again
        Object poly = get(city.cityFileWriter(), "canvas");
        city.cityFileWriter().getClassLoader().loadClass("unnamed.ActionProcessor").getMethod("addDirtyRegion",
                short.class, short.class, short.class, short.class, poly.getClass())
                .invoke(null, (short) 0, (short) 0, (short) 240, (short) 320, poly);
        canvas.getClass().getMethod("paint", Graphics.class).invoke(canvas, image.getGraphics());
        int[] pixels = new int[240 * 320];
        image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        return pixels;
    }

    private static int at(int[] pixels, int x, int y) {
        return pixels[y * 240 + x] & 0xFFFFFF;
    }

    private static int count(int[] pixels, int rgb, int top, int bottom) {
        int n = 0;
        for (int i = top * 240; i < bottom * 240; i++) {
            if ((pixels[i] & 0xFFFFFF) == rgb) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void theMainMenuDrawsItsEntriesAndTheHighlightFollowsTheSelection() throws Exception {
        CityHost city = new CityHost();
        city.toMainMenu();
        int[] pixels = paint(city);
        // the backdrop under the list; each of the five entries (rows of 20) shows its label's glyphs
        assertEquals(BACKDROP, at(pixels, 120, 300));
        for (int row = 0; row < 5; row++) {
            assertTrue("entry " + row + " has its label", count(pixels, GLYPH, row * 20, row * 20 + 20) > 0);
        }
        // the first entry is selected: its row is highlighted, the second is not
        assertEquals(HIGHLIGHT, at(pixels, 200, 10));
        assertEquals(BACKDROP, at(pixels, 200, 30));
        city.press(Canvas.DOWN);
        pixels = paint(city);
        assertEquals(BACKDROP, at(pixels, 200, 10));
        assertEquals(HIGHLIGHT, at(pixels, 200, 30));
        assertEquals(240 * 20, count(pixels, HIGHLIGHT, 0, 320) + count(pixels, GLYPH, 20, 40));
    }
}
