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
        // an in-memory stream (kind 1, which readInt reads as its type and closeStream as its
        // mode) from openRecord's checksum read on
        this.kind = 1;
        this.type = 1;
        this.mode = 1;
        CityFileWriter.openRecord(name, access, size, this);
        // bytes, buffer and target alias the one array that openRecord left in data, so they must
        // be set after that call.
        this.bytes = this.data;
        this.buffer = this.data;
        this.target = this.data;
        this.hasValue = this.valid;
        // its whole length, checksummed when it is closed; opened for writing, it is written back
        // then (closeStream)
        this.size = this.capacity;
        // A record opened for reading (access 0) starts clean and is not written back. Access 1 or
        // 2 counts one pending change, so closing writes the payload.
        this.dirty = access != 0 ? 1 : 0;
    }
}
