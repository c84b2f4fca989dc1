package unnamed;

/**
 * A node that can carry a cell grid (the tool bars): columns x rows cells, one of them selected
 * and moved by the direction keys. Plain nodes built with the no-argument constructor have no grid.
 * transaction is the layout resource a widget was built from, layout the row of entries it
 * places its parts with.
 */
public class Widget extends Box {
	public Transaction transaction;
	public Layout layout;
	public GameScreen window;
	public int columns;
	public int rows;
	public int index = -1;
	public Painter painter;

	public Widget() {
	}

	public Widget(GameScreen window, int columns, int rows) {
		this.window = window;
		this.columns = columns;
		this.rows = rows;
		this.index = 0;
	}

	public int getIndex() {
		return this.index;
	}

	/**
	 * Kind of widget; 0 is a plain grid, subclasses give their own.
	 */
	public byte getType() {
		return 0;
	}

	/**
	 * Gap in pixels between grid cells.
	 */
	public int getMargin() {
		return 0;
	}

	public int getColumnCount() {
		return this.columns;
	}

	public int getRowCount() {
		return this.rows;
	}

	/**
	 * Moves the selected cell with keys 1 up, 2 down, 3 left, 4 right; stops at the grid edges.
	 * Returns true when the key was a direction the grid used; other keys go to the node.
	 */
	public boolean handleKey(boolean pressed, int keyCode) {
		int columns = this.getColumnCount();
		int total = columns * this.getRowCount();
		if (total <= 0 || keyCode < 1 || keyCode > 4) {
			return super.handleKey(pressed, keyCode);
		}
		if (!pressed) {
			return true;
		}
		int current = this.index < 0 ? 0 : this.index;
		int target = current;
		if (keyCode == 1) {
			target = current - columns;
		} else if (keyCode == 2) {
			target = current + columns;
		} else if (keyCode == 3 && current % columns != 0) {
			target = current - 1;
		} else if (keyCode == 4 && current % columns != columns - 1) {
			target = current + 1;
		}
		if (target < 0 || target >= total) {
			return false;
		}
		if (target != this.index) {
			this.index = target;
			this.invalidate();
		}
		return true;
	}

	public void draw(PolyData g) {
		super.draw(g);
		if (this.painter != null && this.visible) {
			this.painter.paint(g);
		}
	}
}
