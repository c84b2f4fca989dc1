package unnamed;

/**
 * Column layout of the info views: seven column widths (from the layout resource) and their x
 * offsets, each the running sum of the widths before it plus one per column.
 */
public class ViewConfig {
	public Integer[] widths = new Integer[7];
	public int[] offsets = new int[7];
}
