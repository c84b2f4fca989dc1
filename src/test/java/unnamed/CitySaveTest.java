package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static unnamed.CityHost.get;

import java.io.File;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.app.Config;

/**
 * The program's end keeps the settings and the city started (-76 writes the save's sections 0 to
 * 2, the settings' first flag then on) in its record store, and the next start loads the newer of
 * its two save files, checksum and all: its main menu has the continue entry (-80), which shows
 * that city again on the terrain of its scenario.
 */
public class CitySaveTest {

    /**
     * MicroEmulator keeps the file record stores of a suite with no name here. The tests empty it
     * before and after.
     */
    private static final File STORES = new File(Config.getConfigPath(), "suite-null");

    @Test
    public void aCityKeptAtTheEndIsContinuedAtTheNextStart() throws Exception {
        CityHost city = startOnEmptyStore();
        // with no save the main menu has no continue entry
        assertEquals(-1, continueEntry(city));
        // the picker's second scenario, then left for the main menu and the program ended
        city.openEntry(1, 13);
        city.press(Canvas.DOWN);
        city.press(Canvas.FIRE);
        city.waitForKind(4, 5000);
        // A copy, since the live array can change while the city runs.
        short[] tiles = ((short[]) get(get(get(city.script(), "boardState"), "grid"), "tiles")).clone();
        // The '0' key brings up the prompt (kind 9); down and fire on it lead to the main menu.
        city.pressKey(Canvas.KEY_NUM0);
        city.waitForKind(9, 5000);
        city.press(Canvas.DOWN);
        city.press(Canvas.FIRE);
        city.waitForKind(6, 5000);
        city.pressKey(-7);
        city.waitForExit();

        // A second host on the same store files stands for the program's next start.
        CityHost again = new CityHost("--rms", "file");
        again.toMainMenu();
        try {
            // the continue entry is the first, and fire on it shows the city kept
            assertEquals(0, continueEntry(again));
            again.press(Canvas.FIRE);
            again.waitForKind(4, 5000);
            Object map = get(get(again.script(), "boardState"), "grid");
            assertEquals(1, get(map, "spawnIndex"));
            assertArrayEquals(tiles, (short[]) get(map, "tiles"));
        } finally {
            // The host is ended before its store is deleted, and the store is emptied even when a
            // check fails, so the next test starts empty.
            CityHost.end();
            deleteStores(STORES);
        }
    }

    @Test
    public void theViewModeChosenInTheOptionsIsKeptAtTheNextStart() throws Exception {
        CityHost city = startOnEmptyStore();
        city.openEntry(2, 8);
        city.press(Canvas.DOWN);
        city.press(Canvas.RIGHT);
        assertEquals(1, get(get(city.script(), "prefs"), "viewMode"));

        CityHost again = new CityHost("--rms", "file");
        again.toMainMenu();
        try {
            assertEquals(1, get(get(again.script(), "prefs"), "viewMode"));
        } finally {
            CityHost.end();
            deleteStores(STORES);
        }
    }

    /** The program started on a record store file with nothing kept, at its main menu. */
    private static CityHost startOnEmptyStore() throws Exception {
        deleteStores(STORES);
        CityHost city = new CityHost("--rms", "file");
        city.toMainMenu();
        return city;
    }

    /** The main menu's entry whose button continues a city (-80), -1 without one. */
    private static int continueEntry(CityHost city) throws Exception {
        Class<?> writer = city.cityFileWriter();
        Class<?> list = writer.getClassLoader().loadClass("unnamed.GameMenu");
        // GameMenu.indexOf is reached through the program's class loader. It gives -1 when no
        // entry has that action.
        return (Integer) writer.getMethod("indexOf", list, int.class).invoke(null, get(city.shown(), "host"), -80);
    }

    private static void deleteStores(File stores) {
        File[] files = stores.listFiles();
        // listFiles gives null while the folder does not exist yet, as before the first start.
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
    }
}
