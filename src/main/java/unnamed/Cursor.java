package unnamed;

public final class Cursor {
   public Entity target;
   public GameScreen owner;
   public byte flags;
   public boolean dirty;
   public int count;
   public int left;
   public int top;
   public int right;
   public int bottom;
   public int width;
   public int height;

   public Cursor(GameScreen owner) {
      // Counters are reset before the owner is set.
      Globals.resetCounters(this);
      this.owner = owner;
   }
}
