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
    // The resource slot of the view a scene's gauge reads (CityFileWriter.initScene); null for the
    // map gauges.
    public ResourceSlot source;

    public Gauge() {
        this(null);
    }

    public Gauge(ResourceSlot source) {
        this.source = source;
    }

    // Starts a new reading: nothing is shown until setLevel gives the new intensity.
    public void reset() {
        level = 0;
    }

    /**
     * Changes only the measured amount; the shown level stays as it is until the next setLevel.
     */
    public void set(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    // The intensity to show, held in 0..255.
    public void setLevel(int level) {
        // Clamped, not wrapped: 300 shows as 255, -5 as 0.
        this.level = level < 0 ? 0 : level > 255 ? 255 : level;
    }
}
