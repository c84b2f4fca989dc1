package unnamed;

public final class Cursor {
   // A window placed over a view node (owner: its height and offset bound the window, see
   // ActionProcessor.placeWindow): target and top are the 16.16 fixed-point position it moves
   // toward, width and height the position it has reached.
   public int target;
   public Block owner;
   public byte flags;
   public boolean dirty;
   public int count;
   public int left;
   public int top;
   public int right;
   public int bottom;
   public int width;
   public int height;
   public Queue queue;
   public Walker walker;
   // A cursor made over its own queue also walks it like a Walker: list is that queue, next the
   // node the next step returns and current the node the last step returned.
   public Queue list;
   public Node next;
   public Node current;
   // The position it points at, the selected index (lo) and whether it reacts to input.
   public int x;
   public int y;
   public int lo;
   public boolean enabled;
   // The three icon slots of the bar (the bar's builder sets each owner node) and the status of
   // the selected one (slots[lo]; select keeps them together).
   public IconSlot[] slots;
   public IconSlot status;

   public Cursor(Block owner) {
      // Counters are reset before the owner is set.
      CityFileWriter.resetCounters(this);
      this.owner = owner;
      this.slots = new IconSlot[3];
      for (int i = 0; i < 3; i++) {
         this.slots[i] = new IconSlot();
      }
      this.status = this.slots[0];
   }

   // Selects icon slot index (0 to 2): lo and status follow it.
   public final void select(int index) {
      this.lo = index;
      this.status = this.slots[index];
   }

   public Cursor() {
      queue = new Queue();
      walker = new Walker(this.queue);
      this.list = this.queue;
      this.next = this.queue.head;
   }
}
