package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.CityHost.get;

import java.lang.reflect.Array;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

/**
 * The options' first entry holds the sound list (off, on): left and right on it choose its entry,
 * whose action (-61, -60) switches the sound, closing the sound page's players or playing the
 * options' sound cue; down goes on to the next entry. The second entry's list (view modes 0 to 2)
 * sets the view mode with its actions (-69 to -71).
 */
public class CityOptionsTest {

    @Test
    public void leftAndRightOnTheSoundEntrySwitchTheSound() throws Exception {
        CityHost city = CityHost.open(2, 8);

        Object prefs = get(city.script(), "prefs");
        assertEquals(Boolean.TRUE, get(prefs, "soundOn"));
        // the sound page: its pool of players and its channel's driver, which holds the sound
        Object page = get(city.cityFileWriter(), "session");
        Object pool = get(get(get(page, "sharedPage"), "pending"), "slots");
        Object driver = get(Array.get(get(get(page, "sharedPage"), "channels"), 0), "next");
        city.press(Canvas.LEFT);
        assertEquals(Boolean.FALSE, get(prefs, "soundOn"));
        // off closes the players of the pool (the second splash's sound among them)
        for (int i = 0; i < Array.getLength(pool); i++) {
            assertEquals(null, Array.get(pool, i));
        }
        city.press(Canvas.RIGHT);
        assertEquals(Boolean.TRUE, get(prefs, "soundOn"));
        // on plays the options' sound cue (1) through a player of the pool
        Player player = (Player) get(get(driver, "holder"), "player");
        assertEquals(Player.STARTED, player.getState());
        assertEquals(get(driver, "holder"), Array.get(pool, 0));
        city.press(Canvas.DOWN);
        assertEquals(1, get(get(city.shown(), "host"), "selectedIndex"));
    }

    @Test
    public void theViewEntrySetsTheViewModeTheCityTurns() throws Exception {
        CityHost city = CityHost.open(2, 8);
        Object prefs = get(city.script(), "prefs");
        city.press(Canvas.DOWN);
        city.press(Canvas.RIGHT);
        city.press(Canvas.RIGHT);
        assertEquals(2, get(prefs, "viewMode"));
        city.press(Canvas.LEFT);
        assertEquals(1, get(prefs, "viewMode"));
    }
}
