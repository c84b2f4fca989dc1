package unnamed;

/**
 * Drag and fling scrolling of a menu by the pointer. mode is the drag state (0 none, 1 pressed
 * on an element, 2 dragging, 3 and 4 flinging up or down), lastPos the last pointer column,
 * carry the half step left over from an odd move. A fling runs for step ticks through its
 * channel; clamped, pendingValue and pendingTick keep the scroll inside the menu.
 */
public final class Pursuit {
    public GameMenu target;
    public GameMenu actor;
    public int offset;
    public int speed;

    public boolean active;
    public int mode;
    public int lastPos;
    public int carry;
    public int magnitude;
    public Block source;
    public Block held;
    public ObjectList group;

    public int state;
    public int step;
    public int elapsed;
    public int targetIndex;
    public Mixer channel;

    public short clamped;
    public int pendingValue;
    public int pendingTick;

    public Pursuit(GameMenu target, int offset) {
        this.target = target;
        // actor and target are one menu, and speed starts equal to offset.
        this.actor = target;
        this.offset = offset;
        this.speed = offset;
        // Active from construction.
        this.active = true;
        // -1: no target index yet.
        this.targetIndex = -1;
        this.channel = new Mixer();
        this.group = new ObjectList(4, 4);
    }
}
