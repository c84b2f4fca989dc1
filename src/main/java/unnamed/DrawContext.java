package unnamed;

/**
 * What a map is drawn with (CityFileWriter.drawTile): the map whose tile codes are drawn, the
 * sprite sheets the tile kinds pick (palettes), the layers drawn over it, a rule nested in it and
 * the source and target it was drawn from and to (ActionProcessor.clearCache drops them).
 */
public class DrawContext {
    public DungeonGenerator map;
    public SpriteSheet[] palettes;
    public Object[] layers;
    public Rule nested;
    public Object source;
    public Object target;

    /**
     * map, nested, source and target start null. Only the arrays are made, and every layer and
     * palette slot in them is null.
     */
    public DrawContext(int layerCount, int paletteCount) {
        this.layers = new Object[layerCount];
        this.palettes = new SpriteSheet[paletteCount];
    }
}
