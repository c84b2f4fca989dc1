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

    public Route() {
        this.stats = new Stats();
        this.counter = new Counter();
        this.stops = new Counter();
        this.progress = new Progress();
        this.policy = new Policy();
        this.bar = new Bar();
        this.range = new Range();
        this.score = new Score();
        this.link = new RouteLink();
        this.info = new Config();
    }
}
