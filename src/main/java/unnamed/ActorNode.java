package unnamed;

public final class ActorNode extends Frame {
   public Sheet model;
   public int slot;
   private int[] actNode = new int[1];
   // The sprite frame the node shows, under the name the icon code sets it by: a new value is
   // applied (ActionProcessor.updateCursor, which clamps it into slot) on the next draw, and then reads
   // back as the frame shown.
   public int frame;

   public final void setFrame(int frame) {
      this.frame = frame;
      ActionProcessor.updateCursor(frame, this);
      this.frame = this.slot;
   }

   public final void render(PolyData g) {
      if(this.frame != this.slot) {
         this.setFrame(this.frame);
      }
      if(this.model != null) {
         CityFileWriter.drawSprite(this.slot, g, ((Block)this).posX, ((Block)this).posY, ((Block)this).sizeW, ((Block)this).sizeH, ((Block)this).flipX, this.flipY, this.model);
      }

   }

   public final void handleEvent(int evType, boolean isCallback, Event ev) {
      if(evType == 7) {
         int pos;
         if(isCallback) {
            pos = 0;
            // On callback the cursor moves to values[0], offset by values[4] when mode is nonzero;
            // otherwise the current slot is written into values[4].
            this.actNode[pos] = ev.values[0];
            if(ev.mode != 0) {
               this.actNode[0] += ev.values[4];
            }

            ActionProcessor.updateCursor(this.actNode[0], this);
         } else {
            pos = 0;
            int[] pos1;
            (pos1 = new int[1])[pos] = this.slot;
            ev.values[4] = pos1[0];
         }
      } else {
         super.handleEvent(evType, isCallback, ev);
      }

   }

   public final void load(ScriptContext state) {
      // The sheet is cleared before the superclass load so it cannot carry over from a previous
      // load.
      super.sheet = null;
      super.load(state);
      this.model = (Sheet)CityFileWriter.readValue((byte)37, true, state);
      this.slot = ActionProcessor.lookupGlyph(state.glyphId);
      ActionProcessor.updateCursor(this.slot, this);
      this.frame = this.slot;
   }
}
