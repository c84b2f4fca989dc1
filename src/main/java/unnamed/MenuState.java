package unnamed;

/**
 * State of the main menu: providerType is the more-games provider found at start-up (0 none,
 * 1 static, 2 wap, 3 wapstatic).
 */
public class MenuState {
	/**
	 * Starts at 0, no provider, until start-up sets it.
	 */
	public int providerType;
}
