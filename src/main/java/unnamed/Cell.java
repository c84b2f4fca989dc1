package unnamed;

// A grid cell as the path search uses it (cost so far, parent on the best path, next in the open
// list, what occupies it), and the cell records other parts keep under the same class: a node of
// the resource library (id, children, load state), a list-item link (item, index, progress), a
// read cursor over a stream (input, data, params) and an image cell of a page (height).
public class Cell extends MapCell {
    public Span occupant;
    public int occupants;
    public int cost;
    public Cell parent;
    public Cell next;

    public CityState library;
    public short id;
    public int childCount;
    public Cell[] children;
    public byte loadState;
    // Set once a frame has been given the loaded objects (CityFileWriter.loadFrame): a frame that
    // asks again after its own was given back gets them read anew.
    public boolean handedOut;
    public byte mode;
    public byte state;
    public Object content;

    public ListItem item;
    public int index;
    public int elapsed;
    public int progress;

    public Mode input;
    public byte[] data;
    public int[] params;
    public short height;
    public ScriptContext context;

    public Cell() {
        // Eight parameter slots from the start.
        this.params = new int[8];
    }

    // Set while the cell waits to be drawn again (ActionProcessor.needsRefresh(Cell)); update
    // takes the change in.
    public boolean dirty;

    public void update() {
        // update only clears the flag; the redraw itself happens elsewhere.
        dirty = false;
    }
}
