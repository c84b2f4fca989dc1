package unnamed;

/**
 * Holds the text a property lookup answers with (CityFileWriter.readAppProperty copies the JAD
 * value, or "NULL", into font and returns it).
 */
public class PropertyHolder {
    /**
     * Made at once, so a lookup always has a holder to copy into.
     */
    public Font font = new Font('\0');
}
