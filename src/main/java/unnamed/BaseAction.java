package unnamed;

/**
 * An action run by the clock: run is called each tick while it is active and finish once when
 * it is stopped. It keeps the amounts the actions move between (start, middle and end, a total
 * and the part used or still pending, a value clamped to its range) and the handle of what it
 * drives.
 */
public abstract class BaseAction {
    public Object handle;
    public int start;
    public int middle;
    public int end;
    public int total;
    public int used;
    public int pending;
    public int capacity;
    public int length;
    public int value;
    public int fraction;
    public int recoveryCount;
    public int[] counts;
    public int[] counters;

    public abstract void run();

    public abstract void finish();
}
