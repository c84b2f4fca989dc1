package unnamed;

/**
 * A rectangle node of a layout (a plan's slot, nodes 0-3 of its owner's layout): values 0-3 are
 * x, y, width and height, values 4-7 the offsets added to them when offsetMode is not 0
 * (CityFileWriter.getBounds).
 */
public class TileBounds {
    public int offsetMode;
    /**
     * Values 4-7 are kept even when offsetMode is 0; they are just not added.
     */
    public int[] values = new int[8];
}
