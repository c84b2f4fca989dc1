package unnamed;

/**
 * The resource name of Mode: the stream a resource pack is read from.
 */
public final class DataSource extends Mode {
    /**
     * Passes size to Mode unchanged; this class adds nothing but its name.
     */
    public DataSource(int size) {
        super(size);
    }
}
