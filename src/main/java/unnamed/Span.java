package unnamed;

// Something placed on the map. It covers a getSize() by getSize() square whose bottom-right
// corner is (x, y); spans of one hash bucket are chained through next. Build state: 2 under
// construction, 3 built, 4 built and in use.
public class Span extends MapEntity {
    public Span next;
    public byte kind;
    public byte state;
    public byte extent;
    public boolean active;
    public boolean locked;
    public boolean visible;
    public int cost;

    public Span(int x, int y) {
        // Coordinates are narrowed to short, so values outside -32768 to 32767 wrap.
        this.x = (short) x;
        this.y = (short) y;
        // A new span covers one cell, is active and visible, and costs 1 per move. Its state is 0,
        // so it is neither busy nor complete.
        this.extent = 1;
        this.active = true;
        this.visible = true;
        this.cost = 1;
    }

    // Side of the covered square; spans of fixed size override it.
    public int getSize() {
        // For example, a size of 2 at (10, 10) covers x and y from 9 to 10.
        return this.extent;
    }

    public final int size() {
        // size() defers to getSize, so overriding getSize changes both.
        return getSize();
    }

    public boolean isFixedSize() {
        return false;
    }

    // Fixed-size spans are kept by position only, so the table removes them by their cell.
    public final boolean isStatic() {
        return isFixedSize();
    }

    public boolean isRegion() {
        return false;
    }

    public final boolean isUnit() {
        return isRegion();
    }

    public final boolean isActive() {
        return this.active;
    }

    public final boolean isLocked() {
        return this.locked;
    }

    public final boolean isVisible() {
        return this.visible;
    }

    // State 3 is the built state (see the region reset in ActionProcessor.applyDamage); 4 is
    // built and in use.
    // Inside the playable 56x56 area at (56, 28).
    public final boolean isInside() {
        // x runs 56 to 111 and y runs 28 to 83 inclusive, giving 56 cells each way.
        return this.x >= 56 && this.x < 112 && this.y >= 28 && this.y < 84;
    }

    // Under construction.
    public final boolean isBusy() {
        return this.state == 2;
    }

    // Built and taken into use (state 4).
    public final boolean isDone() {
        return this.state == 4;
    }

    public final boolean isComplete() {
        // States 3 and 4 both count as complete; 2 does not.
        return this.state >= 3;
    }

    public final boolean isReady() {
        // An inactive span is never ready, whatever its state.
        return this.active && isComplete();
    }

    // Cost of one cursor move over this span.
    public final int getCost() {
        return this.cost;
    }
}
