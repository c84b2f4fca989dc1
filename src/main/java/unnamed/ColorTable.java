package unnamed;

/**
 * A stored colour: an entry header and its red, green and blue components, 0 to 255 each.
 */
public final class ColorTable {
    public short[] colors;

    public ColorTable() {
        // Three slots, one per component; a short holds 0 to 255 without sign trouble.
        this.colors = new short[3];
    }
}
