package unnamed;

// A status panel of a screen or dialog: a title and a background over a scrolling text (textBox
// inside menu, the marquee list, inside container). kind picks the look (5-8 for dialogs, 1-3 for
// screens); row picks its height from rowTable.offsets, the row table the panel is laid out by.
public class StatusPanel extends Widget
{
    public int kind;
    public int row;
    public ViewConfig rowTable;
    public Block title = new Widget();
    public Widget background = new Widget();
    public Panel container = new Panel();
    public MenuList menu = new MenuList(5);
    public TextBox textBox = new TextBox();
    public ByteText text;

    public StatusPanel(int kind, int row) {
        this.kind = kind;
        // Only kind and row are set here; rowTable and text stay null until given.
        this.row = row;
    }
}
