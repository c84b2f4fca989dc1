/*
 * A Rect that reports a row height and refreshes its row on attach.
 */
package unnamed;

public class RowItem extends Rect {
	public final int getRowHeight() {
		// rowSpan 0 gives 90; rowSpan 2 gives 270.
		return (super.rowSpan + 1) * 90;
	}

	public final void attach(BoardRenderer renderer) {
		super.attach(renderer);
		CityFileWriter.updateRow(super.width, this);
	}

	public RowItem(int first, byte kind, int second, int third, int fourth, int fifth) {
		super(first, kind, second, third, fourth, fifth);
	}

	public RowItem() {
	}
}
