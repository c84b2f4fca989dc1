package unnamed;

/**
 * The stream name of SaveBlock. As a stream, dirty is a count of unwritten changes: a dirty
 * stream writes its buffer back when it is closed.
 */
public class Mode extends SaveBlock {
    public int dirty;

    public Mode(int size) {
        super(size);
    }

    /**
     * A record-store buffer: access 0 reads the named record (checking its checksum), 1 and 2
     * prepare a new payload of the given size to be written.
     */
    public Mode(Font name, byte access, int size) {
        CityFileWriter.openRecord(name, access, size, this);
        this.kind = 1;
        this.bytes = this.data;
        this.buffer = this.data;
        this.target = this.data;
        this.pos = this.position;
        this.offset = this.position;
        this.hasValue = this.valid;
    }
}
