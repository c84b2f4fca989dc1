package unnamed;

// The view being shown (CityFileWriter.currentView): its screen, and redraw, set when a cell of
// the screen changed so the view is drawn again.
public class CurrentView {
    public GameScreen screen;
    /**
     * Starts false, so a new view is not marked for redraw.
     */
    public boolean redraw;
}
