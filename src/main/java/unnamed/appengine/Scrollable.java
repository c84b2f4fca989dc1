package unnamed.appengine;

/** Marker for the canvas and the scenes, whose scrolled lists and texts the engine drives. */
public interface Scrollable {
}
