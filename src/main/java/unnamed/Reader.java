package unnamed;

/**
 * A view driven by a task or a screen (screen controls, menu boards, panels): owner is the
 * screen it belongs to, task the task that created it, linked the view linked to it. A disabled
 * reader takes no events.
 */
public class Reader extends ViewBase {
	public GameScreen owner;
	public Task task;
	public ViewBase linked;

	public boolean handleEvent(Block source, int command, int value) {
		// A disabled reader reports the event as unhandled without passing it to the base.
		if (!this.enabled) {
			return false;
		}
		return super.handleEvent(source, command, value);
	}
}
