package unnamed;

// The 56x56 playable area at two 4-bit cells per byte (even cells in the low nibble): 1568 bytes.
public class NibbleGrid {
    public byte[] data;

    public NibbleGrid() {
        // Cell i sits in byte i / 2. Cell 5 is the high nibble of byte 2.
        this.data = new byte[1568];
    }
}
