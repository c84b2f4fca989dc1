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
    /**
     * Only the twelve slots are made here; each stays null until a line buffer is set.
     */
    public TextBuffer[] lines = new TextBuffer[12];
    public ImageView badge;
    // The HUD's message panel is the HUD itself (AP reads hud.panel): message is the reward
    // message to show (20 or 21), selection what the player has picked on the map (cleared
    // once it is used).
    public HudPanel panel = this;
    public int message;
    public Selection selection = new Selection();
}
