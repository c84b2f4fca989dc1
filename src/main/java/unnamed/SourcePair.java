package unnamed;

/**
 * Two sources of which either one being loaded is enough (CityFileWriter.isEitherLoaded).
 */
public class SourcePair {
    /**
     * Both items exist from the start, so only their item fields can be null.
     */
    public SourceItem first = new SourceItem();
    public SourceItem second = new SourceItem();
}
