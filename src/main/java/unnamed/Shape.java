package unnamed;

/**
 * A picture: the type a sprite sheet stores its picture under, drawn from by the tile and region
 * drawing code (a DrawTarget).
 */
public abstract class Shape extends DrawTarget {
}
