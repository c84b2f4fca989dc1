package unnamed;

// The soft-key bar of the city screen as its tap and action code sees it (screen.controller):
// board is the cursor over the bar's three icon slots (lo the selected slot, enabled while the
// slot is in use), target the screen the bar works for. Controller is the class that builds it.
public class NameList extends Scrollable
{
    /**
     * Both start null until the bar is built.
     */
    public Cursor board;
    public GameScreen target;
}
