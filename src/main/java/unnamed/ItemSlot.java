package unnamed;

// An item slot of the info panel (slots 0-2): it shows the item sprite, drawn at alpha (0 to 255);
// the sprite's picture is set when the slot is loaded.
public class ItemSlot extends SlotView {
    public Sprite sprite;
    public int alpha;

    public ItemSlot() {
        this.sprite = new Sprite(null);
        // A new slot draws fully opaque.
        this.alpha = 255;
    }

    public final void setAlpha(int alpha) {
        // Clamped, not wrapped: 300 gives 255, -20 gives 0.
        if (alpha < 0) {
            alpha = 0;
        } else if (alpha > 255) {
            alpha = 255;
        }
        this.alpha = alpha;
    }
}
