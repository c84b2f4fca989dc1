package unnamed;

/**
 * A node of a widget laid out as a component (ActionProcessor.layoutComponent, layoutButtons):
 * an entity with a layer of buttons.
 */
public class Component extends Entity {
    /**
     * Null until set; nothing here creates the layer.
     */
    public Block layer;
}
