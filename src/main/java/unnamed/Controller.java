package unnamed;

// Drives the city screen's info panel: a channel per info slot, and slots, the value each of the
// readouts last showed (-1 after runState, so the next update redraws every readout). The clock
// ticks it through poolHandle while the screen runs; stop and setControllerActive switch it.
// As the screen's soft-key bar it is its own owner, and its view is the info panel (redrawn when
// the screen is paused).
public class Controller extends NameList
{
    public GameScreen screen;
    // made as a ViewState: the view ActionProcessor.getView hands to refreshView.
    public InfoPanel info = new ViewState();
    public Channel[] channels = new Channel[11];
    public int[] slots = new int[13];
    public SlotView slotView;
    public boolean active;
    public Ticker poolHandle;
    // The move the controller runs (setDirty marks its state once it is done) and the child node
    // it opened over the info panel (closed with the controller's overlay).
    public Move activeMove;
    public Block child;

    public Controller(GameScreen screen) {
        this.screen = screen;
        this.owner = this;
        this.view = info;
        // The icon cursor of the bar (its owner node is the view the bar places it over; none yet).
        this.board = new Cursor((Block) null);
        this.target = screen;
        // The ticker keeps no state: each clock step calls update, which returns at once while
        // active is false.
        poolHandle = new Ticker() {
            public void tick(int step) {
                update();
            }
        };
    }

    // Shows each slot value that changed since the last update.
    public void update() {
        if (!active) {
            return;
        }
        // Walks only the 11 channel indexes, so slots 11 and 12 are never compared or shown here.
        for (int i = 0; i < 11; i++) {
            Channel channel = channels[i];
            // A null channel leaves its slot untouched. Comparing against the last shown value
            // skips unchanged readouts, and a slot holding -1 makes the next value show.
            if (channel != null && channel.value != slots[i]) {
                slots[i] = channel.value;
                info.slots[i].show(channel.value);
            }
        }
    }

    public void stop() {
        active = false;
    }
}
