package unnamed;

// A side pane of the city screen, read from layout 25: nine tab buttons (children 17-25), 26 item
// buttons (26-51) and the indicator (16) that sits under the selected tab.
public class Pane
{
    public ResourceFrame frame;
    public PaneModel model = new PaneModel(this);
    public Button[] tabs = new Button[9];
    public Button[] items = new Button[26];
    public Indicator indicator;

    // The index of the selected tab button, -1 when none is selected.
    public int selectedTab() {
        // The first selected tab wins; null slots, as after clear, are skipped.
        for (int i = 0; i < tabs.length; i++) {
            if (tabs[i] != null && tabs[i].selected) {
                return i;
            }
        }
        return -1;
    }

    // Runs in frames where the city state changed; brings the pane up to date if a key changed it.
    public void tick(int frameState, int dtMs) {
        // Only a key change sets dirty and refresh clears it, so each change leads to one refresh.
        if (model.dirty) {
            model.refresh();
        }
    }

    // Drops the pane's nodes and releases its layout resource (reset of the city screen).
    public void clear() {
        for (int i = 0; i < tabs.length; i++) {
            tabs[i] = null;
        }
        for (int i = 0; i < items.length; i++) {
            items[i] = null;
        }
        indicator = null;
        if (frame != null) {
            CityFileWriter.release(frame);
            frame = null;
        }
        // Unbinding also clears dirty, so later ticks do no refresh until a layout is bound again.
        model.bind(null);
    }
}
