package unnamed;

/**
 * A spending account (ActionProcessor.advanceTimer): what has been spent so far against the limit.
 */
public class Account {
    /**
     * Counts up toward limit; both start at 0.
     */
    public int spent;
    public int limit;
}
