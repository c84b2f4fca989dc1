package unnamed;

public final class SeqState {
   public boolean[] enabled = null;
   public int[] values = null;
   public int[] limits = null;
   public byte lo;
   public byte hi;
   public int count;

   public SeqState() {
      this.enabled = new boolean[7];
      this.values = new int[7];
      this.limits = new int[7];
      this.lo = 8;
      this.hi = 8;
      this.count = 1;
   }
}
