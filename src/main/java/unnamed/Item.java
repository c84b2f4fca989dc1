package unnamed;

/**
 * A panel node that slides into view (the selection marker of slot layouts and the icons of
 * option rows): shown is true while it is slid in, the slide itself moves offsetY.
 */
public class Item extends Entity {
	/**
	 * Starts false: a new item stays slid out until shown.
	 */
	public boolean shown;
}
