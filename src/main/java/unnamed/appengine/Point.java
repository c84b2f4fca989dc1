package unnamed.appengine;

/**
 * An entity with a grid cell: column and row follow the 16.16 position on every move.
 */
public class Point extends Entity {

	public int column;
	public int row;

	public Point(ItemPainter painter) {
		super(painter);
	}

	/**
	 * Column and row follow every move. Tiles are 16 px, so x = 20 << 16 gives column 1.
	 */
	public final void setPos(int x, int y) {
		super.setPos(x, y);
		column = Region.toCol(x);
		row = Region.toRow(y);
	}
}
