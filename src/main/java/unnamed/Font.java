package unnamed;

/**
 * The byte string (ByteText, TextBuffer) under the name most code uses for it; not lcdui's Font.
 */
public class Font extends TextBuffer {
    public Font(char c) {
        super(c);
    }

    public Font(int value) {
        super(value);
    }

    public Font(byte[] source) {
        super(source);
    }

    public Font(ByteText source) {
        super(source);
    }

    public Font(ByteText source, int offset, int length) {
        super(source, offset, length);
    }

    /**
     * Points the string at the array (all three names); returns this string.
     */
    public Font assign(byte[] array) {
        // Returns this so a call can be chained onto a new string, as in new
        // Font(c).assign(bytes).
        setArray(array);
        return this;
    }
}
