package unnamed;

/**
 * A panel that folds between heights 46 (expanded) and 158 with its bottom edge kept at 265
 * (CityFileWriter.layoutToggle). Its header is a toggle view too, whose node (the fold
 * indicator) is shown while the panel is not expanded.
 */
public class ToggleView {
    public Block block;
    /**
     * false means folded; the header's node is shown then.
     */
    public boolean expanded;
    public ToggleView header;
    public Block node;
}
