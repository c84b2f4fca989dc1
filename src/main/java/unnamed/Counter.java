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

    public Counter() {
        this.tileType = -1;
        this.counters = new int[15];
        this.values = this.counters;
        this.buckets = new Vector[1];
        this.buckets[0] = new Vector();
    }
}
