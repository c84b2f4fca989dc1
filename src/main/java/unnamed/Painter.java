package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Something that draws: a grid widget's painter draws the selection frame over the selected
 * cell (owner is the widget); the pictures the tile code draws from (DrawTarget, Shape) are
 * Painters without an owner, drawn by the tile helpers.
 */
public class Painter {
	public Widget owner;
	public int color = 0xFFFFFF;

	/**
	 * A painter of no widget (the pictures).
	 */
	public Painter() {
	}

	public Painter(Widget owner) {
		this.owner = owner;
	}

	public void paint(PolyData g) {
		Widget w = this.owner;
		if (w == null) {
			return;
		}
		Graphics graphics = g.graphics;
		int columns = w.getColumnCount();
		int rows = w.getRowCount();
		int index = w.getIndex();
		// Nothing is drawn without graphics, with an empty grid, with no selection (index -1) or
		// while the widget is unfocused.
		if (graphics == null || columns <= 0 || rows <= 0 || index < 0 || !w.focused) {
			return;
		}
		int margin = w.getMargin();
		// Cells share the size left after the margins between them: width 100, 3 columns and
		// margin 5 give (100 - 10) / 3 = 30.
		int cellWidth = (w.width - margin * (columns - 1)) / columns;
		int cellHeight = (w.height - margin * (rows - 1)) / rows;
		// The index runs row by row. Index 4 with 3 columns is column 1, row 1.
		int cx = w.x + g.offsetX + index % columns * (cellWidth + margin);
		int cy = w.y + g.offsetY + index / columns * (cellHeight + margin);
		graphics.setColor(this.color);
		// One is subtracted because MIDP's drawRect covers width + 1 and height + 1 pixels.
		graphics.drawRect(cx, cy, cellWidth - 1, cellHeight - 1);
	}
}
