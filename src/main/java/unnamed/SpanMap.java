package unnamed;

// The spans of a map looked up by cell (MapData.layer, ActionProcessor.isReadyAt).
public class SpanMap extends SpanGrid {
    public SpanMap(TileMap state) {
        // Same storage as SpanGrid; the name marks lookups by cell.
        super(state);
    }
}
