package unnamed;

/**
 * The order the save writes the rooms (Rects) of the three lanes in: by their board cell index
 * (column by column, as ActionProcessor.toIndex numbers the 56 x 56 board).
 */
public class Batch extends Comparer {
    public int compare(Object o1, Object o2) {
        Rect first = (Rect) o1;
        Rect second = (Rect) o2;
        // Difference of the two cell indexes: ascending by cell, and rooms on the same cell
        // compare 0.
        return ActionProcessor.toIndex(first.x, first.y) - ActionProcessor.toIndex(second.x, second.y);
    }
}
