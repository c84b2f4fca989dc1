package unnamed;

/**
 * The world's selection: the selected index, its type (1 = a paired choice), and the side it
 * sits on (4 = right) with the left and right nodes that side toggles.
 */
public class Selector {
	public int index;
	public int type;
	/**
	 * Only side 4 means right. left and right start null.
	 */
	public int side;
	public Block left;
	public Block right;
}
