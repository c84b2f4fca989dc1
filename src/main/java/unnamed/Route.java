package unnamed;

// The state of the running city that a save keeps besides the map: progress, policy, the
// selection, the clock (timer and fast speed), statistics, and the counter and range shown on
// the budget board. target and source are the routes it was derived from.
public class Route {
    public boolean valid;
    public boolean active;
    public boolean fastSpeed;
    public Route target;
    public Route source;
    public Progress progress;
    public Policy policy;
    public Selection selection;
    public Timer timer;
    public Stats stats;
    public Buffer2 buffer2;
    public Buffer2 clock;
    public Bar bar;
    public Counter counter;
    public Range range;
    // The stops made so far (stops.count).
    public Counter stops;
    public Score score;
    public RouteLink link;
    // The limits of the running city (limit: the pay level units compare their bonus with).
    public Config info;
    // The stored values of the route (buffer2: start, middle, end and mode, which the city save
    // keeps) under the name the map-object maker applies them by (the same object).
    public Buffer2 buffer;
    // The costs spent on the route (per-category sums of placed regions, and the total).
    public CostTotals pathA;
    // The board the route is shown on: a loaded resource frame (ActionProcessor's first-commit
    // field list types `board` as a Transaction) whose status the key handler sets (3, 5, 7) and
    // whose tile table it tests.
    public Transaction board;
    // The task the route is at (its phase goes to 4 on a refresh; a move that begins sets its
    // kind to 17), the route the player came from and the request it made (a task of kind 1 or 2
    // lets the city view interact, see CityFileWriter.canInteract).
    public Task entry;
    public Route origin;
    public Task request;
    // Set while the route is busy (a screen is not refreshed then, nor events taken, see
    // CityFileWriter.isBusy); state is the route itself under the name the screen code reads the
    // flag by (set once in the constructor).
    public boolean busy;
    public Route state;
    // The route's header entry in the menu it is listed in (removed from it at that index on a
    // refresh; null while not listed).
    public Widget header;
    // The piece of the route being travelled: its tile decides whether the route is of a special
    // type (ActionProcessor.isSpecialType: 17 to 19; 13).
    public RouteSegment segment;

    /**
     * Every part is made here. Only source, board, entry, origin, request and header start null,
     * and busy, valid, active and fastSpeed start false.
     */
    public Route() {
        this.stats = new Stats();
        this.counter = new Counter();
        // stops is a separate Counter from counter, so counting stops never moves the budget
        // board's counter.
        this.stops = new Counter();
        this.progress = new Progress();
        this.policy = new Policy();
        this.bar = new Bar();
        this.range = new Range();
        this.score = new Score();
        this.link = new RouteLink();
        this.info = new Config();
        // The city loader fills these in place (CityFileWriter reads them off the route).
        this.timer = new Timer(false);
        // buffer2 and clock are two distinct Buffer2 objects; only buffer aliases buffer2.
        this.buffer2 = new Buffer2();
        this.clock = new Buffer2();
        this.selection = new Selection();
        // buffer and buffer2 must stay the same object. Replacing one alone would split what the
        // save keeps from what the map-object maker applies.
        this.buffer = this.buffer2;
        this.pathA = new CostTotals();
        // The screen code reads busy through state, so state must be this route.
        this.state = this;
        // The segment starts over a fresh Step, so segment.tile is not null on a new route.
        this.segment = new RouteSegment(new Step());
        // a route made here is derived from no other: it is its own target
        this.target = this;
    }
}
