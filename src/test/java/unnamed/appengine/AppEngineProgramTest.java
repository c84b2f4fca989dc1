/*
 * Starts the AppEngine MIDlet once and drives the single engine it returns through one long run of
 * scenarios: the first-run menus and options, a new game, commands on objects and their minigames,
 * build mode, trade, save and continue, touch, sound and image loading. NAME_ASCENDING runs the
 * tests in name order, and each test starts from whatever scene the one before it left, so the a_,
 * aa_, b_ prefixes set that order. The helpers press keys with pauses, read and write private
 * fields and call private methods by reflection. They then poll MidletHost.waitFor until the
 * engine reaches the state a test asserts. Tests that replace the Device, its display or the sound
 * source put the original back in a finally block.
 */
package unnamed.appengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.Device;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;

/**
 * Runs the AppEngine program from its MIDlet in MicroEmulator's headless host (RMS in memory, so
 * every run is a first run) and drives it with key presses, one job after another.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppEngineProgramTest {

    /**
     * The one engine that every test drives; it is set once for the class, so scene, stores and
     * flags carry over from test to test.
     */
    private static AppEngine engine;

    @BeforeClass
    public static void startTheMidlet() throws Exception {
        // Runs once before the first test, so the program is not restarted between tests.
        engine = MidletHost.engine();
    }

    /**
     * Short local name for MidletHost.Condition; each anonymous subclass below overrides met(),
     * which waitFor polls until it returns true.
     */
    abstract static class Condition extends MidletHost.Condition {
    }

    private static void waitFor(String what, Condition condition) throws Exception {
        // The string only names the wait; ma_ calls MidletHost.waitFor directly to pass a longer
        // timeout of 120000 ms.
        MidletHost.waitFor(what, condition);
    }

    private static void press(int keyCode) throws Exception {
        // The key is held for 120 ms and then followed by 250 ms of quiet, about 370 ms per press,
        // which leaves the engine time to take the press and the release before the next key.
        engine.keyPressed(keyCode);
        Thread.sleep(120);
        engine.keyReleased(keyCode);
        Thread.sleep(250);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not its superclasses, so the
        // field must be declared there; primitive fields come back boxed, which is why callers
        // cast to Integer or Boolean.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static void setField(Object owner, String name, Object value) throws Exception {
        // Same lookup as field; Field.set unboxes the Integer or Boolean that callers pass for a
        // primitive field.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    private static void call(Object owner, String name) throws Exception {
        // Only a declared method with no parameters can be called; the tests use this to rerun
        // loadSaveData and selectNearestTarget outside their usual flow.
        Method m = owner.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        m.invoke(owner);
    }

    private static int menuState() throws Exception {
        // Reads the private state of the current scene, so it works only while that scene declares
        // a state field, as the TextPainter does.
        return ((Integer) field(engine.scene, "state")).intValue();
    }

    private static void waitForMenu(final int state) throws Exception {
        waitFor("menu state " + state, new Condition() {
            // The instanceof test comes first and && stops there, so menuState is read only on a
            // TextPainter; waiting for the fade to end keeps the next press from landing
            // mid-transition.
            boolean met() throws Exception { return engine.scene instanceof TextPainter && menuState() == state && !engine.isFading(); }
        });
    }

    /** Moves the selection of an AppEngine list down to the item with this text id, then selects it. */
    private static void choose(Object owner, String list, int id) throws Exception {
        // The list is a short array whose slot 0 holds the entry count, slot 2 the selected index
        // and slots from 5 on the entry ids; the loop re-reads the same array, so it sees the
        // engine move the selection in place.
        short[] items = (short[]) field(owner, list);
        // Key 56 moves the selection down one entry, at most count times; for example, with four
        // entries, the selection at 0 and the wanted id at index 2, it presses twice and stops.
        for (int i = 0; i < items[0] && items[5 + items[2]] != id; i++) {
            press(56);
        }
        // Fails here if the id was never reached within count presses, before key 53 selects a
        // wrong entry.
        assertEquals(id, items[5 + items[2]]);
        press(53);
    }

    private static void waitForGame() throws Exception {
        waitFor("the game scene", new Condition() {
            boolean met() throws Exception {
                // The game scene counts as up only once the ItemPainter reports mode 5, the same
                // mode that waitForFreePlay asks for.
                return engine.scene instanceof ItemPainter && ((Integer) field(engine.scene, "mode")).intValue() == 5;
            }
        });
    }

    @Test
    public void a_firstRunChoosesTheFontSetAndKeepsIt() throws Exception {
        // On a first run the main menu starts in state 4, and a press of 53 moves it to state 5.
        assertTrue(engine.scene instanceof TextPainter);
        assertEquals(4, menuState());
        press(53);
        waitForMenu(5);
        // The font set is cleared to -1 and the save data read again, so reading 0 back shows that
        // the choice was stored, not just held in memory.
        engine.fontSet = -1;
        call(engine, "loadSaveData");
        assertEquals(0, engine.fontSet);
    }

    @Test
    public void aa_theOptionsShowSixRowsOnTheFullScreen() throws Exception {
        // Entry 60 of the main list opens the options, whose engine menuState becomes 0.
        choose(engine.scene, "mainList", 60);
        waitFor("the options menu", new Condition() { boolean met() { return engine.menuState == 0; } });
        // Six 42-px rows fit the full 320-px screen; five fit the height left beside the soft keys.
        assertEquals(6, ((short[]) field(engine, "activeMenu"))[4]);
        // Key -8 goes back from the options to the main menu in state 5, where the next test
        // starts.
        press(-8);
        waitForMenu(5);
    }

    @Test
    public void b_optionsToggleVibrationAndKeepItAndTurningItOnVibrates() throws Exception {
        final int[] vibrations = {0};
        final Device device = DeviceFactory.getDevice();
        // The proxy forwards every Device call to the real device and counts only the calls to
        // vibrate.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getName().equals("vibrate")) {
                    vibrations[0]++;
                }
                return method.invoke(device, args);
            }
        }));
        // The finally block puts the real device back, so later tests do not run through the
        // counting proxy.
        try {
            choose(engine.scene, "mainList", 60);
            waitFor("the options menu", new Condition() { boolean met() { return engine.menuState == 0; } });
            // Vibration starts on, and entry 80 flips it off.
            assertTrue(((Boolean) field(engine, "vibrationOn")).booleanValue());
            choose(engine, "activeMenu", 80);
            assertFalse(((Boolean) field(engine, "vibrationOn")).booleanValue());
            // The field is forced back on and the save data reread; reading false again shows that
            // the off setting was stored.
            setField(engine, "vibrationOn", Boolean.TRUE);
            call(engine, "loadSaveData");
            assertFalse(((Boolean) field(engine, "vibrationOn")).booleanValue());
            // Turning vibration off does not vibrate; turning it on again with entry 80 vibrates
            // exactly once.
            assertEquals(0, vibrations[0]);
            choose(engine, "activeMenu", 80);
            assertEquals(1, vibrations[0]);
        } finally {
            DeviceFactory.setDevice(device);
        }
        press(-8);
        waitForMenu(5);
    }

    @Test
    public void c_aNewGameInANamedSlotStartsTheGameScene() throws Exception {
        // Entry 63 opens the slot menu (state 63), and 53 leads on to state 78, where each further
        // press of 53 adds one character to the save name, giving a name of length 2.
        choose(engine.scene, "mainList", 63);
        waitForMenu(63);
        press(53);
        waitForMenu(78);
        press(53);
        press(53);
        assertEquals(2, engine.saveNameLength());
        // Key -6 confirms the name, and the game scene then starts with slot 0 saved and a board
        // in place.
        press(-6);
        waitForGame();
        assertTrue(engine.saveDoneAt(0));
        assertTrue(((ItemPainter) engine.scene).board != null);
        // The name that the cursor's label and the command menu show has text for every object.
        Entity2[] objects = game().getObjects();
        // Every object's name id, apart from id 24, must resolve to a non-empty string.
        for (int i = 0; i < objects.length; i++) {
            int name = objects[i].getNameId();
            assertTrue("name " + name, name == 24 || engine.getString(name).length > 0);
        }
    }

    @Test
    public void e_theCheatSequenceTogglesTheCheatFlag() throws Exception {
        boolean before = engine.cheatsOn;
        // Key codes sent in order; the sequence flips the flag rather than setting it, so the test
        // compares with the value before, and h_ later expects it on.
        int[] keys = {42, 42, 52, 54, 55, 51};
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
        }
        assertEquals(!before, engine.cheatsOn);
    }

    @Test
    public void f_resetAllDataAsksFirstThenClearsTheSlots() throws Exception {
        // Goes straight back to the main menu from wherever e_ left the game.
        engine.requestScene(1, -1);
        waitForMenu(5);
        choose(engine.scene, "mainList", 60);
        // Entry 85 of the options opens the reset dialog, shown by menuState 2; slot 0 is still
        // saved there until -6 confirms, after which it is cleared.
        choose(engine, "activeMenu", 85);
        waitFor("the reset dialog", new Condition() { boolean met() { return engine.menuState == 2; } });
        assertTrue(engine.saveDoneAt(0));
        press(-6);
        waitFor("the options menu again", new Condition() { boolean met() { return engine.menuState == 0; } });
        assertFalse(engine.saveDoneAt(0));
    }

    private static ItemPainter game() {
        // Casts the current scene, so it is valid only while the game scene is shown; on another
        // scene the cast throws.
        return (ItemPainter) engine.scene;
    }

    /** Paints the game scene once, off screen, so that a fault in its painting fails the test. */
    private static void paintGame() {
        // Draws into a mutable off-screen image the size of the screen; painting also lays out the
        // lists, which j_ and wb_ rely on through visibleRows.
        game().paint(javax.microedition.lcdui.Image.createImage(engine.getWidth(), engine.getHeight()).getGraphics());
    }

    /** Presses select until the tips, message boxes and new item notices over the lot are gone. */
    private static void closeTips() throws Exception {
        // At most ten presses, so an overlay that never closes cannot loop forever and the
        // caller's own wait fails on time; it stops once nothing fades and the mode is neither 9
        // nor 14.
        for (int i = 0; i < 10 && (((Boolean) field(game(), "fading")).booleanValue() || gameMode() == 9 || gameMode() == 14); i++) {
            press(53);
        }
    }

    private static Entity2 objectOfKind(int kind) {
        Entity2[] objects = game().getObjects();
        for (int i = 0; i < objects.length; i++) {
            // The first object of the kind whose accepts(16384) is false is returned; null when
            // there is none, which ja_ checks after a sale.
            if (!objects[i].accepts(16384) && objects[i].kind == kind) {
                return objects[i];
            }
        }
        return null;
    }

    private static int seats() {
        Entity2[] objects = game().getObjects();
        int n = 0;
        for (int i = 0; i < objects.length; i++) {
            // Counts with the same filter as objectOfKind, so j_ can compare the number of seats
            // before and after a purchase.
            if (!objects[i].accepts(16384) && objects[i].kind == 2) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void g_aCommandFromAnObjectsMenuIsPaidAndItsMinigameRaisesTheSkill() throws Exception {
        // Goes back to the menu and starts a new game through c_, because f_ cleared the slots.
        press(-8);
        waitForMenu(5);
        c_aNewGameInANamedSlotStartsTheGameScene();
        final int coins = engine.saveStore.coins;
        // The live skill array, not a copy, so the wait below sees the point rise as it happens.
        final int[] skills = (int[]) field(engine.saveStore, "skillPoints");
        final int cooking = skills[0];
        // Command 0 of the kind-6 object starts mode 16, and its price, costOf(23), is taken from
        // the coins.
        giveCommand(objectOfKind(6), 0);
        waitFor("the counter's cooking minigame", new Condition() { boolean met() throws Exception { return gameMode() == 16; } });
        assertEquals(coins - engine.saveStore.costOf(23), engine.saveStore.coins);
        waitFor("the cooking minigame won", new Condition() {
            boolean met() throws Exception {
                // Each poll either ends the wait once cooking has risen or presses a key: 53 while
                // fading and 48 while in the minigame, until the win lands.
                if (skills[0] > cooking) {
                    return true;
                }
                if (((Boolean) field(game(), "fading")).booleanValue()) {
                    press(53);
                } else if (gameMode() == 16) {
                    press(48);
                }
                return false;
            }
        });
    }

    @Test
    public void h_theCheatMenuGivesMoneyTimeAndSkillRanks() throws Exception {
        // The cheat flag turned on by e_ is still set here.
        waitForFreePlay();
        assertTrue(engine.cheatsOn);
        int coins = engine.saveStore.coins;
        press(-6);
        // Key -6 opens the actions menu, and entry 123 opens the cheat dialog, where 53 on its
        // first row adds 1000 coins.
        waitFor("the actions menu", new Condition() { boolean met() throws Exception { return ((Boolean) field(game(), "commandsOpen")).booleanValue(); } });
        choose(game(), "buildCommands", 123);
        assertTrue(((Boolean) field(game(), "dialogOpen")).booleanValue());
        press(53);
        assertEquals(coins + 1000, engine.saveStore.coins);
        // The next row runs the clock an hour on; the cooking row (11) raises the skill with right
        // and lowers it with left.
        ItemModel model = engine.saveStore;
        int clock = model.clock;
        press(56);
        press(53);
        // One hour is 60 minutes; up to 61 is allowed because the clock may tick once during the
        // presses.
        assertTrue(model.clock >= clock + 60 && model.clock <= clock + 61);
        // Ten more downs after the one above put the selection on row 11, the cooking row, where
        // 54 raises the level by one and 52 lowers it again.
        for (int i = 1; i < 11; i++) {
            press(56);
        }
        int cooking = model.getLevel(0);
        press(54);
        assertEquals(cooking + 1, model.getLevel(0));
        press(52);
        assertEquals(cooking, model.getLevel(0));
    }

    /** Puts the cursor on an object, opens its command menu and gives entry {@code row} of it. */
    private static void giveCommand(Entity2 object, int row) throws Exception {
        openCommands(object);
        // Each press of 56 moves the command menu down one row before 53 gives the command.
        for (int i = 0; i < row; i++) {
            press(56);
        }
        press(53);
    }

    /** Closes any tip and presses the key until the game scene's flag is set (a tip can take a press). */
    private static void pressUntil(String what, final String flag, final int keyCode) throws Exception {
        waitFor(what, new Condition() {
            boolean met() throws Exception {
                // On each poll, while the flag is still false, tips are closed first and the key
                // pressed once; the flag is read again after the press.
                if (!((Boolean) field(game(), flag)).booleanValue()) {
                    closeTips();
                    press(keyCode);
                }
                return ((Boolean) field(game(), flag)).booleanValue();
            }
        });
    }

    /** Puts the cursor on an object and opens its command menu. */
    private static void openCommands(Entity2 object) throws Exception {
        closeTips();
        // setTarget moves the cursor; the menu can be opened only after cursorArrived is set.
        game().setTarget(object);
        waitFor("the cursor on the object", new Condition() { boolean met() throws Exception { return ((Boolean) field(game(), "cursorArrived")).booleanValue(); } });
        // A tip that shows up just then takes the press, so the press is repeated until the menu opens.
        pressUntil("the command menu", "blocked", 53);
    }

    private static int gameMode() throws Exception {
        // Like field on the scene, valid only while the game scene is shown.
        return ((Integer) field(game(), "mode")).intValue();
    }

    @Test
    public void i_aShowerRaisesHygiene() throws Exception {
        // Key -8 is pressed first, then the wait for free play.
        press(-8);
        waitForFreePlay();
        // Need 3 must rise by more than 5 << 16, which is 327680; l_ uses 1 << 16 as its tolerance
        // on the same values.
        final int hygiene = engine.saveStore.getValue(3);
        giveCommand(objectOfKind(17), 0);
        waitFor("a wash", new Condition() { boolean met() throws Exception { closeTips(); return engine.saveStore.getValue(3) > hygiene + (5 << 16); } });
    }

    @Test
    public void ia_aCommandGivenWhileThePlayerIsBusyWaitsInTheActionQueue() throws Exception {
        waitForFreePlay();
        // The second command is given while the first is running, so the board holds command 32;
        // the wait then passes once the queued command brings it to 31.
        giveCommand(objectOfKind(17), 0);
        giveCommand(objectOfKind(11), 0);
        assertEquals(32, game().board.command);
        waitFor("the queued command", new Condition() { boolean met() throws Exception { closeTips(); return game().board.command == 31; } });
    }

    @Test
    public void j_aSeatBoughtInBuildModeIsPaidAndPlaced() throws Exception {
        waitForFreePlay();
        // Seat count and coins are taken before the purchase, so the new seat and its price can be
        // checked afterwards.
        final int seats = seats();
        int coins = engine.saveStore.coins;
        // Row 1 of the kind-14 object opens build mode (mode 7) with the list in lastState 2, its
        // selection on slot id 2, the same kind that seats() counts.
        giveCommand(objectOfKind(14), 1);
        waitFor("build mode", new Condition() { boolean met() throws Exception { return gameMode() == 7 && ((Integer) field(game(), "lastState")).intValue() == 2; } });
        assertEquals(2, engine.statsStore.slotIdAt(game().selected));
        // The catalog panel lists the catalog: painting it lays out its rows.
        game().visibleRows = -1;
        paintGame();
        assertTrue(game().visibleRows > 0);
        // Each 53 moves the build step on: 4 after choosing the item, 5 once the cursor is on a
        // seat, and the third press places it.
        press(53);
        assertEquals(4, ((Integer) field(game(), "lastState")).intValue());
        game().setTarget(objectOfKind(2));
        press(53);
        assertEquals(5, ((Integer) field(game(), "lastState")).intValue());
        press(53);
        waitFor("the new seat", new Condition() { boolean met() { return seats() == seats + 1; } });
        // The coins drop by exactly costOf(2), the price of the kind bought.
        assertEquals(coins - engine.statsStore.costOf(2), engine.saveStore.coins);
        waitFor("the build list again", new Condition() { boolean met() throws Exception { return ((Integer) field(game(), "lastState")).intValue() == 2; } });
        press(-8);
    }

    @Test
    public void ja_aPlantSoldInBuildModeLeavesTheLotAndRefundsItsPrice() throws Exception {
        waitForFreePlay();
        int coins = engine.saveStore.coins;
        press(-6);
        // Entry 114 of the actions menu enters build mode without choosing an item.
        choose(game(), "buildCommands", 114);
        // In build mode an object's first command is 324, sell; the second press confirms it.
        giveCommand(objectOfKind(15), 0);
        press(53);
        assertEquals(null, objectOfKind(15));
        // The coins rise by refundOf(15), and no object of kind 15 is left.
        assertEquals(coins + engine.statsStore.refundOf(15), engine.saveStore.coins);
        press(-8);
    }

    private static void waitForFreePlay() throws Exception {
        // Play counts as free when the mode is 5, the board runs no command and no fade is
        // running; each poll closes tips first.
        waitFor("free play", new Condition() { boolean met() throws Exception { closeTips(); return gameMode() == 5 && game().board.command == 0 && !engine.isFading(); } });
    }

    @Test
    public void k_theStorageSellsAnItemAndBuysItBackThenTheNewItemIsNoticed() throws Exception {
        waitForFreePlay();
        giveCommand(objectOfKind(8), 0);
        // The storage's command 0 opens the trade dialog, mode 17; it is painted once before its
        // selection is read.
        waitFor("the trade dialog", new Condition() { boolean met() throws Exception { return gameMode() == 17; } });
        paintGame();
        int item = engine.statsStore.findIndex(0, game().selected);
        int coins = engine.saveStore.coins;
        int count = engine.saveStore.countOf(item);
        // 54 then 53 buys one of the item; 52 then 53 sells it back, so the count returns to its
        // start and the coins end lower by buyPrice minus sellPrice.
        press(54);
        press(53);
        assertEquals(count + 1, engine.saveStore.countOf(item));
        assertEquals(coins - engine.statsStore.buyPrice(item), engine.saveStore.coins);
        press(52);
        press(53);
        assertEquals(count, engine.saveStore.countOf(item));
        assertEquals(coins - engine.statsStore.buyPrice(item) + engine.statsStore.sellPrice(item), engine.saveStore.coins);
        press(-8);
        // The item was new to the household, so its notice follows the trade.
        assertEquals(0, count);
        waitFor("the new item's notice", new Condition() { boolean met() throws Exception { return gameMode() == 14; } });
    }

    @Test
    public void ka_chattingWithAPersonRaisesTheRelationshipThatItsTabLists() throws Exception {
        waitForFreePlay();
        // The live relations array, so the wait sees person 1's value rise.
        final int[] relations = (int[]) field(engine.saveStore, "relations");
        final int relation = relations[1];
        giveCommand(game().findUnitById(1), 0);
        // Command 0 given to person 1 puts command 30 on the board.
        assertEquals(30, game().board.command);
        waitFor("a better relationship", new Condition() { boolean met() throws Exception { closeTips(); return relations[1] > relation; } });
        waitForFreePlay();
        paintTab(116);
    }

    /** Opens the info tab of actions menu entry {@code command}, paints it, and goes back to play. */
    private static void paintTab(int command) throws Exception {
        // -6 opens the actions menu, and the chosen entry opens its tab in mode 8.
        press(-6);
        choose(game(), "buildCommands", command);
        waitFor("the tab", new Condition() { boolean met() throws Exception { return gameMode() == 8; } });
        paintGame();
        // Back leads to the actions menu, and back again to play.
        press(-8);
        waitFor("the actions menu", new Condition() { boolean met() throws Exception { return gameMode() == 5; } });
        press(-8);
    }

    @Test
    public void kb_theMailBoxPaysTheBills() throws Exception {
        waitForFreePlay();
        // chargeDay sets up the bills held in reserve; the mailbox's command 0 opens them in mode
        // 7, lastState 10, and -6 pays them from the coins.
        engine.statsStore.chargeDay();
        int bills = engine.statsStore.reserveAmount();
        int coins = engine.saveStore.coins;
        giveCommand(objectOfKind(7), 0);
        waitFor("the bills", new Condition() { boolean met() throws Exception { return gameMode() == 7 && ((Integer) field(game(), "lastState")).intValue() == 10; } });
        press(-6);
        assertEquals(coins - bills, engine.saveStore.coins);
        assertEquals(0, engine.statsStore.reserveAmount());
    }

    @Test
    public void kc_invitingAPersonMetFromThePhoneBringsThemOver() throws Exception {
        waitForFreePlay();
        ItemModel model = engine.saveStore;
        int guest = -1;
        // Looks for a person id, from 1 up to getCount() - 1, who is not on the lot and who
        // canPlaceAt allows; if none is found, the clock is moved an hour on and the search
        // repeated, with no limit on tries.
        while (guest == -1) {
            for (int id = 1; id < model.getCount() && guest == -1; id++) {
                if (game().findUnitById(id) == null && model.canPlaceAt(id)) {
                    guest = id;
                }
            }
            if (guest == -1) {
                model.setScrollY(model.clock + 60);
            }
        }
        // recordMeet adds the guest to the people met, so the journal desk's list offers them.
        model.recordMeet(guest);
        // The journal desk's fourth command (137, named 309) lists the people met; one is picked.
        giveCommand(objectOfKind(14), 3);
        // The list holds name ids, so the guest is chosen by nameOf(guest).
        choose(game(), "commandList", model.nameOf(guest));
        final int id = guest;
        waitFor("the guest", new Condition() { boolean met() { return game().findUnitById(id) != null; } });
    }

    @Test
    public void kd_aPersonIsGivenAnItemPickedFromTheItemsHeldThenTheItemsTabOpens() throws Exception {
        ItemModel model = engine.saveStore;
        // One of item 0 is added before play, so there is an item to give.
        model.addItem(0, 1);
        waitForFreePlay();
        // The person's last row leads to the rest of its commands, where 111 (named 284) lists the
        // tradeable items held.
        openCommands(game().findUnitById(1));
        // With the count in slot 0 and entries from slot 5 on, slot 4 + count is the last entry,
        // the row that leads to the rest of the commands.
        short[] commands = (short[]) field(game(), "commandList");
        choose(game(), "commandList", commands[4 + commands[0]]);
        choose(game(), "commandList", 284);
        short[] items = (short[]) field(game(), "commandList");
        // The selected entry's id, turned into an item index by kindIndex, gives the item whose
        // count should drop by one.
        int item = engine.statsStore.kindIndex(items[5 + items[2]]);
        int count = model.countOf(item);
        press(53);
        waitFor("the items tab", new Condition() { boolean met() throws Exception { return gameMode() == 8; } });
        assertEquals(count - 1, model.countOf(item));
        // Two presses of -8 close the tab and then the actions menu.
        press(-8);
        press(-8);
    }

    @Test
    public void l_saveAndQuitFromTheOptionsThenContinueKeepsTheGame() throws Exception {
        waitForFreePlay();
        // Key -7 opens the game's dialog, and entry 72 of keyScriptB saves and quits to the main
        // menu on the next press of 53.
        press(-7);
        waitFor("the options", new Condition() { boolean met() throws Exception { return ((Boolean) field(game(), "dialogOpen")).booleanValue(); } });
        choose(game(), "keyScriptB", 72);
        int coins = engine.saveStore.coins;
        int seats = seats();
        // The arrays are cloned because the store's arrays are live and would otherwise change
        // along with what they are compared against.
        int[] skills = (int[]) ((int[]) field(engine.saveStore, "skillPoints")).clone();
        int[] inventory = (int[]) ((int[]) field(engine.saveStore, "inventory")).clone();
        int[] counts = (int[]) ((int[]) field(engine.saveStore, "counts")).clone();
        int[] needs = (int[]) ((int[]) field(engine.saveStore, "values")).clone();
        press(53);
        waitForMenu(5);
        // Both stores are reset before continuing, so any value seen afterwards has to come from
        // the save.
        engine.saveStore.reset();
        engine.statsStore.reset();
        // Entry 63, then 53 into state 65, and entry 65 of choiceList continues the saved game.
        choose(engine.scene, "mainList", 63);
        waitForMenu(63);
        press(53);
        waitForMenu(65);
        choose(engine.scene, "choiceList", 65);
        waitForGame();
        assertEquals(coins, engine.saveStore.coins);
        assertEquals(seats, seats());
        assertTrue(java.util.Arrays.equals(skills, (int[]) field(engine.saveStore, "skillPoints")));
        assertTrue(java.util.Arrays.equals(inventory, (int[]) field(engine.saveStore, "inventory")));
        assertTrue(java.util.Arrays.equals(counts, (int[]) field(engine.saveStore, "counts")));
        // The needs go on decaying for the few game minutes that the continue takes.
        int[] now = (int[]) field(engine.saveStore, "values");
        for (int i = 0; i < needs.length; i++) {
            // Each need may differ by less than 1 << 16, which is 65536.
            assertTrue(Math.abs(now[i] - needs[i]) < 1 << 16);
        }
    }

    @Test
    public void la_thePeopleTabIsTheFirstListThatTheContinuedGameLaysOut() throws Exception {
        // Not waitForFreePlay, which opens tab 116 and so lays out a list first.
        waitFor("play", new Condition() { boolean met() throws Exception { closeTips(); return gameMode() == 5 && !engine.isFading(); } });
        paintTab(117);
        // The people tab is laid out with one row per person the store counts.
        assertEquals(engine.saveStore.getCount(), game().itemCount);
    }

    @Test
    public void m_aFishCaughtAtTheSeatIsShownThenTheFirstCatchsEventPlays() throws Exception {
        waitForFreePlay();
        // The live skill array, so the fishing rise is seen after the catch.
        final int[] skills = (int[]) field(engine.saveStore, "skillPoints");
        final int fishing = skills[2];
        giveCommand(objectOfKind(2), 0);
        waitFor("the tug", new Condition() {
            boolean met() throws Exception {
                closeTips();
                // The wait is for mode 16 with modeIndex 1, the tug; key 48 then pulls in the fish
                // held in targetSlot.
                return gameMode() == 16 && ((Integer) field(game(), "modeIndex")).intValue() == 1;
            }
        });
        int fish = ((Integer) field(game(), "targetSlot")).intValue();
        int count = engine.saveStore.countOf(fish);
        press(48);
        waitFor("the catch dialog", new Condition() {
            boolean met() throws Exception {
                // While mode 9 is up, a press of 53 closes it; the wait ends on mode 15, the catch
                // dialog.
                if (gameMode() == 9) {
                    press(53);
                }
                return gameMode() == 15;
            }
        });
        assertTrue(skills[2] > fishing);
        assertEquals(count + 1, engine.saveStore.countOf(fish));
        // Closing the catch dialog plays the event in mode 19, after which 53 is pressed until
        // mode 5 returns.
        press(53);
        waitFor("the event animation", new Condition() { boolean met() throws Exception { return gameMode() == 19; } });
        waitFor("free play again", new Condition() {
            boolean met() throws Exception {
                if (gameMode() != 5) {
                    press(53);
                }
                return gameMode() == 5;
            }
        });
    }

    @Test
    public void ma_theRepairingMinigameAtTheSinkIsWonByMeetingEachRunnerAndRaisesRepairing() throws Exception {
        waitForFreePlay();
        final int[] skills = (int[]) field(engine.saveStore, "skillPoints");
        final int repairing = skills[3];
        // Row 1 of the kind-18 object starts this minigame in mode 16.
        giveCommand(objectOfKind(18), 1);
        waitFor("the repairing minigame", new Condition() { boolean met() throws Exception { closeTips(); return gameMode() == 16; } });
        // Each runner that comes down a lane is met by one launched from its end on that lane.
        MidletHost.waitFor("the repairing minigame won", new Condition() {
            boolean met() throws Exception {
                if (skills[3] > repairing) {
                    return true;
                }
                // Outside the minigame, or while fading, 53 is pressed and the poll ends without
                // counting runners.
                if (gameMode() != 16 || ((Boolean) field(game(), "fading")).booleanValue()) {
                    press(53);
                    return false;
                }
                int[][] routes = (int[][]) field(game(), "spriteData");
                Animator[] runners = (Animator[]) field(game(), "slotIcons");
                int lanes = ((Integer) field(game(), "laneCount")).intValue();
                int[] unmet = new int[lanes];
                // For slots 1 to 23 that are playing and have a lane, the low 16 bits of entry 2
                // give the lane; runners with bit 0x10000 count -1 and the others +1, so a
                // positive lane still has a runner unmet.
                for (int slot = 1; slot < 24; slot++) {
                    if (runners[slot].isPlaying() && routes[slot][2] != -1) {
                        unmet[routes[slot][2] & 0xffff] += (routes[slot][2] & 0x10000) != 0 ? -1 : 1;
                    }
                }
                for (int lane = 0; lane < lanes; lane++) {
                    if (unmet[lane] > 0) {
                        // Lanes share 131072 evenly; with 4 lanes each is 32768 wide, so lane 2
                        // puts the cursor at 65546.
                        setField(game(), "cursorPos", new Integer(lane * (131072 / lanes) + 10));
                        press(53);
                        // The 600 ms pause lets the launched runner appear before the next poll
                        // counts the lanes again.
                        Thread.sleep(600);
                        return false;
                    }
                }
                return false;
            }
        }, 120000);
        waitForFreePlay();
    }

    @Test
    public void mb_theCleaningMinigameAtTheTableRaisesCleaning() throws Exception {
        waitForFreePlay();
        final int[] skills = (int[]) field(engine.saveStore, "skillPoints");
        final int cleaning = skills[1];
        // Row 1 of the kind-5 object starts the cleaning minigame in mode 16.
        giveCommand(objectOfKind(5), 1);
        waitFor("the cleaning minigame", new Condition() { boolean met() throws Exception { closeTips(); return gameMode() == 16; } });
        waitFor("the cleaning minigame won", new Condition() {
            boolean met() throws Exception {
                if (skills[1] > cleaning) {
                    return true;
                }
                if (gameMode() != 16 || ((Boolean) field(game(), "fading")).booleanValue()) {
                    press(53);
                    return false;
                }
                // The net is put over a target that is left; the game casts by itself once one is in reach.
                int[][] targets = (int[][]) field(game(), "spriteData");
                // Positions are scaled by 1 << 19 over four frame widths; with a frame width of 16
                // the grid is 64, so x = 32 gives netX = (32 << 19) / 64 = 262144.
                int grid = 4 * Skin.frameWidth(610, 0);
                // Only the first slot from 2 up with entry 2 not -1 is aimed at in each poll.
                for (int slot = 2; slot < 24; slot++) {
                    if (targets[slot][2] != -1) {
                        setField(game(), "netX", new Integer((targets[slot][0] << 19) / grid));
                        setField(game(), "netY", new Integer((targets[slot][1] << 19) / grid));
                        break;
                    }
                }
                return false;
            }
        });
        waitForFreePlay();
    }

    @Test
    public void n_sleepingInBedSkipsTheNightToTheWakeHour() throws Exception {
        waitForFreePlay();
        // Row 1 of the kind-4 object is sleep; the clock has to reach within 15 minutes of the
        // wake time and the board leave command 121, and waking ends before wake + 60.
        final int wake = engine.saveStore.wakeTime(0);
        giveCommand(objectOfKind(4), 1);
        waitFor("the night skipped", new Condition() { boolean met() throws Exception { closeTips(); return engine.saveStore.clock >= wake - 15; } });
        waitFor("waking up", new Condition() { boolean met() throws Exception { closeTips(); return game().board.command != 121; } });
        assertTrue(engine.saveStore.clock < wake + 60);
    }

    private static void tap(int x, int y) throws Exception {
        // Press, hold 120 ms, release, then 400 ms for the scene to act on the tap.
        engine.pointerPressed(x, y);
        Thread.sleep(120);
        engine.pointerReleased(x, y);
        Thread.sleep(400);
    }

    @Test
    public void o_touchOpensTheActionsFromTheCornerAndPicksARow() throws Exception {
        waitForFreePlay();
        // A tap 10 pixels in from the bottom-left corner opens the actions menu.
        tap(10, engine.getHeight() - 10);
        waitFor("the actions menu", new Condition() { boolean met() throws Exception { return ((Boolean) field(game(), "commandsOpen")).booleanValue(); } });
        // The first row, 328, leaves free play for auto play through the save prompt.
        assertEquals(328, ((short[]) field(game(), "buildCommands"))[5]);
        // A tap at mid-width, 60 pixels down, picks the first row and leads to the save prompt in
        // mode 3.
        tap(engine.getWidth() / 2, 60);
        waitFor("the save prompt", new Condition() { boolean met() throws Exception { return gameMode() == 3; } });
    }

    @Test
    public void p_inAutoPlayThePlayerWorksAShiftThenTakesThePromotionItsSkillsEarned() throws Exception {
        final ItemModel model = engine.saveStore;
        // The touch test left the save prompt of row 328 open; confirming it restarts the lot in
        // auto play, where the player leaves for work on its own. Level 1 of job 0 asks for more
        // cooking than the player has, so the report is followed by the page of what it asks.
        press(53);
        waitFor("the shift report", new Condition() { boolean met() throws Exception { closeTips(); return gameMode() == 11; } });
        press(53);
        // The report is followed by mode 12, the page of what the level asks for.
        assertEquals(12, gameMode());
        press(53);
        // The cheat's skill raise, twice, meets the cooking rank that level 1 of job 0 asks for.
        model.setValue(23);
        // Each setValue(23) is one cheat skill raise, and two meet the cooking rank that level 1
        // of job 0 asks for.
        model.setValue(23);
        waitFor("the shift report", new Condition() { boolean met() throws Exception { closeTips(); return gameMode() == 11; } });
        // The clock has run on to the end of a shift: 15:00 of one of the job's work days.
        assertEquals(15 * 60, model.clock % 1440);
        // clock / 1440 % 7 is the day index; the job's flags must include that day's bit in
        // EFFECT_FLAGS.
        assertTrue((model.flagsOf(0, 0) & ItemModel.EFFECT_FLAGS[model.clock / 1440 % 7]) != 0);
        // The report shows the shift's wage.
        assertEquals(model.priceOf(0, 0), ((Integer) field(game(), "lastPage")).intValue());
        press(53);
        // After the report comes mode 10, the offer; 53 accepts it, so slot 0 moves to index 1.
        assertEquals(10, gameMode());
        press(53);
        assertEquals(1, model.slotIndex(0));
        // The offer's other soft key goes back to play.
        press(-7);
        pressUntil("the actions menu", "commandsOpen", -6);
        choose(game(), "buildCommands", 124);
        // Entry 124 leaves auto play; any save prompt (mode 3) on the way is confirmed until mode
        // 5 with phase 0.
        waitFor("standard play", new Condition() {
            boolean met() throws Exception {
                if (gameMode() == 3) {
                    press(53);
                }
                return gameMode() == 5 && ((Number) field(game(), "phase")).intValue() == 0;
            }
        });
    }

    @Test
    public void q_inWorkHoursTheJobPanelQuitsTheJob() throws Exception {
        // The career tab (118) shows four rows; those past the people met so far are empty.
        waitForFreePlay();
        paintTab(118);
        // In standard play the job's command (327) opens the job panel, whose right key quits.
        ItemModel model = engine.saveStore;
        // The clock is moved on an hour at a time until hasPending(null, 0) reports work hours,
        // where the job's command is offered.
        while (!model.hasPending(null, 0)) {
            model.setScrollY(model.clock + 60);
        }
        waitForFreePlay();
        press(-6);
        choose(game(), "buildCommands", 327);
        assertEquals(13, gameMode());
        press(-6);
        // -6 on the job panel quits, which clears slot 0's item to -1.
        assertEquals(-1, model.slotItem(0));
        press(53);
        assertEquals(5, gameMode());
        // The actions menu that 327 came from is closed with the panel; the one opened now no
        // longer offers the job's command.
        press(-6);
        waitFor("the actions menu", new Condition() { boolean met() throws Exception { return ((Boolean) field(game(), "commandsOpen")).booleanValue(); } });
        short[] actions = (short[]) field(game(), "buildCommands");
        // Only the entries themselves are checked, slots 5 to 4 + count.
        for (int i = 5; i < 5 + actions[0]; i++) {
            assertTrue(actions[i] != 327);
        }
    }

    @Test
    public void r_theExitToLot39StartsManualPlayAndTheOtherExitLeadsBack() throws Exception {
        press(-8);
        waitForFreePlay();
        // The exit with id 21 leads to manual play; the one with id 20 then leads back to standard
        // play.
        giveCommand(exit(21), 0);
        waitFor("manual play on lot 39", new Condition() { boolean met() throws Exception { return game().isModeManual() && gameMode() == 5; } });
        waitForFreePlay();
        giveCommand(exit(20), 0);
        waitFor("standard play on lot 1", new Condition() { boolean met() throws Exception { return game().isModeStandard() && gameMode() == 5; } });
    }

    @Test
    public void s_withSoundOnTheKeysClickAndTheOptionTurnsTheSoundOff() throws Exception {
        waitForFreePlay();
        final boolean[] played = new boolean[12];
        final EventSource sounds = engine.sound.soundSource;
        // The recording source marks each track asked for, then forwards to the real one; played
        // has 12 slots, one per track index 0 to 11.
        engine.sound.soundSource = new EventSource() {
            public byte[] getSoundData(int track) { played[track] = true; return sounds.getSoundData(track); }
        };
        try {
            toggleSoundThenMoveInTheActions(played);
            assertTrue(engine.sound.enabled);
            // With sound on, moving in the actions plays tracks 3 and 0; with sound off, no track
            // is asked for at all.
            assertTrue(played[3] && played[0]);
            toggleSoundThenMoveInTheActions(played);
            assertFalse(engine.sound.enabled);
            assertTrue(java.util.Arrays.equals(new boolean[12], played));
        } finally {
            // The real sound source goes back even when an assertion fails.
            engine.sound.soundSource = sounds;
        }
    }

    /**
     * Flips the sound option (79) in the options that the game's pause dialog opens, goes back to
     * play, then opens the actions and moves their selection with {@code played} cleared.
     */
    private static void toggleSoundThenMoveInTheActions(boolean[] played) throws Exception {
        // -7 opens the pause dialog, and entry 60 of keyScriptB opens the options with menuState
        // 1.
        press(-7);
        choose(game(), "keyScriptB", 60);
        waitFor("the options", new Condition() { boolean met() { return engine.menuState == 1; } });
        choose(engine, "activeMenu", 79);
        press(-8);
        press(-8);
        // played is cleared only after the options close, so the option's own sounds are not
        // counted.
        java.util.Arrays.fill(played, false);
        // -6 opens the actions, 56 moves the selection, and -8 closes them.
        press(-6);
        press(56);
        press(-8);
    }

    @Test
    public void t_aSeatMovedInBuildModeTakesThePlaceChosenForFree() throws Exception {
        waitForFreePlay();
        int coins = engine.saveStore.coins;
        press(-6);
        choose(game(), "buildCommands", 114);
        // An object's second command in build mode, 325, takes it up; fire puts it where the
        // cursor stands, here on the table.
        Entity2 seat = objectOfKind(2);
        // Row 1 of the seat in build mode takes it up; 53, once the cursor is on the table, sets
        // the seat's position to the table's.
        giveCommand(seat, 1);
        final Entity2 place = objectOfKind(5);
        assertTrue(place.posX != seat.posX || place.posY != seat.posY);
        game().setTarget(place);
        waitFor("the cursor on the table", new Condition() { boolean met() throws Exception { return field(game(), "currentTarget") == place; } });
        press(53);
        assertEquals(place.posX, seat.posX);
        assertEquals(place.posY, seat.posY);
        // Moving costs nothing, so the coins are unchanged.
        assertEquals(coins, engine.saveStore.coins);
        press(-8);
    }

    @Test
    public void u_aPersonBefriendedInPlayIsCountedAndNamedInTheProgressListAfterASave() throws Exception {
        waitForFreePlay();
        // The person's last row leads to the rest of its commands, among them make friends (93).
        openCommands(game().findUnitById(1));
        short[] commands = (short[]) field(game(), "commandList");
        choose(game(), "commandList", commands[4 + commands[0]]);
        // The row is chosen by actionLabel(93), the label id that the list holds for that command.
        choose(game(), "commandList", engine.saveStore.actionLabel(93));
        waitFor("a friend made", new Condition() { boolean met() throws Exception { closeTips(); return engine.hasProgressB(1); } });
        // The friend's notice may come up just then and take the press, so it is repeated.
        pressUntil("the options", "dialogOpen", -7);
        choose(game(), "keyScriptB", 72);
        press(53);
        waitForMenu(5);
        // As on a new start, the progress is read back from the settings that every slot shares.
        engine.resetProgressAll();
        call(engine, "loadSaveData");
        // Slot 1 is selected before entry 64 opens the progress list in state 64.
        engine.selectSaveSlot(1);
        choose(engine.scene, "mainList", 64);
        waitForMenu(64);
        assertEquals(1, engine.countProgressB());
        waitFor("the friend named on the first row", new Condition() {
            boolean met() throws Exception { return ((short[]) field(engine, "scrollIds"))[0] == engine.saveStore.nameOf(1); }
        });
        press(-8);
    }

    @Test
    public void v_withSoundOnInTheMenuTheGamesCuesPlayPastTheMenuMusic() throws Exception {
        final boolean[] played = new boolean[12];
        final EventSource sounds = engine.sound.soundSource;
        // This source forwards like the one in s_, with played marking each track asked for.
        engine.sound.soundSource = new EventSource() {
            public byte[] getSoundData(int track) { played[track] = true; return sounds.getSoundData(track); }
        };
        waitForMenu(5);
        choose(engine.scene, "mainList", 60);
        waitFor("the options menu", new Condition() { boolean met() { return engine.menuState == 0; } });
        // Entry 79 turns the sound on in the menu, which starts track 10, the menu music.
        choose(engine, "activeMenu", 79);
        waitFor("the menu music", new Condition() { boolean met() { return engine.sound.currentTrack == 10; } });
        press(-8);
        waitForMenu(5);
        // Entry 63, then 53, then entry 65 continues the game saved by u_.
        choose(engine.scene, "mainList", 63);
        waitForMenu(63);
        press(53);
        waitForMenu(65);
        choose(engine.scene, "choiceList", 65);
        waitForGame();
        waitForFreePlay();
        // The music stopped with the menu, so the actions' clicks play; a pause does not bring it back.
        assertTrue(engine.sound.currentTrack != 10);
        java.util.Arrays.fill(played, false);
        press(-6);
        press(56);
        press(-8);
        assertTrue(played[3] && played[0]);
        // Hiding and showing the canvas must not restart track 10.
        engine.hideNotify();
        engine.showNotify();
        Thread.sleep(300);
        assertTrue(engine.sound.currentTrack != 10);
        // A cue cuts in on music, here the menu's set going again.
        engine.setScreen(10);
        waitFor("the music again", new Condition() { boolean met() { return engine.sound.currentTrack == 10; } });
        game().playCueOnce();
        assertEquals(5, engine.sound.currentTrack);
        engine.setScreen(-1);
    }

    private static Entity2 exit(int id) {
        Entity2[] objects = game().getObjects();
        for (int i = 0; i < objects.length; i++) {
            // Exits are kind-10 objects matched by id; unlike objectOfKind, there is no
            // accepts(16384) filter here.
            if (objects[i].kind == 10 && objects[i].id == id) {
                return objects[i];
            }
        }
        return null;
    }

    @Test
    public void w_releasingAllKeysLetsGoOfADirectionHeldFromATouch() throws Exception {
        // The pause that the last test made left its dialog open; back closes it.
        waitFor("play without the pause dialog", new Condition() {
            boolean met() throws Exception {
                // While the pause dialog is open, each poll presses -8 once.
                if (((Boolean) field(game(), "dialogOpen")).booleanValue()) {
                    press(-8);
                }
                return !((Boolean) field(game(), "dialogOpen")).booleanValue();
            }
        });
        waitForFreePlay();
        // A touch below the cursor holds key 8 down (simulateDirectionKeys); a mode change releases it.
        engine.keyPressed(56);
        // Key 56 is held and arrowPhase bit 8 set, as a touch would leave them; releaseAllKeys
        // must then clear bit 256 of the engine's key state.
        game().arrowPhase |= 8;
        Thread.sleep(100);
        game().releaseAllKeys();
        Thread.sleep(100);
        assertEquals(0, ((Integer) field(engine, "keyState")).intValue() & 256);
    }

    @Test
    public void wa_theCursorMovesFreelyWhenItsTargetIsDroppedRightAfterAJump() throws Exception {
        waitForFreePlay();
        // A jump to the nearest object starts its 200 ms cooldown; a new mask that no object
        // matches drops the target at once.
        call(game(), "selectNearestTarget");
        Method mask = ItemPainter.class.getDeclaredMethod("setTargetMask", int.class);
        mask.setAccessible(true);
        // Mask 0 drops the target; 54 held for 600 ms must then move camX, and mask 1 is put back
        // for the tests after.
        mask.invoke(game(), new Integer(0));
        int camX = ((Integer) field(game(), "camX")).intValue();
        engine.keyPressed(54);
        Thread.sleep(600);
        engine.keyReleased(54);
        assertTrue(camX != ((Integer) field(game(), "camX")).intValue());
        mask.invoke(game(), new Integer(1));
    }

    @Test
    public void wb_draggingTheSellTabScrollsItsListAndSelectsNoRow() throws Exception {
        // The tab lists the items held, with no selection; twelve items are more than it shows.
        for (int item = 0; item < 12; item++) {
            // One of each of items 0 to 11 is added, more than the tab shows at once.
            engine.saveStore.addItem(item, 1);
        }
        waitForFreePlay();
        pressUntil("the actions menu", "commandsOpen", -6);
        choose(game(), "buildCommands", 120);
        waitFor("the sell tab", new Condition() { boolean met() throws Exception { return gameMode() == 8; } });
        paintGame();
        assertTrue(game().itemCount > game().visibleRows);
        // A drag of 40 px down scrolls the list by one row.
        engine.pointerPressed(120, 150);
        engine.pointerDragged(120, 190);
        engine.pointerReleased(120, 190);
        paintGame();
        assertEquals(-1, game().selected);
        assertEquals(1, game().scrollTop);
        // Two presses of -8 close the tab and then the actions menu.
        press(-8);
        waitFor("the actions menu", new Condition() { boolean met() throws Exception { return gameMode() == 5; } });
        press(-8);
    }

    @Test
    public void wc_anImageThatLoadsOnItsRetryAfterAFailedLoadIsKept() throws Exception {
        // The first image of the set runs out of memory once; the retry after a gc loads it.
        final int[] failures = {1};
        final Device device = DeviceFactory.getDevice();
        final DeviceDisplay display = device.getDeviceDisplay();
        final DeviceDisplay failingOnce = (DeviceDisplay) Proxy.newProxyInstance(DeviceDisplay.class.getClassLoader(), new Class[] {DeviceDisplay.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                // The post-decrement makes the first three-argument createImage call on bytes see
                // 1 and throw, leaving 0; the retry sees 0 and passes, leaving -1.
                if (method.getName().equals("createImage") && args.length == 3 && args[0] instanceof byte[] && failures[0]-- > 0) {
                    throw new OutOfMemoryError();
                }
                return method.invoke(display, args);
            }
        });
        // Only getDeviceDisplay is swapped for the failing display; every other call goes to the
        // real device.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                return method.getName().equals("getDeviceDisplay") ? failingOnce : method.invoke(device, args);
            }
        }));
        try {
            engine.loadImages(1);
        } finally {
            // The real device goes back even if loading throws.
            DeviceFactory.setDevice(device);
        }
        // A value below zero shows that a second createImage call was made after the failure.
        assertTrue(failures[0] < 0);
    }
}
