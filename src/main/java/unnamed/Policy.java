package unnamed;

// The city policy a save keeps: source x, score, health and the final count.
public class Policy {
    /**
     * All four start at zero until they are set.
     */
    public int sourceX;
    public int score;
    public int health;
    public int finalCount;
}
