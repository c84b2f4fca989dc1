package unnamed;

// The utility layer of the city map (ground of the route context), handed to the map helpers
// of CityFileWriter that look up and mark its cells. It keeps one entry per cell of the 56x56
// playable area at (56, 28), indexed as ActionProcessor.toIndex(x, y): the utility line (power or
// water) on the cell, the building standing on it, the marker placed there, and whether the cell
// is marked taken. changed is set by every write, so the map is redrawn.
public class TileLayer {
    public Utility[] utilities;
    public Span[] buildings;
    public Marker[] markers;
    public boolean[] marked;
    public boolean changed;

    public TileLayer() {
        this.utilities = new Utility[56 * 56];
        this.buildings = new Span[56 * 56];
        this.markers = new Marker[56 * 56];
        // All four arrays hold 3136 entries (56 x 56) and share one index per cell.
        this.marked = new boolean[56 * 56];
    }

    // Whether (x, y) is a cell of the playable area.
    public final boolean contains(int x, int y) {
        // x 56..111 and y 28..83; every method tests this before calling toIndex, so a cell off
        // the area never reaches the arrays.
        return x >= 56 && x < 112 && y >= 28 && y < 84;
    }

    // The utility line on cell (x, y), null when none (or off the area).
    public final Utility utilityAt(int x, int y) {
        return contains(x, y) ? this.utilities[ActionProcessor.toIndex(x, y)] : null;
    }

    public final void setUtility(int x, int y, Utility utility) {
        // A write off the area is dropped, and changed is left as it was.
        if (contains(x, y)) {
            this.utilities[ActionProcessor.toIndex(x, y)] = utility;
            this.changed = true;
        }
    }

    // The building standing on cell (x, y), null when none.
    public final Span buildingAt(int x, int y) {
        return contains(x, y) ? this.buildings[ActionProcessor.toIndex(x, y)] : null;
    }

    // Puts the building on every cell of its width x height square whose corner is (x, y).
    public final void setBuilding(int x, int y, int width, int height, Span building) {
        // Cells of the square that fall outside the area are skipped, so a building at the edge
        // stands only on its inside cells.
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                if (contains(x + i, y + j)) {
                    this.buildings[ActionProcessor.toIndex(x + i, y + j)] = building;
                }
            }
        }
        // Set even when nothing was written, e.g. a width or height of 0.
        this.changed = true;
    }

    // Takes the building on cell (x, y) off every cell it stands on and returns it (null when
    // there was none).
    public final Span removeBuilding(int x, int y) {
        Span building = buildingAt(x, y);
        if (building != null) {
            // Scans every cell, not only a square, so the building goes from every cell it stands
            // on, whatever size it was placed with.
            for (int i = 0; i < this.buildings.length; i++) {
                if (this.buildings[i] == building) {
                    this.buildings[i] = null;
                }
            }
            this.changed = true;
        }
        return building;
    }

    // The marker on cell (x, y) if it is of the given kind, else null.
    public final Marker markerAt(byte kind, int x, int y) {
        if (!contains(x, y)) {
            return null;
        }
        Marker marker = this.markers[ActionProcessor.toIndex(x, y)];
        // A marker of another kind reads as none.
        return marker != null && marker.kind == kind ? marker : null;
    }

    public final void setMarker(int x, int y, Marker marker) {
        if (contains(x, y)) {
            this.markers[ActionProcessor.toIndex(x, y)] = marker;
            this.changed = true;
        }
    }

    public final boolean isMarked(int x, int y) {
        return contains(x, y) && this.marked[ActionProcessor.toIndex(x, y)];
    }

    // Marks cell (x, y) taken (or frees it); redraw also flags the layer changed.
    public final void mark(int x, int y, boolean taken, boolean redraw) {
        if (contains(x, y)) {
            this.marked[ActionProcessor.toIndex(x, y)] = taken;
            // Without redraw the cell changes but the layer is not flagged, so the map is not
            // redrawn for it.
            if (redraw) {
                this.changed = true;
            }
        }
    }

    // A cell is free when it lies in the area and nothing stands, runs or is marked on it.
    public final boolean isFree(int x, int y) {
        if (!contains(x, y)) {
            return false;
        }
        int index = ActionProcessor.toIndex(x, y);
        // Markers do not make a cell taken; only a building, a utility line or a mark does.
        return this.buildings[index] == null && this.utilities[index] == null && !this.marked[index];
    }
}
