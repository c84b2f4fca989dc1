package unnamed;

// The link a route keeps to the route it continues (Route.link; no member of it is read yet).
public class RouteLink {
}
