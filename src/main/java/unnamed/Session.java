package unnamed;

// The soft-key notifier of a list screen (screens built with flag 2 pass taps on to it): a
// notifier of the menu-decoration kind (neither the start-up steps nor the vibration state).
// A rule's session (Rule.session) also keeps the layout, processor and root node the rule ran
// with; releasing the rule clears them.
public class Session extends Notifier
{
    public Layout layout;
    public ActionProcessor processor;
    public Block root;

    public Session() {
        super(0);
    }
}
