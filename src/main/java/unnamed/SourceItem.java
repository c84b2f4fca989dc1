package unnamed;

/**
 * One source of a SourcePair: the resource it loads (item; loaded when
 * ActionProcessor.hasLoadedData says so).
 */
public class SourceItem {
    /**
     * Starts null until a resource is attached.
     */
    public Transaction item;
}
