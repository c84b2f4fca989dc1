package unnamed;

public class SeqState extends PaletteState {
   public boolean[] enabled = null;
   public int[] values = null;
   public int[] limits = null;
   public byte lo;
   public byte hi;
   public int count;
   // The enabled flags under the name the city loader writes them (the same array), the palette
   // mode and the cells of the state.
   public boolean[] flags;
   public byte mode;
   public byte kind;
   public Bag cells;

   public SeqState() {
      this.enabled = new boolean[7];
      this.flags = this.enabled;
      this.values = new int[7];
      this.limits = new int[7];
      // The palette's level limit of each index is the sequence's limit of that index.
      this.levelLimits = this.limits;
      this.lo = 8;
      this.hi = 8;
      this.count = 1;
   }
}
