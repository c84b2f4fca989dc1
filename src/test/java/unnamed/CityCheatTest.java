package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.CityHost.get;

import java.lang.reflect.Array;

import org.junit.Test;

/**
 * In a city, * # * # turns the key-sequence scanner on; then the digits of a cheat code apply it
 * once (processKeyEvent's pattern table): 2 0 adds 100000 to the route's score, 2 4 sets the three
 * unlock flags, which the scenario picker reads.
 */
public class CityCheatTest {

    @Test
    public void code20AddsToTheScore() throws Exception {
        CityHost city = CityHost.startCity();
        // The static gameState is read from the class the MIDlet's loader loaded, so it is the
        // running game's state.
        Object score = get(get(get(get(get(city.cityFileWriter(), "gameState"), "currentScreen"), "world"), "session"), "routes");
        score = get(score, "score");
        // The score is read before typing, so the sum checks exactly one application of the code.
        int before = (Integer) get(score, "value");
        // The two digits follow the scanner's * # * # straight away; each key is pressed and
        // released with 150 ms pauses.
        type(city, '*', '#', '*', '#', '2', '0');
        assertEquals(before + 100000, get(score, "value"));
        assertEquals(Boolean.FALSE, get(get(city.cityFileWriter(), "game"), "interrupted"));
    }

    @Test
    public void code24UnlocksTheThreeScenarios() throws Exception {
        CityHost city = CityHost.startCity();
        Object unlocked = get(get(city.script(), "progress"), "unlocked");
        type(city, '*', '#', '*', '#', '2', '4');
        for (int i = 0; i < 3; i++) {
            // The unlock flags are a primitive array, read element by element through reflection
            // as boxed Booleans.
            assertEquals(Boolean.TRUE, Array.get(unlocked, i));
        }
    }

    private static void type(CityHost city, char... keys) throws Exception {
        for (int i = 0; i < keys.length; i++) {
            city.pressKey(keys[i]);
        }
    }
}
