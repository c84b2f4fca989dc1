package unnamed;

/**
 * A stack of screens linked through GameScreen.next: top is the last one pushed, bottom the
 * first; size counts them.
 */
public final class Chain {
    public GameScreen top;
    public GameScreen bottom;
    public int size;
    // The top screen under the name the queue drain reads it by.
    public GameScreen head;

    /**
     * A new chain is empty: no top, no bottom, size 0.
     */
    public Chain() {
    }
}
