package unnamed;

/**
 * One slot of the city screen's info panel, shown in one of the panel's slot groups; index is
 * the slot number (0-10) it shows, text the label of the info layout (children 200-210) that
 * shows the slot's value.
 */
public class SlotView extends Entity {
	/**
	 * -1 means not placed; prepare and clear set it back to -1.
	 */
	public int index = -1;
	public Label text;
	public int value;

	/**
	 * Takes the slot's value label from the info layout.
	 */
	public void load(ScriptContext layout, int index) {
		this.index = index;
		// Label ids run 200 + index, so slot 0 reads child 200 and slot 10 reads child 210. The
		// cast fails if that child is not a Label.
		this.text = (Label) ActionProcessor.nextOrIndexed(200 + index, layout);
	}

	/**
	 * Shows a new value as decimal text.
	 */
	public void show(int value) {
		this.value = value;
		if (this.text != null) {
			// With no label, the value is still stored and the view still invalidated.
			this.text.setText(new Font(value));
		}
		this.invalidate();
	}

	/**
	 * The value under the name the channel code sets it by (CityFileWriter.setSlot): shown as
	 * show(value) does.
	 */
	public void setValue(int value) {
		this.show(value);
	}

	/**
	 * Ready for a new layout: shown and not yet placed.
	 */
	public void prepare() {
		this.index = -1;
		this.visible = true;
	}

	/**
	 * Takes the slot off its group.
	 */
	public void clear() {
		this.setParent((Container) null);
		this.index = -1;
	}

	public void attach(Container group, int index) {
		this.index = index;
		if (this.text != null) {
			// The label is hung under this slot before the slot joins the group.
			this.text.setParent(this);
		}
		this.setParent(group);
	}
}
