package unnamed;

/**
 * A view shown from a layout resource: its model holds the resource (CityFileWriter.initBar,
 * initScene) and its text field shows the view's text (ActionProcessor.syncScore).
 */
public class View {
    public ResourceSlot model = new ResourceSlot();
    /**
     * Only model is built here; field stays null until set.
     */
    public Label field;
}
