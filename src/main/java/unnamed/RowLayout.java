package unnamed;

/**
 * A row of a list (ActionProcessor.layoutRow): its icon, label and value nodes, placed along x.
 */
public class RowLayout {
    /**
     * All three nodes start null.
     */
    public Block icon;
    public Block label;
    public Block value;
}
