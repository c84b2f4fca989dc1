package unnamed;

/**
 * What a route or a script has selected: the command chosen (current, its code saved with the
 * route), the index of the choice, and while active the node it acts on (target), which
 * CityFileWriter.releaseResource lets go.
 */
public class Selection {
    public Command current;
    public byte index;
    public boolean active;
    public Block target;

    // called as hud.panel.selection.clear() by ActionProcessor's task loop (event 5) and the step
    // after it: the HUD's pick is dropped, so nothing is chosen and no node is held any more.
    public void clear() {
        // The target reference is dropped so the node is no longer held. index keeps its old
        // value.
        this.active = false;
        this.target = null;
        this.current = null;
    }
}
