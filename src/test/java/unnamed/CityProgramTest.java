package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts the GameCanvas program from its MIDlet in MicroEmulator's headless host, as the launcher
 * loads it (its class loader, which serves the resources, loads the classes anew), and drives it
 * with keys: the first prompt, the two splash screens, then the main menu, an entry and back.
 */
public class CityProgramTest {

    private ClassLoader loader;

    @Test
    public void startsWithThePromptAndTheSplashesThenTheMainMenuOpensItsEntries() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml",
                "--classpath", new File("target/classes").toURI().toString(), "unnamed.CityMidlet"});
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();

        waitForKind(3, 20000);
        // fire takes the prompt's first entry (-60) and -87 takes the prompt off
        press(Canvas.FIRE);
        waitForKind(2, 5000);
        // each splash counts down its 3 s and goes
        waitForKind(5, 5000);
        waitForKind(6, 5000);

        Object list = get(shown(), "host");
        int entries = (Integer) get(list, "phase");
        // entry 0 goes on an unregistered, unlocked game; the more-games entry (-27) without a
        // catalogue provider
        assertEquals(5, entries);
        assertEquals(0, get(list, "selectedIndex"));
        press(Canvas.DOWN);
        assertEquals(1, get(list, "selectedIndex"));
        press(Canvas.UP);
        press(Canvas.UP);
        assertEquals(0, get(list, "selectedIndex"));
        press(Canvas.DOWN);
        // fire opens the selected entry (21: the scenario picker, kind 13) on top of the menu
        press(Canvas.FIRE);
        Object queue = get(get(get(get(cityFileWriter(), "gameState"), "rootMenu"), "script"), "eventSource");
        queue = get(queue, "queue");
        assertEquals(2, get(queue, "size"));
        assertEquals((short) 13, get(get(queue, "top"), "kind"));
        waitForKind(13, 5000);
        // the right soft key goes back (-73): the main menu again, with all its entries and the
        // entry that was chosen selected
        pressKey(-7);
        waitForKind(6, 5000);
        list = get(shown(), "host");
        assertEquals(5, get(list, "phase"));
        assertEquals(1, get(list, "selectedIndex"));
    }

    private Class<?> cityFileWriter() throws Exception {
        return loader.loadClass("unnamed.CityFileWriter");
    }

    private Object shown() throws Exception {
        return get(get(cityFileWriter(), "game"), "shown");
    }

    private void waitForKind(int kind, long timeout) throws Exception {
        long end = System.currentTimeMillis() + timeout;
        while (true) {
            Object screen = shown();
            if (screen != null && ((Short) get(screen, "kind")) == kind) {
                return;
            }
            assertTrue("screen kind " + kind + " shown", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private void press(int gameAction) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        pressKey(((Canvas) display.getCurrent()).getKeyCode(gameAction));
    }

    private void pressKey(int key) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(150);
        display.keyReleased(key);
        Thread.sleep(150);
    }

    private static Object get(Object object, String name) throws Exception {
        Class<?> type = object instanceof Class ? (Class<?>) object : object.getClass();
        for (; type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object instanceof Class ? null : object);
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
        throw new NoSuchFieldException(name);
    }
}
