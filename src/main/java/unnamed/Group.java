package unnamed;

/**
 * A node listing store entries (the more-games catalogue): add appends an entry and marks the
 * group for redrawing.
 */
public class Group extends Entity {
	public StoreInfo[] entries = new StoreInfo[4];
	public int count;
	/** The resource the entries were read from (its header values), set by whoever fills the group. */
	public GroupSource source;

	public void add(StoreInfo entry) {
		// A full array doubles (4 entries grow to 8, then 16), keeping the order; repeated entries
		// are not checked for.
		if (this.count == this.entries.length) {
			StoreInfo[] grown = new StoreInfo[this.count * 2];
			System.arraycopy(this.entries, 0, grown, 0, this.count);
			this.entries = grown;
		}
		this.entries[this.count++] = entry;
		// Every add marks the group for redrawing.
		this.invalidate();
	}
}
