package unnamed;

public final class Cursor {
    public Queue queue;
    public Walker walker;

    public Cursor() {
        queue = new Queue();
        walker = new Walker(this.queue);
    }
}
