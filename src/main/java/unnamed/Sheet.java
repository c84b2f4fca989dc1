package unnamed;

/**
 * The other name of SpriteSheet.
 */
public final class Sheet extends SpriteSheet {
    /**
     * No state of its own; everything is SpriteSheet's.
     */
    public Sheet() {
    }
}
