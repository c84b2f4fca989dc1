package unnamed;

/**
 * A doubly linked list kept in order (CityFileWriter.sortList): the nodes follow the sentinel
 * node; size counts them.
 */
public class SortedList {
    /**
     * The sentinel holds no item and is not counted in size.
     */
    public Node sentinel = new Node(null);
    public int size;
}
