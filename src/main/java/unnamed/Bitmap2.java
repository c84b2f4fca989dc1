package unnamed;

/**
 * A picture panel whose parts depend on its type and kind: rows of actor nodes with a centre
 * node, widgets drawn from sprite sheets, text cursors for the list, option and footer lines, and
 * message lists. The panel's state picks which resources it loads.
 */
// A Component (an entity with a layer of buttons): a widget's header picture is laid out as one
// (ActionProcessor.processTaskEvent, layoutComponent).
public class Bitmap2 extends Component {
    public int type;
    public int state;

    // Picture parts.
    public ActorNode[] actorNodes;
    public ActorNode[] secondaryNodes;
    public ActorNode[] firstRow;
    public ActorNode[] secondRow;
    public ActorNode center;
    public ActorNode mainActor;
    public Widget2[] widgets;
    public Widget2 left;
    public Widget2 right;
    public Block[] nodes;
    public Block[] cells;
    public Bitmap mask;

    // Text parts.
    public Message icon;
    public Message message;
    public Font title;
    public Font caption;
    public Bitmap2 label;
    public Cursor3 first;
    public Cursor3 second;
    public Cursor3 extra;
    public Cursor3 listCursor;
    public Cursor3 optionCursor;
    public Cursor3 footerCursor;

    // Messages sent to the panel: kind 1 shows them in the primary list, kind 2 keeps a log.
    public ItemList primary;
    public ItemList secondary;
    public ItemList log;

    /**
     * Each part array holds three slots that start null.
     */
    public Bitmap2() {
        this.actorNodes = new ActorNode[3];
        this.secondaryNodes = new ActorNode[3];
        this.firstRow = new ActorNode[3];
        this.secondRow = new ActorNode[3];
        this.widgets = new Widget2[3];
        this.nodes = new Block[3];
        this.cells = new Block[3];
        this.primary = new ItemList();
        this.secondary = new ItemList();
        this.log = new ItemList();
    }

    public Bitmap2(int type, int kind) {
        // Runs the default constructor first so the arrays and lists exist before type and kind
        // are set.
        this();
        this.type = type;
        // Kept as a byte, so a kind above 127 wraps (300 is stored as 44).
        super.kind = (byte) kind;
    }

    // The content attachHandler(Entity, Bitmap2) hangs on the panel.
    public Entity content;
}
