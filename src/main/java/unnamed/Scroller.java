package unnamed;

/**
 * The scroller of a strip menu's icon strip (MenuRenderer.scroll): the icon node that has the
 * focus (its slot is the index of the focused icon), the badge shown over the strip, and the
 * node's dirty flag, set when the strip must be drawn again.
 */
public class Scroller extends Block {
	/**
	 * Both start null. The focus node's slot is the focused icon's index.
	 */
	public ActorNode focus;
	public Badge badge;
}
