/*
 * Wraps a panel and points that panel's linked field back at this view.
 */
package unnamed;

public final class LinkedView extends ViewBase {
   public Panel view;

   public LinkedView(Panel panel) {
      this.view = panel;
      ((Reader)this.view).linked = this;
   }
}
