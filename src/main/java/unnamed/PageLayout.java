package unnamed;

/**
 * Pages of the more-games catalogue: count pages, each with a display mode (0 = icon page),
 * icons and their positions, six texts per page (texts[k * count + page]) and, per page, the
 * item counts with each item's text, image and link.
 */
public class PageLayout {
	public int count;
	public byte[] modes;
	public Image2[] icons;
	public short[] iconX;
	public short[] iconY;
	/**
	 * With count 4, text 2 of page 1 is texts[2 * 4 + 1], which is texts[9]. The array holds 6 *
	 * count texts.
	 */
	public Font[] texts;
	public int[] itemCounts;
	public Font[][] itemTexts;
	public Image2[][] itemImages;
	public Font[][] itemLinks;
	// The per-page item cells as ActionProcessor.refreshCell reads them (board.cells[page][item]:
	// an item with a cell is usable); nothing fills them yet.
	public Font[][] cells;
}
