package unnamed;

// The simulated city: the table of world values (slot 0 strength, slot 1 morale, slots 2 to 4
// the team limits; see Battle), the focus cell, the spans on the map, the 15 counters a save
// keeps, the terrain generator and grid, and the clock, event queue and pause of the running
// game. cells and sprites are the span list, counter the counts, under the names other files use.
// Its player state, slots, grid and generator are those of WorldConfig (a map object is set up
// from them).
public class World extends WorldConfig {
    public Table table;
    public short[] focus;
    public SpanList spans;
    public SpanList cells;
    public SpanList sprites;
    public Counter counts;
    public GameClock clock;
    public EventQueue events;
    public Pause pause;
    public Selector selector;
    public boolean warned;

    /**
     * The generator is set only when the grid is a DungeonGenerator; otherwise generator, map and
     * agent all stay null.
     */
    public World(Grid grid) {
        this.grid = grid;
        if (grid instanceof DungeonGenerator) {
            this.generator = (DungeonGenerator) grid;
        }
        this.map = this.generator;
        this.agent = this.generator;
        this.table = new Table(0);
        this.focus = new short[2];
        // The focus cell starts at -1 for both coordinates.
        this.focus[0] = -1;
        this.focus[1] = -1;
        this.spans = new SpanList();
        // cells, sprites and spans are one SpanList, and counter is the same object as counts, so
        // a change made under any of these names shows under the others.
        this.cells = this.spans;
        this.sprites = this.spans;
        this.counts = new Counter();
        this.counter = this.counts;
        // the table's gauges, one per statistic type (Battle.tick levels them by type; setValue and
        // getValue read slots 0 to 4, the world values): 0 to 4 are the counter's channels, which
        // are those values; type 10 averages its zones (the tick's averaging branch names it)
        this.table.gauges = new Gauge[15];
        for (int i = 0; i < 15; i++) {
            // Gauges 0 to 4 are the counter's own channel objects, not copies, so a level set
            // through the table reads back through counts.
            this.table.gauges[i] = i < 5 ? this.counts.channels[i] : i == 10 ? new AverageGauge() : new Gauge();
            this.table.gauges[i].type = (byte) i;
        }
        this.state = new PlayerState(64);
        // the running game's clock, events and pause, read with no null check on every
        // city screen tick (GameScreen.tick kind 4); no stage event yet is taken as an Event of type 0
        this.clock = new GameClock();
        this.events = new EventQueue();
        this.events.stage = new Event();
        this.pause = new Pause();
    }
}
