package unnamed;

/**
 * A switchable option: the element it enables (shown only while it is on and holds something,
 * CityFileWriter.setFlag) and whose sprite 1 receives the toggle's text (forwardData).
 */
public class Toggle {
    /**
     * The element shown or hidden with this toggle.
     */
    public Element target;

    public Toggle(Element target) {
        this.target = target;
    }
}
