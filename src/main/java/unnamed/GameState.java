package unnamed;

/**
 * The state of the city game a screen shows (GameScreen reads it as the root script's state):
 * the map scene with its marker, the selection on the grid, the tutorial flag, the info chapter
 * and page, the mode (0 idle), the world and the progress. CityView and SessionState are the
 * same record under the names the map and session code use. It is also the scheduler of the
 * session's updatables (StageConfig runs both update passes on it).
 */
public class GameState extends Scheduler {
    /**
     * scene and selection are built with the state, so they are never null at first; world,
     * progress, map, player and cityLink stay null until assigned.
     */
    public MapScene scene = new MapScene();
    public boolean dirty;
    public GridSelection selection = new GridSelection();
    public boolean tutorialDone;
    public int chapter;
    public int page;
    public int mode;
    public World world;
    public Progress progress;
    public MapData map;
    public GameMidlet player;
    // the first flag of the saved settings (writeCityState), which readState reads back as the
    // city state's enabled flag (a city to continue, CityFileWriter.isRegistered): on once a city
    // is started (startTurn); and the city's sound channel
    public boolean soundOn;
    public CityState cityLink;
}
