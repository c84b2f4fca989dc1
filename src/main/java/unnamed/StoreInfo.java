package unnamed;

/**
 * The byte string as the store (more-games) code names it: a copy of an app property value.
 */
public class StoreInfo extends Font {
    public StoreInfo(Font text) {
        // The text comes from the given Font through Font's constructor.
        super(text);
    }
}
