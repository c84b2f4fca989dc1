package unnamed;

/**
 * The build plan of a screen (GameScreen.plan, ScreenControl.area): the tile widgets of the
 * primary and secondary choice (two each, with the blocks they point at), the owner menu whose
 * layout gives the four slot bounds, the resource it loaded, the item gauges (item 1 over 561:
 * the area is over its limit), the content entity the area shows, the per-slot tasks and the
 * save slots and markers of the board.
 */
public class Plan {
    public Widget[] primary = new Widget[2];
    public Widget[] secondary = new Widget[2];
    public Block[] primaryTargets = new Block[2];
    public Block[] secondaryTargets = new Block[2];
    /**
     * Its layout gives the four slot bounds, two in slotsA and two in slotsB.
     */
    public GameMenu owner;
    public Transaction transaction;
    /**
     * The gauges are made up front, while the entries of the other arrays start null.
     */
    public Gauge[] items = { new Gauge(), new Gauge() };
    public Entity content;
    public TileBounds[] slotsA = new TileBounds[2];
    public TileBounds[] slotsB = new TileBounds[2];
    public Task[] viewsA = new Task[2];
    public Task[] viewsB = new Task[2];
    public GameMidlet[] primarySlots = new GameMidlet[2];
    public GameMidlet[] secondarySlots = new GameMidlet[2];
    public Marker[] primaryMarkers = new Marker[2];
    public Marker[] secondaryMarkers = new Marker[2];
}
