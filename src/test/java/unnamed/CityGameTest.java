package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.CityHost.get;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Fire on a scenario of the picker starts a city (-78, then -85): the city screen comes in, its
 * clock runs, each tick running the city's turn, and its first dialog is shown (its task gets past
 * the wait for its screen, stage 3), closed by fire and taken off.
 */
public class CityGameTest {

    @Test
    public void theScenarioPickerStartsACityWhoseClockRuns() throws Exception {
        CityHost city = CityHost.startCity();

        Object script = city.script();
        Object clock = get(get(get(script, "state"), "world"), "clock");
        // The clock's position is ticks * 2000 + elapsed. For example, ticks 1 and elapsed 300
        // give 2300.
        int before = (Integer) get(clock, "ticks") * 2000 + (Integer) get(clock, "elapsed");
        // 2.5 s is longer than one 2000-step tick, so at least one tick can pass.
        Thread.sleep(2500);
        int after = (Integer) get(clock, "ticks") * 2000 + (Integer) get(clock, "elapsed");
        assertTrue("the clock runs", after > before);
        // each completed tick is the city's turn: an empty city has no supply, so its three team
        // limits (world values 2 to 4) are 127
        for (int wait = 0; wait < 100 && (Integer) get(clock, "ticks") == 0; wait++) {
            Thread.sleep(50);
        }
        Object[] world = (Object[]) get(get(get(get(script, "state"), "world"), "table"), "gauges");
        for (int value = 2; value <= 4; value++) {
            assertEquals(127, get(world[value], "value"));
        }
        Object dialog = get(city.shown(), "activeDialog");
        assertEquals(3, get(dialog, "stage"));
        // fire (5 in the game's key map) closes it, and once closed it leaves the screen's dialogs
        city.press(Canvas.FIRE);
        Object dialogs = get(city.shown(), "tasks");
        // This waits up to 40 * 50 ms = 2 s for the dialog to leave the task list.
        for (int wait = 0; wait < 40 && (Integer) get(dialogs, "count") > 0; wait++) {
            Thread.sleep(50);
        }
        // Stage 5 is the closed dialog, after stage 3 (shown).
        assertEquals(5, get(dialog, "stage"));
        assertEquals(0, get(dialogs, "count"));
        assertEquals(Boolean.FALSE, get(get(city.cityFileWriter(), "game"), "interrupted"));
    }

    @Test
    public void keyZeroAsksToLeaveTheCityAndItsSecondButtonGoesToTheMainMenu() throws Exception {
        CityHost city = CityHost.startCity();

        // 0 is -95: the -25 prompt, whose buttons start the city again (-79) or leave it (-84)
        city.pressKey(Canvas.KEY_NUM0);
        // Kind 9 is the prompt screen.
        city.waitForKind(9, 5000);
        assertEquals(-84, get(city.shown(), "secondAction"));
        // Down then fire picks the second button, -84.
        city.press(Canvas.DOWN);
        city.press(Canvas.FIRE);
        city.waitForKind(6, 5000);

        // the screens the city was started over went with it: back from this main menu ends
        city.pressKey(-7);
        city.waitForExit();
    }

    @Test
    public void theArrowsMoveTheMapCursorOverTheNewTerrain() throws Exception {
        CityHost city = CityHost.startCity();
        // the first dialog takes the keys until fire closes it
        city.closeFirstDialog();
        Object map = get(get(city.script(), "boardState"), "grid");
        Object cursor = get(map, "dungeonListener");
        // the terrain of the scenario picked is made with the city, the cursor on its start
        assertEquals(get(map, "startX"), get(cursor, "width"));
        int row = (Integer) get(cursor, "height");
        city.press(Canvas.DOWN);
        assertEquals(row + 1, get(cursor, "height"));
        // the right soft key with nothing selected leaves the game running
        city.pressKey(-7);
        city.press(Canvas.DOWN);
        assertEquals(row + 2, get(cursor, "height"));
    }

    @Test
    public void aCityStartedAfterAnotherGetsTheTerrainOfItsOwnScenario() throws Exception {
        CityHost city = CityHost.startCity();
        Object map = get(get(city.script(), "boardState"), "grid");
        // The tiles are cloned so that the comparison still holds if the same array is rewritten
        // in place for the next city.
        short[] first = ((short[]) get(map, "tiles")).clone();
        // left for the main menu (0, the prompt's second button), then the picker's second entry
        city.pressKey(Canvas.KEY_NUM0);
        city.waitForKind(9, 5000);
        city.press(Canvas.DOWN);
        city.press(Canvas.FIRE);
        city.waitForKind(6, 5000);
        // Kind 13 is the scenario picker; down then selects its second entry.
        city.openEntry(1, 13);
        city.press(Canvas.DOWN);
        city.press(Canvas.FIRE);
        city.waitForKind(4, 5000);
        assertFalse(Arrays.equals(first, (short[]) get(map, "tiles")));
    }
}
