package unnamed;

/**
 * A byte-indexed map: data[0] is the first id covered, data[1] how many ids follow, and
 * data[2 + id - first] the value for an id. A font table's character map is one (DataTable keeps
 * its own bytes under the same name; as a LookupTable its data is the character map).
 */
public class LookupTable {
    /**
     * data {5, 3, 40, 41, 42} maps ids 5, 6 and 7 to 40, 41 and 42.
     */
    public short[] data;

    public LookupTable() {
    }
}
