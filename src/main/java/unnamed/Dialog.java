package unnamed;

// A dialog of a screen, kept in the screen's dialog list and ticked each frame: a task whose
// kind is the dialog type.
public class Dialog extends Task
{
    // The dialog type (the kind it was made with: 3 to 5 pick the status panel's look).
    public int type;
    // The layout resource the dialog opens (its screen's) and the opened frame.
    public int resourceId;
    public Transaction handle;
    // The labels resource of the dialog (CityFileWriter.checkHealth opens it).
    public ResourceSlot labels = new ResourceSlot();
    // The status panel the dialog shows its text in.
    public StatusPanel panel;

    // A dialog of the given type (2 to 5 on the city screen: stage messages and the intro).
    public Dialog(GameScreen screen, int type, byte flag) {
        super(screen, type, flag);
        this.type = type;
        // A null screen gives resource 0 instead of throwing.
        this.resourceId = screen != null ? screen.resourceId : 0;
    }

    // Called by CityFileWriter.tickDialog after each tick: once the dialog is shown (stage 3) its
    // control joins its screen's panel, over the map, with the content and the menu that stage 1
    // read from its sheet, at the content's place and size (the control sizes to its content:
    // ScreenControl.block); once it is closed (stage 5) the control leaves the panel.
    public final void place() {
        ScreenControl control = this.control;
        // With no control or no screen yet there is nothing to place, so a later call tries again.
        if (control == null || this.screen == null) {
            return;
        }
        // The parent test keeps the attach to once per showing, so repeated calls at stage 3 do
        // nothing.
        if (this.stage == 3 && control.parent == null) {
            Entity content = control.content;
            if (content != null) {
                // The control takes the content's bounds first, then the content moves to 0,0
                // inside it, so it is not offset twice.
                ActionProcessor.setBounds(content.x, content.y, content.width, content.height, (Block) control);
                content.attach(control);
                ActionProcessor.setPosition((short) 0, (short) 0, content);
            }
            if (control.menu != null) {
                control.menu.attach(control);
            }
            // The control joins the panel last, after its content and menu are already in it.
            control.attach(this.screen.panel);
        } else if (this.stage == 5 && control.parent != null) {
            // Detaches by attaching to null; a closed dialog that has no parent is left alone.
            control.attach((Container) null);
        }
    }

    // A hint prompt: type 1, the prompt index as its target.
    public Dialog(GameScreen screen, int prompt) {
        super(screen, prompt);
        // Type 1 is fixed here, while the prompt goes to super as the target.
        this.type = 1;
        this.resourceId = screen != null ? screen.resourceId : 0;
    }
}
