package unnamed;

// The link a route keeps to the route it continues (Route.link); while flag is set the link
// blocks movement and action handling (ActionProcessor key handling).
public class RouteLink {
    /**
     * False on a new link, so movement is not blocked until it is set.
     */
    public boolean flag;
}
