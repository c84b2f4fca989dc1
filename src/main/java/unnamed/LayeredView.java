/*
 * A Reader that passes its scroll and attach calls on to its layers board, after handling them
 * itself.
 */
package unnamed;

public abstract class LayeredView extends Reader {
   public MenuBoard layers = new MenuBoard();

   public void onScroll(int x, int y) {
      super.onScroll(x, y);
      this.layers.onScroll(x, y);
   }

   public final void onAttach(Entity parent) {
      super.onAttach(parent);
      this.layers.onAttach(parent);
   }

}
