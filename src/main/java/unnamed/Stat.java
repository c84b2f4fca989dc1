package unnamed;

// One city statistic: its value and its range (range[0] lowest, range[1] the span the decay and
// the high/low marks are measured against).
public class Stat {
    public int value;
    public int[] range;

    public Stat(int low, int span) {
        this.range = new int[2];
        this.range[0] = low;
        this.range[1] = span;
    }

    public final void setValue(int value) {
        this.value = value;
    }

    // High: in the top quarter of the range.
    public final boolean isHigh() {
        // Percent of the span above low. With low 0 and span 255, value 200 gives 20000 / 255 =
        // 78, so high. A span of 0 is never high or low.
        return this.range[1] != 0 && (this.value - this.range[0]) * 100 / this.range[1] >= 75;
    }

    // Low: in the bottom quarter of the range.
    public final boolean isLow() {
        // Value 64 gives 6400 / 255 = 25, so low; a value below low gives a negative percent and
        // counts as low.
        return this.range[1] != 0 && (this.value - this.range[0]) * 100 / this.range[1] <= 25;
    }
}
