package unnamed;

// A building being shown: its scene, and the transition running on it (null when none).
public class Building {
    public Scene scene;
    public Block transition;

    // The building that owns this one (the city's), whose flags a placement sets
    // (CityFileWriter.applyFlagsToCity), and those flags.
    public Building owner;
    /**
     * Made here, so a new building has flags before any placement sets them.
     */
    public Flags flags = new Flags();
}
