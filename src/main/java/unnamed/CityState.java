package unnamed;

// State object whose fields are set up according to its kind.
public class CityState {

    public short kind;
    public CityState next;
    public boolean active;
    public Font name;
    public int[] values;
    public short maxLevel;
    public int counter;
    public Rng rng;
    public CityState child;
    public short level;
    public Notifier notifier;
    public Area area;
    public Link link;
    public Link[] links;
    public Link[] channels;
    public Panel panel;
    // Kind 2: the two save files (ActionProcessor.pickSlot opens section 2 of saveFiles[0], whose
    // bytes 4961 on hold the city's 26 pool values and 12 flags).
    public SaveFile[] saveFiles;
    public SeqState sequence;
    // Screen state: the owning state, the parent whose screen shows it, its screen, pending
    // state and queue, and the flags the menu code reads.
    public CityState context;
    public CityState parent;
    public CityState pending;
    public GameScreen screen;
    public Chain queue;
    public Walker page;
    public int value;
    public byte mode;
    public boolean visible;
    public boolean busy;
    public boolean enabled;
    public short shownLevel;
    // Kind 8 is a pool of players: slots are its links and stamps (the same array as values)
    // the time each was last used. tasks and cells are the state's tasks and library cells.
    public Link[] slots;
    public int[] stamps;
    public Task[] tasks;
    public Cell[] cells;
    // The kind under the name the sound code reads it (set with kind, never changed).
    public short type;
    // Session and save state: its battle and route, the city link state (cityLink.link), the
    // sound flag, and the lock and change flags of a screen state.
    public Battle battle;
    public Route session;
    public CityState cityLink;
    public boolean soundOn;
    public boolean changed;
    public boolean locked;
    public int offset;
    // An indexed resource file: its stream (bufferSize bytes), reader, record count, entry count
    // and entry offsets (CityFileWriter.loadHeader), and the links loaded from it (sources).
    public Mode stream;
    public Mode reader;
    public int bufferSize;
    public int recordCount;
    public short entryCount;
    public int[] offsets;
    public Link[] sources;
    // Kind 11: the tracks are the links of its player pool (child, kind 8).
    public Link[] tracks;
    // Kind 11: the channel a closing stream is detached from (its one channel, channels[0]).
    public Link current;
    // Kind 11: one entry per channel, holding the channel's link. entries[0] is what a queue flush
    // acts on.
    public PageEntry[] entries;
    // The menu of a session state (reset when a saved invalid flag disables the session).
    public GameMenu menu;
    // Kind 11: one output port per channel (the link playing through each).
    public Port[] ports;

    public CityState(int kind) {
        this.kind = (short) kind;
        this.type = this.kind;
        switch (kind) {
            case 2: {
                this.saveFiles = new SaveFile[2];
                Font font = new Font(new Font('\u0000').concat(ActionProcessor.stringToBytes("")));
                this.saveFiles[0] = new SaveFile(font.concat(new Font(1)), ActionProcessor.createDefaultBuffers());
                this.saveFiles[1] = new SaveFile(font.concat(new Font(2)), ActionProcessor.createDefaultBuffers());
                break;
            }
            case 4: {
                this.active = true;
                ActionProcessor.setCellValue(7, 5, Engine.gameState.currentScreen);
                ActionProcessor.setCellValue(13, 5, Engine.gameState.currentScreen);
                ActionProcessor.setCellValue(9, 6, Engine.gameState.currentScreen);
                ActionProcessor.setCellValue(10, 6, Engine.gameState.currentScreen);
                ActionProcessor.setCellValue(14, 6, Engine.gameState.currentScreen);
                break;
            }
            case 5: {
                // the start-up event source (GameMidlet.eventSource) owns its screen queue and is
                // its own parent: -86 queues the first screens on it
                this.context = this;
                this.parent = this;
                this.queue = new Chain();
                // the panel the op codes show on the screen (-83, -86) and read at the exit (-76)
                this.panel = new Panel();
                break;
            }
            case 7: {
                this.notifier = new Notifier(6);
                this.link = ActionProcessor.getCurrentState().channels[0];
                this.active = true;
                break;
            }
            case 8: {
                // one slot a track: the sound page's tracks, which the resume walks (maxRoads)
                this.links = new Link[Engine.limit];
                this.values = new int[Engine.limit];
                this.slots = this.links;
                this.stamps = this.values;
                break;
            }
            case 9: {
                this.rng = new Rng();
                break;
            }
            case 10: {
                this.counter = 0;
                this.sequence = new ViewConfig();
                break;
            }
            case 11: {
                this.channels = null;
                this.maxLevel = 255;
                this.child = new CityState(8);
                this.tracks = this.child.links;
                // the pool loadPanel reserves a player of
                this.pending = this.child;
                this.level = this.maxLevel;
                Engine.gameState.currentState = this;
                Link[] created = new Link[1];
                for (int i = 0; i <= 0; ++i) {
                    created[i] = new Link(3);
                }
                this.channels = created;
                this.current = created[0];
                this.ports = new Port[created.length];
                this.entries = new PageEntry[created.length];
                for (int i = 0; i < created.length; i++) {
                    this.entries[i] = new PageEntry(created[i]);
                    this.ports[i] = new Port();
                }
                break;
            }
            default:
                break;
        }
    }

    public CityState(Font font) {
        this.kind = 6;
        this.type = this.kind;
        this.values = null;
        this.name = new Font(font);
        Engine.register(this);
    }
}
