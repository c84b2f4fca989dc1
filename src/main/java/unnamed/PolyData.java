package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PolyData {
   /**
    * Holds the dirty-rectangle list and the clip state the canvas uses; zoom starts at 1.
    */
   public short zoom = 1;
   public int total;
   public boolean dirty;
   public short[] xs;
   public short[] ys;
   public short[] widths;
   public short[] heights;
   public int[] areas;
   public int size;
   public int maxArea;
   public short maxX;
   public short maxY;
   public short minX;
   public short minY;
   public boolean done;
   public short offsetX;
   public short offsetY;
   public int pendingFlashes;
   public short[] bounds;
   public int[] palette;
   public Graphics graphics;

   /**
    * All arrays and limits are set up by initConfig from the given values.
    */
   public PolyData(int[] values) {
      Globals.initConfig(values, this);
   }
}
