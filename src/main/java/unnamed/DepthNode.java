package unnamed;

/**
 * A link of a chain of depths (CityFileWriter.maxDepth: the largest depth - 1 along it).
 */
public class DepthNode {
    public int depth;
    public DepthNode next;

    /**
     * A null next ends the chain; each new node goes in front of next.
     */
    public DepthNode(int depth, DepthNode next) {
        this.depth = depth;
        this.next = next;
    }
}
