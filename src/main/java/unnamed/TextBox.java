package unnamed;

/**
 * A wrapping text label under the name the status and menu text code uses (the loaded text
 * label, Cursor3, is one): lineWidths are its line widths (the same array as widths after every
 * relayout); bindPanel places it in the panel whose area it fills.
 */
public class TextBox extends Label {
	public short[] lineWidths;

	public void relayout() {
		super.relayout();
		// Taken after super.relayout so it holds the widths just laid out, not the previous ones.
		this.lineWidths = this.widths;
	}

	/**
	 * Moves the text box into the panel it is laid out in (as the panel's last child).
	 */
	public void bindPanel(Container panel) {
		// Only the parent changes; the box keeps its size and text.
		this.setParent(panel);
	}
}
