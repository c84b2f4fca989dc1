package unnamed;

/**
 * The command part of a rule: two halves that each point at the rule's entity
 * (CityFileWriter.refreshInfoPanel).
 */
public class ResCommand {
    /**
     * Both halves are created with the command, so neither starts null.
     */
    public EntityRef first = new EntityRef();
    public EntityRef second = new EntityRef();
}
