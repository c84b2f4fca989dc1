package unnamed.appengine;

/**
 * Mutable text used for every label, string slot and save name. The characters live in a growable
 * array; length is the number of characters in use.
 *
 * Placeholders: '%' followed by a digit d stands for argument d of formatArgs (format and
 * formatString fill %0). "%%" gives a single '%'.
 */
public final class Icon {
    public char[] chars;
    /**
     * Lengths above 32767 do not fit the short and wrap negative.
     */
    public short length;

    public Icon() {
        this(16, 0);
    }

    public Icon(int capacity, int length) {
        this.chars = new char[Math.max(capacity, length)];
        this.length = (short) length;
    }

    public Icon(String text) {
        this.chars = text.toCharArray();
        this.length = (short) this.chars.length;
    }

    public final void setLength(int newLength) {
        if (newLength > this.chars.length) {
            // Grows to at least double the capacity, so repeated appends copy rarely. Only the
            // used chars are copied.
            char[] grown = new char[Math.max(newLength, this.chars.length << 1)];
            System.arraycopy(this.chars, 0, grown, 0, this.length);
            this.chars = grown;
        }
        // Shrinking keeps the array, and the chars beyond length stay in it.
        this.length = (short) newLength;
    }

    public final void setChar(int index, char c) {
        this.chars[index] = c;
    }

    public final char charAt(int index) {
        return this.chars[index];
    }

    public final void append(Icon other) {
        int start = this.length;
        int count = other.length;
        setLength(start + count);
        System.arraycopy(other.chars, 0, this.chars, start, count);
    }

    public final void appendString(String text) {
        int start = this.length;
        setLength(start + text.length());
        text.getChars(0, text.length(), this.chars, start);
    }

    public final Icon copy() {
        Icon result = new Icon(this.length, this.length);
        System.arraycopy(this.chars, 0, result.chars, 0, this.length);
        return result;
    }

    /** Returns a new text with %0 replaced by arg. */
    public final Icon format(Icon arg) {
        return formatArgs(new Icon[] { arg });
    }

    /** Returns a new text with %0 replaced by arg. */
    public final Icon formatString(String arg) {
        return formatArgs(new Icon[] { new Icon(arg) });
    }

    /** Returns a new text with each %d replaced by args[d]; missing arguments give nothing. */
    public final Icon formatArgs(Icon[] args) {
        Icon result = new Icon(this.length + 16, 0);
        for (int i = 0; i < this.length; i++) {
            char c = this.chars[i];
            // A '%' as the last char is copied as is.
            if (c == '%' && i + 1 < this.length) {
                char next = this.chars[i + 1];
                if (next >= '0' && next <= '9') {
                    int n = next - '0';
                    // A missing or null argument yields nothing, e.g. "a%1b" with one argument
                    // gives "ab".
                    if (n < args.length && args[n] != null) {
                        result.append(args[n]);
                    }
                    i++;
                    continue;
                }
                // "%%" skips the second '%' and emits one. A '%' before any other char is kept
                // along with that char.
                if (next == '%') {
                    i++;
                }
            }
            int at = result.length;
            result.setLength(at + 1);
            result.chars[at] = c;
        }
        return result;
    }

    public final String toString() {
        return new String(this.chars, 0, this.length);
    }
}
