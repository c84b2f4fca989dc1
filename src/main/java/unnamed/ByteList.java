package unnamed;

/**
 * A growable array of bytes: size bytes are in use, and the array grows by at least increment.
 */
public final class ByteList {
    public byte[] data;
    public int size;
    public int increment;

    public ByteList() {
        // data stays null until the first growth; each growth adds at least 16 bytes.
        this.increment = 16;
    }
}
