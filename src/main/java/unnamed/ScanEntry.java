package unnamed;

/**
 * One key-sequence pattern the key scanner (ActionProcessor.processKeyEvent) matches the typed
 * keys against: the first length entries of values. A match toggles enabled (kind 0, a switch)
 * or, for kind 1, applies the effect numbered kindCode once.
 */
public class ScanEntry {
    public int[] values;
    public int length;
    public int kind;
    public int kindCode;
    public boolean enabled;

    public ScanEntry(int[] values, int kind, int kindCode) {
        this.values = values;
        // length starts as the whole pattern, and the scanner matches only the first length
        // entries. enabled starts false.
        this.length = values.length;
        this.kind = kind;
        this.kindCode = kindCode;
    }
}
