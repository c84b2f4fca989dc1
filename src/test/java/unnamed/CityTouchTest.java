package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.CityHost.get;

import org.junit.Test;

/**
 * Taps on the menus: a tap on an entry selects it, a tap on the selected entry opens it, as fire
 * does. The entries stand in rows of 20 pixels from the top of their list.
 */
public class CityTouchTest {

    @Test
    public void aTapSelectsAnEntryAndASecondTapOpensIt() throws Exception {
        CityHost city = new CityHost();
        city.waitForKind(3, 20000);
        // the first prompt's second entry: sound off, then the splash screens
        city.tap(120, 30);
        assertEquals(1, get(get(city.shown(), "host"), "selectedIndex"));
        assertEquals(Boolean.TRUE, get(get(city.script(), "prefs"), "soundOn"));
        city.tap(120, 30);
        assertEquals(Boolean.FALSE, get(get(city.script(), "prefs"), "soundOn"));
        city.waitForKind(6, 10000);
        // the main menu's third entry, the options
        city.tap(120, 50);
        assertEquals(2, get(get(city.shown(), "host"), "selectedIndex"));
        assertEquals((short) 6, get(city.shown(), "kind"));
        city.tap(120, 50);
        city.waitForKind(8, 5000);
    }

    @Test
    public void theScenarioPickersListTakesTapsOnItsEntries() throws Exception {
        CityHost city = CityHost.open(1, 13);
        // its list stands 54 pixels down in its title label: the third entry's row
        city.tap(120, 100);
        assertEquals(2, get(get(city.shown(), "host"), "selectedIndex"));
        city.tap(120, 100);
        city.waitForKind(4, 5000);
    }
}
