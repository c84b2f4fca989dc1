package unnamed;

/**
 * Column layout of the info views: seven column widths (from the layout resource) and their x
 * offsets, each the running sum of the widths before it plus one per column. As the settings
 * page's sequence (CityState kind 10), it holds the city map's layer mode (mode: 0 at start, 4
 * the walk to the spawn point, 8 the plain map, 9 a player's walk), which the city screen sets and
 * the key handling reads (getPaletteState().mode).
 */
public class ViewConfig extends SeqState {
	public Integer[] widths = new Integer[7];
	/**
	 * offsets[i] is the sum of the widths before i plus i: widths 10, 20 give offsets 0, 11, 32.
	 * widths stay null until filled.
	 */
	public int[] offsets = new int[7];
}
