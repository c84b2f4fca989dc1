package unnamed;

// The module the battle commands are kept in (CityFileWriter.getModule): commands is the queue of
// the units that carry them (isActionAllowed looks a magic command's unit up by type).
public class CommandModule {
    /**
     * The command queue starts empty.
     */
    public Queue commands = new Queue();
}
