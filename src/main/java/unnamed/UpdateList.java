package unnamed;

/**
 * A list of updatables that ActionProcessor steps (broadcastUpdate with the frame's delta,
 * updateAll to reset); state is 1 while a linked screen keeps it running.
 */
public class UpdateList extends Dispatcher {
    public ObjectList items = new ObjectList(4, 4);
    /**
     * Starts at 0: no linked screen keeps the list running yet.
     */
    public int state;
}
