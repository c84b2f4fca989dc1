package unnamed;

// The region totals of the map (CityFileWriter.getRegionCounts): stats.values holds the total
// amount of each region kind (applyDamage takes a destroyed region's amount off its kind), icons
// the sheet the regions' pictures are read from.
public class RegionCounts {
    /**
     * Sixteen totals, read by region kind.
     */
    public ValueArray stats = new ValueArray(16);
    public RenderContext icons = new RenderContext(null, null);
}
