package unnamed;

/**
 * The script run state of a frame's script (GameMidlet.scriptState): whether a script runs, the
 * menu holder it fills (ActionProcessor.clearBuffer zeroes and drops it) and the session it acts
 * for.
 */
public class ScriptRunner {
    /**
     * A new runner is not running and holds no menu holder or session.
     */
    public boolean running;
    public Config menuHolder;
    public SessionState session;
}
