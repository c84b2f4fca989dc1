package unnamed;

// The city screen's info panel, read from layout 25 (children 188-237): eleven slots (0-2 item
// sprites in group 0, 3-6 in group 1, 7-10 in group 2), three marker sprites, gem, star and arrow
// icons, name and value labels and a portrait. page is the chapter it shows (-1 forces a rebuild);
// hover is the slot under the pointer (-1 none).
public class InfoPanel
{
    public ResourceFrame frame;
    public Overlay overlay;
    public SlotView[] slots = new SlotView[11];
    public Container[] groups = new Container[3];
    public Sprite[] markers = new Sprite[3];
    public ImageView[] upIcons = new ImageView[3];
    public ImageView[] downIcons = new ImageView[3];
    public ImageView[] starIcons = new ImageView[3];
    public ImageView[] gemIcons = new ImageView[8];
    public Label nameLabel;
    public Label valueLabel;
    public ImageView portrait;
    public ImageView badge;
    public Container caption;
    /**
     * Starts at -1 so the first show builds the panel whatever chapter is asked for.
     */
    public int page = -1;
    public int hover = -1;
    public boolean animate;

    public InfoPanel() {
        for (int i = 0; i < 11; i++) {
            // Only slots 0-2 are ItemSlots, with the item sprite and alpha; slots 3-10 are plain
            // SlotViews, so a cast of one of them to ItemSlot fails.
            slots[i] = i < 3 ? new ItemSlot() : new SlotView();
        }
    }
}
