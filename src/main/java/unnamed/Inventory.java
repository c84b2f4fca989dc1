package unnamed;

/**
 * The item slots of an inventory, by position (CityFileWriter.findById looks one up by id).
 */
public class Inventory {
    /**
     * Built with the inventory, so slots is never null at first.
     */
    public ObjectList slots = new ObjectList();
}
