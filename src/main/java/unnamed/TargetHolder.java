package unnamed;

/**
 * A node that follows a target (ActionProcessor.setTarget): it moves to the target's position
 * unless it is locked or hidden.
 */
public class TargetHolder extends Block {
    public Target target;
    /**
     * Either flag set keeps the holder where it is.
     */
    public boolean locked;
    public boolean hidden;
}
