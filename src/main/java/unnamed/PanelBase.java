package unnamed;

/**
 * A bar panel (CityFileWriter.initBar): a view with its labels, its label set and the resource
 * of its icons.
 */
public class PanelBase extends View {
    public ResourceSlot labels = new ResourceSlot();
    public LabelSet labelSet = new LabelSet();
    /**
     * The resource the bar's icons are drawn from.
     */
    public Transaction iconHandle;
}
