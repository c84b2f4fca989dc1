package unnamed;

/**
 * A part of a rule (its header, footer, the halves of its command) that points at the entity
 * the rule shows; the header also carries the flag table of the map and the rule it belongs to
 * (owner, CityFileWriter.getEntity).
 */
public class EntityRef {
    public Entity entity;
    public DungeonGenerator flags;
    /**
     * Typed Object, so whoever reads it must cast it back to the rule type.
     */
    public Object owner;
}
