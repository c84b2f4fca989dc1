package unnamed;

/**
 * A zero-terminated byte string (Latin-1), named Font where most code uses it. The code reads
 * its array under three names, bytes, chars and data; all three always hold the same array.
 */
public class ByteText {
    public byte[] bytes;
    public byte[] chars;
    public byte[] data;
    // the loaded font resource a text overlay keeps (released with the overlay)
    public Transaction resource;

    /**
     * A string of the one character c; '\0' gives the empty string.
     */
    public ByteText(char c) {
        if (c == 0) {
            // A single zero byte, which is the empty string.
            setArray(new byte[1]);
        } else {
            byte[] text = new byte[2];
            // Only the low 8 bits of c are kept.
            text[0] = (byte) c;
            setArray(text);
        }
    }

    /**
     * The decimal digits of value, with a leading '-' when it is negative.
     */
    public ByteText(int value) {
        setArray(digits(value));
    }

    /**
     * A copy of the bytes up to the first zero (or the whole array), zero-terminated.
     */
    public ByteText(byte[] source) {
        if (source == null) {
            setArray(new byte[1]);
        } else {
            // Stops at the first zero, so anything after a terminator in source is dropped.
            setArray(copyOf(source, 0, length(source)));
        }
    }

    public ByteText(ByteText source) {
        this(source.bytes);
    }

    /**
     * The length bytes of source from offset on.
     */
    public ByteText(ByteText source, int offset, int length) {
        // The range must lie inside source.bytes, or the copy throws; the extra byte of the copy
        // is the terminator.
        setArray(copyOf(source.bytes, offset, length));
    }

    /**
     * Points all three names at the array.
     */
    public void setArray(byte[] array) {
        this.bytes = array;
        this.chars = array;
        this.data = array;
    }

    /**
     * A new string: this one followed by other.
     */
    public Font concat(ByteText other) {
        int first = length(this.bytes);
        int second = length(other.bytes);
        byte[] joined = new byte[first + second + 1];
        System.arraycopy(this.bytes, 0, joined, 0, first);
        System.arraycopy(other.bytes, 0, joined, first, second);
        // The new array is one byte longer than the two texts, and that last byte stays 0 as the
        // terminator.
        return new Font('\0').assign(joined);
    }

    /**
     * Inserts one byte at pos; the text from pos on moves right by one.
     */
    public void insert(int pos, byte value) {
        int length = length(this.bytes);
        byte[] text = this.bytes;
        // Grows only when there is no room for the new byte and the terminator: "ab" in an array
        // of 3 needs 4.
        if (length + 2 > text.length) {
            text = new byte[length + 2];
            System.arraycopy(this.bytes, 0, text, 0, length);
        }
        // pos must lie between 0 and the length; bytes from pos on move right by one.
        for (int i = length; i > pos; i--) {
            text[i] = text[i - 1];
        }
        text[pos] = value;
        text[length + 1] = 0;
        setArray(text);
    }

    static int length(byte[] text) {
        int n = 0;
        // An array with no zero counts in full.
        while (n < text.length && text[n] != 0) {
            n++;
        }
        return n;
    }

    static byte[] copyOf(byte[] source, int offset, int length) {
        byte[] copy = new byte[length + 1];
        System.arraycopy(source, offset, copy, 0, length);
        return copy;
    }

    static byte[] digits(int value) {
        // Negated as a long because -2147483648 has no positive int; 12 bytes fit its 10 digits
        // and the sign.
        long rest = value;
        boolean negative = rest < 0;
        if (negative) {
            rest = -rest;
        }
        byte[] reversed = new byte[12];
        int n = 0;
        // A do-loop, so 0 still gives one digit, "0".
        do {
            reversed[n++] = (byte) ('0' + (int) (rest % 10));
            rest /= 10;
        } while (rest != 0);
        if (negative) {
            reversed[n++] = '-';
        }
        // One byte longer than the digits, so the string ends with a zero.
        byte[] text = new byte[n + 1];
        for (int i = 0; i < n; i++) {
            text[i] = reversed[n - 1 - i];
        }
        return text;
    }
}
