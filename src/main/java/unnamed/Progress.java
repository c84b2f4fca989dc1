package unnamed;

// Progress under one name for two users. The scenario picker reads which of the three scenarios
// are open and which one is being played. A route keeps the running totals of what it carried:
// mode picks what each step adds (0 a rect's value, 1 and 2 its first or second statistic), steps
// counts the steps, done is measured against total, portals is saved with the route.
public class Progress
{
    /**
     * One entry per scenario; all three start false.
     */
    public boolean[] unlocked = new boolean[3];
    public int current;
    public byte mode;
    public int done;
    public int total;
    public int steps;
    public int portals;
    // The session's progress marker (ActionProcessor.refresh sets it to 1 when the route's header entry is
    // done); marker is the progress record itself.
    public int flag;
    /**
     * Points to itself, so marker.flag and flag are one field.
     */
    public Progress marker = this;
    // The session's score: earned total and the part spent (ActionProcessor.syncScore shows the difference).
    public Status score = new Status();
}
