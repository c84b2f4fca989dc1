package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The draw state: the Graphics that GameCanvas.paint hands on, the clip rectangle (maxX/maxY
 * its origin, minX/minY its size; also read as clipX/clipY/clipWidth/clipHeight), the dirty
 * rectangles, the screen bounds and the draw offset.
 * Its one instance is the PolyData in CityFileWriter.canvas; the painters name it ScreenBuffer
 * or DrawSurface.
 */
public class DrawSurface implements RenderTarget {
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
   /**
    * maxX and maxY are the clip origin, and minX and minY its size. A clip at (10, 20) sized
    * 100x50 stores maxX 10, maxY 20, minX 100, minY 50.
    */
   public short maxX;
   public short maxY;
   public short minX;
   public short minY;
   // the same clip under the names the widget painters read (Widget2.paint, redrawClip); kept
   // equal to maxX/maxY/minX/minY by syncClip, which every writer of the clip calls
   public short clipX;
   public short clipY;
   public short clipWidth;
   public short clipHeight;
   public boolean done;
   public short offsetX;
   public short offsetY;
   public int pendingFlashes;
   public short[] bounds;
   public int[] palette;
   public Graphics graphics;
   // 1 while a widget repaints only its own clip rectangle (ActionProcessor.redrawClip)
   public int mode;

   /**
    * Copies the clip (maxX/maxY origin, minX/minY size) to its other names.
    */
   public final void syncClip() {
      // Call this after every write to maxX, maxY, minX or minY; without it the widget painters
      // clip to the old rectangle.
      this.clipX = this.maxX;
      this.clipY = this.maxY;
      this.clipWidth = this.minX;
      this.clipHeight = this.minY;
   }
}
