package unnamed;

/**
 * The byte string as the screens name it.
 */
public class TextBuffer extends Font {
    public TextBuffer() {
        super('\0');
    }

    public TextBuffer(char c) {
        super(c);
    }

    public TextBuffer(int value) {
        super(value);
    }

    public TextBuffer(byte value) {
        super((int) value);
    }

    public TextBuffer(Font text) {
        super(text);
    }
}
