package unnamed;

/**
 * A loaded resource: the script context holding its objects (the first is its root layout),
 * the key it is cached under and how many users hold it. Transaction is the name under which
 * resources are made and cached.
 */
public class ResourceFrame extends ResourceHandle {
    public ScriptContext context;
    public int key;
    public int code;
    public int refCount;
    public Cell cell;
    public Object data;
    public Object items;
    public Object target;

    public ResourceFrame() {
    }

    /**
     * Sets the script context under both its names (context, pack).
     */
    public final void setContext(ScriptContext context) {
        // context and pack must stay the same object. Set them through this method so the two
        // names never point at different contexts.
        this.context = context;
        this.pack = context;
    }
}
