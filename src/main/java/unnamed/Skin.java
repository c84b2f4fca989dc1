package unnamed;

/**
 * The look of a screen: its sprite sheets (one per look index), the node that shows the chosen
 * sheet (target) and the soft-key bar (scrollable) the screen's key handling reads.
 */
public class Skin {
	/**
	 * sheets starts empty, not null. target starts null.
	 */
	public Sheet[] sheets = new Sheet[0];
	public Frame target;
	public Scrollable scrollable = new Scrollable();
}
