package unnamed;

/**
 * A game phase: its type (5: the phase whose commands ActionProcessor.handleCommand handles
 * itself; other types go to the default handling) and its mode.
 */
public class Phase {
    /**
     * Only type 5 has its commands handled by ActionProcessor itself.
     */
    public int type;
    public int mode;
}
