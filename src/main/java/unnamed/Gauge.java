package unnamed;

// A map gauge of one statistic type: value is the raw amount it measures, threshold the amount
// below which it counts as negative, level the 0-255 intensity it shows, worked out again each
// simulation tick (reset, then setLevel).
public class Gauge
{
    public byte type;
    public int value;
    public int threshold;
    public int level;

    // Starts a new reading: nothing is shown until setLevel gives the new intensity.
    public void reset() {
        level = 0;
    }

    public void set(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    // The intensity to show, held in 0..255.
    public void setLevel(int level) {
        this.level = level < 0 ? 0 : level > 255 ? 255 : level;
    }
}
