package unnamed;

/**
 * A list of units walked by the path renderer.
 */
public class UnitList extends Queue {
    /**
     * Adds nothing to Queue; the type only names a list of units.
     */
    public UnitList() {
    }
}
