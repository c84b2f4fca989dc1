package unnamed;

// One of the city screen's two side panes: kind 3 the build pane on the left (Pane), kind 4 the
// menu pane on the right (ScrollPane, also kept as pane).
public class PaneHolder
{
    public GameScreen screen;
    public Pane pane;
    public ScrollPane scrollPane;

    public PaneHolder(GameScreen screen, int kind) {
        this.screen = screen;
        if (kind == 4) {
            scrollPane = new ScrollPane();
            pane = scrollPane;
        } else {
            pane = new Pane();
        }
    }
}
