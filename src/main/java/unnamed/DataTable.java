package unnamed;

/**
 * A table read from a resource, selected by kind. Kind 1 is a font table: its glyph frames (8
 * shorts each), a map from character code to glyph, a 17-byte header and, when header[0] is above
 * 3, sorted kerning pairs (character pair key, offset). Other kinds hold one block of bytes. Table
 * is the same class under its other name.
 *
 * The readers name the same parts differently: keys are the frames (shortData), links the
 * character map (counts), header and metrics the header bytes (data), kerning and pairs the
 * rows, size the row count.
 */
public class DataTable extends LookupTable {
    public short kind;
    // The type id of the content: 1 for a font table, -1 for a plain block.
    public short head;

    public byte[] data;
    public byte[] header;
    public byte[] metrics;
    public short[] shortData;
    public short[] keys;
    public short[] counts;
    public short[] links;
    public int count;
    public int size;
    public int[][] rows;
    public int[][] kerning;
    public int[][] pairs;

    // Tables of map objects: a cell index into areas, cursors and gauges by type.
    public short[] index;
    public Rect[] areas;
    public Cursor[] cursors;
    public Gauge[] gauges;

    public DataTable(int kind) {
        // Narrowed to short, so a kind outside the short range wraps.
        this.kind = (short) kind;
        // head follows kind: only kind 1 yields 1, and every other kind, 0 included, yields -1.
        this.head = (short) (kind == 1 ? 1 : -1);
    }

    /**
     * Points the readers' names at the parts the loader read: keys at the frames, links at the
     * character map, header and metrics at the header bytes, size at the row count, kerning and
     * pairs at the rows.
     */
    public final void shareParts() {
        // Call this after loading. The aliases copy references as they stand now, so a part
        // replaced later stays old under its other names.
        this.keys = this.shortData;
        this.links = this.counts;
        this.header = this.data;
        this.metrics = this.data;
        // size is a copy of count, not a link, so it goes stale if count changes after this call.
        this.size = this.count;
        this.kerning = this.rows;
        this.pairs = this.rows;
    }
}
