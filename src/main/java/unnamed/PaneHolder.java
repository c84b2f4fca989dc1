package unnamed;

// One of the city screen's two side panes: kind 3 the build pane on the left (Pane), kind 4 the
// menu pane on the right (ScrollPane, also kept as pane).
public class PaneHolder
{
    public GameScreen screen;
    public Pane pane;
    public ScrollPane scrollPane;
    // The pane's cursor: selected while the pane has the keys (AP's key code asks it for slots
    // and selection as cursorPos on the left, softKey on the right; enterScreen hides it).
    public PaneCursor cursorPos = new PaneCursor();
    /**
     * All three names are one object, because the left and right pane code read different names.
     */
    public PaneCursor softKey = cursorPos;
    public PaneCursor cursor = cursorPos;
    // The pane's body node, checked for a pending redraw (content on the left, footer on the right).
    public Container content = new Container();
    /**
     * Same object as content: the right pane code reads it as footer.
     */
    public Container footer = content;
    // The pane's slide animation (stopped when the screen stops).
    public Animator animator;
    // What the pane acts on: the left pane's unit, the right pane's item node (configureOutput
    // shows both panes busy while these are visible).
    public Unit parent;
    public Widget canvas;

    public PaneHolder(GameScreen screen, int kind) {
        this.screen = screen;
        if (kind == 4) {
            scrollPane = new ScrollPane();
            // The right pane is both scrollPane and pane, so code that reads pane reaches it too.
            pane = scrollPane;
        } else {
            pane = new Pane();
        }
        // The animator gets the pane kind narrowed to a byte.
        animator = new Animator((byte) kind);
    }
}
