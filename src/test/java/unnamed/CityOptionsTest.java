package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static unnamed.CityHost.get;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.MediaException;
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
        // Opens the options, entry 2 of the main menu, shown as kind 8.
        CityHost city = CityHost.open(2, 8);

        Object prefs = get(city.script(), "prefs");
        assertEquals(Boolean.TRUE, get(prefs, "soundOn"));
        // the sound page: its pool of players and its channel's driver, which holds the sound
        Object page = get(city.cityFileWriter(), "gameState");
        // The pool and the driver are taken before the switch, so the checks below look at the
        // objects the program itself holds.
        Object pool = get(get(get(page, "sharedPage"), "pending"), "slots");
        Object driver = get(Array.get(get(get(page, "sharedPage"), "channels"), 0), "next");
        city.press(Canvas.LEFT);
        assertEquals(Boolean.FALSE, get(prefs, "soundOn"));
        // off closes the players of the pool (the second splash's sound among them)
        for (int i = 0; i < Array.getLength(pool); i++) {
            // Every slot of the pool is emptied, not only the one the cue will use.
            assertEquals(null, Array.get(pool, i));
        }
        city.press(Canvas.RIGHT);
        assertEquals(Boolean.TRUE, get(prefs, "soundOn"));
        // on plays the options' sound cue (1) through a player of the pool
        Player player = (Player) get(get(driver, "holder"), "player");
        assertEquals(Player.STARTED, player.getState());
        // The cue's holder takes the pool's first slot, which the off left free.
        assertEquals(get(driver, "holder"), Array.get(pool, 0));
        city.press(Canvas.DOWN);
        // The sound list does not take down: it moves the selection on to entry 1.
        assertEquals(1, get(get(city.shown(), "host"), "selectedIndex"));
    }

    @Test
    public void theViewEntrySetsTheViewModeTheCityTurns() throws Exception {
        CityHost city = CityHost.open(2, 8);
        Object prefs = get(city.script(), "prefs");
        city.press(Canvas.DOWN);
        // The view mode starts at 0 here. Two rights reach 2 and one left goes back to 1, so each
        // press moves one mode.
        city.press(Canvas.RIGHT);
        city.press(Canvas.RIGHT);
        assertEquals(2, get(prefs, "viewMode"));
        city.press(Canvas.LEFT);
        assertEquals(1, get(prefs, "viewMode"));
    }

    @Test
    public void aSoundWhosePlayerFailsToPrefetchIsGivenUp() throws Exception {
        CityHost city = CityHost.open(2, 8);
        // the sound page's channel, whose pool holds the second splash's sound, is given a sound
        // whose player fails to prefetch, as one does when the device has no line free
        Object channel = Array.get(get(get(get(city.cityFileWriter(), "gameState"), "sharedPage"), "channels"), 0);
        // Link is loaded through the program's own class loader, so the field sets below reach the
        // classes it runs.
        Class<?> link = city.cityFileWriter().getClassLoader().loadClass("unnamed.Link");
        Object holder = link.getConstructor(int.class).newInstance(0);
        // prefetch always throws, getState reports REALIZED, and every other call returns null.
        Player failing = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("prefetch")) {
                        throw new MediaException("no line");
                    }
                    return method.getName().equals("getState") ? Player.REALIZED : null;
                });
        link.getField("mime").set(holder, "audio/midi");
        link.getField("player").set(holder, failing);
        // mime, player and source are all set, so the holder looks like a sound that is already
        // loaded.
        link.getField("source").set(holder, failing);
        link.getField("holder").set(get(channel, "next"), holder);
        Exception[] failure = new Exception[1];
        // A daemon thread bounded by the 5 s join means a retry that never ends fails the assert
        // below, not the whole run.
        Thread sound = new Thread(() -> {
            try {
                city.cityFileWriter().getClassLoader().loadClass("unnamed.ActionProcessor")
                        .getMethod("loadPanel", link).invoke(null, channel);
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        sound.setDaemon(true);
        sound.start();
        sound.join(5000);
        // the pool's slot is tried once free and once evicted, and then the sound is given up
        assertFalse(sound.isAlive());
        // loadPanel keeps the MediaException to itself: nothing reaches the thread.
        assertEquals(null, failure[0]);
    }
}
