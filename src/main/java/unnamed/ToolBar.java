/*
 * A Widget tool bar that tells ActionProcessor when it moves (only while the current menu's first
 * option is enabled) or changes focus, posts event 11 with its anchor when dismissed, and sizes
 * its grid from Engine.isLargeLayout.
 */
package unnamed;

public final class ToolBar extends Widget {
    public boolean active;

    public ToolBar(GameScreen window) {
        super(window, 7, 12);
        this.painter = new Painter(this);
    }

    public final void moveTo(int x, int y) {
        // Casts the current screen to GameMenu, so moveTo may run only while a menu is current.
        if (((GameMenu) Engine.gameState.currentScreen).options.firstOption.enabled) {
            ActionProcessor.notifyToolBar(this);
        }
        super.moveTo(x, y);
    }

    public final void setFocused(boolean flag) {
        ActionProcessor.notifyToolBar(this);
        super.setFocused(flag);
    }

    public final void dismiss() {
        ActionProcessor.postEvent((byte) 11, this.anchor);
        super.dismiss();
    }

    public final int getIndex() {
        return ActionProcessor.getAdjustedIndex(this);
    }

    public final byte getType() {
        return 1;
    }

    public final int getMargin() {
        int margin = Engine.isLargeLayout() ? 0 : 1;
        return margin;
    }

    /**
     * Large layout gives 7 by 12 cells with margin 0, matching the constructor's 7 and 12;
     * otherwise 6 by 10 with margin 1.
     */
    public final int getColumnCount() {
        int columns = Engine.isLargeLayout() ? 7 : 6;
        return columns;
    }

    public final int getRowCount() {
        int rows = Engine.isLargeLayout() ? 12 : 10;
        return rows;
    }

    public final boolean handleKey(boolean flag, int keyCode) {
        // Key 5 is reported handled without reaching the base widget when Engine.canInteract
        // refuses.
        if (keyCode == 5) {
            if (!Engine.canInteract(this))
                return true;
        }
        int current = ActionProcessor.getAdjustedIndex(this);
        int total = Engine.getTotal(this);
        // -1 from either lookup reports the key unhandled before the base widget sees it.
        if (current == -1 || total == -1)
            return false;

        boolean handled;
        if (super.handleKey(flag, keyCode)) {
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }
}
