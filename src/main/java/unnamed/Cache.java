package unnamed;

/**
 * The resource node cache (ActionProcessor.getOrCreateNode and releaseRef): the cached nodes by
 * code & 0x7fff (nodeCache, 32768 slots, made by its owner), the codes a node depends on as
 * lookupCodes leaves them (codeBuffer), the dependents released with a node (entries), the
 * library the cells load from and whether loads happen at once (preloaded) or go to the loader.
 */
public class Cache {
    public Transaction[] nodeCache;
    /**
     * The dependency codes and released entries have 64 fixed slots each.
     */
    public int[] codeBuffer = new int[64];
    public int[] entries = new int[64];
    public CityState library;
    public boolean preloaded;
}
