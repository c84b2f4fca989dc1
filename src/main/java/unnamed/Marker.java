package unnamed;

// A marker record of a plan: id, value, an extra value and a flag (CityFileWriter.setRecord).
public class Marker {
    public byte kind;
    public short id;
    public int value;
    public int extra;
    public boolean flag;

    public Marker() {
        this.id = -1;
    }

    public Marker(byte kind) {
        this();
        this.kind = kind;
    }
}
