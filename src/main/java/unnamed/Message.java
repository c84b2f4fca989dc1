package unnamed;

/**
 * A bitmap font: its table (character map, header with the line metrics, kerning pairs) and the
 * sheet of glyph pictures. Kind 0 is read field by field by the object reader; kind 1 reads
 * itself. font is the table under the name the text layout reads it by.
 */
public final class Message {
    public short kind;
    public Table table;
    public Table font;
    public Sheet sheet;

    public Message(int kind) {
        this.kind = (short) kind;
    }

    /**
     * Reads the table and then the glyph sheet, each with its own type byte.
     */
    public final void load(ScriptContext ctx) {
        // The table is read before the sheet because the stream holds them in that order. font
        // aliases the table, so it is set before the sheet is read.
        this.table = (Table) CityFileWriter.readValue((byte) 51, true, ctx);
        this.font = this.table;
        this.sheet = (Sheet) CityFileWriter.readValue((byte) 37, true, ctx);
    }
}
