package unnamed;

// The dialogs of a screen in the order they were shown; removal moves the last one into the gap.
// current is the task being worked on when the list is used as a queue (the city view's tasks).
public class TaskList
{
    public int count;
    /**
     * count says how many entries from 0 are in use; removal does not keep the order.
     */
    public Dialog[] items = new Dialog[8];
    public Task current;
}
