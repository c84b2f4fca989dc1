package unnamed;

/**
 * The map scene of a game state: the marker that walks the map.
 */
public class MapScene {
    /**
     * Created with the scene, so it starts waiting (state 5).
     */
    public MapMarker marker = new MapMarker();
}
