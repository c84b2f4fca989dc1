package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.CityHost.get;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The GameCanvas program paused by the host takes no keys, and takes them again once resumed.
 */
public class CityPauseTest {

    @Test
    public void aPausedProgramDropsKeysUntilItIsResumed() throws Exception {
        CityHost city = new CityHost();
        city.toMainMenu();
        Object list = get(city.shown(), "host");

        // The pause goes through MIDletBridge, as the host's own would. The key after it leaves
        // the selection at 0.
        MIDletBridge.getMIDletAccess().pauseApp();
        city.press(Canvas.DOWN);
        assertEquals(0, get(list, "selectedIndex"));

        // the resume stops the pause's sounds and the game loop takes keys again
        MIDletBridge.getMIDletAccess().startApp();
        // The resume is given time to act before the next key.
        Thread.sleep(200);
        city.press(Canvas.DOWN);
        assertEquals(1, get(list, "selectedIndex"));
    }
}
