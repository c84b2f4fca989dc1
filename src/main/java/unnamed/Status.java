package unnamed;

/**
 * A score as the damage and score-label code read it: the rate damage scales with, the total
 * earned and the part spent (ActionProcessor.computeDamage, syncScore). The progress score
 * (Score) is meant to extend it.
 */
public class Status {
    public int rate;
    /**
     * Nothing here keeps spent at or below total; callers set all three.
     */
    public int total;
    public int spent;
}
