package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.CityHost.get;

import java.io.File;
import java.lang.reflect.Array;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.app.Config;

/**
 * The options' first entry holds the sound list (off, on): left and right on it choose its entry,
 * whose action (-61, -60) switches the sound, closing the sound page's players or playing the
 * options' sound cue; down goes on to the next entry. The program's end
 * saves the settings (-76) and its next start loads them.
 */
public class CityOptionsTest {

    @Test
    public void leftAndRightOnTheSoundEntrySwitchTheSound() throws Exception {
        CityHost city = new CityHost();
        city.toMainMenu();
        city.openEntry(2, 8);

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
    public void theSettingsSavedAtTheEndAreLoadedAtTheNextStart() throws Exception {
        // the record stores of a MIDlet started from the class path, kept in files from one start
        // to the next, and empty before this test and after it
        File stores = new File(Config.getConfigPath(), "suite-null");
        deleteStores(stores);
        CityHost city = new CityHost("--rms", "file");
        city.toMainMenu();
        // back from the main menu ends the program (-76 writes the settings and keeps them)
        city.pressKey(-7);
        city.waitForExit();

        // the next start loads the newer of its two save files, checksum and all
        CityHost again = new CityHost("--rms", "file");
        again.waitForKind(3, 20000);
        Object saves = get(get(again.script(), "cityState"), "saves");
        Object save = Array.get(saves, 0);
        deleteStores(stores);
        assertTrue((Integer) get(save, "revision") > 0);
        assertEquals(Boolean.TRUE, get(Array.get(get(save, "entries"), 0), "isOpen"));
    }

    private static void deleteStores(File stores) {
        File[] files = stores.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
    }
}
