package unnamed;

// A command slot of a screen; its content is the command it holds.
public class Slot {
    /**
     * Null while the slot holds no command.
     */
    public Command content;
}
