package unnamed;

public final class Transaction extends ResourceFrame {

    public int delay;
    public int status;

    public Transaction() {
        this.delay = 45;
    }
}
