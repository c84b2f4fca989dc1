package unnamed;

/**
 * The units taking part in a battle.
 */
public class UnitSet extends Queue {
    /**
     * Adds nothing to Queue; the type only names a battle's units.
     */
    public UnitSet() {
    }
}
