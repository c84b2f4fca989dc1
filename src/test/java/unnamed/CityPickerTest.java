package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.CityHost.get;
import static unnamed.CityHost.text;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The scenario picker follows its selection: the entry chosen reports itself (-127), and the
 * picker shows its number out of three and makes it the one fire starts (action 22).
 */
public class CityPickerTest {

    @Test
    public void thePickerShowsTheChosenEntrysNumberAndMakesItTheOneToStart() throws Exception {
        CityHost city = CityHost.open(1, 13);

        city.press(Canvas.DOWN);
        Object screen = city.shown();
        // Slot 10 of the view's values holds the counter label. One down from entry 1 gives "2/3".
        Object counter = get(((Object[]) get(get(screen, "view"), "values"))[10], "text");
        assertEquals("2/3", text(counter));
        Object[] entries = (Object[]) get(get(screen, "host"), "children");
        assertEquals((short) 22, get(entries[1], "action"));
        // The entry left behind is no longer checked.
        assertEquals(Boolean.FALSE, get(entries[0], "checked"));
    }
}
