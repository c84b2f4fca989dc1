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
        // super(0) must leave arrows with at least two entries, or the stores below throw.
        super(0);
        // the decoration a list screen lays out beside its selected option (ActionProcessor.
        // layoutButtons): the two arrows of a choice and the tooltip of a toggle row
        this.arrows[0] = new Block();
        this.arrows[1] = new Block();
        this.tooltip = new Tooltip();
    }
}
