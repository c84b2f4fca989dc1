package unnamed;

// The level data of the running battle (CityFileWriter.getLevelData): levels is the config whose
// counter the score level and the gauge channels are read from.
public class LevelData {
    /**
     * No constructor sets it, so it starts null.
     */
    public Config levels;
}
