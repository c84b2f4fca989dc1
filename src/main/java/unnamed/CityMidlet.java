package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet of the GameCanvas program. It builds the draw state, the canvas and the global
 * state, loads the language header and the character widths, shows the first screen (GameMenu
 * kind 1, the start-up sequence) and runs two worker threads: the game loop (lock slot 0), which
 * drains the event queue, ticks the current screen and repaints, and the loader (lock slot 1),
 * which loads the cells queued in gameState.loadQueue. Every other thread, the UI thread of
 * paint and the key and pointer callbacks among them, takes lock slot 2.
 */
public class CityMidlet extends MIDlet implements Runnable {
    // the screen is 240x320
    public static final int WIDTH = 240;
    public static final int HEIGHT = 320;
    // one frame of the game loop, in milliseconds
    private static final int FRAME = 50;

    // set by event 5 (hideNotify, pauseApp); cleared by resumeGame
    public boolean paused;
    // set while the MIDlet builds its state; postEvent drops all but event 6 meanwhile
    public boolean busy;
    // set while the canvas is not shown (another Displayable is current)
    public boolean blocked;
    // set when the game loop stopped on an error
    public boolean interrupted;
    // set by exitGame; the threads end
    public boolean exiting;
    // set when the current screen must be marked dirty whole after the paint running now
    public boolean pendingRedraw;
    // the time of the first updateTimer call; -1 while unset
    public long startTime = -1L;
    // queued events, each type << 48 | a << 32 | b << 16 (CityFileWriter.postEvent)
    public long[] events = new long[8];
    public int eventCount;
    // the shared page's mode at the pause, restored on resume
    public int savedMode;
    // the URL opened by exitGame when openUrlOnExit is set
    public String exitUrl;
    public boolean openUrlOnExit;
    // the screen the input goes to (the current screen, a GameMenu)
    public Block target;

    // the screen shown, the top of the start-up event source's screen queue once it was shown
    private GameScreen shown;
    private boolean started;
    private Thread loop;
    private Thread loader;

    // called as shownScreen from CityFileWriter.createEntity (-27): the screen shown
    public GameScreen shownScreen() {
        return this.shown;
    }

    protected void startApp() {
        // The first startApp builds everything; a later one comes after pauseApp and only resumes.
        if (!this.started) {
            this.started = true;
            this.startGame();
        } else {
            this.resumeGame();
        }
    }

    protected void pauseApp() {
        // The timer is updated before paused is set.
        CityFileWriter.updateTimer(this);
        this.paused = true;
    }

    protected void destroyApp(boolean unconditional) {
        // exitGame has already run when exiting is set, so it is not run twice.
        if (!this.exiting) {
            CityFileWriter.exitGame(this);
        }
    }

    /**
     * Undoes a pause: event 6 (accepted while paused) stops the sounds of the pause and clears the
     * busy flag, and the game loop restores the mode and repaints everything when it takes it.
     */
    public void resumeGame() {
        if (this.paused) {
            // Event 6 is posted only once per pause, while paused is still set; postEvent accepts
            // it in that state.
            CityFileWriter.postEvent((short) 6, (short) 0, (short) 0, this);
            this.paused = false;
        }
    }

    /**
     * busy stays set until the canvas is current, so postEvent drops every event but 6 while the
     * state is half built.
     */
    private void startGame() {
        this.busy = true;
        CityFileWriter.game = this;
        CityFileWriter.midlet = this;
        // The canvas copies the draw state in its constructor, so the state comes first.
        int[] config = new int[3];
        config[0] = WIDTH;
        config[1] = HEIGHT;
        // The colour count of the display goes into the draw state with the 240x320 size.
        config[2] = Display.getDisplay(this).numColors();
        CityFileWriter.canvas = new PolyData(config);
        GameCanvas canvas = new GameCanvas();
        CityFileWriter.gameCanvas = canvas;

        AppState state = new AppState();
        state.midlet = this;
        state.startTime = System.currentTimeMillis();
        CityFileWriter.gameState = state;
        CityFileWriter.appState = state;

        this.loadLanguage();

        // The loop and loader threads sit in workerThreads slots 0 and 1, which is how they get
        // lock slots 0 and 1; any other thread takes slot 2.
        this.loop = new Thread(this);
        state.loader = new Loader(this);
        this.loader = new Thread(state.loader);
        CityFileWriter.workerThreads[0] = this.loop;
        CityFileWriter.workerThreads[1] = this.loader;

        // The first screen: the start-up sequence, as the scene root (a MenuList, so the screens'
        // ListBox and MenuList casts of the root hold). Its constructor makes it the current
        // screen (GameHelper.initState) and its script the root script.
        GameMenu first = new MenuList(1);
        state.setScreen(first);
        this.target = first;

        Display.getDisplay(this).setCurrent(canvas);
        // busy is cleared before the threads start, so the loop never runs while events are still
        // being dropped.
        this.busy = false;
        this.loop.start();
        this.loader.start();
    }

    /**
     * Reads the language header (language codes, font indexes, resource tables), picks the
     * device's language when the header has it (else English, else the first one) and loads the
     * character widths of its font.
     */
    private void loadLanguage() {
        InputStream probe = this.getClass().getResourceAsStream("/lang");
        // With no lang resource the defaults stay, and no character widths are loaded.
        if (probe == null) {
            return;
        }
        // The stream only tests that the resource exists; it is closed at once, and a close error
        // is ignored.
        try {
            probe.close();
        } catch (IOException e) {
        }
        byte[] header = ActionProcessor.loadResource("lang");
        // A header that parses to 0 leaves the language unset.
        if (ActionProcessor.parseHeader(header) == 0) {
            return;
        }
        int lang = -1;
        String locale = System.getProperty("microedition.locale");
        // Only the first two letters count, lower-cased: "de-DE" gives "de". The first label name
        // starting with them wins, because the loop stops once lang is set.
        if (locale != null && locale.length() >= 2) {
            String code = locale.substring(0, 2).toLowerCase();
            for (int i = 0; i < CityFileWriter.labelNames.length && lang < 0; i++) {
                if (CityFileWriter.labelNames[i].startsWith(code)) {
                    lang = i;
                }
            }
        }
        if (lang < 0) {
            lang = ActionProcessor.findLocaleIndex();
        }
        if (lang < 0) {
            lang = 0;
        }
        CityFileWriter.setLang(lang);
        // Widths are loaded once only, and only for a font index above 1.
        if (CityFileWriter.charWidths == null && CityFileWriter.levelMap[CityFileWriter.currentLang] > 1) {
            CityFileWriter.loadCharWidths(CityFileWriter.levelMap[CityFileWriter.currentLang]);
        }
    }

    /**
     * The game loop: once a frame it takes the queued events, ticks the current screen and
     * repaints the dirty rectangles.
     */
    public void run() {
        long begin = System.currentTimeMillis();
        long last = begin;
        try {
            while (!this.exiting) {
                long now = System.currentTimeMillis();
                // Time since the previous frame, in milliseconds.
                int delta = (int) (now - last);
                last = now;
                // Re-read every frame: while another Displayable is current, the tick and the
                // repaint are skipped.
                this.blocked = !CityFileWriter.gameCanvas.isShown();
                // Events are drained even while paused or blocked, so event 6 (resume) and 7
                // (shown) are still taken.
                this.drainEvents();
                if (!this.paused && !this.blocked) {
                    this.tick((int) (now - begin), delta);
                    CityFileWriter.gameCanvas.repaint();
                    CityFileWriter.gameCanvas.serviceRepaints();
                }
                // The frame is kept near 50 ms: a frame that took 30 ms sleeps 20. A frame longer
                // than 50 ms still sleeps 1 ms so other threads can run.
                long wait = FRAME - (System.currentTimeMillis() - now);
                Thread.sleep(wait > 0 ? wait : 1);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            this.interrupted = true;
        }
    }

    private void tick(int time, int delta) {
        // Ticks run under the lock, so the UI thread and the loader never see a screen halfway
        // through its tick.
        CityFileWriter.enterLock();
        try {
            GameMenu screen = CityFileWriter.gameState.currentScreen;
            // State 1 with no active notifier means start-up is done; until then the current
            // screen updates itself.
            if (screen != null && screen.state == 1 && screen.script.activeNotifier == null) {
                // the start-up steps are done (step 9 cleared them): step 8 (-86) queued the
                // first screens on the start-up event source; the screen on top of it runs
                CityState source = screen.script.eventSource;
                // show runs before source.screen is written, so the op codes read the screen that
                // has already come in.
                this.show(source.queue.top);
                // the screen shown, as the state's op codes read it (context.parent.screen)
                source.screen = this.shown;
                if (this.shown != null) {
                    this.shown.tick(time, delta);
                }
                // Events posted during the tick are delivered while the lock is still held.
                CityFileWriter.deliverPosted();
            } else if (screen != null) {
                // the input goes to the current screen
                this.target = screen;
                screen.update(time, delta);
            }
        } finally {
            ActionProcessor.releaseLock();
        }
    }

    /**
     * The screen on top of the queue is the one shown: when the top changes (a screen was queued
     * or taken off), the one shown before leaves (exit, reset) and the top comes in (enter, load,
     * runState); with no screen left the program ends.
     */
    private void show(GameScreen top) {
        // An unchanged top does nothing, so enter and exit run once per change.
        if (top == this.shown) {
            return;
        }
        if (this.shown != null) {
            this.shown.active = false;
            this.shown.exit();
            this.shown.reset();
            // its panel leaves the drawn tree (a splash's, shown on the root's top layer, too)
            this.shown.panel.setParent((Container) null);
        }
        // shown names the new top once it has come in
        this.shown = null;
        if (top == null) {
            // the last screen was taken off (back from the main menu): the program ends
            CityFileWriter.exitGame(this);
        } else {
            top.enter();
            top.load();
            // the keys go to the screen's list when it has one, else to its panel, from before it
            // runs (the scenario picker gives its chosen entry the start action only while its list
            // has the focus)
            GameMenu root = CityFileWriter.gameState.currentScreen;
            Block focus = top.host != null ? (Block) top.host : top.panel;
            if (top.host != null) {
                // the list shows for the screen: what it leaves unused goes to the screen
                ((Reader) top.host).owner = top;
            }
            root.target = focus;
            root.focused = focus instanceof Widget ? (Widget) focus : null;
            // the screen's panel, over the whole screen, joins the drawn tree under the root's top
            // layer (the layer stays the last child, drawn over the screens); its area is redrawn
            ActionProcessor.setSize((short) WIDTH, (short) HEIGHT, top.panel);
            top.panel.setParent(root);
            root.unlink(root.layer);
            root.append(root.layer);
            top.runState();
            top.active = true;
        }
        this.shown = top;
    }

    /**
     * Takes the queued events under the lock and hands each on: keys (1 press, 2 release) to the
     * key handler of the root menu, pointer events (9 press, 10 drag, 11 release) to the node under
     * the point, resume (6) and shown (7) to the repaint.
     */
    private void drainEvents() {
        long[] taken;
        int count;
        // The queue is copied and emptied under the lock, and handled after the lock is released.
        // postEvent is never blocked by a handler, and events posted by a handler wait for the
        // next frame.
        CityFileWriter.acquireLock();
        count = this.eventCount;
        taken = new long[count];
        System.arraycopy(this.events, 0, taken, 0, count);
        this.eventCount = 0;
        ActionProcessor.releaseLock();

        for (int i = 0; i < count; i++) {
            long event = taken[i];
            // type is bits 48-63 and a is bits 32-47; b is bits 16-31 as a signed short.
            short type = (short) (event >> 48);
            short a = (short) (event >> 32);
            short b = (short) (event >> 16);
            CityFileWriter.enterLock();
            try {
                this.handleEvent(type, a, b);
                CityFileWriter.deliverPosted();
            } finally {
                ActionProcessor.releaseLock();
            }
        }
    }

    private void handleEvent(short type, short a, short b) {
        GameMidlet state = CityFileWriter.gameState;
        switch (type) {
            case 1:
            case 2:
                // a and b are the high and low halves of the key code (setPackedValue)
                int keyCode = a << 16 | b & 0xFFFF;
                if (state.currentScreen != null) {
                    CityFileWriter.handleKey(CityFileWriter.mapKeyCode(keyCode), type == 2, state.currentScreen);
                }
                break;
            case 9:
            case 10:
            case 11:
                // The code's pointer commands are -117 press, -116 drag and -118 release
                // (CityFileWriter.handleEvent, ActionProcessor.handleCommand) with x in bits 18-31
                // and y in bits 4-17; the low 4 bits are the pointer (0), which a press keeps as
                // the screen's pendingState and a drag or release must match. The node under the
                // point gets it (the screen when none is), and unhandled events bubble up.
                GameMenu screen = state.currentScreen;
                if (screen != null) {
                    Block hit = null;
                    // The shown screen's panel holds what it shows (its list, to which the keys go
                    // too); it covers the screen from (0, 0): its topmost child under the point gets
                    // the event.
                    if (this.shown != null && this.shown.panel != null) {
                        // Every child is tried and the last hit wins, because later children lie
                        // on top.
                        for (Block child = this.shown.panel.head; child != null; child = child.next) {
                            Block found = child.findTarget(a, b);
                            if (found != null) {
                                hit = found;
                            }
                        }
                    }
                    // With nothing hit on the shown screen, the root menu is searched, and the
                    // root itself takes the event as a last resort.
                    if (hit == null) {
                        hit = screen.findTarget(a, b);
                    }
                    if (hit == null) {
                        hit = screen;
                    }
                    // x and y are cut to 14 bits. For (100, 200): 100 << 18 | 200 << 4 = 26214400
                    // + 3200 = 26217600, with the pointer bits 0.
                    int packed = (a & 0x3fff) << 18 | (b & 0x3fff) << 4;
                    // Type 9 becomes -117 (press), 10 becomes -116 (drag), 11 becomes -118
                    // (release).
                    hit.handleEvent(hit, type == 9 ? -117 : type == 10 ? -116 : -118, packed);
                }
                break;
            case 6:
                // Restores the mode saved at the pause before everything is redrawn.
                ActionProcessor.getSharedPage().mode = (byte) this.savedMode;
                this.redrawAll();
                break;
            case 7:
                this.redrawAll();
                break;
        }
    }

    // the next paint redraws the whole screen
    private void redrawAll() {
        ActionProcessor.addDirtyRegion((short) 0, (short) 0, (short) WIDTH, (short) HEIGHT, CityFileWriter.canvas);
    }
}
