package unnamed;

/**
 * A list of updatables run once a frame (CityFileWriter.updateAll calls update() on each slot).
 * The global one is kept in the global state (CityFileWriter.getSingleton); updates is the list
 * whose members ActionProcessor.broadcastUpdate and updateAll step.
 */
public class Dispatcher {
    public ObjectList slots = new ObjectList(4, 4);
    /**
     * Null until assigned; only slots is created here.
     */
    public UpdateList updates;
}
