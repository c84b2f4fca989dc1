package unnamed;

/**
 * A node with the grid behaviour of the tool bars (the grid fields are Tool's): the direction
 * keys move the selected cell, the fire key confirms it, and the painter frames it. It also
 * carries what the slot and timer code reads on widgets: the selection state and cell, the
 * resource it was built from (owner), its icon, the map span it stands for and a countdown.
 */
public class Widget extends Tool {
	public Painter painter;
	/** The resource the widget was built from under the name the icon code reads (= transaction). */
	public Transaction owner;
	/** The icon a slot widget shows (refreshIcon picks it from the owner's cell by the state). */
	public Item icon;
	/**
	 * Input state: 0 inactive (as after resetSelection), 1 active (focused or a cell selected),
	 * 8 the selected cell confirmed with the fire key, -1 disabled (setEnabled(false)).
	 */
	public int state;
	/** The selected cell as column and row (-1 when none); the selection frame node is view. */
	public short selectionX = -1;
	/**
	 * Both -1 together mean no cell is selected.
	 */
	public short selectionY = -1;
	public Block view;
	/**
	 * A running countdown: startTime is the clock value (now()) it started at, endTime its length
	 * in milliseconds; both -1 when none runs.
	 */
	public int startTime = -1;
	/**
	 * endTime holds the length, not a clock value; the countdown ends at startTime + endTime.
	 */
	public int endTime = -1;

	public Widget() {
	}

	public Widget(GameScreen window, int columns, int rows) {
		super(window, columns, rows);
	}

	/**
	 * Builds the widget from its loaded resource: transaction and owner are the resource, its
	 * cell gives the icon.
	 */
	public void bind(Transaction resource) {
		this.transaction = resource;
		this.owner = resource;
	}

	public int getState() {
		return this.state;
	}

	/**
	 * The clock the countdown runs on, in milliseconds.
	 */
	public int now() {
		// The millisecond count is cut to int, so it wraps and can be negative; compare
		// differences, not values.
		return (int) System.currentTimeMillis();
	}

	public void startCountdown(int length) {
		this.startTime = this.now();
		this.endTime = length;
	}

	/**
	 * Whether the widget takes the key: a direction key on its grid or the fire key (7), while it
	 * is active and enabled. With take the key is also handled.
	 */
	public boolean accepts(boolean take, int keyCode) {
		// Inactive (0) and disabled (-1) widgets take no key; a confirmed one (8) still does.
		if (this.state == 0 || this.state == -1 || !this.enabled) {
			return false;
		}
		// Direction keys 1-4 count only when the grid has cells; key 7 counts on any widget.
		boolean grid = this.getColumnCount() * this.getRowCount() > 0 && keyCode >= 1 && keyCode <= 4;
		if (!grid && keyCode != 7) {
			return false;
		}
		// Without take this only tests; with take the key must also be handled.
		return !take || this.handleKey(true, keyCode);
	}

	public boolean acquire(boolean take, int keyCode) {
		return this.accepts(take, keyCode);
	}

	/**
	 * Selects a cell and makes the widget active (-1 clears the selection).
	 */
	public void select(int cell) {
		// index is set as given, even -1 or a cell past the grid.
		this.index = cell;
		int columns = this.getColumnCount();
		if (cell < 0 || columns <= 0) {
			this.selectionX = -1;
			this.selectionY = -1;
		} else {
			// Cell 7 with 3 columns is column 1, row 2.
			this.selectionX = (short) (cell % columns);
			this.selectionY = (short) (cell / columns);
			// A disabled widget stays -1; selecting does not enable it.
			if (this.state != -1) {
				this.state = 1;
			}
		}
		this.invalidate();
	}

	/**
	 * Taking the focus makes an inactive widget active.
	 */
	public void setFocused(boolean focused) {
		super.setFocused(focused);
		// Only an inactive widget changes; a confirmed or disabled one keeps its state, and losing
		// focus does not lower it.
		if (focused && this.state == 0) {
			this.state = 1;
		}
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (!enabled) {
			this.state = -1;
		} else if (this.state == -1) {
			// Re-enabling gives active when focused or a cell is selected, else inactive; a
			// confirmed state (8) is not restored.
			this.state = this.focused || this.selectionX >= 0 ? 1 : 0;
		}
	}

	/**
	 * The first entry of the layout row that is shown: the smallest one from which the entries
	 * up to the selected one (index) fit into the widget's length along the row.
	 */
	public int firstIndex() {
		Layout row = this.layout;
		// With no row, no sizes, or index 0 or -1, the row shows from its first entry.
		if (row == null || row.sizes == null || this.index <= 0) {
			return 0;
		}
		int length = row.vertical ? this.height : this.width;
		// An index past the row is clamped to its last entry.
		int last = this.index < row.sizes.length ? this.index : row.sizes.length - 1;
		int first = last;
		int used = row.sizes[last];
		// Walks back while the previous entry still fits. Sizes 30, 40, 50, length 100, index 2:
		// 50 + 40 = 90 fits, adding 30 gives 120, so first is 1. An entry wider than the length
		// alone shows by itself.
		while (first > 0 && used + row.sizes[first - 1] <= length) {
			first--;
			used += row.sizes[first];
		}
		return first;
	}

	/**
	 * After a direct change of x/y/width/height: lays the widget out again and marks its area.
	 */
	public void updateBounds() {
		// Layout first, so the area is marked with the new bounds.
		this.recalculate();
		ActionProcessor.updateBounds(this);
	}

	/**
	 * Moves the selected cell with keys 1 up, 2 down, 3 left, 4 right; stops at the grid edges.
	 * Returns true when the key was a direction the grid used; other keys go to the node.
	 */
	public boolean handleKey(boolean pressed, int keyCode) {
		int columns = this.getColumnCount();
		int total = columns * this.getRowCount();
		// Key 5 confirms only with cells, a selected cell and the widget not disabled.
		if (total > 0 && keyCode == 5 && this.selectionX >= 0 && this.state != -1) {
			// The fire key confirms the selected cell.
			if (!pressed) {
				this.state = 8;
				this.invalidate();
			}
			return true;
		}
		if (total <= 0 || keyCode < 1 || keyCode > 4) {
			return super.handleKey(pressed, keyCode);
		}
		// A direction moves on press; its release is taken and does nothing.
		if (!pressed) {
			return true;
		}
		// With no selection the move starts from cell 0.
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
		// Up or down past the grid gives false, so the key can go elsewhere.
		if (target < 0 || target >= total) {
			return false;
		}
		// With no selection the first key selects even when the cell did not change.
		if (target != this.index || this.selectionX < 0) {
			this.select(target);
		}
		return true;
	}

	public void draw(PolyData g) {
		super.draw(g);
		// The painter draws after the node, so the selection frame lies on top; a hidden widget
		// skips it.
		if (this.painter != null && this.visible) {
			this.painter.paint(g);
		}
	}
}
