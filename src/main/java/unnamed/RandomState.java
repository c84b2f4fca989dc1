package unnamed;

public final class RandomState {
   public Transaction owner;
   public int position;
   public byte[] buffer = null;
   public Bitmap[] slots = null;
   public Bitmap current;
   /**
    * Up to ten pending bitmaps; the slot table holds 55 entries.
    */
   public Bitmap[] pending = new Bitmap[10];
   public Move generator = ActionProcessor.getRecord();
   // The slot table and the pending lists under the names the release code uses (the same
   // arrays), and the resource node holding the table's data.
   public Bitmap[] entries;
   public Bytes[] lists;
   public Transaction resource;

   public RandomState() {
      this.slots = new Bitmap[55];
      this.buffer = new byte[16];
      this.entries = this.slots;
      this.lists = this.pending;
   }
}
