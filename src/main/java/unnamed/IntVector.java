package unnamed;

/**
 * A growable list of ints: data holds capacity slots of which count are used
 * (CityFileWriter.initVector).
 */
public class IntVector {
    /**
     * All three stay unset (null, 0, 0) until initVector fills them.
     */
    public int[] data;
    public int capacity;
    public int count;
}
