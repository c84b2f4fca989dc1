/*
 * Builds the 14-by-14 cell grid that the path search uses: 196 cells of 4 pixels each. The origin
 * is (56, 28), since 2 * 4 * 7 = 56, so the grid covers pixels 56 to 111 across and 28 to 83 down.
 */
package unnamed;

public final class TileGrid extends Grid {
   public int cols;
   public int rows;

   public TileGrid() {
      Cell[] created = new Cell[196];

      for(int i = 0; i < 196; ++i) {
         created[i] = new Cell();
      }

      this.cells = created;
      this.cellSize = 4;
      this.originX = 2 * this.cellSize * 7;
      this.originY = 28;
      this.cols = 14;
      this.rows = 14;
      int index = 0;
      int colCount = 0 + this.cols;
      int rowCount = 0 + this.rows;

      // Cells are filled column by column, so cell (col, row) sits at index col * 14 + row; for
      // example, col 1, row 2 is index 16.
      for(int col = 0; col < colCount; ++col) {
         for(int row = 0; row < rowCount; ++row) {
            Cell cell;
            (cell = this.cells[index]).occupant = null;
            cell.col = col;
            cell.row = row;
            cell.x = col;
            cell.y = row;
            cell.flags = 0;
            cell.count = 0;
            ++index;
         }
      }

   }
}
