package unnamed;

/**
 * A place that holds a loaded layout resource (the labels, label sets and views of a panel:
 * CityFileWriter.initBar sets their handle).
 */
public class ResourceSlot {
    /**
     * Starts null; the slot holds no resource until a handle is set.
     */
    public Transaction handle;
}
