package unnamed;

// The marker that walks over the map: its cell (x, y), the goal (targetX, targetY), the path of
// steps still to take, the action to run on arrival, and a timer in milliseconds until its next
// step. State 4 walks, state 5 waits and does not count down.
public class MapMarker {
    public short x;
    public short y;
    public short targetX;
    public short targetY;
    public byte state;
    public byte action;
    public int timer;
    public Step path;

    public MapMarker() {
        // A new marker waits.
        this.state = 5;
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }

    // Takes one step in the given state: along the path when there is one (directions 0 up,
    // 1 down, 2 left, 3 right, as Cursor2.move), else one cell toward the goal, x first. On the
    // goal the marker waits (state 5).
    public final void advance(int state) {
        // Only a call with state 4 moves the marker. Any other value leaves it as it is.
        if (state != 4) {
            return;
        }
        if (this.path != null) {
            // A direction other than 0 to 3 still uses up the step without moving.
            switch (this.path.direction) {
                case 0:
                    this.y--;
                    break;
                case 1:
                    this.y++;
                    break;
                case 2:
                    this.x--;
                    break;
                case 3:
                    this.x++;
                    break;
            }
            this.path = this.path.next;
        } else if (this.x != this.targetX) {
            this.x += this.x < this.targetX ? 1 : -1;
        } else if (this.y != this.targetY) {
            this.y += this.y < this.targetY ? 1 : -1;
        }
        // Arrival needs the path used up. A path that ends elsewhere leaves the marker walking
        // straight to the goal.
        if (this.path == null && this.x == this.targetX && this.y == this.targetY) {
            this.state = 5;
        }
    }
}
