/*
 * Adapts a Controller to BaseAction: both running and finishing just stop the controller.
 */
package unnamed;

public final class StopAdapter extends BaseAction {

    private Controller controller;

    public StopAdapter(Controller controller) {
        this.controller = controller;
    }

    public final void run() {
        this.controller.stop();
    }

    public final void finish() {
        this.controller.stop();
    }
}
