package unnamed;

/**
 * The soft-key bar: the left and right soft-key labels (copied in before a key code is worked
 * out, flagged by hasLeftText/hasRightText) and the bar's mode (0 = no soft keys).
 */
public class Scrollable {
	public int mode;
	public boolean hasLeftText;
	public boolean hasRightText;
	/**
	 * Both labels start as Font((char) 0) objects, never null.
	 */
	public Font leftText = new Font((char) 0);
	public Font rightText = new Font((char) 0);
	/**
	 * The controller the bar works for (a screen's Controller, which is a Scrollable, is its own
	 * owner: it sets owner to itself when built) and the info panel it shows (redrawn when the
	 * screen is paused; its overlay is closed with the controller): the controller's info.
	 */
	public Controller owner;
	public InfoPanel view;

	/**
	 * Key code of the left soft key: -35 when the bar is shown, may scroll and has a left label
	 * (the soft key is registered), else 0.
	 */
	public int computeKey() {
		// All three must hold. canScroll is asked only when mode is nonzero, and registerSoftKey
		// runs only on the -35 path.
		if (this.mode != 0 && CityFileWriter.canScroll(this) && this.hasLeftText) {
			CityFileWriter.registerSoftKey();
			return -35;
		}
		return 0;
	}
}
