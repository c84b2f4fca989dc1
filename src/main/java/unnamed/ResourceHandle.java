package unnamed;

/**
 * A loaded resource under the name scenes and status bars keep it by: pack is its script
 * context (the same object as ResourceFrame.context).
 */
public class ResourceHandle {
    /**
     * Starts null. ResourceFrame.setContext sets it together with context, so both stay equal.
     */
    public ResourcePack pack;

    public ResourceHandle() {
    }
}
