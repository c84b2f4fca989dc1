package unnamed;

/**
 * The byte string as the screens name it. A Font is a TextBuffer, so the strings the layouts
 * hold (type 35, made as Font) cast to TextBuffer.
 */
public class TextBuffer extends ByteText {
    public TextBuffer() {
        // No argument means the single character '\0'.
        super('\0');
    }

    public TextBuffer(char c) {
        super(c);
    }

    public TextBuffer(int value) {
        super(value);
    }

    public TextBuffer(byte value) {
        // The cast widens with the sign: byte -1 becomes int -1, not 255, and goes to the int
        // constructor, not the char one.
        super((int) value);
    }

    public TextBuffer(byte[] source) {
        super(source);
    }

    public TextBuffer(ByteText text) {
        super(text);
    }

    public TextBuffer(ByteText source, int offset, int length) {
        super(source, offset, length);
    }
}
