package unnamed;

/**
 * What every task carries: its stage (0 create the control, 1 and 2 wait for it, 3 running, 4
 * closing, 5 closed), phase and variant, the controls and icon it shows, the city whose queue
 * it drains, the selection it acts on and a table of results by index and turn.
 */
public abstract class EventBase {
    public int stage;
    public int phase;
    public int variant;
    public int state;
    public int status;
    public boolean active;
    public int count;
    public ScreenControl detailControl;
    // the icon that shows the task's state (its frame: 2 to 6 as it closes)
    public ActorNode icon = new ActorNode();
    public CityState city;
    public OffsetTable offsets;
    public SeqState palette;
    /**
     * -1 in both x and y means no selection, since 0,0 is a real cell.
     */
    public int selectionX = -1;
    public int selectionY = -1;
    /**
     * Null until assigned; nothing here allocates the results.
     */
    public byte[][] results;
    // The task queued after this one.
    public Task next;
}
