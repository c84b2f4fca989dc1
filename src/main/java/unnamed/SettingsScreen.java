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

        Font font = (Font) ActionProcessor.getResource(this.resourceId, cx);
        Cursor3 decoder = (Cursor3) ActionProcessor.getResource(6, cx);
        decoder.setFont(font);

        Font font2 = (Font) ActionProcessor.getResource(this.textId, cx);
        CityFileWriter.setListText(this.host, font2);

        Font font3 = (Font) ActionProcessor.getResource(this.firstLabelId, cx);
        CityFileWriter.setCommandLabel(font3, this.exitCommand);
        CityFileWriter.setCommandId(0, this.exitCommand);

        Font font4 = (Font) ActionProcessor.getResource(this.secondLabelId, cx);
        CityFileWriter.setCommandLabel(font4, this.cancelCommand);
        CityFileWriter.setCommandId(this.secondLabelOffset, this.cancelCommand);
    }

    public final int getId() {
        return this.resourceId;
    }
}
