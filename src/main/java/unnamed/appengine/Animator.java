/*
 * Plays a frame sequence from Skin, stepping frames by elapsed time. The flags word uses bit 2 for
 * playing, bit 4 for looping and bit 8 for running backwards. setSequence picks the sequence and
 * sets the flags, and advance moves through the frames while playing. paint, currentTile and
 * collides read the current frame from Skin. With index -1 no sequence is set, and paint draws
 * nothing.
 */
package unnamed.appengine;

import javax.microedition.lcdui.Graphics;

public final class Animator {
   public int index = -1;
   public int frame = 0;
   private int tick = 0;
   private int flags = 0;

   public final boolean advance(int elapsed) {
      if((this.flags & 2) == 0) {
         return false;
      } else {
         // Time adds up until it passes the current frame's duration. Then one frame is stepped
         // and the leftover time is carried, so a single call steps at most one frame however
         // large elapsed is.
         this.tick += elapsed;
         if(this.tick > Skin.frameDuration(this.index, this.frame)) {
            if((this.flags & 8) != 0) {
               this.prevFrame();
            } else {
               this.nextFrame();
            }

            return true;
         } else {
            return false;
         }
      }
   }

   private void nextFrame() {
      this.tick -= Skin.frameDuration(this.index, this.frame);
      if(this.tick < 0) {
         this.tick = 0;
      }

      ++this.frame;
      // Past the last frame, a looping sequence restarts at 0. Otherwise it holds on the last
      // frame and clears the playing bit, so advance returns false from then on.
      if(this.frame >= Skin.frameCount(this.index)) {
         if((this.flags & 4) != 0) {
            this.frame = 0;
         } else {
            this.frame = Skin.frameCount(this.index) - 1;
            this.flags &= -3;
         }
      }

   }

   private void prevFrame() {
      this.tick -= Skin.frameDuration(this.index, this.frame);
      if(this.tick < 0) {
         this.tick = 0;
      }

      --this.frame;
      if(this.frame <= 0) {
         if((this.flags & 4) != 0) {
            this.frame = Skin.frameCount(this.index) - 1;
         } else {
            this.frame = 0;
            this.flags &= -3;
         }
      }

   }

   public final void setSequence(int sequence, int flags) {
      boolean forced;
      // Bit 16 forces a restart even when the same sequence is set again. Without it, the same
      // sequence keeps its frame and time, and the frame is only brought back into range.
      if((flags & 16) != 0) {
         forced = true;
      } else {
         forced = false;
      }

      if(!forced && this.index == sequence) {
         if(this.frame >= Skin.frameCount(this.index)) {
            this.frame = 0;
         } else if(this.frame < 0) {
            this.frame = Skin.frameCount(this.index) - 1;
         }
      } else {
         this.index = sequence;
         // The start frame follows the backward bit of the flags held before this call.
         if((this.flags & 8) != 0) {
            this.frame = Skin.frameCount(this.index) - 1;
         } else {
            this.frame = 0;
         }

         this.tick = 0;
      }

      // Only the looping bit is kept from the argument, and bits 1 and 2 are always set: flags 4
      // give 7, playing and looping. Bits 8 and 16 are dropped.
      this.flags = flags & 4 | 3;
   }

   public final void paint(Graphics canvas, int x, int y) {
      if(this.index >= 0) {
         Skin.drawFrame(canvas, this.index, this.frame, x, y);
      }

   }

   private int frameCount() {
      return this.index == -1?0:Skin.frameCount(this.index);
   }

   public final int currentTile() {
      return Skin.tileAt(this.index, this.frame);
   }

   public final boolean collides(int[] other, int mode) {
      return Skin.collides(other, this.index, this.frame, mode);
   }

   public final boolean isPlaying() {
      return (this.flags & 2) != 0;
   }

   public final boolean isLooping() {
      return (this.flags & 4) != 0;
   }

   public final void setPlaying(boolean playing) {
      if(playing) {
         this.flags |= 2;
      } else {
         this.flags &= -3;
      }

   }

   public final void rewind() {
      // Moves to the last frame, or to 0 when no sequence is set. A sequence that does not loop
      // also stops playing.
      this.frame = Math.max(0, this.frameCount() - 1);
      if(!this.isLooping()) {
         this.setPlaying(false);
      }

   }

   public Animator() {
      this.index = -1;
      this.frame = 0;
      this.tick = 0;
      this.flags = 0;
   }
}
