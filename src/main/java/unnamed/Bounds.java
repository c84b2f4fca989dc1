package unnamed;

/**
 * The global state (CityFileWriter.gameState): a GameMidlet whose fields for the current screen
 * and the MIDlet carry the types the screen code reads them with (a script's cursor, midlet,
 * menuState and scene are other records). Its one instance is the AppState the MIDlet builds.
 */
public class Bounds extends GameMidlet {
    public GameMenu cursor;
    public CityMidlet midlet;
    public GameMenu menuState;
    public GameMenu scene;

    public void setScreen(GameMenu menu) {
        super.setScreen(menu);
        this.cursor = menu;
        this.menuState = menu;
        this.scene = menu;
        // the static name exitGame reads it by
        CityFileWriter.activeSession = menu;
    }
}
