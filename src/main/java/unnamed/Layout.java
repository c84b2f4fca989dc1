package unnamed;

/**
 * A row layout: blocks placed one after the other, block i taking sizes[i] pixels along the
 * row (vertical or not); the selection marker (item) is moved onto the selected block
 * (selection.index, -1 when none); an expandable button keeps its three sprite frames here
 * (normal, pressed, released).
 */
public class Layout extends Entity {
	public Selector selection = new Selector();
	public Block[] blocks;
	public short[] sizes;
	public boolean vertical;
	public Item item;
	public Sheet normalFrame;
	public Sheet pressFrame;
	public Sheet releaseFrame;

	/**
	 * Places each block at the running sum of the sizes before it.
	 */
	public void apply() {
		if (this.blocks == null || this.sizes == null) {
			return;
		}
		int position = 0;
		for (int i = 0; i < this.blocks.length && i < this.sizes.length; i++) {
			Block b = this.blocks[i];
			if (b != null) {
				if (this.vertical) {
					ActionProcessor.setPosition(b.x, (short) position, b);
				} else {
					ActionProcessor.setPosition((short) position, b.y, b);
				}
			}
			position += this.sizes[i];
		}
	}
}
