package unnamed;

// A region placed for the world's player state (CityFileWriter.createNode counts it there first).
public class MapObject extends Region {
    public MapObject(PlayerState state, byte kind, int x, int y) {
        super(kind, x, y);
    }

    /**
     * True for a Location or any subclass of it.
     */
    public final boolean isLocation() {
        return this instanceof Location;
    }
}
