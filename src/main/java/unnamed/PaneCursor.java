package unnamed;

// The cursor of a city-screen side pane (PaneHolder.cursorPos, also read as softKey and cursor):
// it is selected while the pane has the keys, and hidden when the screen is entered.
public class PaneCursor extends Widget
{
    public void setVisible(boolean visible) {
        // The flag comes first and the node second in this call.
        ActionProcessor.setNodeEnabled(visible, this);
    }
}
