package unnamed;

/**
 * Values by index with the limit of each (ActionProcessor.getCostForTypeWithFlags, findInArray).
 */
public class ValueArray {
    public int[] values;
    public int[] limits;

    public ValueArray(int count) {
        this.values = new int[count];
        // limits[i] belongs to values[i]; both have count entries, all 0 at start.
        this.limits = new int[count];
    }
}
