package unnamed;

/**
 * The drawing parts of a strip menu (GameMenu.renderer, read on the menu the MIDlet targets):
 * the scroller of its icon strip (its focus slot, badge and redraw flag) and its tool bar, whose
 * kind (0 = the plain bar) picks the mode the strip's action enters.
 */
public class MenuRenderer {
	/**
	 * Created with the renderer. toolbar starts null.
	 */
	public Scroller scroll = new Scroller();
	public Container toolbar;
}
