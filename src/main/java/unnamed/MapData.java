package unnamed;

// The data of a map: the spawn cell (spawn[0], spawn[1]); x -1 means there is none.
public class MapData {
    public int[] spawn;
    public SpanMap layer;

    public MapData() {
        this.spawn = new int[2];
        this.spawn[0] = -1;
        this.spawn[1] = -1;
    }
}
