package unnamed;

// The influence board the tick works on: one value per cell of the 56x56 playable area at
// (56, 28), for the side it was last prepared for (0: both sides, cleared; 1 and 2: the teams).
public class Boardgame {
    public byte side;
    public int[] cells;

    public Boardgame() {
        this.cells = new int[56 * 56];
    }

    // Prepares the board for a side: clear empties every cell; spans (when given) put each region
    // on the board with its balance for that side over the square it covers.
    public final void prepare(byte side, boolean clear, SpanList spans) {
        this.side = side;
        if (clear) {
            // With clear false the earlier sums stay, and the regions are added on top of them.
            for (int i = 0; i < this.cells.length; i++) {
                this.cells[i] = 0;
            }
        }
        // For side 0 or without spans the board is only relabelled and, if asked, cleared.
        if (spans == null || side < 1 || side > 2) {
            return;
        }
        Walker w = new Walker(spans);
        for (Node node = w.next; node != null; node = node.next) {
            if (!(node.value instanceof Region)) {
                continue;
            }
            Region region = (Region) node.value;
            int size = region.getSize();
            // A region covers the size-by-size square that ends at its x and y: size 3 at (60, 30)
            // covers x 58 to 60 and y 28 to 30.
            for (int x = region.x - size + 1; x <= region.x; x++) {
                for (int y = region.y - size + 1; y <= region.y; y++) {
                    // Cells outside the 56x56 area (x 56 to 111, y 28 to 83) are skipped, so
                    // regions at the edge count only in part.
                    if (x >= 56 && x < 112 && y >= 28 && y < 84) {
                        // Row by row from (56, 28): cell (58, 30) is index 2 * 56 + 2 = 114;
                        // overlapping regions add up.
                        this.cells[(y - 28) * 56 + (x - 56)] += region.balance[side - 1];
                    }
                }
            }
        }
    }
}
