package unnamed;

// A dialog of a screen, kept in the screen's dialog list and ticked each frame: a task whose
// kind is the dialog type.
public class Dialog extends Task
{
    // A dialog of the given type (2 to 5 on the city screen: stage messages and the intro).
    public Dialog(GameScreen screen, int type, byte flag) {
        super(screen, type, flag);
    }

    // A hint prompt: type 1, the prompt index as its target.
    public Dialog(GameScreen screen, int prompt) {
        super(screen, prompt);
    }
}
