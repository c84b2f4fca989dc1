package unnamed;

/**
 * The extent of what a layout pass covered: its right and bottom edge, width, height and the
 * number of items in it (CityFileWriter.resetExtent clears all five).
 */
public class Extent {
    /**
     * All five start at zero and are meant to be cleared together.
     */
    public int right;
    public int bottom;
    public int width;
    public int height;
    public int count;
}
