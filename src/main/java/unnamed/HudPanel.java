package unnamed;

// The city map's heads-up display, read from its own layout: title and subtitle, a text area, an
// icon, twelve text lines, a footer and the badge hidden while the game is paused.
public class HudPanel extends Container
{
    public ResourceFrame frame;
    public Container root;
    public Label subtitle;
    public Label titleLabel;
    public Widget textArea;
    public Container footer;
    public ImageView icon;
    public TextBuffer[] lines = new TextBuffer[12];
    public ImageView badge;
}
