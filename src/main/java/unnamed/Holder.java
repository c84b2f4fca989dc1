package unnamed;

/**
 * A battle's side statistics: the stat table (values, slots 5-12 feed the morale), the averaged
 * morale (0-255), a morale bonus and the buffer holding the side's units.
 */
public class Holder {
	public Table values = new Table(1);
	public int morale;
	public int bonus;
	/**
	 * Null until a side's units are set; values is built with the holder.
	 */
	public Buffer buffer;
	/** The render counters the side is drawn with (ActionProcessor.getRenderState()). */
	public Counter renderState;
}
