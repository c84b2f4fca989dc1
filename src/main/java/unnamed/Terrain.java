package unnamed;

// The simulation's working context, made as a Context (the battle's pathfinder) and read as a
// Terrain by the map editing code; its fields are all here: the terrain map and its layers, the
// route data of the network (start code, start direction, step count, then code and direction
// pairs) with the slots and sink the routes are summed into, and the counters of the pass.
public class Terrain {
    public byte type;
    public byte state;
    public DungeonGenerator map;
    public TerrainMap cells;
    public TileLayer ground;
    public TileLayer layer;
    public Grid grid;
    public ItemSlots slots;
    public IntList data;
    public Sink sink;
    public Buffer buffer;
    public Buffer2 stats;
    public Counter counter;
    public Counter cursor;
    public Mode[] parts;
    // The context this one reports to, whose active layer (a page with its screen) is refreshed
    // when an event reaches this context; pending is the move then queued on that screen.
    public Context owner;
    public CityState activeLayer;
    public Move pending;

    /**
     * map, cells' owner, grid, sink and owner stay null here; only the working lists, counters and
     * layers are made.
     */
    public Terrain() {
        this.slots = new ItemSlots();
        this.data = new IntList(64, 32);
        this.counter = new Counter();
        this.cursor = new Counter();
        // One mode slot.
        this.parts = new Mode[1];
        // The utility layer of the map, read as ground (cell tests) and as layer (marking).
        this.ground = new TileLayer();
        this.cells = new TerrainMap();
        // ground and layer are one object, so a mark made through layer shows in the cell tests
        // through ground; keep them the same.
        this.layer = this.ground;
    }
}
