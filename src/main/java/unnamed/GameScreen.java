/*
 * Drives one game screen per instance. The short kind, fixed at construction, chooses how each
 * lifecycle method behaves: runState, handleEvent, tick, handleKey, enter, load, exit and reset
 * each branch on kind and pass most work to static helpers in CityFileWriter and ActionProcessor.
 * Each constructor runs a base init call and then takeInit, which copies what that call wrote into
 * the fields the rest of the class reads. Kind 4 builds the map canvas, two panes, a controller
 * and a dialog list, and its tick runs dialogs, world events, the game clock and the player marker
 * each frame. Kinds 2, 5 and 12 count countdown down in tick and send key -87 to handleKey when it
 * runs out. Fields that load fills are cleared again by reset, which for kinds 3, 6, 8, 9 and 11
 * first saves the list selection in selected.
 */
package unnamed;

// One screen class for every menu and game screen; kind picks the variant.
public class GameScreen extends BaseScreen
{
    /**
     * Selects the branch taken in every kind switch of this class. Each constructor assigns it
     * before its init call, and takeInit mirrors it into mode; nothing here changes it later.
     */
    public short kind;
    /**
     * Copied from count by takeInit. Enter loads the frame of kinds 1, 2, 5 and 12 from this id,
     * so for those kinds it must name a loadable resource.
     */
    public int resourceId;
    public Panel panel;
    /**
     * Holds the frame that enter loads for kinds 1, 2, 5 and 12. View is the layout context that
     * nextOrIndexed reads entries from by index, and enter sets it from this frame's context for
     * those kinds. The other kinds rely on view holding a context before runState and handleEvent
     * index into it.
     */
    public ResourceFrame frame;
    public ScriptContext view;
    public Container rootNode;
    /**
     * Copied from offset by takeInit. In runState, kind 9 gives layout button 2 the action -84
     * when this is 29 or 31, and kind 8 compares its parent's value with 13.
     */
    public int screenId;
    public int option;
    public int flags;
    public GameScreen parent;
    public MapCanvas canvas;
    public Controller controller;
    public DialogList actions;
    /**
     * Milliseconds left before a timed screen (kinds 2, 5, 12) sends key -87 to itself in tick.
     * takeInit starts it from timeout, and runState shows the panel of those kinds only while it
     * is still positive. Kind 4 sets it to -1 and tick never counts it for that kind.
     */
    public int countdown;
    /**
     * For kind 9, the action runState gives layout button 8, cast to short. The four-int
     * constructor sets it after takeInit; kind 4 sets it to -1 in the constructor and again in
     * runState.
     */
    public int firstAction;
    public ImageView title;
    /**
     * Remembers across frames that the world pause was on (kind 4 tick). Together with isPaused it
     * tells the first paused frame, when the banner starts, apart from later ones, and the frame
     * it turns false the HUD badge and title are shown again.
     */
    public boolean busy;
    /**
     * Kind 4 keeps the context of a scene frame here from load, even after that frame is released;
     * reset sets it back to null.
     */
    public ScriptContext sceneView;
    public Container caption;
    public PaneHolder leftPane;
    public PaneHolder rightPane;
    public TextBuffer icon;
    public Record record;
    public Animation animation;
    /**
     * The value 13 means no state change is waiting. Kind 4 tick hands any other value to
     * applyState once, stores 13 again and ends that frame without ticking dialogs, events or the
     * clock. The constructor and runState for kinds 4 and 14 start it at 13, and tick sets 1 when
     * it opens a needs-dialog.
     */
    public byte pendingState;
    public Session session;
    /**
     * Action that runState gives layout button 9 of a kind 9 screen, cast to short; only the
     * four-int constructor sets it.
     */
    private int secondAction;
    /**
     * Kind 9 layout index of the text that runState lays out into list 6. getMode returns one more
     * than it, so the title entry follows the text entry.
     */
    private int textIndex;
    public ListBox host;
    /**
     * Saves the list selection across a reset for kinds 3, 6, 8, 9 and 11: reset copies
     * host.selection here before dropping host. runState gives it back through selectIndex (kinds
     * 3, 9) or restoreList (kinds 6, 8).
     */
    public int selected;
    /**
     * Kind 13's background sprite. load creates it from a frame bitmap, runState attaches it under
     * titleLabel and parents the scrolling caption to it, and reset detaches it and sets it to
     * null.
     */
    private Sprite form;
    public Label choiceList;
    Container titleLabel;
    private SoftKey softKeyLeft;
    private SoftKey softKeyRight;
    public Button cursor;
    private Label menuList;
    private Container infoLabel;
    /**
     * Kind 13's scrolling caption chain, made in the constructor: infoLabel hangs on form, popup
     * on infoLabel, and menuList on popup. menuList carries the text that scrolls inside the
     * clipped infoLabel.
     */
    private ListBox popup;
    public Navigator navigator;
    public ResourceFrame auxFrame;
    /**
     * Soft-key commands copied from primaryFile and secondaryFile by takeInit. Kinds 8 and 13 set
     * exitCommand's state or index from the focused entry, and kind 3 gives cancelCommand index
     * -72 with its state set to false.
     */
    public SaveFile exitCommand;
    public SaveFile cancelCommand;
    /**
     * Kind 4 dialogs: pendingDialog is the needs-dialog that tick opens, activeDialog the intro
     * that runState opens at most once while it is set, and hintDialog the prompt whose keys
     * handleKey checks first.
     */
    public Dialog pendingDialog;
    public Dialog activeDialog;
    public Dialog hintDialog;
    /**
     * Only read by kind 9 runState here, which resets the scroll of list 6 a second time when it
     * is set.
     */
    public ProgressBar progressBar;
    // The screen's fields as the base screen set-up (ActionProcessor.initNode, reached from every
    // init call below) writes them: count is the resource id, offset the screen id, primaryFile
    // and secondaryFile the two soft-key commands, scrollX/scrollY the list scroll (0). takeInit
    // copies them to the names this class reads, right after the init call.
    public int count;
    public int offset;
    public int scrollX;
    public int scrollY;
    public SaveFile primaryFile;
    public SaveFile secondaryFile;
    // The start of the splash countdown (initTimerCycle, 3000 ms); takeInit starts countdown from it.
    public int timeout;
    // The kind under the name CityFileWriter's default event handling switches on (set with kind,
    // which does not change after construction).
    public short mode;
    // The dialog list under the names ActionProcessor reads it by (tasks in the key handling,
    // pendingActions in the tap handling): the same list object, made once in the kind 4 constructor.
    public TaskList tasks;
    public TaskList pendingActions;
    // The last card or panel control that joined the screen (register / onAttach).
    public ScreenControl control;

    {
        // Every screen is shown through a panel of its own, which knows the screen it shows.
        panel = new Panel();
        panel.owner = this;
    }

    public GameScreen(int style, int resourceId, int kind, byte variant) {
        this.kind = (short) kind;
        switch (kind) {
            case 0:
                CityFileWriter.initScreen(14, 688149, this);
                takeInit();
                return;
            case 3:
                CityFileWriter.initCollector(8, 884763, this);
                takeInit();
                return;
            case 4:
                ActionProcessor.initScreen(39, 819225, this);
                takeInit();
                pendingState = 13;
                // Pane holders 3 and 4 become leftPane (tab and item buttons, key 1) and rightPane
                // (row and column menu, key 2). Both keep a reference to this screen.
                leftPane = new PaneHolder(this, 3);
                rightPane = new PaneHolder(this, 4);
                controller = new Controller(this);
                // actions, tasks and pendingActions are one object read under three names. If one
                // of them is replaced alone, tick and ActionProcessor would see different lists.
                actions = new DialogList();
                tasks = actions;
                pendingActions = actions;
                countdown = -1;
                firstAction = -1;
                // Sets bit 2 of flags, so accepts(2) answers true for this screen: 1 << 2 == 4.
                // takeInit has already run, so this bit has no effect on its session check of bit
                // 1.
                flags |= 4;
                canvas = new MapCanvas(this);
                // The navigator shares the canvas HUD, so it is made after the canvas.
                navigator = new Navigator(canvas);
                // the map's select button: the right soft key selects the region under the map
                // cursor while it is armed (ActionProcessor.processKeyEvent)
                cursor = new Button();
                return;
            case 6:
                CityFileWriter.initCollector(13, 622611, this);
                takeInit();
                return;
            case 7:
                CityFileWriter.initScreen(style, resourceId, this);
                takeInit();
                return;
            case 8:
                CityFileWriter.initCollector(17, 720918, this);
                takeInit();
                return;
            case 9:
            case 11:
                CityFileWriter.initCollector(style, resourceId, this);
                takeInit();
                return;
            case 10:
                CityFileWriter.initScreen(style, resourceId, this);
                takeInit();
                return;
            case 13:
                CityFileWriter.initScreen(16, 917532, this);
                takeInit();
                // The kind 13 caption parts exist from construction. load and runState wire them
                // up, and reset only detaches them, so they are reused if the screen is loaded
                // again.
                menuList = new Label();
                popup = new ListBox(5);
                infoLabel = new Container();
                return;
            case 14:
                ActionProcessor.initScreen(style, resourceId, this);
                takeInit();
                pendingState = 13;
                return;
            // Kinds 1, 2, 5 and 12 have no case here and take this ActionProcessor.initScreen
            // path. The three-int constructor is the one that uses initTimerCycle for them.
            default:
                ActionProcessor.initScreen(style, resourceId, this);
                takeInit();
                return;
        }
    }

    /**
     * Fills the screen's widgets for its kind once its layout is loaded. The list kinds start with
     * prepare and then reset host's scroll, and the timed and choice kinds start with startChoice.
     * host, view and the kind 4 canvas parts come from load and enter, so runState dereferences
     * whatever those left in place.
     */
    public void runState() {
        switch (this.kind) {
            case 1:
                CityFileWriter.startChoice(this);
                return;
            case 2:
                CityFileWriter.startChoice(this);
                if (countdown > 0) {
                    CityFileWriter.showPanel(this.panel, CityFileWriter.gameState.currentScreen.layer);
                }
                return;
            case 3:
                {
                    CityFileWriter.prepare(this);
                    CityFileWriter.resetScroll((Widget) this.host);
                    // The selection saved by reset is put back after the scroll reset. Doing it in
                    // the other order would let the scroll reset move the list away from it again.
                    CityFileWriter.selectIndex(this.host, selected);
                    ScriptContext view = this.view;
                    CityFileWriter.setSessionText(null, session);
                    CityFileWriter.layoutText((ListBox) CityFileWriter.nextOrIndexed(14, view), (TextBuffer) CityFileWriter.nextOrIndexed(12, view));
                    // Layout text 11 becomes the cancel command's label before its index (-72) and
                    // state (false) are set.
                    CityFileWriter.setCommandLabel((TextBuffer) CityFileWriter.nextOrIndexed(11, this.view), cancelCommand);
                    CityFileWriter.setIndex(-72, cancelCommand);
                    CityFileWriter.setCommandState(false, cancelCommand);
                    return;
                }
            case 4:
                {
                    CityFileWriter.startChoice(this);
                    Navigator navigator = this.navigator;
                    World world = CityFileWriter.world();
                    // Binds the navigator to the world clock's ticker pool. tick later calls
                    // tick(step) on every item of that pool while the clock runs at a nonzero
                    // speed.
                    CityFileWriter.bindPool(navigator.pool, world.clock.tickers);
                    MapCanvas canvas = this.canvas;
                    GameState state = ((ListBox) CityFileWriter.gameState.currentScreen).data.state;
                    CityFileWriter.layoutCanvas(canvas);
                    // The canvas hangs on the panel's content container when the panel has one;
                    // otherwise it hangs on the panel itself.
                    canvas.attach(this.panel.content != null ? this.panel.content : (Container) this.panel);
                    ActionProcessor.invalidate(canvas);
                    CityFileWriter.resetPane(leftPane.pane);
                    CityFileWriter.resetPane((Pane) this.rightPane.scrollPane);
                    Controller controller = this.controller;
                    boolean easyMode = CityFileWriter.getActiveProfile().difficulty() == 0;
                    // Channels are only created where the entry is still null, so running runState
                    // again keeps the existing channel objects. Each new channel wraps the info
                    // slot with the same index, 0 to 10.
                    for (int i = 0; i < 11; i++) {
                        if (controller.channels[i] == null) {
                            controller.channels[i] = new Channel(controller.info.slots[i]);
                        }
                    }
                    Pool pool = CityFileWriter.world().clock.tickers;
                    CityFileWriter.bindPool(controller.poolHandle, pool);
                    // Together with the next two loops, this clears controller slots 0 to 12 (13
                    // entries) to -1, in the order 5–8, 0–4, 9–12.
                    for (int i = 5; i <= 8; i++) {
                        controller.slots[i] = -1;
                    }
                    for (int i = 0; i <= 4; i++) {
                        controller.slots[i] = -1;
                    }
                    for (int i = 9; i <= 12; i++) {
                        controller.slots[i] = -1;
                    }
                    InfoPanel info = controller.info;
                    info.hover = -1;
                    // enter creates the overlay and load gives it its sprite, while reset sets it
                    // back to null. After a reset this block is skipped until enter and load run
                    // again. The overlay and its sprite are both sized 240 x 158 and placed at 0,
                    // 0 in layout group 190.
                    if (info.overlay != null) {
                        Container group = (Container) CityFileWriter.nextOrIndexed(190, info.frame.context);
                        Overlay overlay = info.overlay;
                        overlay.sprite.attach(overlay);
                        ActionProcessor.setSize((short) 240, (short) 158, overlay);
                        ActionProcessor.setSize((short) 240, (short) 158, overlay.sprite);
                        info.overlay.attach(group);
                        CityFileWriter.moveTo((short) 0, (short) 0, info.overlay);
                        ActionProcessor.invalidate(info.overlay.shadow);
                        ActionProcessor.invalidate(info.overlay);
                    }
                    Container firstGroup = info.groups[0];
                    // Places three markers 110 x 24 at x 116 in group 0, at y 4, 31 and 58 (27
                    // apart). load must have created info.markers first, since each one is
                    // dereferenced.
                    for (int i = 0; i < 3; i++) {
                        Sprite marker = info.markers[i];
                        marker.attach(firstGroup);
                        int y;
                        if (i == 0) {
                            y = 4;
                        } else if (i == 1) {
                            y = 31;
                        } else {
                            y = 58;
                        }
                        ActionProcessor.setSize((short) 110, (short) 24, marker);
                        CityFileWriter.moveTo((short) 116, (short) y, marker);
                        ActionProcessor.invalidate(marker);
                    }
                    // Slots 0–2 are item slots placed in group 0, and slots 3–10 are slot views.
                    // Views 3–6 go to group 1 and 7–10 to group 2. Item sprites are 28 x 86 at x =
                    // 14 + i * 30, so x is 14, 44 and 74, and get alpha 127.
                    for (int i = 0; i < 11; i++) {
                        int slotType = -1;
                        switch (i) {
                            case 0:
                            case 1:
                            case 2:
                                slotType = 0;
                                break;
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                                slotType = 1;
                                break;
                            default:
                                break;
                        }
                        if (slotType == 1) {
                            SlotView slot = (SlotView) info.slots[i];
                            if (i >= 3 && i < 7) {
                                slot.attach(info.groups[1], i);
                            } else {
                                slot.attach(info.groups[2], i);
                            }
                        } else {
                            ItemSlot item = (ItemSlot) info.slots[i];
                            item.sprite.attach(info.groups[0]);
                            ActionProcessor.setSize((short) 28, (short) 86, item.sprite);
                            CityFileWriter.moveTo((short) (14 + i * 30), (short) 0, item.sprite);
                            ActionProcessor.invalidate(item.sprite);
                            item.setAlpha(127);
                        }
                    }
                    int page;
                    // updateInfo runs here only when the chapter index differs from the stored
                    // page. Because info.page is set to -1 a few lines below, the next runState
                    // sees a change for any chapter index other than -1.
                    if ((page = ((ListBox) CityFileWriter.gameState.currentScreen).data.chapter.index) != info.page) {
                        info.page = page;
                        CityFileWriter.updateInfo(info);
                    }
                    // Draws once with animation off, then turns animation back on before the page
                    // reset and the second update and redraw.
                    info.animate = false;
                    CityFileWriter.redrawInfo(info);
                    info.animate = true;
                    info.page = -1;
                    CityFileWriter.updateInfo(info);
                    CityFileWriter.redrawInfo(info);
                    // The info caption shows only when the active profile's difficulty is 0; the
                    // badge shows when lookup of entry 0 in the map data returns anything but -1.
                    ActionProcessor.setVisible(easyMode, info.caption);
                    ImageView badge = info.badge;
                    boolean found = CityFileWriter.lookup((byte) 0, CityFileWriter.mapData()) != -1;
                    ActionProcessor.setVisible(found, badge);
                    CityFileWriter.updateInfo(info);
                    CityFileWriter.setControllerActive(true, controller);
                    CityFileWriter.redrawInfo(controller.info);
                    CityFileWriter.refreshSlots(controller.slotView);
                    controller.update();
                    state.dirty = true;
                    // Pending help wins over a pending hint: openSecondary runs only when
                    // helpPending is false.
                    if (state.selection.helpPending) {
                        CityFileWriter.openPrimary(this);
                    } else if (state.selection.hintPending) {
                        CityFileWriter.openSecondary(this);
                    }
                    countdown = -1;
                    firstAction = -1;
                    CityFileWriter.refreshScreen(this);
                    CityFileWriter.refreshMap(true, true, false, this);
                    // The intro dialog opens only when the layer mode is not 8 and no intro is
                    // held yet. Because activeDialog is kept, re-entering runState does not stack
                    // a second intro.
                    boolean showIntro = CityFileWriter.layerMode(CityFileWriter.layers()) != 8;
                    if (showIntro && activeDialog == null) {
                        activeDialog = new Dialog(this, 4, (byte) 0);
                        CityFileWriter.showDialog(activeDialog, this);
                    }
                    World current = CityFileWriter.world();
                    // A world whose tutorial is not done and whose stage type is 9 has its event
                    // step set to 4 before the screen commits.
                    if (!state.tutorialDone && current.events.stage.getType() == 9) {
                        current.events.step = 4;
                    }
                    CityFileWriter.commit(this);
                    return;
                }
            case 5:
                CityFileWriter.startChoice(this);
                if (countdown > 0) {
                    CityFileWriter.showPanel(this.panel, CityFileWriter.gameState.currentScreen.layer);
                }
                // Kind 5 also applies preference 0 from the root data's prefs after the panel is
                // shown.
                CityFileWriter.applyPreference(0, ((ListBox) CityFileWriter.gameState.currentScreen).data.prefs);
                return;
            case 6:
                {
                    CityFileWriter.prepare(this);
                    CityFileWriter.resetScroll((Widget) this.host);
                    // When rules.mode is 0, the host entry indexOf finds for -27 is removed.
                    // Layout button 5 gets action -80 when registered or -81 when locked; with
                    // neither, host entry 0 is removed instead.
                    boolean restricted = ((ListBox) CityFileWriter.gameState.currentScreen).data.rules.mode != 0;
                    int index;
                    if (!restricted && (index = CityFileWriter.indexOf(this.host, -27)) >= 0) {
                        ActionProcessor.removeAt(this.host, index);
                    }
                    Button button = (Button) CityFileWriter.nextOrIndexed(5, this.view);
                    if (CityFileWriter.isRegistered()) {
                        button.action = -80;
                    } else if (CityFileWriter.isLocked()) {
                        button.action = -81;
                    } else {
                        ActionProcessor.removeAt(this.host, 0);
                    }
                    // Restores the saved selection after the entries are removed, so an index
                    // saved before removal may now point one or two entries further along.
                    CityFileWriter.restoreList(this.host, 6, selected, 3);
                    CityFileWriter.setSessionVisible(false, session);
                    return;
                }
            case 7:
                CityFileWriter.prepare(this);
                return;
            case 8:
                {
                    CityFileWriter.prepare(this);
                    CityFileWriter.resetScroll((Widget) this.host);
                    GameScreen parent;
                    int index;
                    // The entry indexOf finds for -45 is removed only when the screen has a parent
                    // whose screenId is not 13. Without a parent it stays.
                    if ((parent = this.parent) != null && parent.screenId != 13 && (index = CityFileWriter.indexOf(this.host, -45)) >= 0) {
                        ActionProcessor.removeAt(this.host, index);
                    }
                    Settings settings = CityFileWriter.settings();
                    ListBox soundList = (ListBox) CityFileWriter.nextOrIndexed(6, this.view);
                    // Sound list entry 1 is selected when sound is on and 0 when off; list 7 takes
                    // settings.viewMode directly, so the view mode must stay within that list's
                    // range.
                    CityFileWriter.selectIndex(soundList, CityFileWriter.isSoundOn() ? 1 : 0);
                    CityFileWriter.selectIndex((ListBox) CityFileWriter.nextOrIndexed(7, this.view), settings.viewMode);
                    CityFileWriter.restoreList(this.host, 8, selected, 1);
                    return;
                }
            case 9:
                {
                    CityFileWriter.prepare(this);
                    CityFileWriter.resetScroll((Widget) this.host);
                    ScriptContext view = this.view;
                    Button first = (Button) CityFileWriter.nextOrIndexed(8, view);
                    Button second = (Button) CityFileWriter.nextOrIndexed(9, view);
                    // The int actions are cast to short, so values outside -32768..32767 wrap.
                    first.action = (short) firstAction;
                    second.action = (short) secondAction;
                    CityFileWriter.selectIndex(this.host, selected);
                    CityFileWriter.nextOrIndexed(7, view);
                    CityFileWriter.nextOrIndexed(6, view);
                    Button third = (Button) CityFileWriter.nextOrIndexed(2, view);
                    int id;
                    // Screens 29 and 31 give layout button 2 action -84, the code that
                    // handleAction forwards to handleKey.
                    if ((id = this.screenId) == 29 || id == 31) {
                        third.action = -84;
                    }
                    // The text comes from layout entry textIndex and is laid out into list 6, with
                    // the session text cleared first.
                    TextBuffer text = (TextBuffer) CityFileWriter.nextOrIndexed(this.textIndex, view);
                    ListBox list = (ListBox) CityFileWriter.nextOrIndexed(6, view);
                    if (progressBar != null) {
                        CityFileWriter.resetScroll((Widget) list);
                    }
                    CityFileWriter.setSessionText(null, session);
                    CityFileWriter.layoutText(list, text);
                    return;
                }
            case 10:
                CityFileWriter.startInfo(this);
                return;
            case 11:
                CityFileWriter.prepare(this);
                CityFileWriter.resetScroll((Widget) this.host);
                return;
            case 12:
                CityFileWriter.startChoice(this);
                if (countdown > 0) {
                    CityFileWriter.showPanel(this.panel, CityFileWriter.gameState.currentScreen.layer);
                }
                return;
            case 13:
                {
                    CityFileWriter.prepare(this);
                    // Form is 154 x 28 at 31, 56 under titleLabel. Both soft keys start hidden;
                    // handleEvent shows them again once an entry is chosen.
                    this.form.attach(titleLabel);
                    ActionProcessor.setSize((short) 154, (short) 28, this.form);
                    CityFileWriter.moveTo((short) 31, (short) 56, this.form);
                    ActionProcessor.setVisible(false, softKeyLeft);
                    ActionProcessor.setVisible(false, softKeyRight);
                    // The frame is released right after graphic is taken from its entry 6, so the
                    // frame is not held past this step.
                    ResourceFrame frame = CityFileWriter.loadFrame(1441836, (short) 11, 0, CityFileWriter.getBufferB());
                    Message graphic = (Message) CityFileWriter.nextOrIndexed(6, frame.context);
                    CityFileWriter.release(frame);
                    TextBuffer text = (TextBuffer) CityFileWriter.nextOrIndexed(11, this.view);
                    Label menuList = this.menuList;
                    ListBox popup = this.popup;
                    Container infoLabel = this.infoLabel;
                    Widget form = this.form;
                    // Builds the caption chain form > infoLabel > popup > menuList before any
                    // sizes are read, since the later sizes use form and menuList.
                    infoLabel.attach(this.form);
                    popup.attach(infoLabel);
                    menuList.attach(popup);
                    menuList.setImage(graphic);
                    menuList.setText(new TextBuffer(text));
                    ActionProcessor.setSize(menuList.textWidths[0], (short) 15, menuList);
                    short width = (short) (form.width - 8);
                    // infoLabel is inset 4 on each side (width = form width − 8) and centred
                    // vertically. If form is 28 high and menuList 15, y is (28 − 15) / 2 = 6.
                    CityFileWriter.moveTo((short) 4, (short) ((form.height - menuList.height) / 2), infoLabel);
                    ActionProcessor.setSize(width, menuList.height, (Widget) infoLabel);
                    infoLabel.clip = true;
                    // With infoLabel clipping, the scroll menu moves menuList inside it, and
                    // startScroll begins the motion.
                    CityFileWriter.initScrollMenu(menuList, infoLabel, 40, 0, 1000, popup);
                    CityFileWriter.startScroll(popup);
                    ListBox host = this.host;
                    // The host list hangs on titleLabel at y 54 with entry 0 selected, so
                    // handleEvent's first press refers to entry 0.
                    host.attach(titleLabel);
                    CityFileWriter.selectIndex(host, 0);
                    CityFileWriter.moveTo((short) 0, (short) 54, host);
                    return;
                }
            case 14:
                CityFileWriter.startChoice(this);
                return;
            default:
                {
                    // Shows the version text and flags a mismatch with the installed MIDlet version.
                    CityFileWriter.startInfo(this);
                    // text is built as layout text 7, then the version string, then layout text 8,
                    // and host lays out the result.
                    TextBuffer text = new TextBuffer('\0');
                    ScriptContext layout = frame.context;
                    CityFileWriter.append((TextBuffer) CityFileWriter.nextOrIndexed(7, layout), text);
                    TextBuffer dot = new TextBuffer(CityFileWriter.text("."));
                    TextBuffer version = new TextBuffer((byte) 1);
                    CityFileWriter.append(dot, version);
                    CityFileWriter.append(new TextBuffer((byte) 19), version);
                    CityFileWriter.append(dot, version);
                    CityFileWriter.append(new TextBuffer(), version);
                    TextBuffer versionText = new TextBuffer(version);
                    // The built version is compared with the MIDlet-Version application property
                    // read at run time.
                    if (!CityFileWriter.equalsText(versionText, new TextBuffer(CityFileWriter.readAppProperty(CityFileWriter.text("MIDlet-Version"))))) {
                        CityFileWriter.append(CityFileWriter.text("-Error"), versionText);
                    }
                    // A copy of versionText is appended, so any "-Error" suffix added above is
                    // part of the shown text.
                    CityFileWriter.append(new TextBuffer(versionText), text);
                    CityFileWriter.append((TextBuffer) CityFileWriter.nextOrIndexed(8, layout), text);
                    CityFileWriter.layoutText(this.host, text);
                    return;
                }
        }
    }

    /**
     * Returns true when the event was consumed. Most kinds try their own handling first and fall
     * back to handleDefault; kind 4 and the kinds without a case go to handleScreenEvent instead.
     */
    public boolean handleEvent(Block source, int type, int value) {
        switch (this.kind) {
            case 0:
            case 10:
                // A press (type -125, value 1) on host's up or down arrow scrolls the list by one
                // step. The event still goes on to handleDefault, and that call's result is
                // returned.
                if (type == -125 && value == 1) {
                    if (source == this.host.upArrow) {
                        CityFileWriter.scroll(this.host, false);
                    } else if (source == this.host.downArrow) {
                        CityFileWriter.scroll(this.host, true);
                    }
                }
                return CityFileWriter.handleDefault(source, type, value, this);
            case 3:
                // List 14 of the layout sees the event first; handleDefault runs only when the
                // list returns false, through the short-circuit.
                return ((ListBox) CityFileWriter.nextOrIndexed(14, view)).handle(source, type, value)
                        || CityFileWriter.handleDefault(source, type, value, this);
            case 4:
                return CityFileWriter.handleScreenEvent(source, type, value, this);
            case 6:
            case 7:
            case 11:
                return CityFileWriter.handleDefault(source, type, value, this);
            case 8:
                {
                    // handleDefault always runs first here. The branches below can replace its
                    // result only when they call handleKey.
                    boolean handled = CityFileWriter.handleDefault(source, type, value, this);
                    // A type -127 event from a button with role -4 sets the exit command state
                    // from value == 1, the same role rule that exit applies to the selected entry.
                    if (type == -127 && source instanceof Button) {
                        if (((Container) (Button) source).role == -4) {
                            CityFileWriter.setCommandState(value == 1, exitCommand);
                        }
                    } else {
                        ListBox list;
                        Button item;
                        byte role;
                        // For type -105 with value 1, source is treated as a list and its selected
                        // item's action goes to handleKey, unless that item's role is -4 or -3.
                        if (type == -105 && value == 1
                                && (role = ((Container) (item = CityFileWriter.itemAt((list = (ListBox) source).selection, list))).role) != -4
                                && role != -3) {
                            handled = handleKey(item.action);
                        }
                    }
                    return handled;
                }
            case 9:
                return ((ListBox) CityFileWriter.nextOrIndexed(6, view)).handle(source, type, value)
                        || CityFileWriter.handleDefault(source, type, value, this);
            case 13:
                {
                    boolean handled = false;
                    if (type == -127) {
                        Button button = (Button) source;
                        boolean matched = false;
                        // Acts only when value is 1 and the button is the host's selected entry.
                        // Any other -127 event leaves handled false and falls through to
                        // handleDefault.
                        if (value == 1) {
                            int selection = this.host.selection;
                            if (button == CityFileWriter.itemAt(selection, this.host)) {
                                GameState current = CityFileWriter.state();
                                // Both chapter and page take the selection index. runState kind 4
                                // compares the chapter index with info.page to decide whether to
                                // update the info panel.
                                current.chapter = selection;
                                current.page = selection;
                                ResourceFrame frame = CityFileWriter.loadFrame(1277991, (short) 11, 0, CityFileWriter.getBufferB());
                                ScriptContext layout = frame.context;
                                // The name sits at layout entry 44 + selection and the description
                                // at 48 + 2 * selection. Selection 2, for example, reads entries
                                // 46 and 52. The frame is released after both are read.
                                TextBuffer name = (TextBuffer) CityFileWriter.nextOrIndexed(44 + (byte) selection, layout);
                                choiceList.setText(name);
                                TextBuffer description = (TextBuffer) CityFileWriter.nextOrIndexed(48 + (selection << 1), layout);
                                ((Label) CityFileWriter.nextOrIndexed(7, view)).setText(description);
                                CityFileWriter.release(frame);
                                // The counter text is built from selection + 1, "/" and 3, in that
                                // order, and a copy goes to label 10.
                                TextBuffer counter = new TextBuffer(selection + 1);
                                CityFileWriter.append(CityFileWriter.text("/"), counter);
                                CityFileWriter.append(new TextBuffer(3), counter);
                                ((Label) CityFileWriter.nextOrIndexed(10, view)).setText(new TextBuffer(counter));
                                Label menuList = this.menuList;
                                ListBox popup = this.popup;
                                // menuList takes view entry selection + 11, is resized to its
                                // first text width and moved to 0, 0, and popup's offset goes back
                                // to 0. This restarts the caption from the left.
                                menuList.setText(new TextBuffer((TextBuffer) CityFileWriter.nextOrIndexed(selection + 11, view)));
                                ActionProcessor.setSize(menuList.textWidths[0], menuList.height, menuList);
                                CityFileWriter.moveTo((short) 0, (short) 0, menuList);
                                popup.offset = 0;
                                CityFileWriter.hidePanel(popup, CityFileWriter.gameState.currentScreen.layer);
                                // The scroll start is the label width less half the text width.
                                // With a 146-wide label and 100-wide text it is 146 − 50 = 96.
                                popup.scrollX = (short) (((Widget) infoLabel).width - menuList.textWidths[0] / 2);
                                CityFileWriter.layoutItems(popup);
                                // When layoutItems reports that the popup does not fit, the text is
                                // centred in the label width and not scrolled. Otherwise scrolling
                                // starts again.
                                if (!popup.fits) {
                                    CityFileWriter.moveTo((short) ((((Widget) infoLabel).width - menuList.width) / 2), menuList.y, menuList);
                                } else {
                                    CityFileWriter.startScroll(popup);
                                }
                                Progress progress = ((ListBox) CityFileWriter.gameState.currentScreen).data.progress;
                                ActionProcessor.setVisible(false, softKeyLeft);
                                ActionProcessor.setVisible(false, softKeyRight);
                                // The right soft key shows for unlocked entries, and the left one
                                // only when registered and the entry is the current one; both are
                                // hidden first so each press starts from nothing.
                                if (progress.unlocked[selection]) {
                                    ActionProcessor.setVisible(true, softKeyRight);
                                }
                                if (CityFileWriter.isRegistered() && progress.current == selection) {
                                    ActionProcessor.setVisible(true, softKeyLeft);
                                }
                                // Only while the host list holds focus do the item and cursor get
                                // action 22. That is the code handleKey kind 13 turns into a
                                // message, and the title frame and exit index follow the same
                                // selection.
                                if (CityFileWriter.contains(CityFileWriter.gameState.currentScreen.focused, this.host)) {
                                    Button item = CityFileWriter.itemAt(selection, this.host);
                                    item.action = 22;
                                    cursor.action = 22;
                                    CityFileWriter.setFrame(selection, title);
                                    CityFileWriter.setIndex(item.action, this.exitCommand);
                                }
                                matched = true;
                            }
                        }
                        handled = matched;
                    }
                    return handled || CityFileWriter.handleDefault(source, type, value, this);
                }
            default:
                return CityFileWriter.handleScreenEvent(source, type, value, this);
        }
    }

    public final void tick(int frameState, int dtMs) {
        short kind;
        // Kinds 12, 2 and 5 count down; kind 4 runs the game frame; every other kind returns at
        // once.
        if ((kind = this.kind) != 4) {
            if (kind != 12 && kind != 2 && kind != 5) {
                if (kind != 14) {
                    return;
                }
                return;
            }
            // dtMs is subtracted each frame. With countdown 3000 and 50 ms frames, the 60th frame
            // reaches 0, hides the panel and sends -87.
            countdown -= dtMs;
            if (countdown <= 0) {
                CityFileWriter.hidePanel(this.panel, CityFileWriter.gameState.currentScreen.layer);
                handleKey(-87);
            }
            return;
        }
        // A waiting state is applied and takes the whole frame: dialogs, events, clock and marker
        // skip it.
        if (pendingState != 13) {
            CityFileWriter.applyState(pendingState, this);
            pendingState = 13;
            return;
        }
        DialogList actions = this.actions;
        boolean consumed = false;
        // A kind 0 entry stops the loop when tickDialog returns true. A kind 4 entry never stops
        // it, and any other kind stops it after one tick. Entries after the stopping one do not
        // tick that frame.
        for (int i = 0; i < actions.count; i++) {
            Dialog entry = actions.items[i];
            short type = entry.kind;
            boolean terminate;
            if (type != 0) {
                if (type != 4) {
                    CityFileWriter.tickDialog(frameState, dtMs, entry);
                    terminate = true;
                } else {
                    CityFileWriter.tickDialog(frameState, dtMs, entry);
                    terminate = false;
                }
            } else {
                terminate = CityFileWriter.tickDialog(frameState, dtMs, entry);
            }
            if (terminate) {
                consumed = true;
                break;
            }
        }
        // Once a dialog has taken the frame, everything below is skipped: events, clock, marker,
        // pause banner and pane ticks.
        if (!consumed) {
            World world;
            // With the event queue idle, one branch runs. While playing, the controller is made
            // active and the map refreshed. When a dialog is needed, one opens and pendingState 1
            // waits for the next frame. When there is a prompt, a hint opens. Otherwise the layer
            // mode steers the marker.
            if (!CityFileWriter.isBusy((world = CityFileWriter.world()).events)) {
                if (CityFileWriter.isPlaying(world.events)) {
                    CityFileWriter.setControllerActive(true, this.controller);
                }
                if (CityFileWriter.isPlaying(world.events)) {
                    CityFileWriter.refreshMap(false, true, true, this);
                } else if (CityFileWriter.needsDialog(world)) {
                    Dialog dialog = null;
                    pendingState = 1;
                    // Stage types 1, 8–11, 14, 15, 20 and 21 open dialog kind 5, types 2–7 open
                    // kind 3, and type 12 opens kind 2.
                    switch (CityFileWriter.world().events.stage.getType()) {
                        case 1:
                            dialog = new Dialog(this, 5, (byte) 0);
                            break;
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            dialog = new Dialog(this, 3, (byte) 0);
                            break;
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 14:
                        case 15:
                            dialog = new Dialog(this, 5, (byte) 0);
                            break;
                        case 12:
                            dialog = new Dialog(this, 2, (byte) 0);
                            break;
                        case 20:
                        case 21:
                            dialog = new Dialog(this, 5, (byte) 0);
                            break;
                        default:
                            break;
                    }
                    pendingDialog = dialog;
                    CityFileWriter.showDialog(pendingDialog, this);
                } else if (CityFileWriter.hasPrompt(world)) {
                    byte stageType = world.events.stage.getType();
                    int prompt;
                    // Stage type 17 gives prompt 0, 18 gives 1, 19 gives 2, and any other type
                    // gives 3.
                    if (stageType == 18) {
                        prompt = 1;
                    } else if (stageType == 17) {
                        prompt = 0;
                    } else if (stageType == 19) {
                        prompt = 2;
                    } else {
                        prompt = 3;
                    }
                    hintDialog = new Dialog(this, prompt);
                    CityFileWriter.showDialog(hintDialog, this);
                } else {
                    byte layerMode = CityFileWriter.layers().mode;
                    if (!CityFileWriter.isPaused(world.pause)) {
                        // Outside modes 9, 4 and 8, the mode is stored as 8 and the old mode is
                        // handed to setLayerMode. Modes 9 and 4 steer the marker toward the spawn
                        // location unless the banner is active.
                        if (layerMode != 9 && layerMode != 4) {
                            if (layerMode != 8) {
                                CityFileWriter.layers().mode = 8;
                                CityFileWriter.setLayerMode(layerMode, this);
                            }
                        } else {
                            boolean bannerActive = this.canvas.banner.mode != 0;
                            if (!bannerActive) {
                                ((ListBox) CityFileWriter.gameState.currentScreen).data.state.scene.marker.state = 5;
                                MapData mapData;
                                MapObject object;
                                MapObject destination;
                                // A spawn[0] of -1 means no spawn. Otherwise the object at
                                // spawn[0], spawn[1] counts only when isLocation is true.
                                if ((mapData = CityFileWriter.mapData()).spawn[0] != -1
                                        && (object = CityFileWriter.objectAt(mapData.spawn[0], mapData.spawn[1], mapData)) != null
                                        && object.isLocation()) {
                                    destination = (Location) object;
                                } else {
                                    destination = null;
                                }
                                if (destination != null) {
                                    MapMarker player = CityFileWriter.playerMarker();
                                    int x = player.getX();
                                    int y = player.getY();
                                    short targetX = destination.x;
                                    short targetY = destination.y;
                                    // Already at the destination, the mode becomes 8 and layer
                                    // mode 4 is applied. Otherwise the banner starts at the
                                    // player, the goal marker gets the target, and mode 4 keeps
                                    // steering on later frames.
                                    if (x == targetX && y == targetY) {
                                        CityFileWriter.layers().mode = 8;
                                        CityFileWriter.setLayerMode((byte) 4, this);
                                    } else {
                                        boolean playing = CityFileWriter.isPlaying(CityFileWriter.world().events);
                                        MapMarker start = CityFileWriter.playerMarker();
                                        CityFileWriter.moveBanner(start.getX(), start.getY(), true, false, playing, this.canvas.banner);
                                        MapMarker goal = ((ListBox) CityFileWriter.gameState.currentScreen).data.state.scene.marker;
                                        goal.targetX = targetX;
                                        goal.targetY = targetY;
                                        CityFileWriter.commitMarker(goal);
                                        CityFileWriter.refreshMap(false, true, playing, this);
                                        CityFileWriter.layers().mode = 4;
                                    }
                                } else {
                                    CityFileWriter.layers().mode = 8;
                                }
                            }
                        }
                    }
                }
                CityFileWriter.commit(this);
            }
            // From here the frame runs whether or not the event queue was idle, as long as no
            // dialog took it.
            GameState state = ((ListBox) CityFileWriter.gameState.currentScreen).data.state;
            boolean idle = state.mode == 0;
            // A close asked for by key 3 waits until the game state mode is 0. Then every upper
            // and lower slot is detached and cleared, bar 2 is detached and disposed, and the pane
            // is rebuilt and reset before the flag drops.
            if (idle && rightPane.scrollPane.closing) {
                ScrollPane pane = rightPane.scrollPane;
                SlotModel slots = pane.slots;
                for (int i = 0; i < slots.upperCount; i++) {
                    if (slots.upperSlots[i] != null) {
                        slots.upperSlots[i].attach((Container) null);
                        slots.upperSlots[i] = null;
                    }
                }
                for (int i = 0; i < slots.lowerCount; i++) {
                    if (slots.lowerSlots[i] != null) {
                        slots.lowerSlots[i].attach((Container) null);
                        slots.lowerSlots[i] = null;
                    }
                }
                ProgressBar bar;
                if ((bar = slots.bars[2]) != null) {
                    bar.attach((Container) null);
                    CityFileWriter.dispose(bar);
                }
                CityFileWriter.rebuild(pane);
                CityFileWriter.resetPane((Pane) pane);
                pane.closing = false;
            }
            // While a dialog is needed, the marker stays frozen even on frames where it was not
            // opened.
            if (CityFileWriter.needsDialog(CityFileWriter.world())) {
                state.scene.marker.state = 5;
            }
            World stateWorld = state.world;
            // The clock advances while paused but does nothing else. Unpaused at speed 0 it does
            // not advance. Otherwise tickers and elapsed move by dtMs * speed each frame.
            if (CityFileWriter.isActive(stateWorld)) {
                GameClock clock = stateWorld.clock;
                if (CityFileWriter.isPaused(CityFileWriter.world().pause)) {
                    CityFileWriter.advance(dtMs, clock);
                } else if (clock.speed != 0) {
                    CityFileWriter.advance(dtMs, clock);
                    int step = dtMs * clock.speed;
                    // When a round ends, flashing is set; the next frame only re-asserts the flash
                    // and clears flashing without ticking. The frame after that resets the clock,
                    // turns the flash off, and ticks again.
                    if (clock.flashing) {
                        CityFileWriter.setFlashing(true, CityFileWriter.flashTarget());
                        clock.flashing = false;
                    } else {
                        if (clock.wrapped) {
                            CityFileWriter.resetClock(clock);
                            clock.wrapped = false;
                            CityFileWriter.setFlashing(false, CityFileWriter.flashTarget());
                        }
                        for (int i = 0; i < clock.tickers.count; i++) {
                            ((Ticker) CityFileWriter.itemAt(i, clock.tickers)).tick(step);
                        }
                        // Every 2000 of scaled time is one tick and every 10 ticks one round. At
                        // speed 2 with 40 ms frames, step is 80, a tick takes 25 frames and a
                        // round 250. At most one tick counts per frame; any surplus stays in
                        // elapsed for later frames.
                        clock.elapsed += step;
                        if (clock.elapsed >= 2000) {
                            clock.elapsed -= 2000;
                            clock.ticks++;
                            if (clock.ticks == 10) {
                                clock.rounds++;
                                clock.ticks = 0;
                                clock.wrapped = true;
                                CityFileWriter.setFlashing(true, CityFileWriter.flashTarget());
                                clock.flashing = true;
                            }
                            CityFileWriter.saveClock(clock);
                        }
                    }
                }
            }
            // Once set, the warning latches: it is only computed while false, from lookup of entry
            // 0 in the statistics reaching 3000.
            if (!stateWorld.warned) {
                stateWorld.warned = CityFileWriter.lookup((byte) 0, CityFileWriter.statistics()) >= 3000;
            }
            EventQueue events;
            if (CityFileWriter.isBusy(events = stateWorld.events)) {
                // pending is read and set to -1 before fire, so a value that fire stores is kept
                // for a later frame, not wiped.
                byte pending = events.pending;
                events.pending = -1;
                CityFileWriter.fire(pending, events);
            }
            MapScene scene = state.scene;
            int step = dtMs;
            MapMarker marker;
            boolean moved;
            if ((marker = scene.marker).state == 5) {
                moved = false;
            } else {
                // Large frame gaps are clamped so the marker does not skip ahead.
                if (dtMs > 250) {
                    step = 250;
                }
                marker.timer -= step;
                moved = false;
                // The new delay is added to the overshoot, not set fresh. For example, a timer at
                // -30 with the fast delay becomes 45, so the pace stays even across frames.
                if (marker.timer <= 0) {
                    marker.advance(marker.state);
                    int timer = marker.timer;
                    // Fast markers move every 75 ms, others every 200 ms, so a 50 ms frame needs 2
                    // frames for the first and 4 for the second.
                    marker.timer = timer + (CityFileWriter.isFast(marker) ? 75 : 200);
                    moved = true;
                }
            }
            if (moved) {
                CityFileWriter.refreshMap(false, false, false, this);
            }
            Banner banner = this.canvas.banner;
            World current = CityFileWriter.world();
            GameState liveState = ((ListBox) CityFileWriter.gameState.currentScreen).data.state;
            Pause pause;
            // True only on the first paused frame, because busy turns true a few lines below and
            // stays so while paused.
            boolean justPaused = CityFileWriter.isPaused(pause = current.pause) && !busy;
            if (justPaused) {
                if (CityFileWriter.isPaused(pause)) {
                    HudPanel hud = navigator.hud;
                    ActionProcessor.setVisible(false, hud.badge);
                    ActionProcessor.setVisible(false, hud.titleLabel);
                }
                if (CityFileWriter.isSoundOn()) {
                    // When sound is on, preference 6 is applied. The marker is frozen and the
                    // banner shows for 4000 ms with 5 blinks from offset 0.
                    CityFileWriter.applyPreference(6, ((ListBox) CityFileWriter.gameState.currentScreen).data.prefs);
                }
                liveState.scene.marker.state = 5;
                banner.duration = 4000;
                banner.blinks = 5;
                banner.offset = 0;
                banner.visible = true;
            }
            if (CityFileWriter.isPaused(pause)) {
                busy = true;
            } else if (busy) {
                busy = false;
                HudPanel hud = navigator.hud;
                ActionProcessor.setVisible(true, hud.badge);
                ActionProcessor.setVisible(true, hud.titleLabel);
            }
            // The panes tick only on frames after something set state.dirty, as runState does, and
            // the flag drops after one pass.
            if (state.dirty) {
                leftPane.pane.tick(frameState, dtMs);
                rightPane.scrollPane.tick(frameState, dtMs);
                state.dirty = false;
            }
        }
    }

    /**
     * Returns whether the key was used. Kind 4 passes the key through the hint dialog, then the
     * pane keys, then the play keys. Each stage runs only when the one before did not use the key,
     * and a shared tail follows in every case.
     */
    public boolean handleKey(int keyCode) {
        switch (this.kind) {
            case 3:
                {
                    boolean handled = CityFileWriter.handleSoftKey(keyCode, this);
                    if (keyCode == -60 || keyCode == -61) {
                        handled = CityFileWriter.handleSoftKey(-87, this);
                    }
                    return handled;
                }
            case 4:
                {
                    // code starts as keyCode and changes only for right pane rows 5 and 6, to -21
                    // or -84. The commit check, the focus-move check and defaultKey below all read
                    // code.
                    int code = keyCode;
                    boolean hintHandled;
                    if (this.hintDialog != null) {
                        Dialog hint = this.hintDialog;
                        boolean used = false;
                        switch (keyCode) {
                            case -92:
                                hint.control.select(((Button) ((ListBox) CityFileWriter.gameState.currentScreen).focused).action);
                                used = true;
                                break;
                            // Keys 3, 4 and 5 dismiss the hint without marking the key used, so
                            // they also reach the pane and play key handling below.
                            case 3:
                            case 4:
                            case 5:
                                CityFileWriter.dismiss(false, 3, hint);
                                break;
                            default:
                                break;
                        }
                        hintHandled = used;
                    } else {
                        hintHandled = false;
                    }
                    boolean dialogHandled;
                    if (!hintHandled) {
                        if (pendingDialog != null) {}
                        dialogHandled = false;
                    } else {
                        dialogHandled = true;
                    }
                    boolean paneHandled;
                    if (!dialogHandled) {
                        // The pane keys are tried only while rightPane exists. When it does not,
                        // the key moves on to the play keys.
                        if (rightPane != null) {
                            Pane pane = rightPane.scrollPane;
                            boolean changed = true;
                            switch (keyCode) {
                                // Keys 7 and 8 move the world selector down or up one; select gets
                                // index ± 1 and any bounds are left to it.
                                case 7:
                                    {
                                        Selector selector = CityFileWriter.world().selector;
                                        CityFileWriter.select(selector.index - 1, selector);
                                        break;
                                    }
                                case 8:
                                    {
                                        Selector selector = CityFileWriter.world().selector;
                                        CityFileWriter.select(selector.index + 1, selector);
                                        break;
                                    }
                                case 9:
                                    // Key 9 flips the pause flag unless the game state is locked;
                                    // no other pane key checks the lock.
                                    if (!CityFileWriter.isLockedState(((ListBox) CityFileWriter.gameState.currentScreen).data.state)) {
                                        Pause pause = CityFileWriter.world().pause;
                                        pause.enabled = !pause.enabled;
                                    }
                                    break;
                                case 29:
                                case 30:
                                    {
                                        // Cycles the view mode through 0..2 in either direction.
                                        Settings settings = CityFileWriter.settings();
                                        // Java's % keeps the sign, so the fix-up is needed. From
                                        // mode 0, key 29 gives (0 − 1) % 3 = −1, then 2; from mode
                                        // 2, key 30 gives 3 % 3 = 0. Entering mode 1 restarts the
                                        // settings timer.
                                        int mode = (settings.viewMode + (keyCode == 29 ? -1 : 1)) % 3;
                                        if (mode < 0) {
                                            mode += 3;
                                        }
                                        settings.viewMode = mode;
                                        if (settings.viewMode == 1) {
                                            CityFileWriter.restart(settings.timer);
                                        }
                                        break;
                                    }
                                case 31:
                                    {
                                        // Turning sound off flushes the preferences' player;
                                        // turning it on applies preference 4. soundOn changes in
                                        // both cases before either call.
                                        boolean enable = !CityFileWriter.isSoundOn();
                                        Settings prefs = ((ListBox) CityFileWriter.gameState.currentScreen).data.prefs;
                                        prefs.soundOn = enable;
                                        if (!enable) {
                                            CityFileWriter.flush(prefs.player);
                                        }
                                        if (enable) {
                                            CityFileWriter.applyPreference(4, ((ListBox) CityFileWriter.gameState.currentScreen).data.prefs);
                                        }
                                        break;
                                    }
                                default:
                                    changed = false;
                                    break;
                            }
                            // Any recognised pane key invalidates the right pane's model so its
                            // texts are read again.
                            if (changed) {
                                pane.model.invalidate();
                            }
                            paneHandled = changed;
                        } else {
                            paneHandled = false;
                        }
                    } else {
                        paneHandled = true;
                    }
                    if (!paneHandled) {
                        GameState state = ((ListBox) CityFileWriter.gameState.currentScreen).data.state;
                        World world = CityFileWriter.world();
                        // Key 1 acts on the left pane's selected tab and column, and
                        // setBusy(false) follows whichever tab branch ran.
                        if (keyCode == 1) {
                            int tab = leftPane.pane.selectedTab();
                            int column = CityFileWriter.selectedColumn(leftPane.pane);
                            switch (tab) {
                                case 0:
                                    {
                                        GameState current = ((ListBox) CityFileWriter.gameState.currentScreen).data.state;
                                        MapMarker marker = current.scene.marker;
                                        marker.path = null;
                                        marker.action = 7;
                                        CityFileWriter.activate(marker);
                                        GridSelection selection = current.selection;
                                        // Tab 0 columns lie in rows of three. Column 7, for
                                        // example, becomes row 7 / 3 = 2 and column 7 % 3 = 1.
                                        selection.row = (byte) (column / 3);
                                        selection.column = (byte) (column % 3);
                                        break;
                                    }
                                case 1:
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                    CityFileWriter.openMenuItem(tab, column, this);
                                    break;
                                case 2:
                                    {
                                        GameState current = ((ListBox) CityFileWriter.gameState.currentScreen).data.state;
                                        // Column 0 (or less) of tab 2 is the marker action 6; the
                                        // menu items of this tab start at column 1, hence column −
                                        // 1.
                                        if (column <= 0) {
                                            MapMarker marker = current.scene.marker;
                                            marker.path = null;
                                            marker.action = 6;
                                            CityFileWriter.activate(marker);
                                            break;
                                        }
                                        CityFileWriter.openMenuItem(tab, column - 1, this);
                                        break;
                                    }
                                case 8:
                                    {
                                        MapMarker marker = state.scene.marker;
                                        marker.action = 4;
                                        CityFileWriter.activate(marker);
                                        break;
                                    }
                                default:
                                    break;
                            }
                            CityFileWriter.setBusy(false, this);
                        } else if (keyCode == 2) {
                            byte row = CityFileWriter.selectedRow(rightPane.scrollPane);
                            int column = CityFileWriter.selectedColumn(rightPane.scrollPane);
                            switch (row) {
                                case 0:
                                    // Row 0, column 1 queues event 19; tick passes events.pending
                                    // to fire on a frame when the queue is busy.
                                    if (column == 1) {
                                        world.events.pending = 19;
                                    }
                                    break;
                                case 2:
                                    if (column != 0) {
                                        CityFileWriter.setPaused(true, world.pause);
                                    }
                                    break;
                                case 3:
                                    {
                                        // Row 3's column is the new clock speed, and the HUD mode
                                        // follows it. Column 0 therefore makes tick stop the clock
                                        // while unpaused.
                                        byte speed = (byte) column;
                                        world.clock.speed = speed;
                                        CityFileWriter.setHudMode(speed, navigator.hud);
                                        break;
                                    }
                                // Rows 5 and 6 do not act here; they rewrite code to -21 or -84
                                // for defaultKey at the end.
                                case 5:
                                    code = -21;
                                    break;
                                case 6:
                                    code = -84;
                                    break;
                                default:
                                    break;
                            }
                            CityFileWriter.closeMenu(false, this);
                            CityFileWriter.resume(this);
                        } else if (keyCode == 28) {
                            CityFileWriter.openPause(this);
                            CityFileWriter.resume(this);
                        } else if (keyCode == 25) {
                            CityFileWriter.openMap(this);
                        } else if (keyCode == 4) {
                            CityFileWriter.hidePanel(this.canvas, CityFileWriter.gameState.currentScreen.layer);
                            CityFileWriter.resetCanvas(this.canvas);
                            CityFileWriter.centerCanvas(this.canvas);
                            CityFileWriter.detachChild(true, true, this);
                        } else if (keyCode == 3) {
                            // Key 3 only marks the right pane as closing; tick tears its slots
                            // down once the game state mode is 0.
                            rightPane.scrollPane.closing = true;
                            CityFileWriter.detachChild(true, false, this);
                        } else if (keyCode == 5) {
                            CityFileWriter.exitStage(world.events.stage);
                            CityFileWriter.detachChild(false, false, this);
                        }
                    }
                    // These lines run for every key: the screen refreshes when the canvas needs a
                    // redraw, and commit runs unless code is 4.
                    if (CityFileWriter.needsRedraw(this.canvas)) {
                        CityFileWriter.refreshScreen(this);
                    }
                    if (code != 4) {
                        CityFileWriter.commit(this);
                    }
                    boolean next = code == 34;
                    boolean previous = code == 35;
                    ListBox root;
                    Widget focused;
                    // Codes 34 (next) and 35 (previous) send -120 with direction 5 or 6 to the
                    // focused widget. -121 follows only if focus did not move away during the
                    // first dispatch.
                    if ((next || previous) && (focused = (root = (ListBox) CityFileWriter.gameState.currentScreen).focused) != null) {
                        int direction = next ? 5 : 6;
                        CityFileWriter.dispatchAll(focused, -120, direction, focused);
                        if (root.focused == focused) {
                            CityFileWriter.dispatchAll(focused, -121, direction, focused);
                        }
                    }
                    // defaultKey gets the final code and its result is returned, even when a
                    // branch above already acted on the key.
                    return CityFileWriter.defaultKey(code);
                }
            case 6:
                return CityFileWriter.handleSoftKey(keyCode, this);
            case 8:
                {
                    // Checked before handleSoftKey runs, so key -60 pressed while sound is off
                    // applies preference 1 afterwards.
                    boolean toggleSound = keyCode == -60 && !CityFileWriter.isSoundOn();
                    boolean handled = CityFileWriter.handleSoftKey(keyCode, this);
                    Preferences prefs = ((ListBox) CityFileWriter.gameState.currentScreen).data.prefs;
                    if (toggleSound) {
                        CityFileWriter.applyPreference(1, prefs);
                    }
                    return handled;
                }
            case 9:
            case 11:
                return CityFileWriter.handleSoftKey(keyCode, this);
            case 13:
                {
                    int code = keyCode;
                    boolean handled = false;
                    int selection = this.host.selection;
                    // Key 34 stands for the selected entry's own action, which handleEvent sets to
                    // 22 while the list has focus.
                    if (keyCode == 34) {
                        code = CityFileWriter.itemAt(selection, this.host).action;
                    }
                    if (code == 22) {
                        GameState current = CityFileWriter.state();
                        Settings messages = ((ListBox) CityFileWriter.gameState.currentScreen).data.messages;
                        handled = true;
                        // Registered players get message -80 for the current entry and -24 for
                        // others. Locked play gives -24 and anything else -78; code 22 is marked
                        // handled in every case.
                        if (CityFileWriter.isRegistered()) {
                            // Progress is read from CityFileWriter.state() here, but handleEvent reads it from
                            // the root data.
                            if (current.progress.current == selection) {
                                CityFileWriter.showMessage(-80, messages);
                            } else {
                                CityFileWriter.showMessage(-24, messages);
                            }
                        } else if (CityFileWriter.isLocked()) {
                            CityFileWriter.showMessage(-24, messages);
                        } else {
                            CityFileWriter.showMessage(-78, messages);
                        }
                    }
                    return handled || CityFileWriter.defaultKey(code);
                }
            default:
                return CityFileWriter.defaultKey(keyCode);
        }
    }

    /**
     * Loads or binds the resources a screen needs before load reads entries from them. Kinds 1, 2,
     * 5 and 12 take their frame from resourceId and keep its context as view.
     */
    public void enter() {
        switch (this.kind) {
            case 1:
            case 2:
            case 5:
            case 12:
                frame = CityFileWriter.loadFrame(resourceId, (short) 11, 0, CityFileWriter.getBufferB());
                view = frame.context;
                return;
            case 4:
                {
                    Widget root = (ListBox) CityFileWriter.gameState.currentScreen;
                    CityFileWriter.attachCanvas(this.canvas);
                    MapCanvas canvas = this.canvas;
                    // The root's position and size go through toScreenRect, and the four array
                    // entries go to setBounds in index order.
                    short[] rect = CityFileWriter.toScreenRect(root.x, root.y, root.width, root.height);
                    ActionProcessor.setBounds(rect[0], rect[1], rect[2], rect[3], canvas);
                    ((Panel) this.canvas).owner = this;
                    // The left pane, right pane and info panel each get their own frame of
                    // resource 819225. The models are bound right after, so load can read pane and
                    // info entries from them.
                    Pane main = leftPane.pane;
                    main.frame = CityFileWriter.loadFrame(819225, (short) 11, 0, CityFileWriter.getBufferB());
                    main.model.bind(main.frame);
                    Pane side = rightPane.scrollPane;
                    side.frame = CityFileWriter.loadFrame(819225, (short) 11, 0, CityFileWriter.getBufferB());
                    side.model.bind(side.frame);
                    InfoPanel info = controller.info;
                    info.frame = CityFileWriter.loadFrame(819225, (short) 11, 0, CityFileWriter.getBufferB());
                    // A new overlay is made on every kind 4 enter. load gives it a sprite and
                    // reset drops it, so runState's overlay block depends on this order.
                    info.overlay = new Overlay();
                    for (int i = 0; i < 11; i++) {
                        info.slots[i].prepare();
                    }
                    // the canvas's five frames, loaded as CityFileWriter.initBar (no caller)
                    // loads its PanelBase, whose fields run in the same order and shape: model (26) =
                    // hud, labels (10) = tileSet, labelSet.first/second (9, 12) = the scenery's atlas and
                    // background, iconHandle (25) = overlay (25's child 3 is a Container here too)
                    canvas.hud.frame = CityFileWriter.loadFrame(851994, (short) 11, 0, CityFileWriter.getBufferB());
                    canvas.tileSet.frame = CityFileWriter.loadFrame(327690, (short) 11, 0, CityFileWriter.getBufferB());
                    canvas.scenery.atlas.frame = CityFileWriter.loadFrame(294921, (short) 11, 0, CityFileWriter.getBufferB());
                    canvas.scenery.background.frame = CityFileWriter.loadFrame(393228, (short) 11, 0, CityFileWriter.getBufferB());
                    canvas.overlay.frame = CityFileWriter.loadFrame(819225, (short) 11, 0, CityFileWriter.getBufferB());
                    CityFileWriter.finishEnter(this);
                    return;
                }
            case 6:
                CityFileWriter.enterScreen(this);
                CityFileWriter.restoreState(((ListBox) CityFileWriter.gameState.currentScreen).data.state);
                return;
            case 14:
                CityFileWriter.finishEnter(this);
                return;
            default:
                CityFileWriter.enterScreen(this);
                return;
        }
    }

    /**
     * Takes widgets out of the loaded layouts by index and stores them in fields for runState and
     * the event methods. The list kinds load their layout pair and take host from entry -1 of
     * view.
     */
    public void load() {
        switch (this.kind) {
            case 0:
            case 10:
                CityFileWriter.loadPair(this);
                host = (ListBox) CityFileWriter.nextOrIndexed(-1, view);
                return;
            case 3:
            case 8:
            case 9:
            case 11:
                CityFileWriter.loadPair(this);
                host = (ListBox) CityFileWriter.nextOrIndexed(-1, view);
                return;
            case 4:
                {
                    CityFileWriter.loadDefault(this);
                    ResourceFrame frame = CityFileWriter.loadFrame(1310760, (short) 11, 0, CityFileWriter.getBufferB());
                    // The frame is released after its context is kept, so later code reads layouts
                    // only through sceneView.
                    sceneView = frame.context;
                    CityFileWriter.release(frame);
                    MapCanvas canvas = this.canvas;
                    HudPanel hud = ((CanvasLayer) canvas).hud;
                    ScriptContext hudLayout = hud.frame.context;
                    hud.titleLabel = (Label) CityFileWriter.nextOrIndexed(2, hudLayout);
                    hud.textArea = (Widget) CityFileWriter.nextOrIndexed(3, hudLayout);
                    hud.icon = (ImageView) CityFileWriter.nextOrIndexed(6, hudLayout);
                    for (int i = 0; i < 12; i++) {
                        hud.lines[i] = (TextBuffer) CityFileWriter.nextOrIndexed(i + 7, hudLayout);
                    }
                    CityFileWriter.nextOrIndexed(4, hudLayout);
                    hud.footer = (Container) CityFileWriter.nextOrIndexed(5, hudLayout);
                    hud.subtitle = (Label) CityFileWriter.nextOrIndexed(1, hudLayout);
                    hud.root = (Container) CityFileWriter.nextOrIndexed(0, hudLayout);
                    hud.root.attach(hud);
                    hud.badge = (ImageView) CityFileWriter.nextOrIndexed(20, hudLayout);
                    TileSet tileSet = canvas.tileSet;
                    ScriptContext tileLayout = tileSet.frame.context;
                    // Tiles 0–14 use entries 0–14 and atlas images 0–54 use entries 0–54. The
                    // atlas's shadow and highlight come right after, from 55 and 56.
                    for (int i = 0; i < 15; i++) {
                        tileSet.tiles[i] = (Bitmap) CityFileWriter.nextOrIndexed(i, tileLayout);
                    }
                    Scenery scenery = canvas.scenery;
                    Atlas atlas = scenery.atlas;
                    ScriptContext atlasLayout = atlas.frame.context;
                    for (byte b = 0; b < 55; b++) {
                        atlas.images[b] = (Bitmap) CityFileWriter.nextOrIndexed(b, atlasLayout);
                    }
                    atlas.shadow = (Bitmap) CityFileWriter.nextOrIndexed(55, atlasLayout);
                    atlas.highlight = (Bitmap) CityFileWriter.nextOrIndexed(56, atlasLayout);
                    Backdrop background = scenery.background;
                    background.image = (Bitmap) CityFileWriter.nextOrIndexed(0, background.frame.context);
                    ScriptContext statusLayout = canvas.overlay.frame.context;
                    canvas.statusNode = (Container) CityFileWriter.nextOrIndexed(3, statusLayout);
                    // Status images 0–5 come from entries 4–9, and the brush is built from the
                    // first of them, entry 4.
                    for (int i = 0; i < 6; i++) {
                        canvas.images[i] = (Bitmap) CityFileWriter.nextOrIndexed(i + 4, statusLayout);
                    }
                    canvas.brush = new Brush(canvas.images[0]);
                    Pane pane = leftPane.pane;
                    CityFileWriter.rebuild(pane);
                    ScriptContext paneLayout = pane.frame.context;
                    // index runs on from 17: tabs 0–8 read entries 17–25 and items 0–25 read
                    // entries 26–51.
                    int index = 17;
                    for (int j = 0; j < 9; j++) {
                        pane.tabs[j] = (Button) CityFileWriter.nextOrIndexed(index++, paneLayout);
                    }
                    for (int j = 0; j < 26; j++) {
                        pane.items[j] = (Button) CityFileWriter.nextOrIndexed(index++, paneLayout);
                    }
                    pane.indicator = (Indicator) CityFileWriter.nextOrIndexed(16, paneLayout);
                    pane.model.refresh();
                    CityFileWriter.rebuild(rightPane.scrollPane);
                    InfoPanel info = controller.info;
                    ScriptContext infoLayout = info.frame.context;
                    if (info.overlay != null) {
                        // A separate frame of the same resource supplies the overlay bitmap (entry
                        // 236) and is released at once; only while enter has made an overlay.
                        ResourceFrame overlayFrame = CityFileWriter.loadFrame(819225, (short) 11, 0, CityFileWriter.getBufferB());
                        info.overlay.sprite = new Sprite((Bitmap) CityFileWriter.nextOrIndexed(236, overlayFrame.context));
                        CityFileWriter.release(overlayFrame);
                    }
                    for (int j = 0; j < 11; j++) {
                        if (info.slots[j] != null) {
                            info.slots[j].load(infoLayout, j);
                        }
                    }
                    // Groups, up icons and down icons come from runs of three starting at 191, 194
                    // and 197. runState places the info slots and markers into these groups.
                    for (int j = 0; j < 3; j++) {
                        info.groups[j] = (Container) CityFileWriter.nextOrIndexed(j + 191, infoLayout);
                        info.upIcons[j] = (ImageView) CityFileWriter.nextOrIndexed(j + 194, infoLayout);
                        info.downIcons[j] = (ImageView) CityFileWriter.nextOrIndexed(j + 197, infoLayout);
                    }
                    info.nameLabel = (Label) CityFileWriter.nextOrIndexed(215, infoLayout);
                    info.valueLabel = (Label) CityFileWriter.nextOrIndexed(221, infoLayout);
                    info.portrait = (ImageView) CityFileWriter.nextOrIndexed(213, infoLayout);
                    info.badge = (ImageView) CityFileWriter.nextOrIndexed(214, infoLayout);
                    for (int j = 0; j < 3; j++) {
                        info.starIcons[j] = (ImageView) CityFileWriter.nextOrIndexed(j + 217, infoLayout);
                    }
                    Bitmap markerImage = (Bitmap) CityFileWriter.nextOrIndexed(237, infoLayout);
                    // All three markers share the one bitmap from entry 237; runState positions
                    // them separately.
                    for (int j = 0; j < 3; j++) {
                        info.markers[j] = new Sprite(markerImage);
                    }
                    // Both halves read one run: j + 222 for j < 4 and j + 226 − 4 = j + 222 for
                    // the rest, so gems 0–7 use entries 222–229.
                    for (int j = 0; j < 8; j++) {
                        if (j < 4) {
                            info.gemIcons[j] = (ImageView) CityFileWriter.nextOrIndexed(j + 222, infoLayout);
                        } else {
                            info.gemIcons[j] = (ImageView) CityFileWriter.nextOrIndexed(j + 226 - 4, infoLayout);
                        }
                    }
                    info.caption = (Container) CityFileWriter.nextOrIndexed(188, infoLayout);
                    ViewConfig config = CityFileWriter.layers();
                    ResourceFrame configFrame = CityFileWriter.loadFrame(819225, (short) 11, 0, CityFileWriter.getBufferB());
                    ScriptContext configLayout = configFrame.context;
                    int widthIndex = 163;
                    int offset = 171;
                    // Column widths come from the resource; offsets are their running sum plus one.
                    for (int k = 0; k < 7; k++) {
                        config.widths[k] = (Integer) CityFileWriter.nextOrIndexed(widthIndex, configLayout);
                        widthIndex++;
                        config.offsets[k] = offset;
                        offset += config.widths[k] + 1;
                    }
                    CityFileWriter.release(configFrame);
                    title = (ImageView) CityFileWriter.nextOrIndexed(10, view);
                    caption = (Container) CityFileWriter.nextOrIndexed(3, view);
                    return;
                }
            case 6:
                CityFileWriter.loadPair(this);
                host = (ListBox) CityFileWriter.nextOrIndexed(-1, view);
                return;
            case 7:
                CityFileWriter.loadPair(this);
                return;
            case 13:
                {
                    CityFileWriter.loadPair(this);
                    // Kind 13 takes its title holder, soft keys, title image, cursor, host list
                    // and choice label from view entries 6 and 8–17. The form bitmap comes from
                    // entry 4 of a frame that is released at once.
                    titleLabel = (Container) CityFileWriter.nextOrIndexed(6, view);
                    ResourceFrame frame = CityFileWriter.loadFrame(98307, (short) 11, 0, CityFileWriter.getBufferB());
                    ScriptContext layout = frame.context;
                    form = new Sprite((Bitmap) CityFileWriter.nextOrIndexed(4, layout));
                    CityFileWriter.release(frame);
                    softKeyRight = (SoftKey) CityFileWriter.nextOrIndexed(14, view);
                    softKeyLeft = (SoftKey) CityFileWriter.nextOrIndexed(15, view);
                    title = (ImageView) CityFileWriter.nextOrIndexed(16, view);
                    cursor = (Button) CityFileWriter.nextOrIndexed(17, view);
                    host = (ListBox) CityFileWriter.nextOrIndexed(9, view);
                    choiceList = (Label) CityFileWriter.nextOrIndexed(8, view);
                    return;
                }
            case 14:
                CityFileWriter.loadDefault(this);
                return;
            default:
                CityFileWriter.loadDefault(this);
                return;
        }
    }

    /**
     * Every kind calls exitScreen first. Kinds 0, 10 and 13 also close host, kind 4 commits, and
     * kind 8 sets the exit command from whether the selected entry's role is -4.
     */
    public void exit() {
        switch (kind) {
            case 0:
            case 10:
                CityFileWriter.exitScreen(this);
                host.close();
                return;
            case 3:
            case 6:
            case 9:
            case 11:
                CityFileWriter.exitScreen(this);
                return;
            case 4:
                CityFileWriter.exitScreen(this);
                CityFileWriter.commit(this);
                return;
            case 8:
                {
                    CityFileWriter.exitScreen(this);
                    Container item = CityFileWriter.itemAt(host.selection, host);
                    CityFileWriter.setCommandState(item.role == -4, exitCommand);
                    return;
                }
            case 13:
                CityFileWriter.exitScreen(this);
                host.close();
                return;
            case 14:
                CityFileWriter.exitScreen(this);
                return;
            default:
                CityFileWriter.exitScreen(this);
                return;
        }
    }

    /**
     * Undoes load. Kinds 0 and 10 drop host without saving its selection, while kinds 3, 6, 8, 9
     * and 11 save it in selected first, only when host is still set.
     */
    public void reset() {
        switch (this.kind) {
            case 0:
            case 10:
                host = null;
                CityFileWriter.resetScreen(this);
                return;
            case 3:
            case 8:
            case 9:
            case 11:
                if (host != null) {
                    selected = host.selection;
                    host = null;
                }
                CityFileWriter.resetScreen(this);
                return;
            case 4:
                {
                    sceneView = null;
                    MapCanvas canvas;
                    // The kind 4 teardown order: the canvas is hidden, detached and unparented,
                    // then the dialogs are closed. The pending dialog is dismissed and cleared,
                    // then the map is cleared and the panes emptied.
                    if ((canvas = this.canvas) != null) {
                        Banner banner;
                        if ((banner = canvas.banner) != null && banner.visible) {
                            banner.visible = false;
                        }
                        CityFileWriter.hidePanel(canvas, CityFileWriter.gameState.currentScreen.layer);
                        CityFileWriter.detachCanvas(canvas);
                        canvas.attach((Container) null);
                    }
                    DialogList actions = this.actions;
                    for (int i = 0; i < actions.count; i++) {
                        CityFileWriter.closeDialog(actions.items[i]);
                    }
                    if (pendingDialog != null) {
                        CityFileWriter.closeDialog(pendingDialog);
                        CityFileWriter.dismissDialog(pendingDialog, this);
                        pendingDialog = null;
                    }
                    CityFileWriter.detachChild(false, true, this);
                    CityFileWriter.clearMap(this);
                    leftPane.pane.clear();
                    rightPane.scrollPane.clear();
                    Controller controller = this.controller;
                    // The controller's pool is unbound only while a world exists; info fields that
                    // load filled are then released or set to null.
                    if (CityFileWriter.world() != null) {
                        Pool pool = CityFileWriter.world().clock.tickers;
                        CityFileWriter.unbindPool(controller.poolHandle, pool);
                    }
                    InfoPanel info = controller.info;
                    info.nameLabel = null;
                    info.valueLabel = null;
                    if (info.frame != null) {
                        CityFileWriter.release(info.frame);
                        info.frame = null;
                    }
                    if (info.overlay != null) {
                        info.overlay.attach((Container) null);
                        Overlay overlay = info.overlay;
                        if (overlay.sprite != null) {
                            overlay.sprite.attach((Container) null);
                            overlay.sprite = null;
                        }
                        info.overlay = null;
                    }
                    info.portrait = null;
                    info.badge = null;
                    for (int i = 0; i < 3; i++) {
                        info.starIcons[i] = null;
                    }
                    for (int i = 0; i < 4; i++) {
                        info.gemIcons[i] = null;
                    }
                    for (int i = 0; i < 11; i++) {
                        info.slots[i].clear();
                        info.slots[i].attach((Container) null);
                    }
                    // The markers are detached only when load created them, tested through
                    // markers[0].
                    if (info.markers[0] != null) {
                        for (int i = 0; i < 3; i++) {
                            info.markers[i].attach((Container) null);
                            info.markers[i] = null;
                        }
                    }
                    info.caption = null;
                    title = null;
                    caption = null;
                    CityFileWriter.resetMap(this);
                    return;
                }
            case 6:
                if (host != null) {
                    selected = host.selection;
                    host = null;
                }
                CityFileWriter.resetScreen(this);
                return;
            case 7:
                CityFileWriter.resetScreen(this);
                return;
            case 13:
                if (menuList != null) {
                    menuList.attach((Container) null);
                }
                if (this.popup != null) {
                    this.popup.attach((Container) null);
                    ListBox popup = this.popup;
                    popup.offset = 0;
                    CityFileWriter.hidePanel(popup, CityFileWriter.gameState.currentScreen.layer);
                }
                if (infoLabel != null) {
                    infoLabel.attach((Container) null);
                }
                // form is set to null, so kind 13 runState, which dereferences it, needs load to
                // run again first.
                if (form != null) {
                    form.attach((Container) null);
                    form = null;
                }
                title = null;
                cursor = null;
                CityFileWriter.resetScreen(this);
                return;
            case 14:
                CityFileWriter.resetMap(this);
                return;
            default:
                CityFileWriter.releaseScreen(this);
                return;
        }
    }

    /**
     * Passes true to setCommandState for both the exit and the cancel command.
     */
    public void disableCommands() {
        CityFileWriter.setCommandState(true, exitCommand);
        CityFileWriter.setCommandState(true, cancelCommand);
    }

    /**
     * Kind 5 uses a fixed style 4 and resource, kind 12 uses the caller's style and resourceId,
     * and every other kind uses fixed style 2. All of them go through initTimerCycle and then
     * takeInit.
     */
    public GameScreen(int style, int resourceId, int kind) {
        this.kind = (short) kind;
        if (kind != 5) {
            if (kind != 12) {
                CityFileWriter.initTimerCycle(2, 557073, this);
                takeInit();
                return;
            }
            CityFileWriter.initTimerCycle(style, resourceId, this);
            takeInit();
            return;
        }
        CityFileWriter.initTimerCycle(4, 524304, this);
        takeInit();
    }

    /**
     * Kind 3 gives 13 and kind 9 gives textIndex + 1 (textIndex 5 gives 6); every other kind gives
     * 3.
     */
    public int getMode() {
        short kind;
        if ((kind = this.kind) != 3) {
            if (kind != 9) {
                return 3;
            }
            return textIndex + 1;
        }
        return 13;
    }

    public GameScreen(int style, int firstAction, int secondAction, int textIndex) {
        // kind is set before the init call so takeInit mirrors 9 into mode. The three action and
        // text values are stored after takeInit.
        kind = 9;
        CityFileWriter.initCollector(style, 786456, this);
        takeInit();
        this.firstAction = firstAction;
        this.secondAction = secondAction;
        this.textIndex = textIndex;
    }

    /**
     * Starts a text page (kinds 0 and 10, reached through CityFileWriter.startInfo): shows the screen and puts
     * its text list back at the top. Pages that fill in their own texts override it and call it
     * first.
     */
    public void init() {
        CityFileWriter.prepare(this);
        CityFileWriter.resetScroll((Widget) this.host);
    }

    /**
     * Redraws the whole screen. List screens that keep open folders or indicators override it to
     * put them back into their closed state first.
     */
    public void refresh() {
        CityFileWriter.refreshScreen(this);
    }

    /**
     * After the init call of a constructor: the base set-up (initNode, initTimerCycle) wrote the
     * resource id, screen id, soft-key commands and splash time under its own names; this class
     * reads them under these. The kind is kept under CityFileWriter's name too.
     */
    private void takeInit() {
        this.resourceId = count;
        this.screenId = offset;
        this.exitCommand = primaryFile;
        this.cancelCommand = secondaryFile;
        this.countdown = timeout;
        this.mode = kind;
        // Screens built with a soft-key session (initCollector sets flag 2: kinds 3, 6, 8, 9, 11)
        // get their session here; runState sets its hint and keys, releaseScreen frees its data.
        if ((flags & 2) != 0 && session == null) {
            session = new Session();
            notifier = session;
        }
    }

    /**
     * Called as handleAction(-84) from ActionProcessor.dispatchAction: the code is handled as a
     * key of this screen (handleKey).
     */
    public boolean handleAction(int code) {
        return handleKey(code);
    }

    /**
     * Called as select(element.itemId) from CityFileWriter.handleEvent when an option is let go:
     * the entry of this screen's list that selects that item becomes the list's selection. False
     * when the screen has no list or no entry has that item id.
     */
    public boolean select(int itemId) {
        ListBox list = this.host;
        if (list == null) {
            return false;
        }
        // A list in state 4 is searched through its first phase children. Any other list is
        // searched through its whole slots array, or not at all when that is null. The first
        // button with the item id wins; for example, itemId 12 on the third entry selects index 2.
        Block[] entries = list.state == 4 ? list.children : list.slots;
        int count = list.state == 4 ? list.phase : entries == null ? 0 : entries.length;
        for (int i = 0; i < count; i++) {
            if (entries[i] instanceof Button && ((Button) entries[i]).itemId == itemId) {
                CityFileWriter.selectIndex(list, i);
                return true;
            }
        }
        return false;
    }

    /**
     * Called as titleIndex() from CityFileWriter.initLayout: the layout entry that holds the
     * screen's title text (getMode: 13 for kind 3, the text after textIndex for kind 9, else 3).
     */
    public int titleIndex() {
        return getMode();
    }

    /**
     * Called as register(cardDef) from ActionProcessor (cards of types 0 and 6) and as
     * onAttach(ef) from CityFileWriter.addPanel: a control of this screen joins it before it is
     * hung on its card set; the screen keeps the newest one as its control.
     */
    public void register(ScreenControl control) {
        // Both fields hold the same newest control. A second register replaces the first, so only
        // one control is kept.
        this.control = control;
        this.menuHolder = control;
    }

    public void onAttach(ScreenControl control) {
        register(control);
    }

    // The control under the name CityFileWriter.releaseScreen releases it by on menu screens
    // (isMenuKind): the one register keeps as control.
    public ScreenControl menuHolder;

    // The node the screen's label is set to (CityFileWriter.loadPair).
    public Block target;

    // called as screen.accepts(slot value) from CityFileWriter.isOptionAvailable for option 34 (the
    // other options are global flags, ActionProcessor.isFlagSet): the screen takes the value when
    // that bit of its own flags is set.
    public boolean accepts(int value) {
        // The range check keeps the shift meaningful: Java masks shift counts, so 1 << 32 would
        // equal 1 << 0. Kind 4's flags |= 4 makes accepts(2) true.
        return value >= 0 && value < 32 && (this.flags & (1 << value)) != 0;
    }

    // The span the screen moves or places (ActionProcessor.isPassable: isPlaceable(spot)).
    public Span spot;
    // The cell the screen's content comes from and the container bindContainer takes from it
    // (child 0); refreshCell redraws the screen while the cell waits to be drawn.
    public Cell cell;
    public Container container;
    // Nonzero on a queued screen, which drainQueue takes off with the one above it.
    public int pending;

    // called from ActionProcessor.refreshCell: the screen's root is drawn again.
    public void redraw() {
        // The root is invalidated only when it is set; otherwise the call does nothing.
        if (rootNode != null) {
            rootNode.invalidate();
        }
    }

    // The queue flush (CityFileWriter.flushQueue) reads these: the menu whose slot blocks the
    // screen shows (slot selected is reset, paused and gets its buttons) and the notifier the
    // buttons are laid out with (the screen's session, set with it).
    public GameMenu slotBlocks;
    public Notifier notifier;
    // The soft-key command whose button applyLoadState turns on or off (ActionProcessor.applyFlag).
    public SaveFile subMode;
    // The screen's step as ActionProcessor.dispatchOpcode reads it for code -77 (it acts only on
    // phase 4, stage 5), the same pair a Task keeps; nothing in this program sets them yet, so
    // -77 stays inactive until a screen does.
    public int phase;
    public int stage;
}
