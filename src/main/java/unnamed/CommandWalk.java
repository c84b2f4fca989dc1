package unnamed;

/**
 * A walk over a list of commands (ActionProcessor.isActionAllowed looks through the module's
 * commands for a unit of the magic kind).
 */
public class CommandWalk {
    public Walker iterator;

    public CommandWalk(Queue commands) {
        // One walker over the queue given.
        this.iterator = new Walker(commands);
    }
}
