package unnamed;

/**
 * A picture node placed inside a menu item or label: its bounds and parent come from Block, the
 * picture is set through GameHelper.setImage. On the map an actor also has a kind (5 never takes
 * stats) and a list of values.
 */
public class Actor extends Block {
    public byte kind;
    public Image2 image;
    public IntList values;

    public Actor() {
    }

    // ---- P5
    // The marks ActionProcessor.isMarked reads by index (1 = marked).
    public ActorInfo info;
}
