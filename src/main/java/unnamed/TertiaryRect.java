package unnamed;

// A zone built by ActionProcessor.createItem (item type 2): kind, amount, tier, width, height.
public class TertiaryRect extends Rect {
    public TertiaryRect(byte kind, int amount, int tier, int edge, int side) {
        // The first Rect value is always 0; edge is the width and side the height.
        super(0, kind, amount, tier, edge, side);
    }
}
