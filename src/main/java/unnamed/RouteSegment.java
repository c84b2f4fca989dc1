package unnamed;

// The piece of a route being travelled (Route.segment): the step whose tile it runs over.
public class RouteSegment {
    public Step tile;

    public RouteSegment(Step tile) {
        // The given step is kept by reference as the segment's tile.
        this.tile = tile;
    }
}
