package unnamed;

/**
 * The list a route's header entry is taken out of when the session is refreshed
 * (ActionProcessor.refresh).
 */
public class Refresher extends GameMenu {
    public Refresher(int kind) {
        // The kind is passed unchanged to GameMenu.
        super(kind);
    }
}
