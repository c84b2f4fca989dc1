package unnamed;

// The dialogs of a screen in the order they were shown; removal moves the last one into the gap.
public class TaskList
{
    public int count;
    public Dialog[] items = new Dialog[8];
}
