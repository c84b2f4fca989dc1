package unnamed;

/**
 * A kind-selected helper record:
 * <ul>
 * <li>kind 1: the start-up steps GameMenu kind 1 runs: steps from stepIndex on, started while the
 * current step waits for its load (pending);</li>
 * <li>kind 6: a sound channel's notifier (CityState kind 7);</li>
 * <li>kind 7: the vibration state of the global state (vibrationEnabled);</li>
 * <li>the list-arrow and tooltip decoration of a menu (arrows, tooltip, parts, extra, data);</li>
 * <li>a value stack (values, top) and an object queue (head, tail, size, slots).</li>
 * </ul>
 */
public class Notifier implements DrawBuffer {
    public int kind;
    public int state;

    // start-up steps
    public int[] steps;
    public int stepIndex;
    public boolean started;
    public Transaction pending;

    // vibration
    public boolean vibrationEnabled;

    // decoration of a menu
    public Block[] arrows = new Block[2];
    public Tooltip tooltip;
    public Block[] parts = new Block[2];
    public Block extra;
    public Transaction data;
    public SaveFile[] files = new SaveFile[2];
    public Block indicator;
    public Block[] items;

    // value stack: top is -1 when empty
    public int[] values = new int[16];
    /**
     * With 16 values, top ranges from -1 (empty) to 15.
     */
    public int top = -1;

    // object queue
    public QueueEntry head;
    public QueueEntry tail;
    public int size;
    public Object[] slots = new Object[8];

    /**
     * The arrays, stack and queue slots are created for every kind. Only kinds 1 and 7 set
     * anything more.
     */
    public Notifier(int kind) {
        this.kind = kind;
        switch (kind) {
            case 1:
                // 2 shared buffers, 4 saves, 7 more-games properties, 8 first screen, 9 done
                this.steps = new int[] {2, 4, 7, 8, 9};
                // Starts at the first step, 2.
                this.stepIndex = 0;
                break;
            case 7:
                // Vibration starts on only for kind 7. Other kinds leave it false.
                this.vibrationEnabled = true;
                break;
            default:
                break;
        }
    }

    // Takes the parts this buffer shows and hides (updateSprite) from the layout it loaded: objects
    // 0 and 1 are the two parts, object 2 the extra node.
    public void bindParts(ScriptContext layout) {
        // The parts are taken in index order 0 and 1, and the extra node after them with index 2.
        for (int index = 0; index < 2; ++index) {
            this.parts[index] = (Block) CityFileWriter.nextOrIndexed(index, layout);
        }
        this.extra = (Block) CityFileWriter.nextOrIndexed(2, layout);
    }
}
