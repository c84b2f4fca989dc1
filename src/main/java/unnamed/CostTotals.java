package unnamed;

// What the route has spent: the summed cost of the regions placed, per category (sums[0..4], the
// classes ActionProcessor.classifyPiece gives a region), and the running total the placed cities
// add their cost stat to (Engine.addToTotal).
public class CostTotals {
    public int[] sums;
    public int total;

    public CostTotals() {
        // Five sums, one per region class, all starting at zero; total also starts at zero.
        this.sums = new int[5];
    }
}
