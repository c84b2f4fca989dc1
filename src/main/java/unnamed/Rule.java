package unnamed;

/**
 * A layered info view of the city screen (a LayeredView: its layers board shows the route's
 * counter, range and cards). It keeps what it loaded and links to: the draw context of its
 * layers (with rules nested in it), the next rule of its chain, its buffer and resource, the
 * session it shows, the entity its header, footer and command parts point at, the two source
 * pairs that must be loaded before it is ready, and six slots. CityFileWriter.resetRule and
 * ActionProcessor.clearCache release all of it.
 */
public class Rule extends LayeredView {
    public DrawContext context;
    public Rule next;
    public Transaction buffer;
    public Transaction resource;
    public Object cache;
    public Panel holder;
    public Object listener;
    public Session session;
    /**
     * Exactly six slots, all null on a new rule.
     */
    public Object[] slots = new Object[6];
    /**
     * command, header, footer, first and second exist from construction. The other references
     * start null until loaded.
     */
    public ResCommand command = new ResCommand();
    public Entity entity;
    public EntityRef header = new EntityRef();
    public EntityRef footer = new EntityRef();
    /**
     * For each pair, one loaded source of the two is enough.
     */
    public SourcePair first = new SourcePair();
    public SourcePair second = new SourcePair();
}
