package unnamed;

/**
 * The two label resources of a bar panel and the configuration they were loaded for
 * (CityFileWriter.initBar).
 */
public class LabelSet {
    public Config config;
    /**
     * Both slots are built with the set; config stays null until initBar sets it.
     */
    public ResourceSlot first = new ResourceSlot();
    public ResourceSlot second = new ResourceSlot();
}
