package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts the GameCanvas program from its MIDlet in MicroEmulator's headless host, as the launcher
 * loads it (its class loader, which serves the resources, loads the classes anew), reads its state
 * through that loader and presses keys.
 */
final class CityHost {

    private final ClassLoader loader;

    /** hostArgs: more of MicroEmulator's options, such as the record store ("--rms", "file"). */
    CityHost(String... hostArgs) throws Exception {
        // a program still running from an earlier host ends first, so that what its end keeps (its
        // settings and city) goes to its own record store and not to the one this start loads
        end();
        // Five fixed arguments surround the host options: the device pair, the classpath pair and
        // the MIDlet class. For example, ("--rms", "file") gives seven.
        String[] args = new String[hostArgs.length + 5];
        args[0] = "--device";
        args[1] = "org/microemu/device/large/device.xml";
        System.arraycopy(hostArgs, 0, args, 2, hostArgs.length);
        args[args.length - 3] = "--classpath";
        args[args.length - 2] = new File("target/classes").toURI().toString();
        args[args.length - 1] = "unnamed.CityMidlet";
        org.microemu.app.Headless.main(args);
        // All later reads go through this loader. Classes the test's own loader loads would have
        // separate statics, not the running game's.
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    /** Ends the program running, as the platform ends it (destroyApp, which keeps its state). */
    static void end() throws Exception {
        if (MIDletBridge.getCurrentMIDlet() != null) {
            // destroyApp(true) is unconditional; the program cannot refuse to end.
            MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).destroyApp(true);
        }
    }

    /** The program started and the main menu's entry opened, a screen of that kind. */
    static CityHost open(int entry, int kind) throws Exception {
        CityHost city = new CityHost();
        city.toMainMenu();
        city.openEntry(entry, kind);
        return city;
    }

    /** The program started and a city started from the scenario picker's first entry. */
    static CityHost startCity() throws Exception {
        CityHost city = open(1, 13);
        city.press(Canvas.FIRE);
        city.waitForKind(4, 5000);
        return city;
    }

    /** In a started city: its first dialog, once it is shown (stage 3). */
    Object firstDialog() throws Exception {
        Object dialog = get(shown(), "activeDialog");
        // This waits up to 100 * 50 ms = 5 s. The dialog is returned even if it never reached
        // stage 3.
        for (int wait = 0; wait < 100 && (Integer) get(dialog, "stage") != 3; wait++) {
            Thread.sleep(50);
        }
        return dialog;
    }

    /** Fire closes the city's first dialog once it is shown; the keys then go to the map. */
    void closeFirstDialog() throws Exception {
        firstDialog();
        press(Canvas.FIRE);
        for (int wait = 0; wait < 40 && (Integer) get(get(shown(), "tasks"), "count") > 0; wait++) {
            Thread.sleep(50);
        }
    }

    /** Answers the first prompt and waits through the two splash screens for the main menu. */
    void toMainMenu() throws Exception {
        // The first prompt (kind 3) gets 20 s because it comes up only once the program has
        // started.
        waitForKind(3, 20000);
        press(Canvas.FIRE);
        // Kinds 2 and 5 are the splash screens, shown in this order before the main menu (kind 6).
        waitForKind(2, 5000);
        waitForKind(5, 5000);
        waitForKind(6, 5000);
    }

    /** From the main menu: down to its entry, fire, and the screen of the kind it opens. */
    void openEntry(int entry, int kind) throws Exception {
        for (int i = 0; i < entry; i++) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE);
        waitForKind(kind, 5000);
    }

    Class<?> cityFileWriter() throws Exception {
        return loader.loadClass("unnamed.CityFileWriter");
    }

    /** The root script: the game's state, options, boards and save files. */
    Object script() throws Exception {
        return get(get(get(cityFileWriter(), "gameState"), "currentScreen"), "script");
    }

    Object shown() throws Exception {
        return get(get(cityFileWriter(), "game"), "shown");
    }

    void waitForKind(int kind, long timeout) throws Exception {
        long end = System.currentTimeMillis() + timeout;
        while (true) {
            Object screen = shown();
            // kind is a Short field, unboxed for the comparison. A null shown screen means none is
            // up yet.
            if (screen != null && ((Short) get(screen, "kind")) == kind) {
                return;
            }
            // The assertion fails once the timeout has passed; until then the screen is polled
            // every 20 ms.
            assertTrue("screen kind " + kind + " shown", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Waits for the program to end (its MIDlet exiting), as it does when no screen is left. */
    void waitForExit() throws Exception {
        Object midlet = get(cityFileWriter(), "game");
        // This waits up to 100 * 20 ms = 2 s for the exiting flag.
        for (int i = 0; i < 100 && !((Boolean) get(midlet, "exiting")); i++) {
            Thread.sleep(20);
        }
        assertTrue("the program ends", (Boolean) get(midlet, "exiting"));
    }

    void press(int gameAction) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // The game action is mapped through the current canvas's key codes. The cast fails if the
        // current displayable is not a Canvas.
        pressKey(((Canvas) display.getCurrent()).getKeyCode(gameAction));
    }

    void pressKey(int key) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        // The pauses let the game loop see the press and the release as separate events.
        Thread.sleep(150);
        display.keyReleased(key);
        Thread.sleep(150);
    }

    /** A tap at x, y: the canvas's pointer pressed and released there, as the host sends them. */
    void tap(int x, int y) throws Exception {
        Object canvas = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        canvas.getClass().getMethod("pointerPressed", int.class, int.class).invoke(canvas, x, y);
        Thread.sleep(150);
        canvas.getClass().getMethod("pointerReleased", int.class, int.class).invoke(canvas, x, y);
        Thread.sleep(150);
    }

    /** A byte string of the program (its bytes up to the first zero) as a Java string. */
    static String text(Object byteText) throws Exception {
        byte[] bytes = (byte[]) get(byteText, "bytes");
        int length = 0;
        // Only the bytes before the first zero count; with no zero, the whole array is used.
        while (length < bytes.length && bytes[length] != 0) {
            length++;
        }
        // ISO-8859-1 maps each byte to one char, so the length is unchanged.
        return new String(bytes, 0, length, "ISO-8859-1");
    }

    static Object get(Object object, String name) throws Exception {
        // A Class argument reads a static field of that class; any other object reads its instance
        // field.
        Class<?> type = object instanceof Class ? (Class<?>) object : object.getClass();
        // The search walks up the superclasses, so inherited private fields are found too.
        for (; type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                // Static fields are read with a null receiver.
                return field.get(object instanceof Class ? null : object);
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
        // Thrown only when no class in the chain declares the field.
        throw new NoSuchFieldException(name);
    }
}
