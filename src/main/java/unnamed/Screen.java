package unnamed;

/**
 * A screen under the names the label, skin and option code of ActionProcessor reads it by
 * (updateLabel, updateSkin, isOptionEnabled): its kind (type), layout (context), loaded resource
 * (resources), title label and skin. Made over a GameScreen, whose kind, view, frame and label
 * these are.
 */
public class Screen {
    public short type;
    public ScriptContext context;
    public ResourceFrame resources;
    public Label label;
    public Skin skin;

    /**
     * The screen's references are taken once here, so later reassignments of the GameScreen's
     * fields are not seen. skin stays null.
     */
    public Screen(GameScreen screen) {
        this.type = screen.kind;
        this.context = screen.view;
        this.resources = screen.frame;
        this.label = screen.label;
    }
}
