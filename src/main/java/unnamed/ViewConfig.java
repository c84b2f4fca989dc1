package unnamed;

/**
 * Column layout of the info views: seven column widths (from the layout resource) and their x
 * offsets, each the running sum of the widths before it plus one per column.
 */
public class ViewConfig {
	public Integer[] widths = new Integer[7];
	public int[] offsets = new int[7];
	/**
	 * The city map's layer mode: 0 at start, 4 the walk to the spawn point, 8 the plain map, 9 a
	 * player's walk (GameScreen and CityFileWriter.layerMode/setLayerMode read and set it).
	 */
	public byte mode;
}
