package unnamed;

/**
 * A script's controller record (script.controller): the battle and move buffer of the stage it
 * runs, with its session read as the route the stage is played on (SessionRoute).
 */
public class ControllerState extends GameMidlet {
    /**
     * This field hides GameMidlet's session, so code typed as GameMidlet reads the inherited one
     * instead.
     */
    public SessionRoute session;
}
