package unnamed;

import java.util.Vector;

// Tallies of the simulation: the 15 counters a city save keeps, the running count and value of a
// pass, gauges read as sources, and a beacon position (x, y) with its tile type for placing
// tiles (-1: no type). A Counter is also a Stats (the sound channel code decays stat 0 of the
// counter it sets a volume on: ActionProcessor.setVolume); count is the Stats' running count.
public class Counter extends Stats {
    public int x;
    public int y;
    public int value;
    public int tileType;
    public boolean roofed;
    public boolean flipped;
    public int[] counters;
    public int[] values;
    public Vector[] buckets;
    public Gauge[] channels;
    public Gauge[] sources;
    public Gauge[] slots;
    public Range[] ranges;
    public Region target;
    // The position of a selection's cursor in its list (0: the first; ActionProcessor.stop resets it).
    public int index;
    // The card menu the budget board lays out for the counter (CityFileWriter.refreshInfoPanel hands it
    // to layoutCards with the board, as layoutCards(GameMenu, int) lays out a card menu; set by the
    // code that opens the board).
    public GameMenu cards;

    public Counter() {
        // -1 means no tile type until a beacon is given one.
        this.tileType = -1;
        this.counters = new int[15];
        // values is the same array as counters, not a copy, so a write through either name shows
        // in both.
        this.values = this.counters;
        // The one bucket is created empty rather than left null.
        this.buckets = new Vector[1];
        this.buckets[0] = new Vector();
        // The gauges and ranges, one per slot of the world values (0 strength, 1 morale, 2 to 4
        // the team limits): set as channels (ActionProcessor.setVolume), read as sources
        // (CityFileWriter.getCounterValue) and slots (the city loader sets slot 0), and the range
        // of each (ActionProcessor.getRangeSpan).
        this.channels = new Gauge[5];
        this.ranges = new Range[5];
        // Each slot gets its own gauge and range, so no two slots share one.
        for (int i = 0; i < 5; i++) {
            this.channels[i] = new Gauge();
            this.ranges[i] = new Range();
        }
        // sources and slots alias channels, so all three names share the same five gauges.
        this.sources = this.channels;
        this.slots = this.channels;
    }
}
