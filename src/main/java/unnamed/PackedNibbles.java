package unnamed;

// The nibble grid under the name the city save writes it with (cells is the same array as data).
public class PackedNibbles extends NibbleGrid {
    public byte[] cells;

    public PackedNibbles() {
        // Set after super() has made data, so both names share one 1568-byte array.
        this.cells = this.data;
    }
}
