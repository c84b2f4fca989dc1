package unnamed;

// The banner over the city map: shown when the game pauses (4000 ms, 5 blinks from offset 0) and
// moved along with the player marker (x, y: the marker's cell); mode 0 means no banner walk is
// running.
public class Banner
{
    /**
     * 0 means no banner walk is running; the other fields keep their last values.
     */
    public int mode;
    public short x;
    public short y;
    public boolean visible;
    public int duration;
    public int blinks;
    public int offset;
}
