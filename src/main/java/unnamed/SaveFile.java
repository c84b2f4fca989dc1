package unnamed;

/**
 * A save file: a named record store holding a revision number and a fixed list of blocks, each
 * written as a has-value int followed by its bytes. A file made without a name holds only a
 * marker block and the element it acts on.
 */
public class SaveFile {
    public Font name;
    public int revision;
    // The revision under the name the newer-save check reads, and the data slot copied between
    // two saves.
    public int timestamp;
    public Font data;
    public int count;
    public Mode[] entries;
    public SaveBlock[] blocks;
    public SaveBlock marker;
    public Element element;

    public SaveFile() {
        // A file made this way has only a zero-size marker. name, blocks and entries stay null,
        // and count is 0.
        this.marker = new SaveBlock(0);
    }

    /**
     * The blocks are the given buffers, in order; the same array serves both views of them.
     */
    public SaveFile(Font name, Mode[] sections) {
        // sections must not be null, because its length is read below.
        this.name = name;
        // the name is the slot copied between the two saves (the newer one's store name is kept)
        this.data = name;
        this.entries = sections;
        // entries and blocks are one array, so replacing an element shows through both.
        this.blocks = sections;
        this.count = sections.length;
        // A new file starts at revision 0, and timestamp is 0 as well.
        this.revision = 0;
    }
}
