package unnamed;

public final class Transaction extends ResourceFrame {

    public int delay;
    public int status;
    // As a game board: a pending message code, the tile set placed on it, and its kind.
    public int pending;
    public Sheet tileTable;
    public byte kind;

    public Transaction() {
        this.delay = 45;
    }

    public final byte getKind() {
        return this.kind;
    }
}
