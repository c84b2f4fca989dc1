package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws the selection frame of a grid widget over the selected cell.
 */
public class Painter {
	public Widget owner;
	public int color = 0xFFFFFF;

	public Painter(Widget owner) {
		this.owner = owner;
	}

	public void paint(PolyData g) {
		Widget w = this.owner;
		Graphics graphics = g.graphics;
		int columns = w.getColumnCount();
		int rows = w.getRowCount();
		int index = w.getIndex();
		if (graphics == null || columns <= 0 || rows <= 0 || index < 0 || !w.focused) {
			return;
		}
		int margin = w.getMargin();
		int cellWidth = (w.width - margin * (columns - 1)) / columns;
		int cellHeight = (w.height - margin * (rows - 1)) / rows;
		int cx = w.x + g.offsetX + index % columns * (cellWidth + margin);
		int cy = w.y + g.offsetY + index / columns * (cellHeight + margin);
		graphics.setColor(this.color);
		graphics.drawRect(cx, cy, cellWidth - 1, cellHeight - 1);
	}
}
