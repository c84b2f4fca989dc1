package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.CityHost.get;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Help (GameScene): left and right turn its topic cards, and the text list shows the chosen
 * topic's text (the layout's text 7 + topic).
 */
public class CityHelpTest {

    @Test
    public void helpShowsTheTextOfTheTopicTurnedTo() throws Exception {
        CityHost city = CityHost.open(3, 7);
        Object help = city.shown();
        assertEquals(text(help, 7), shownText(help));

        city.press(Canvas.RIGHT);
        // The player field holds the topic cards; RIGHT moves their selection from 0 to 1.
        assertEquals(1, get(get(help, "player"), "selectedIndex"));
        assertEquals(text(help, 8), shownText(help));
    }

    private static String text(Object help, int child) throws Exception {
        // Children of the view's values from 7 onward are the topic texts, so topic n is child 7 +
        // n.
        return CityHost.text(((Object[]) get(get(help, "view"), "values"))[child]);
    }

    private static String shownText(Object help) throws Exception {
        // The shown text is the first child of the enemy list.
        return CityHost.text(get(((Object[]) get(get(help, "enemy"), "children"))[0], "text"));
    }
}
