package unnamed;

/**
 * The status bar of a scene (CityFileWriter.initCityScene, initLayout): the layout resource it
 * is read from, its two icons (entries 0 and 1) and the animated sprite of entry 2.
 */
public class StatusBar {
    public Transaction handle;
    /**
     * Entries 0 and 1 of the layout; entry 2 is the sprite, not an icon.
     */
    public Icon[] icons = new Icon[2];
    public AnimatedSprite sprite;
}
