/*
 * Sorts Rect objects nearest first by Manhattan distance from startX,startY, which stay -1,-1
 * until a caller sets them.
 */
package unnamed;

// Orders rects by their distance from the start point.
public final class RouteComparator extends AbstractComparator {
    public int startX;
    public int startY;

    public RouteComparator() {
        startX = -1;
        startY = -1;
    }

    public final int compare(Object o1, Object o2) {
        Rect first = (Rect) o1;
        int x1 = first.x;
        int y1 = first.y;
        int mdist1 = Engine.manhattanDistance(startX, startY, x1, y1);

        Rect second = (Rect) o2;
        int mdist2 = Engine.manhattanDistance(startX, startY, second.x, second.y);

        // Negative when o1 is nearer: distances 3 and 7 give -4; anything other than a Rect throws
        // ClassCastException.
        return mdist1 - mdist2;
    }
}
