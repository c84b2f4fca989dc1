package unnamed;

/**
 * A stored entry (CityFileWriter.readEntry): the option it is for, its value, its mode (0 while
 * its flag is set, else 1) and the count kept for the mode (reset when the mode changes).
 */
public class EntryInfo {
    public Option option;
    public int value;
    public byte mode;
    /**
     * Counts only since the last mode change, not over the entry's whole life.
     */
    public int count;
}
