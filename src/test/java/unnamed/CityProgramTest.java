package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.CityHost.get;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Drives the GameCanvas program from its MIDlet with keys: the first prompt (sound off), the two
 * splash screens, then the main menu, an entry and back, and back from the main menu to the exit.
 */
public class CityProgramTest {

    @Test
    public void startsWithTheSoundPromptAndTheSplashesThenTheMainMenuOpensItsEntriesAndExits() throws Exception {
        CityHost city = new CityHost();
        // the prompt's second entry (-61) turns the sound off and -87 takes the prompt off; each
        // splash counts down its 3 s and goes
        city.waitForKind(3, 20000);
        city.press(Canvas.DOWN);
        city.press(Canvas.FIRE);
        city.waitForKind(2, 5000);
        city.waitForKind(5, 5000);
        city.waitForKind(6, 5000);
        Object script = city.script();
        assertEquals(Boolean.FALSE, get(get(script, "prefs"), "soundOn"));

        Object list = get(city.shown(), "host");
        // phase holds the menu list's entry count.
        int entries = (Integer) get(list, "phase");
        // entry 0 goes on an unregistered, unlocked game; the more-games entry (-27) without a
        // catalogue provider
        assertEquals(5, entries);
        assertEquals(0, get(list, "selectedIndex"));
        city.press(Canvas.DOWN);
        assertEquals(1, get(list, "selectedIndex"));
        // Two ups from entry 1 stop at 0: the selection does not wrap.
        city.press(Canvas.UP);
        city.press(Canvas.UP);
        assertEquals(0, get(list, "selectedIndex"));
        city.press(Canvas.DOWN);
        // fire opens the selected entry (21: the scenario picker, kind 13) on top of the menu
        city.press(Canvas.FIRE);
        Object queue = get(script, "eventSource");
        queue = get(queue, "queue");
        // The picker is pushed over the menu: two screens in the queue, with the picker on top.
        assertEquals(2, get(queue, "size"));
        assertEquals((short) 13, get(get(queue, "top"), "kind"));
        city.waitForKind(13, 5000);
        // the right soft key goes back (-73): the main menu again, with all its entries and the
        // entry that was chosen selected
        city.pressKey(-7);
        city.waitForKind(6, 5000);
        list = get(city.shown(), "host");
        assertEquals(5, get(list, "phase"));
        assertEquals(1, get(list, "selectedIndex"));
        // back from the main menu, the last screen, ends the program
        city.pressKey(-7);
        city.waitForExit();
        // The queue is empty once the program has ended.
        assertEquals(0, get(queue, "size"));
    }
}
