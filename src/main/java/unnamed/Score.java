package unnamed;

// The score (funds) of a route; CityFileWriter.setClampedValue stores it.
public class Score {
    public int value;
}
