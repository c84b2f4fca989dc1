package unnamed;

// A job of the city; state 6 means it is finished (CityFileWriter.isFinished).
public class Job {
    /**
     * Only 6 is read as finished here.
     */
    public byte state;
}
