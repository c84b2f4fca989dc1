package unnamed;

/**
 * Three panels of which one is active (CityFileWriter.updatePanels): their containers, the
 * tab and actor nodes that show which is active, and the layout resource their pictures come
 * from (sheets 200 active, 201 not).
 */
public class PanelSet {
    public Entity[] containers = new Entity[3];
    public ActorNode[] slots = new ActorNode[3];
    public ActorNode[] actors = new ActorNode[3];
    public Transaction model;
    /**
     * Which of the three panels is active; it indexes containers, slots and actors.
     */
    public int activeIndex;
}
