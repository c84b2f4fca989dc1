package unnamed;

// One step of a route (a tile code and a direction). As the base of Battle it is also a unit of
// pending work: it has work while no result is set and a next step or pending item remains.
public class Step {
    public short code;
    public short direction;
    public Step next;
    public Object pending;
    public Object result;

    public Step() {
        this.code = -1;
        // -1 marks a step without a code; type() then gives -1, since -1 >> 8 is still -1.
        this.direction = -1;
    }

    // The tile kind of the step: the high byte of its tile code (-1 for a step without a code).
    public final byte type() {
        // The shift keeps the sign: code 0x2A05 gives 0x2A, and a negative code gives a negative
        // type.
        return (byte) (this.code >> 8);
    }

    public Step(short code, short direction) {
        this.code = code;
        this.direction = direction;
    }
}
