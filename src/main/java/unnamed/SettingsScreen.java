/*
 * A GameScreen whose init, after the base init, reads resources from its script context by id: a
 * font handed to a decoder, body text laid out in its host, and labels and indexes for the exit
 * and cancel commands. Only the text id comes from the constructor; the others are fixed.
 */
package unnamed;

// Fills the screen's text and labels from resources of its script context.
public class SettingsScreen extends GameScreen {

    private int resourceId = 9;
    private int textId;
    private int secondLabelOffset;
    private int firstLabelId;
    private int secondLabelId;

    public SettingsScreen(int mode, int number) {
        super(mode, 753687, 10, (byte) 0);
        this.textId = number;
        this.secondLabelOffset = -73;
        this.firstLabelId = 19;
        this.secondLabelId = 16;
    }

    public final void init() {
        super.init();

        ScriptContext cx = this.view;

        // Each result is cast to the type expected at its id, so a resource of another type throws
        // ClassCastException.
        Font font = (Font) ActionProcessor.nextOrIndexed(this.resourceId, cx);
        Cursor3 decoder = (Cursor3) ActionProcessor.nextOrIndexed(6, cx);
        decoder.setFont(font);

        Font font2 = (Font) ActionProcessor.nextOrIndexed(this.textId, cx);
        CityFileWriter.layoutText(this.host, font2);

        Font font3 = (Font) ActionProcessor.nextOrIndexed(this.firstLabelId, cx);
        CityFileWriter.setCommandLabel(font3, this.exitCommand);
        CityFileWriter.setIndex(0, this.exitCommand);

        Font font4 = (Font) ActionProcessor.nextOrIndexed(this.secondLabelId, cx);
        CityFileWriter.setCommandLabel(font4, this.cancelCommand);
        CityFileWriter.setIndex(this.secondLabelOffset, this.cancelCommand);
    }

    /**
     * Returns 9, the same id init reads the font with.
     */
    public final int getId() {
        return this.resourceId;
    }
}
