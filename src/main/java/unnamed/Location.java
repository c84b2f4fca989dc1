/*
 * The map object kind that MapObject.isLocation answers true for.
 */
package unnamed;

public class Location extends MapObject {
    public Location(PlayerState state, byte kind, int x, int y) {
        super(state, kind, x, y);
    }
}
