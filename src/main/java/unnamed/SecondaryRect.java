package unnamed;

// A zone built by ActionProcessor.createItem (item type 1): kind, amount, tier, width, height.
public class SecondaryRect extends Rect {
    public SecondaryRect(byte kind, int amount, int tier, int edge, int side) {
        // edge and side become the zone's width and height.
        super(0, kind, amount, tier, edge, side);
    }
}
