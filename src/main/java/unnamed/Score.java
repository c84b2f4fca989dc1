package unnamed;

// The score (funds) of a route; CityFileWriter.setClampedValue stores it. As a Status it also
// carries the damage rate and the total earned and spent (ActionProcessor.computeDamage, syncScore).
public class Score extends Status {
    /**
     * The funds start at 0 on a new score.
     */
    public int value;
}
