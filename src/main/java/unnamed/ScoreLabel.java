package unnamed;

/**
 * The score readout (ActionProcessor.syncScore): the value it shows and the view whose text
 * field shows it (set again only when the value changes).
 */
public class ScoreLabel {
    /**
     * Starting at Integer.MIN_VALUE makes the first sync set the text, unless that value is
     * exactly Integer.MIN_VALUE.
     */
    public int value = Integer.MIN_VALUE;
    public View view = new View();
}
