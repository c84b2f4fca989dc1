package unnamed.appengine;

/** Marker for the canvas and the scenes, which paint through Skin and Platform. */
public interface Drawable {
}
