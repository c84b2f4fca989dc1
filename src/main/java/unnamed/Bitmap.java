package unnamed;

/**
 * The name of IntList under which int lists are made: an empty list, filled later (a stored int
 * array sets size and data), or one with a first capacity and a growth step.
 */
public class Bitmap extends Bytes {
    public Bitmap() {
        super(0, 1);
        // No storage at all until a stored array fills size and data.
        this.values = null;
        this.data = null;
    }

    public Bitmap(int capacity, int growth) {
        super(capacity, growth);
    }
}
