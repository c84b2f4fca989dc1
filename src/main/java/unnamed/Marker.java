package unnamed;

// A marker record of a plan: id, value, an extra value and a flag (CityFileWriter.setRecord).
public class Marker {
    public byte kind;
    public short id;
    public int value;
    public int extra;
    public boolean flag;
    // Where the marker stands (CityFileWriter places the first marker of a plan's pair at the
    // origin).
    public int x;
    public int y;

    public Marker() {
        // -1 marks a record with no id yet. The kind constructor keeps it.
        this.id = -1;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public Marker(byte kind) {
        this();
        this.kind = kind;
    }
}
