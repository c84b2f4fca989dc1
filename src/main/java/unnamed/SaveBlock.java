package unnamed;

import java.io.InputStream;

/**
 * A byte stream over one of several sources, chosen by kind: an in-memory array (1), a null
 * stream that yields zeros (2), or an input stream read in blocks (3). The same object serves as
 * a record-store buffer (a name, a 4-byte checksum header and the payload) and as one block of a
 * save file (its bytes, their length and a has-value flag). Mode is the same class under its
 * stream name.
 */
public class SaveBlock {
    public byte kind;
    public byte type;
    public short mode;
    public byte accessMode;

    // In-memory data and the read/write positions over it.
    public byte[] data;
    public byte[] bytes;
    public byte[] buffer;
    public byte[] header;
    public byte[] out;
    public byte[] target;
    public int position;
    public int length;
    public int size;
    public int capacity;
    public int mark;

    // Block-wise reading from an input stream.
    public InputStream input;
    public InputStream stream;
    public int block;
    public int filled;
    public int chunkSize;
    public int totalSize;
    public int currentSize;
    public SaveEntry pathBuilder;
    public int status;
    public int error;

    // Record-store buffer.
    public Font name;
    public int recordSize;
    public boolean valid;
    public boolean isOpen;
    public boolean open;

    // Save block state: a block is switched on or off as a whole, and marked dirty when that
    // changes.
    public boolean hasValue;
    public boolean changed;
    public boolean modified;
    public Object payload;
    public boolean active;
    public boolean enabled;
    public boolean dirty;

    // Layer flags: the current layer and which layers are switched off.
    public int current;
    public boolean[] flags;
    public int step;
    public int count;
    public int level;

    /**
     * An in-memory buffer of the given capacity, read and written from its start.
     */
    public SaveBlock(int size) {
        // this() runs first so out and the active and enabled flags are set before the array
        // fields.
        this();
        // Kind 1 is the in-memory source. A size of 0 gives empty arrays, as SaveFile's marker
        // block uses.
        this.kind = 1;
        this.capacity = size;
        this.size = size;
        this.length = size;
        // data, bytes, buffer and target are one array, so a write under any name is seen under
        // all of them.
        this.data = new byte[size];
        this.bytes = this.data;
        this.buffer = this.data;
        this.target = this.data;
        // flags gets one entry per byte of capacity, all false at first.
        this.flags = new boolean[size];
    }

    protected SaveBlock() {
        // out is 4 bytes long whatever the capacity.
        this.out = new byte[4];
        // A block starts switched on, with both flags true.
        this.active = true;
        this.enabled = true;
    }

    /**
     * Sets active alone. It does not touch enabled, changed or dirty.
     */
    public final void setActive(boolean flag) {
        this.active = flag;
    }

    // The panel that shows the block's board (CityFileWriter.resetTileSlotsA marks it dirty
    // after loading the board state from this block).
    public Block view;
}
