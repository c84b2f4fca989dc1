package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.CityHost.get;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The options' first entry holds the sound list (off, on): left and right on it choose its entry,
 * whose action (-61, -60) switches the sound; down goes on to the next entry.
 */
public class CityOptionsTest {

    @Test
    public void leftAndRightOnTheSoundEntrySwitchTheSound() throws Exception {
        CityHost city = new CityHost();
        city.toMainMenu();
        city.openEntry(2, 8);

        Object prefs = get(get(get(get(city.cityFileWriter(), "gameState"), "rootMenu"), "script"), "prefs");
        assertEquals(Boolean.TRUE, get(prefs, "soundOn"));
        city.press(Canvas.LEFT);
        assertEquals(Boolean.FALSE, get(prefs, "soundOn"));
        city.press(Canvas.RIGHT);
        assertEquals(Boolean.TRUE, get(prefs, "soundOn"));
        city.press(Canvas.DOWN);
        assertEquals(1, get(get(city.shown(), "host"), "selectedIndex"));
    }
}
