package unnamed;

/**
 * The route a controller's session is played on (Unit compares its bonus against info.limit),
 * with the session's state (its scheduler and cost limit) and the screen that handles its
 * actions.
 */
public class SessionRoute extends Route {
    /**
     * This field hides Route.state (the route itself). Code holding a Route reference reads that
     * field instead.
     */
    public SessionState state;
    public GameScreen view;
}
