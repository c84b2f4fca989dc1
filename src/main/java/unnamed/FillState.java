package unnamed;

// Where the network fill starts: the corner cell (x, y) of the zone being served.
public class FillState {
    public int x;
    public int y;

    public FillState() {
        // -1,-1 means no start cell, since 0,0 is a real corner.
        this.x = -1;
        this.y = -1;
    }
}
