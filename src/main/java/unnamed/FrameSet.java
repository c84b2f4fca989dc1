package unnamed;

/**
 * The three frame values a widget switches between by band (CityFileWriter.scrollTo: 0..64,
 * 65..190, 191 and up).
 */
public class FrameSet {
    public Button widget;
    /**
     * Three entries, one per band, all zero until set.
     */
    public int[] values = new int[3];

    public FrameSet(Button widget) {
        this.widget = widget;
    }
}
