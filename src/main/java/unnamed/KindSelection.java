package unnamed;

// The unit kinds selected on the battle panel, first choice first; -1 marks an empty entry.
public class KindSelection {
    public byte[] kinds;

    public KindSelection() {
        this.kinds = new byte[4];
        // Every entry starts empty; 0 would read as a kind, not as empty.
        for (int i = 0; i < this.kinds.length; i++) {
            this.kinds[i] = -1;
        }
    }
}
