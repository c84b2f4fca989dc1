package unnamed;

// The state behind a side pane: the layout it is bound to and whether a key changed it since the
// pane was last brought up to date.
public class PaneModel
{
    public Pane pane;
    public ResourceFrame frame;
    public boolean dirty;

    public PaneModel(Pane pane) {
        this.pane = pane;
    }

    public void bind(ResourceFrame frame) {
        this.frame = frame;
        // Binding a layout asks for a refresh; binding null cancels a pending one.
        dirty = frame != null;
    }

    public void invalidate() {
        dirty = true;
    }

    // Moves the indicator under the selected tab.
    public void refresh() {
        // Cleared first, so an early return still counts as brought up to date.
        dirty = false;
        Indicator indicator = pane.indicator;
        int tab = pane.selectedTab();
        if (frame == null || indicator == null || tab < 0) {
            return;
        }
        Button button = pane.tabs[tab];
        // Only x follows the tab; the indicator keeps its own y.
        ActionProcessor.setPosition(button.x, indicator.y, indicator);
    }
}
