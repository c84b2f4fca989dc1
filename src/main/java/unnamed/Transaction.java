package unnamed;

public final class Transaction {

    public ScriptContext context;
    public int delay;
    public int status;

    public Transaction() {
        this.delay = 45;
    }
}
