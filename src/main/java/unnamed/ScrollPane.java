package unnamed;

/**
 * The right-hand side pane of the city screen: a Pane whose slot model holds the upper and
 * lower slot rows; closing is set when the pane was asked to close and cleared once its slots
 * are dropped.
 */
public class ScrollPane extends Pane {
	/**
	 * Each pane has its own slot model, made with the pane.
	 */
	public SlotModel slots = new SlotModel();
	public boolean closing;
}
