package unnamed;

import static org.junit.Assert.assertTrue;
import static unnamed.CityHost.get;
import static unnamed.CityHost.text;

import org.junit.Test;

/**
 * About shows the program's version between its two texts, marked "-Error" when it is not the
 * suite's MIDlet-Version.
 */
public class CityAboutTest {

    @Test
    public void aboutShowsTheVersionMarkedWhereItDiffersFromTheSuites() throws Exception {
        // Entry 4 of the main menu opens a screen of kind 0, the about screen.
        CityHost city = CityHost.open(4, 0);

        // The about text is the first child of the host list; indexOf above 0 requires text ahead
        // of the version.
        Object shown = get(((Object[]) get(get(city.shown(), "host"), "children"))[0], "text");
        // the suite is 1.0.0 (the build's version), the program's own text 1.19.
        assertTrue(text(shown).indexOf("1.19.-Error") > 0);
    }
}
