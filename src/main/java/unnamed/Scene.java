package unnamed;

// The name the screen factory builds screens by; it is a GameScreen with the same constructors.
public class Scene extends GameScreen
{
    public Scene(int style, int resourceId, int kind, byte variant) {
        super(style, resourceId, kind, variant);
        // type is copied after the GameScreen constructor has run, so it holds the id that
        // constructor settled on.
        this.type = screenId;
    }

    public Scene(int style, int resourceId, int kind) {
        super(style, resourceId, kind);
        this.type = screenId;
    }

    public Scene(int style, int firstAction, int secondAction, int textIndex) {
        super(style, firstAction, secondAction, textIndex);
        this.type = screenId;
    }

    // What CityFileWriter's scene set-up (initCityScene, initLayout, initScene, refreshBounds,
    // notifyAll, pickNotifier, placeCity) reads on a scene besides the screen's own fields:
    // the screen id under the name the set-up switches on (fixed at construction);
    public int type;
    // the body the layout shows (entry 5 of a game screen's layout, else the default body) and
    // the title text read from the title entry (titleIndex);
    public Panel body;
    public Panel defaultBody;
    public ByteText title;
    // the labels resource, the status bar and status panel of a game screen;
    public ResourceSlot labels = new ResourceSlot();
    public StatusBar statusBar;
    public StatusPanel statusPanel;
    // the view the scene shows, the menu resource it opens for the header, the gauge over the
    // view's model and the layout slot whose content may be expanded;
    public View owner;
    public Transaction menuHandle;
    public Gauge gauge;
    public Layout layout;
    // the two layers and the overlay that a container is added to, and the handles by index.
    public Container[] layers;
    public Container overlay;
    public Handle[] handles;

    // A scene of one kind only (a building's scene, initBuilding): the kind's own style and
    // resource, as GameScreen(style, resourceId, kind) picks them for kinds other than 12.
    public Scene(int kind) {
        super(0, 0, kind);
        // Kept the same as the other constructors: type mirrors screenId.
        this.type = screenId;
    }

    // The layout resource the set-up opens (initCityScene, initScene) and its script context,
    // which initLayout reads the title and body entries from.
    public Transaction handle;
    public ResourcePack pack;
    // The state CityFileWriter.onEvent switches on (4: replays keys, 8: passes key 1 on as 0):
    // the scene's kind, fixed at construction like the screen's mode.
    public short state;

    {
        // Instance initializers run just after super(...) returns, so kind is already set by
        // GameScreen. This covers all four constructors.
        this.state = this.kind;
    }
}
