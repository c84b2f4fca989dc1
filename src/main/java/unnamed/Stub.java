package unnamed;

/**
 * The command action 20 builds (ActionProcessor.applyActionCode): the one command number, 18,
 * the action table has no plain Command for.
 */
public class Stub extends Command {
    public Stub() {
        // Always 18; no other number can be given to a Stub.
        super(18);
    }
}
