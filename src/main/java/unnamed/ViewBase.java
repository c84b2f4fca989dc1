package unnamed;

/**
 * A view that other objects attach to a parent and scroll from outside: onAttach moves it under
 * the given parent, onScroll sets its scroll offset. Readers and linked views build on it.
 */
public class ViewBase extends Frame {

	public void onAttach(Entity parent) {
		// Only the parent changes; the scroll offset is left as it was.
		this.setParent(parent);
	}

	public void onScroll(int x, int y) {
		this.setScroll(x, y);
	}
}
