package unnamed;

import java.util.Vector;

/**
 * The kind-selected state record the code reads under several roles:
 * <ul>
 * <li>kind 1: the root script of the start-up screen (GameMenu kind 1 builds it as its script):
 * the start-up steps (activeNotifier), the save slots (cityState), the more-games state
 * (menuState) and the event source of the first screen;</li>
 * <li>kind 3 and the table form: a board state (boardState) built from a score table;</li>
 * <li>the player and session records a script points to (player, session, controller);</li>
 * <li>the plain form: the global state, CityFileWriter.gameState (class Bounds/AppState, whose
 * screen fields carry the types the screen code reads them with).</li>
 * </ul>
 * The current screen is currentScreen, which setScreen sets.
 */
public class GameMidlet {
    /**
     * Stays 0 for the no-argument and table constructors; only the int constructor sets it.
     */
    public int kind;

    // global state
    public long startTime;
    // cells waiting for the loader thread (ActionProcessor.getOrCreateNode)
    public Vector loadQueue = new Vector();
    // the script contexts running
    public Vector contexts = new Vector();
    public Notifier notifier;
    public Dispatcher dispatcher;
    public Options options;
    public CityState page;
    public CityState sharedPage;
    // the sound page of the global state (CityState kind 11 registers itself)
    public CityState currentState;
    public GameMidlet engine;
    public GameClock clock;
    public int seed;
    public Overlay overlay;
    public Settings soundSettings;
    public int mode;
    // the node cache of getOrCreateNode (ActionProcessor.getBufferB)
    public Config nodeCache;
    public boolean needsRefresh;

    // the current screen
    public GameMenu currentScreen;

    // script: the start-up screen's root script
    public Notifier activeNotifier;
    public CityState cityState;
    public MenuState menuState;
    public CityState eventSource;
    public ScoreTable table;
    public GameMidlet boardState;
    public GameMidlet midlet;
    // a script's session: its board state (newBoard), whose move, mode, route, grid and battle the
    // save reads (CF save sections 1-2)
    public GameMidlet session;
    public ControllerState controller;
    public SaveEntry children;
    public CityState city;
    public CityState context;
    public CityState cursor;
    public CityState panelData;
    public CityState saveData;
    public CityState storedState;
    public RegionTable flagBits;
    public Move moveState;
    public Move move;
    public Move moveBuffer;
    public ScanEntry[] scanTable;
    public SaveFile exitCommand;
    public Settings settings;
    public byte[] levelMap;
    public int frameCount;

    // board state
    public Battle battle;
    public Grid grid;
    public Route route;
    public Pool pool;
    public Stats stats;
    public RandomState randomState;
    public TileSet tiles;
    public Rect listeners;
    public Cursor2 cursorBuffer;
    public Queue moves;

    // player
    public GameMidlet player;
    public boolean active;
    public byte side;
    public boolean resumed;
    public boolean restored;
    public int step;
    public int targetId;
    public Task task;
    public Cursor2 pointer;
    public GameScreen controls;
    public HudPanel hud;
    public Region region;
    public DungeonGenerator dungeon;
    public Stats resources;
    // the player's energy pool (ActionProcessor.isActionAllowed: capacity - used is free)
    public Buffer2 energy;
    public int activeCount;
    public boolean triggered;
    public boolean flag;
    public int selectedIndex;
    public Selection selection;
    public Record record;
    public SessionState state;
    public CityView cityView;
    public boolean paused;
    public int phase;
    public Counter counter;
    public Cursor2 tracker;
    public boolean valid;
    public GameScreen view;
    // the player's profile command (ActionProcessor.getActiveProfile)
    public Profile profile;

    // world (Frame.world): the loader, the active routes, the save slot, the script runner
    public Loader loader;
    public Route routes;
    public int saveSlot;
    public ScriptRunner scriptState;
    public MapData map;
    // the map scene of the world (CityFileWriter.getScene); on the global state scene is the screen
    public Scene scene;

    // screen data (ListBox.data)
    public Selector chapter;
    public Preferences prefs;
    public Settings messages;
    public Progress progress;
    public Settings rules;

    /**
     * The global state: no screen yet.
     */
    public GameMidlet() {
    }

    /**
     * Kind 1 is the root script of the start-up screen: its steps are the start-up sequence that
     * GameMenu kind 1 runs (2 load the shared buffers, 4 restore the newer of the two saves, 7 read
     * the more-games properties, 8 open the first screen, 9 done), and it holds the two save slots
     * and the more-games state. Kind 3 is an empty board state (its fields are filled by the
     * board code).
     */
    public GameMidlet(int kind) {
        this.kind = kind;
        // Only kind 1 builds anything here; every other kind leaves all fields at their defaults.
        switch (kind) {
            case 1:
                this.activeNotifier = new Notifier(1);
                // the second notifier: the shared buffers that start-up step 2 loads (its pending
                // load), shown once they are in (GameMenu.update, CityFileWriter.updateSprite)
                this.secondaryBuffer = new Notifier(0);
                this.cityState = new CityState(2);
                // saveData is the same object as cityState, not a copy.
                this.saveData = this.cityState;
                // the city save writes its stats into it (openRecord(storedState)) where the city
                // loader reads them back (pickSlot(saveData): section 2 from 4961 on)
                this.storedState = this.cityState;
                // the root script is also the world (Frame.world): its loader is the MIDlet's
                this.loader = CityFileWriter.gameState.loader;
                this.menuState = new MenuState();
                // the state the start-up screen's events are dispatched with (step 8: -86)
                this.eventSource = new CityState(5);
                // the game's key map on the start-up menu (fire to 5, keys 9, 10 and the right
                // soft key to 6; the menu then sets its soft keys back, GameMenu kind 1)
                this.secondaryState = new CityState(4);
                // the key-sequence patterns (processKeyEvent): once the sequence * # * # (events
                // 16, 15, 16, 15) is typed, the keys go to moveState and the digits are matched
                // against them, each a code's number (2 0 to 2 4: events 19 and 17 to 21), applied
                // once
                this.scanTable = new ScanEntry[25];
                // A Move of its own, whose pattern is set next. length 4 matches the four keys in
                // buffer2, and matching begins at index 0.
                this.moveState = new Move(0);
                this.moveState.buffer2 = new int[] {16, 15, 16, 15};
                this.moveState.length = 4;
                this.moveState.index = 0;
                // the move whose value the scanner shows when it refreshes (refreshTimer): its own
                this.moveState.target = this.moveState;
                // Fills scanTable entries 0 to 4 for codes 20 to 24. For example, code 22 gets the
                // pattern {19, 19} and code 24 gets {19, 21}; entries 5 to 24 stay null.
                for (int code = 20; code <= 24; code++) {
                    this.scanTable[code - 20] = new ScanEntry(new int[] {19, code - 3}, 1, code);
                }
                this.flagBits = new RegionTable();
                // the map the root script builds its cities on, also the flag table of the screens
                // (ActionProcessor.getFlagTable)
                this.dungeon = new DungeonGenerator();
                // the state the op codes the script sends itself act on (-76 at the exit, the
                // sound codes -60 and -61), as the others act on the event source
                this.cursor = this.eventSource;
                // the context the new game (-82) resets the shown screen of and the view mode codes
                // (-69..-71) set the value of: the event source, whose screen is the one shown
                this.context = this.eventSource;
                // the screens read the scene root's data: the game state (also the map view), the
                // player's preferences (the global options), the message and rule settings, the
                // progress and the info chapter
                this.state = new SessionState();
                // cityView is the same SessionState as state.
                this.cityView = this.state;
                this.prefs = new Preferences();
                // Replaces the global state's options, so the root script and the global state
                // share one Preferences.
                CityFileWriter.gameState.options = this.prefs;
                this.messages = new Settings();
                this.rules = new Settings();
                // the settings the store links take their context (locale) from (appendParams)
                this.settings = new Settings();
                this.progress = new Progress();
                // The state's progress is the same object the screens read, not a copy.
                this.state.progress = this.progress;
                // Made before newBoard runs, which hands it to the battle's world as the selector.
                this.chapter = new Selector();
                // the board state, its score table and moves, built as -82 builds them
                // (ActionProcessor.dispatchOpcode); -78..-81 (startTurn) read root.boardState with no
                // null check, and the picker sends -78 before any -82. Table size 1:
                // ActionProcessor.handleAction reads values[0].
                this.table = new ScoreTable(1);
                // A separate Move from moveState: the key-pattern move and the board move are not
                // shared.
                this.move = new Move(0);
                // The board state is built on the table and gets the root's move before newBoard
                // runs on it.
                this.boardState = new GameMidlet(this.table);
                this.boardState.move = this.move;
                // the move whose slots the settings' second section keeps (writeCityState writes
                // session.move, readState reads it back as flagBits.currentMove)
                this.flagBits.currentMove = this.move;
                // the three unlock flags: the root move's, which the save keeps (section 1's slot
                // flags), the scenario picker's (progress) and the root region's, which cheat code
                // 24 sets
                this.progress.unlocked = this.move.unlocked;
                this.region = new Region((byte) 0, 0, 0);
                // The progress and the region take the move's unlocked value as it is now;
                // replacing unlocked on the move later does not reach either of them.
                this.region.flags = this.move.unlocked;
                // the player the screens read (ActionProcessor.getPlayer and Command.currentPlayer read
                // currentScreen.session.player; GameMenu.session = script.state) and its profile
                // (ActionProcessor.getActiveProfile reads script.scriptState.session.player.profile): the script
                // runner's session is taken as the same state, the profile's code as 0.
                this.state.player = new GameMidlet();
                // state.player was just made, so both this profile and the army that newBoard
                // writes land on the same player.
                this.state.player.profile = new Profile(0);
                // the session's task (ActionProcessor.getCurrentTask; Battle.tick reads its state and
                // flags): a plain one, no tutorial running
                this.state.task = new Task(0);
                this.scriptState = new ScriptRunner();
                // The runner's session is the root's state itself, so both paths reach one
                // SessionState.
                this.scriptState.session = this.state;
                // its menu holder, whose record is the shown map cursor that the key code asks
                // (ActionProcessor.getActiveScreen: one with a speed lets the arrows move the map's cursor) and
                // the build code places at (GameHelper.getInput reads it as the game state's record)
                this.scriptState.menuHolder = new Config();
                // The chained assignment puts one new Record on both the menu holder and the
                // global state.
                this.scriptState.menuHolder.record = CityFileWriter.gameState.record = new Record();
                // the state's map (CityFileWriter.mapData; the city screen reads spawn with no null check)
                this.state.map = new MapData();
                // newBoard dereferences state and state.player, so both must be set first. It also
                // takes dungeon and chapter as they are at this point.
                this.boardState.newBoard(this);
                // the root script is its own midlet: ActionProcessor.getMidlet() returns the root script,
                // and ActionProcessor reads getMidlet().hud.panel.selection where it also reads
                // script.midlet.hud.panel.selection (hud: attachCanvas sets root.hud)
                this.midlet = this;
                // -82 reads panelData.entries[0] as the sound page's (the one page getSharedPage
                // makes, kind 11), and -76 writes the settings and move slots into its first save
                // file (setPlayerState): the city state's, which the start-up loads
                this.panelData = ActionProcessor.getSharedPage();
                // The same saveFiles object as cityState's, so the page's first save file is the
                // city state's.
                this.panelData.saveFiles = this.cityState.saveFiles;
                // the players the sound off code (-61: releaseSlot(cursor.slots), the cursor being
                // the event source) closes: the sound page's pool
                this.eventSource.slots = this.panelData.child.links;
                // the city state the city screen's reset syncs (resetMap / resetGame:
                // city.notifier, city.queue, city.page.current; readState sets city.enabled). No
                // kind builds all three: kind 7 (its notifier; its link is the sound page's
                // channel, which the settings save reads as the session state's city link), a
                // queue as kind 5's, and a page on an empty list
                this.city = new CityState(7);
                // The session state's city link and the root's city are one object.
                this.state.cityLink = this.city;
                this.city.queue = new Chain();
                this.city.page = new Walker(new Queue());
                // its reset flushes the first of its sound entries (ActionProcessor.flushQueue):
                // the sound page's
                this.city.entries = this.panelData.entries;
                break;
            default:
                break;
        }
    }

    /**
     * A board state built on a score table (the board code sets its move).
     */
    public GameMidlet(ScoreTable table) {
        // Only the table is set; kind stays 0 and every other field stays null.
        this.table = table;
    }

    /**
     * Makes the screen current.
     */
    public void setScreen(GameMenu menu) {
        // Only records the screen; nothing is shown or notified here.
        this.currentScreen = menu;
    }

    // a new board on the root script's map generator (GM(1) dungeon; the save writes
    // session.grid and loadBoardState restores midlet.grid), its city a Battle on it
    // (configureOutput reads boardState.battle.world.generator.cursor); the battle's world is taken
    // as the game state's world (CityFileWriter.world(); the save writes session.battle.world.counts), its
    // selector the root's chapter.
    public void newBoard(GameMidlet root) {
        // The grid is the root's dungeon itself, the same map the battle is built on next.
        this.grid = root.dungeon;
        this.battle = new Battle(root.dungeon);
        // Dereferences root.state, so newBoard must run after the root's state exists.
        root.state.world = this.battle.world;
        // The selector is the root's chapter as it is now; a null chapter is passed on as null.
        this.battle.world.selector = root.chapter;
        // the root's controller, whose battle the supply table (ActionProcessor.getSupplyTable) and the
        // building code (ActionProcessor.updateArea) read, and the player's army, whose upkeep Battle reads:
        // this board's battle; the root's counter (ActionProcessor.getRenderState: the match count Battle's
        // scale reads) is that world's, as the root is also the world (Frame.world)
        root.controller = new ControllerState();
        // Every new board replaces the root's controller with a fresh one holding this battle.
        root.controller.battle = this.battle;
        // Needs root.state.player to be set beforehand; a null player throws here.
        root.state.player.army = this.battle;
        // Read after the battle is built, so the counter belongs to this board's world.
        root.counter = this.battle.world.counter;
        // the root's session is this board (the save reads script.session.{move, mode,
        // route, grid, battle}); its route is also the world's routes (CityFileWriter.getActiveRoute reads
        // root.world.session.routes; the save reads session.route.timer): taken as the same Route.
        // The route's board, a Transaction whose pending/status/tileTable the key code reads:
        // a plain one (which resource it is is unknown)
        root.session = this;
        // a new board holds no city to continue yet (the settings' first flag, which startTurn
        // turns on)
        root.state.soundOn = false;
        // the city statistics, the game's (getStats reads the root's) and the save's (section 2
        // keeps the session's from 4961 on), and the pool the city loader reads them back into
        this.stats = root.stats = new Stats();
        // Every new board gets a fresh, empty pool.
        this.pool = new Pool();
        this.route = new Route();
        // routes and route are one Route, and its board and tile table are made fresh on each new
        // board.
        this.routes = this.route;
        this.route.board = new Transaction();
        // its tile table, empty on a new board (the cheat codes apply only then)
        this.route.board.tileTable = new Sheet();
    }

    // The player's army, whose upkeep Battle subtracts from the supply percent.
    public Battle army;
    // The script's flag page, one bit per flag (ActionProcessor.isFlagSet), its second notifier
    // (getSecondaryBuffer) and second city state (getSecondaryState).
    public byte[] flagPage;
    /**
     * Set by the kind-1 constructor; the other constructors leave it null.
     */
    public Notifier secondaryBuffer;
    /**
     * Set by the kind-1 constructor; the other constructors leave it null.
     */
    public CityState secondaryState;
}
