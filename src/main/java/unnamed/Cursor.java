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

   public Cursor(GameScreen owner) {
      // Counters are reset before the owner is set.
      Globals.resetCounters(this);
      this.owner = owner;
   }

   public Cursor() {
      queue = new Queue();
      walker = new Walker(this.queue);
      this.list = this.queue;
      this.next = this.queue.head;
   }
}
