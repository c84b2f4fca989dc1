package unnamed;

/**
 * A handle on a loaded resource; id is -1 while nothing is assigned.
 */
public class Handle {
	/**
	 * Starts at -1, so a fresh handle reads as unassigned rather than as resource 0.
	 */
	public int id = -1;
}
