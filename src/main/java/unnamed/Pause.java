package unnamed;

// The world's pause switch: key 9 on the city screen flips it, the right pane's pause row sets it.
public class Pause
{
    /**
     * Starts false, so the world runs until paused.
     */
    public boolean enabled;
}
