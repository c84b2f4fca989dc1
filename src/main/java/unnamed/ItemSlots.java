package unnamed;

public final class ItemSlots {
	public Step[] slots;
	public short current;
	public short previous;
	public int slotCount;
	// The id an inventory finds the route by (CityFileWriter.findById).
	public short id;

	/**
	 * Starts with four null slots, current 0, and previous -1 so the first change of slot differs
	 * from the prior one.
	 */
	public ItemSlots() {
		this.slots = null;
		this.current = 0;
		this.previous = -1;
		this.slots = new Step[4];

		for (int i = 0; i < 4; ++i) {
			this.slots[i] = null;
		}

	}
}
