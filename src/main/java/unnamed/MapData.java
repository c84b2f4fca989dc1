package unnamed;

// The data of a map: the spawn cell (spawn[0], spawn[1]); x -1 means there is none.
public class MapData {
    public int[] spawn;
    /**
     * Unlike ground and overlay, it is not created by the constructor, so it starts null.
     */
    public SpanMap layer;
    // The ground layer (what stands on each cell: open cells have 0) and the overlay (the cells
    // uncovered so far: non-zero is visible).
    public Layer ground;
    public Layer overlay;

    public MapData() {
        this.spawn = new int[2];
        // Both coordinates start at -1, so a new map has no spawn cell.
        this.spawn[0] = -1;
        this.spawn[1] = -1;
        this.ground = new Layer();
        this.overlay = new Layer();
    }
}
