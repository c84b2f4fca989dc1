package unnamed;

// What every screen shares with the screen stack: the link to the screen below it on the stack
// (the stack keeps only its top and bottom, each screen points to the one pushed before it) and
// the chase that a list screen runs for its focus.
public class BaseScreen
{
    // The screen pushed before this one; null at the bottom of the stack and after removal.
    public GameScreen next;
    // Chases the focused row of a screen's list; made again each time the list is rebuilt.
    public Pursuit pursuit;
    // Set while the screen is paused, so ticks and keys leave it alone.
    public boolean paused;
    // Set while the screen is the one shown (the top of the stack); a city screen that is not
    // active pauses when its sound is silenced.
    public boolean active;
    // The screen's title label (the more-games screen copies its menu title into it).
    public Label label = new Label();
    // For screens built with a soft-key session (flag 2): the plan made at construction and the
    // index of the target it points at (-1 none).
    public Plan plan;
    public int targetIndex;
    // The loaded resource of the menu a layered view of this screen shows (null until loaded).
    public Transaction menuOwner;
}
