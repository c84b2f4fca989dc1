package unnamed;

/**
 * The player's options (CityFileWriter.getOptions keeps one in the global state): sound on or
 * off with its volume scale, the map view mode (0..2) and its timer, and the locale code sent
 * with store links. The screens name it Settings or Preferences.
 */
public class Options {
    public boolean enabled = true;
    public boolean soundOn = true;
    // volume scale, 16.16 fixed point: 65536 is full volume
    public int scale = 65536;
    /**
     * Starts at 0, the first of the three view modes.
     */
    public int viewMode;
    public Timer timer = new Timer(false);
    public Link player;
    public Font locale = new Font('\0');
    public int mode;
    // the game difficulty, 0..2
    public int difficulty;
    // set while the game is paused in the background (CityFileWriter.setBusyFlag)
    public boolean headless;
    /**
     * Starts at 100. This is separate from scale, which starts at full volume, 65536.
     */
    public int volume = 100;
    // the list scroll speed setting (speed 1..9)
    public Timer scroll = new Timer(false);
}
