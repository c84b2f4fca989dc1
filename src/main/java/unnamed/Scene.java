package unnamed;

// The name the screen factory builds screens by; it is a GameScreen with the same constructors.
public class Scene extends GameScreen
{
    public Scene(int style, int resourceId, int kind, byte variant) {
        super(style, resourceId, kind, variant);
    }

    public Scene(int style, int resourceId, int kind) {
        super(style, resourceId, kind);
    }

    public Scene(int style, int firstAction, int secondAction, int textIndex) {
        super(style, firstAction, secondAction, textIndex);
    }
}
