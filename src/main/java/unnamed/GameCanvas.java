/*
 * Connects the MIDP canvas to the game: lifecycle callbacks pause or resume it, and pointer and
 * key input is forwarded as coded events. paint redraws only what changed. It holds the
 * CityFileWriter lock throughout and merges the shared PolyData's dirty rectangles wherever their
 * union wastes little area. It then clips to each merged rectangle in turn, has the current screen
 * draw there and restores the saved clip after each one. Finally it empties the dirty list and,
 * when the game asked for a redraw, updates the current screen's bounds.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
   private short clipX;
   private short clipY;
   private short clipW;
   private short clipH;
   private boolean initialized;
   public int counter;
   private PolyData state;

   /**
    * Full-screen mode is set before the first paint. state is the same shared PolyData that paint
    * later reads as CityFileWriter.canvas.
    */
   public GameCanvas() {
      ((Canvas)this).setFullScreenMode(true);
      this.state = CityFileWriter.canvas;
   }

   public final void hideNotify() {
      // The timer is brought up to date before paused is set.
      CityFileWriter.updateTimer(CityFileWriter.game);
      CityFileWriter.game.paused = true;
   }

   public final void showNotify() {
      CityFileWriter.game.resumeGame();
      // After resuming, event 7 is posted so the game can react to being shown again.
      CityFileWriter.postEvent((short)7, (short)0, (short)0, CityFileWriter.game);
   }

   public final void sizeChanged(int width, int height) {
   }

   /**
    * Pointer events are coded 9 for press, 10 for drag and 11 for release, with the coordinates
    * narrowed to short.
    */
   public final void pointerDragged(int x, int y) {
      CityFileWriter.postPointerEvent((short)10, (short)x, (short)y, CityFileWriter.game);
   }

   public final void pointerPressed(int x, int y) {
      CityFileWriter.postPointerEvent((short)9, (short)x, (short)y, CityFileWriter.game);
   }

   public final void pointerReleased(int x, int y) {
      CityFileWriter.postPointerEvent((short)11, (short)x, (short)y, CityFileWriter.game);
   }

   /**
    * Keys are coded 1 for press and 2 for release, and the raw key code is passed on.
    */
   public final void keyPressed(int keyCode) {
      ActionProcessor.setPackedValue((short)1, keyCode, CityFileWriter.game);
   }

   public final void keyReleased(int keyCode) {
      ActionProcessor.setPackedValue((short)2, keyCode, CityFileWriter.game);
   }

   public final void paint(Graphics canvas) {
      CityFileWriter.enterLock();
      // The clip rectangle is read from the canvas bounds on the first paint only, then reused on
      // every later paint.
      if(!this.initialized) {
         this.clipX = CityFileWriter.canvas.bounds[0];
         this.clipY = CityFileWriter.canvas.bounds[1];
         this.clipW = CityFileWriter.canvas.bounds[2];
         this.clipH = CityFileWriter.canvas.bounds[3];
         this.initialized = true;
      }

      CityFileWriter.drawAt(this.clipX, this.clipY, this.clipW, this.clipH, this.state);
      // The Graphics handed to this paint becomes the drawing target, and it is valid only during
      // this call.
      this.state.graphics = canvas;
      PolyData data;
      // When the dirty flag is not set, the list is replaced by one rectangle at (0, 0) sized by
      // palette[0] and palette[1], so the whole area is redrawn.
      if(!(data = CityFileWriter.canvas).dirty) {
         data.size = 0;
         ActionProcessor.addDirtyRegion((short)0, (short)0, (short)data.palette[0], (short)data.palette[1], data);
      }

      int[] areas = data.areas;

      // merge dirty rectangles whose union wastes no more than maxArea
      for(int i = 0; i < data.size - 1; ++i) {
         short x = data.xs[i];
         short y = data.ys[i];
         short w = data.widths[i];
         short h = data.heights[i];

         for(int j = i + 1; j < data.size; ++j) {
            short otherX = data.xs[j];
            short otherY = data.ys[j];
            short otherW = data.widths[j];
            short otherH = data.heights[j];
            short left = otherX;
            if(x < otherX) {
               left = x;
            }

            short top = otherY;
            if(y < otherY) {
               top = y;
            }

            short right;
            short otherRight;
            if((right = (short)(x + w)) > (otherRight = (short)(otherX + otherW))) {
               otherRight = right;
            }

            short unionW = (short)(otherRight - left);
            short bottom;
            short otherBottom;
            if((bottom = (short)(y + h)) > (otherBottom = (short)(otherY + otherH))) {
               otherBottom = bottom;
            }

            short unionH = (short)(otherBottom - top);
            int unionArea;
            // Two rectangles merge when the union's area exceeds their summed areas by at most
            // maxArea. For example, (0,0,10,10) and (10,0,10,10) give a 20-by-10 union of 200
            // against 100 + 100, so the waste is 0 and they merge.
            if((unionArea = unionW * unionH) - (areas[i] + areas[j]) <= data.maxArea) {
               data.xs[i] = left;
               data.ys[i] = top;
               data.widths[i] = unionW;
               data.heights[i] = unionH;
               areas[i] = unionArea;

               // Later entries shift down over slot j. j is then stepped back and rectangle i's
               // values are refreshed, so the grown rectangle is tested against the entry that
               // moved into slot j.
               for(int k = j + 1; k < data.size; ++k) {
                  data.xs[k - 1] = data.xs[k];
                  data.ys[k - 1] = data.ys[k];
                  data.widths[k - 1] = data.widths[k];
                  data.heights[k - 1] = data.heights[k];
                  areas[k - 1] = areas[k];
               }

               x = data.xs[i];
               y = data.ys[i];
               w = data.widths[i];
               h = data.heights[i];
               --data.size;
               --j;
            }
         }
      }

      // One pending flash is used up per paint. The full bounds are filled after the colour is set
      // from (0, 0, 0), then the earlier colour is restored with its top byte masked off.
      if(data.pendingFlashes > 0) {
         --data.pendingFlashes;
         short[] rgb;
         (rgb = new short[3])[0] = 0;
         rgb[1] = 0;
         rgb[2] = 0;
         short flashX = CityFileWriter.canvas.bounds[0];
         short flashY = CityFileWriter.canvas.bounds[1];
         short flashW = CityFileWriter.canvas.bounds[2];
         short flashH = CityFileWriter.canvas.bounds[3];
         int color = data.graphics.getColor();
         CityFileWriter.markFlashRegion(flashX, flashY, flashW, flashH, data);
         ActionProcessor.setRgbShorts(rgb[0], rgb[1], rgb[2], data);
         data.graphics.fillRect(flashX, flashY, flashW, flashH);
         data.graphics.setColor(color & 16777215);
      }

      data.total = 0;
      // maxX and maxY act as the clip's corner, and minX and minY as its width and height. They
      // are saved here so that every rectangle is cut from the same full clip.
      short savedX = data.maxX;
      short savedY = data.maxY;
      short savedW = data.minX;
      short savedH = data.minY;

      // clip to each dirty rectangle in turn and redraw the scene there
      while(true) {
         boolean more;
         if(data.total >= data.size) {
            more = false;
         } else {
            int index = data.total;
            short rectX = data.xs[index];
            short rectY = data.ys[index];
            int rectRight = rectX + data.widths[index];
            int clipRight = data.maxX + data.minX;
            int rectBottom = rectY + data.heights[index];
            int clipBottom = data.maxY + data.minY;
            // Each rectangle is intersected with the saved clip by keeping the larger left and top
            // edges and the smaller right and bottom edges.
            if(rectX > data.maxX) {
               data.maxX = rectX;
            }

            if(rectY > data.maxY) {
               data.maxY = rectY;
            }

            if(rectRight < clipRight) {
               clipRight = rectRight;
            }

            if(rectBottom < clipBottom) {
               clipBottom = rectBottom;
            }

            data.minX = (short)(clipRight - data.maxX);
            data.minY = (short)(clipBottom - data.maxY);
            data.syncClip();
            ++data.total;
            more = true;
         }

         if(!more) {
            break;
         }

         // An intersection with a width or height of 0 or less is skipped without drawing. The
         // clip is restored in both cases.
         if(data.minX > 0 && data.minY > 0) {
            CityFileWriter.gameState.currentScreen.draw(data);
            ActionProcessor.setBounds(savedX, savedY, savedW, savedH, data);
            continue;
         }

         ActionProcessor.setBounds(savedX, savedY, savedW, savedH, data);
      }

      // Setting total to -1 and size to 0 leaves the dirty list empty for the next frame.
      data.total = -1;
      data.size = 0;
      CityFileWriter.gameState.currentScreen.paused = false;
      // The lock taken at the start is released before a requested redraw updates the bounds, so
      // that update runs outside the lock.
      ActionProcessor.releaseLock();
      CityFileWriter.autoSave = false;
      // After a requested bounds update, autoSave stays true until the next paint clears it.
      if(CityFileWriter.game.pendingRedraw) {
         CityFileWriter.autoSave = true;
         ActionProcessor.updateBounds((Block)CityFileWriter.gameState.currentScreen);
         CityFileWriter.game.pendingRedraw = false;
      }

   }
}
