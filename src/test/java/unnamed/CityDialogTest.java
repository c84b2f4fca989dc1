package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static unnamed.CityHost.get;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The main menu's new-game entry (-45) asks first: a confirm dialog whose two buttons carry the
 * screen's actions; the second goes back, the first starts a new board.
 */
public class CityDialogTest {

    @Test
    public void theNewGameDialogGoesBackOrStartsANewBoard() throws Exception {
        CityHost city = CityHost.open(0, 9);

        Object list = get(city.shown(), "host");
        // Phase 2 is the dialog's state while it waits for a button.
        assertEquals(2, get(list, "phase"));
        Object[] buttons = (Object[]) get(list, "children");
        assertEquals((short) -82, get(buttons[0], "action"));
        assertEquals((short) -73, get(buttons[1], "action"));

        // Down then fire picks the second button (-73), which goes back to the main menu.
        city.press(Canvas.DOWN);
        city.press(Canvas.FIRE);
        city.waitForKind(6, 5000);

        // the main menu shown anew opens its entry again; the first button (-82) builds a new
        // board and goes back to the main menu
        Object script = city.script();
        // The board is taken before the first button is pressed, so assertNotSame shows that a new
        // board object replaced it.
        Object board = get(script, "boardState");
        // Fire reopens the selected new-game entry, which shows the dialog (kind 9) again.
        city.press(Canvas.FIRE);
        city.waitForKind(9, 5000);
        // With the first button selected, fire runs -82.
        city.press(Canvas.FIRE);
        city.waitForKind(6, 5000);
        assertNotSame(board, get(script, "boardState"));
        assertEquals(Boolean.FALSE, get(get(city.cityFileWriter(), "game"), "interrupted"));
    }
}
