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
    private static final int MAP_CURSOR = 0xFFE000;
    private static final int DIALOG = 0x305090;

    /** The canvas painted as the game loop paints it, into an image: its pixels. */
    private static int[] paint(CityHost city) throws Exception {
        // This gives the game loop time to finish the passes pending from the last key.
        Thread.sleep(200);
        Image image = Image.createImage(240, 320);
        Object canvas = get(city.cityFileWriter(), "gameCanvas");
        // what the passes before marked is drawn already; the whole screen is marked again
        Object poly = get(city.cityFileWriter(), "canvas");
        // The method is looked up on the class from the program's loader, whose parameter type
        // must be the class of that loader's canvas object.
        city.cityFileWriter().getClassLoader().loadClass("unnamed.ActionProcessor").getMethod("addDirtyRegion",
                short.class, short.class, short.class, short.class, poly.getClass())
                .invoke(null, (short) 0, (short) 0, (short) 240, (short) 320, poly);
        // The canvas paints into the image's graphics and never onto the display.
        canvas.getClass().getMethod("paint", Graphics.class).invoke(canvas, image.getGraphics());
        int[] pixels = new int[240 * 320];
        image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        return pixels;
    }

    private static int at(int[] pixels, int x, int y) {
        // The alpha byte is masked off so that colours compare as plain 0xRRGGBB.
        return pixels[y * 240 + x] & 0xFFFFFF;
    }

    private static int count(int[] pixels, int rgb, int top, int bottom) {
        int n = 0;
        // Rows top up to, but not including, bottom; index = y * 240 + x.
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
        // The second row is 240 * 20 = 4800 pixels. Highlight pixels anywhere plus glyph pixels in
        // that row fill it exactly, so the highlight lies on no other row.
        assertEquals(240 * 20, count(pixels, HIGHLIGHT, 0, 320) + count(pixels, GLYPH, 20, 40));
    }

    @Test
    public void helpsChosenTopicCardIsScrolledIntoView() throws Exception {
        CityHost city = CityHost.open(3, 7);
        // one card stands in view at the top; right chooses the next, which the row brings in
        assertEquals(HIGHLIGHT, at(paint(city), 200, 10));
        city.press(Canvas.RIGHT);
        assertEquals(1, get(get(city.shown(), "host"), "selectedIndex"));
        assertEquals(HIGHLIGHT, at(paint(city), 200, 10));
    }

    /** The mean x and y of the pixels of one colour. */
    private static int[] centre(int[] pixels, int rgb) {
        long x = 0;
        long y = 0;
        int n = 0;
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xFFFFFF) == rgb) {
                x += i % 240;
                y += i / 240;
                n++;
            }
        }
        assertTrue("pixels of " + Integer.toHexString(rgb), n > 0);
        // Integer division truncates the mean, so a one-pixel shift of the whole cursor shows as
        // exactly one.
        return new int[] {(int) (x / n), (int) (y / n)};
    }

    @Test
    public void theCityMapDrawsItsTerrainItsFirstDialogAndTheMapCursorMovingOverIt() throws Exception {
        CityHost city = CityHost.startCity();
        // the first dialog's box stands over the map until fire closes it
        city.firstDialog();
        assertEquals(DIALOG, at(paint(city), 120, 160));
        city.closeFirstDialog();
        int[] pixels = paint(city);
        assertEquals(0, count(pixels, DIALOG, 0, 320));
        // the map covers the screen: no backdrop is left, and the cursor is drawn in the middle
        assertEquals(0, count(pixels, BACKDROP, 0, 320));
        int[] before = centre(pixels, MAP_CURSOR);
        // The cursor's centre must lie within 16 pixels of the screen centre (120, 160).
        assertTrue(Math.abs(before[0] - 120) < 16 && Math.abs(before[1] - 160) < 16);
        // down moves it a cell down the map: in the map's view 8 pixels left and 4 down
        city.press(Canvas.DOWN);
        int[] after = centre(paint(city), MAP_CURSOR);
        assertEquals(before[0] - 8, after[0]);
        assertEquals(before[1] + 4, after[1]);
    }
}
