package unnamed;

/**
 * The name under which BuildList is made.
 */
public final class Buffer extends BuildList {
    public Buffer() {
    }
}
