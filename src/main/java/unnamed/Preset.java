package unnamed;

/**
 * A preset value (pickValue returns it once the game is ready).
 */
public class Preset {
	/**
	 * A byte, so the value lies in -128 to 127.
	 */
	public byte value;
}
