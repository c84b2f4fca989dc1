package unnamed;

/**
 * A node that takes text given to it (CityFileWriter.forwardData).
 */
public interface DataReceiver {
    /**
     * The text arrives as a Font, which is the byte string here, not the lcdui Font.
     */
    void setData(Font data);
}
