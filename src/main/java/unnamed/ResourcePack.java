package unnamed;

/**
 * The state of one loaded script resource: the stream it is read from, the objects read so far
 * (numbered in reading order, so later back-references can name them), the contexts it depends
 * on, and how far loading has got (stage 1 to open, 3 to read the declarations, 4 the values, 6
 * when done). ScriptContext is the same class under its script name.
 */
public class ResourcePack {
    // The stream the values are read from; input and reader are the same stream under the
    // names other readers use.
    public Mode stream;
    public Mode input;
    public Mode reader;
    public DataSource source;
    public int readMode;

    public CityState page;
    public int index;
    public byte stage;
    public int state;

    // Objects read so far; count is the next free slot.
    public Object[] values;
    public Object[] entries;
    public int count;
    public int size;
    public int limit;
    public int valueCount;
    public int valueIndex;
    public int cursor;

    // Pooled objects shared while reading.
    public Object[] pool;
    public int poolSize;
    public int poolIndex;

    // Contexts whose objects are numbered before this context's own.
    public ScriptContext[] children;
    public int childCount;

    public Object data;
    public int useCount;
    public int glyphId;

    public ResourcePack() {
        // values and entries start as one shared empty array, so reading either before loading
        // sees no objects rather than null.
        this.values = new Object[0];
        this.entries = this.values;
    }

    /**
     * Points the context at a stream under all its names (source when it is a DataSource).
     */
    public final void setStream(Mode stream) {
        // All three names must point at the same stream. source is left as it was when the stream
        // is not a DataSource, so it may still hold an earlier one.
        this.stream = stream;
        this.input = stream;
        this.reader = stream;
        if (stream instanceof DataSource) {
            this.source = (DataSource) stream;
        }
    }

    /**
     * Reads count big-endian 16-bit values from the stream.
     */
    public final short[] readBytes(int count) {
        // A count of 0 gives an empty array and reads nothing. A negative count throws
        // NegativeArraySizeException.
        short[] result = new short[count];
        for (int i = 0; i < count; i++) {
            int high = CityFileWriter.readByte(this.stream);
            // The low byte is masked so a negative byte cannot set the upper bits. The high byte
            // needs no mask because the cast to short drops everything above 16 bits.
            int low = CityFileWriter.readByte(this.stream) & 0xFF;
            // For example, bytes 0x01, 0xF4 give 500, and 0xFF, 0xFE give -2.
            result[i] = (short) (high << 8 | low);
        }
        return result;
    }
}
