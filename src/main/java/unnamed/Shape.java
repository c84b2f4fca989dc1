package unnamed;

/**
 * Anything with an image size: the type a sprite sheet stores its picture under.
 */
public abstract class Shape {
}
