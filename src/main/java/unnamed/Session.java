package unnamed;

// The soft-key notifier of a list screen (screens built with flag 2 pass taps on to it): a
// notifier of the menu-decoration kind (neither the start-up steps nor the vibration state).
public class Session extends Notifier
{
    public Session() {
        super(0);
    }
}
