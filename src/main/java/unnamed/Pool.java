package unnamed;

public final class Pool {

    public Task[] slots;
    public int count;

    public Pool() {
        this.slots = new Task[5];
    }
}
