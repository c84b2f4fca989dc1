package unnamed;

// A zone built by ActionProcessor.createItem (item type 0): kind, amount, tier, width, height.
public class PrimaryRect extends Rect {
    public PrimaryRect(byte kind, int amount, int tier, int edge, int side) {
        // The value is always 0; edge and side become width and height.
        super(0, kind, amount, tier, edge, side);
    }
}
