package unnamed;

// The city statistics: 26 counts and 12 totals (stored at offset 4961 of the city record), the
// stat entries with a decaying percent modifier each, and the running count and total.
public class Stats {
    public int count;
    public int total;
    // a byte each, as the city save keeps them (section 2's last 38 bytes, from 4961 of 4999)
    public byte[] counts;
    /**
     * 26 + 12 = 38 bytes, the part of the save from offset 4961.
     */
    public byte[] totals;
    public Stat[] entries;
    public int[] modifiers;
    // The saved size byte of a record's stats (the city loader reads it after a non -1 marker).
    public int size;
    // The resource lists of the player's holdings (values[0..2].amount: the first three
    // resources, which the reward check sums).
    public Buffer stats;

    public Stats() {
        this.counts = new byte[26];
        this.totals = new byte[12];
        this.entries = new Stat[26];
        // One modifier per entry, at the same index.
        this.modifiers = new int[26];
        this.stats = new Buffer();
        // Stat values are levels from 0 to 255.
        for (int i = 0; i < 26; i++) {
            // Every entry starts at 0 with span 255: 0 * 100 / 255 = 0, so each reads as low until
            // raised.
            this.entries[i] = new Stat(0, 255);
        }
    }
}
