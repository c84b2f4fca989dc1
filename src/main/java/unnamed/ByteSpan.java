/*
 * A Span over start..end that carries a one-byte type and always reports a fixed size of 1.
 */
package unnamed;

public final class ByteSpan extends Span {

    public byte type;

    public ByteSpan(byte type, int start, int end) {
        super(start, end);
        this.type = type;
    }

    public final boolean isFixedSize() {
        return true;
    }

    public final int getSize() {
        return 1;
    }
}
