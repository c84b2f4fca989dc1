package unnamed;

// A bar node of a screen (a text page's progress bar, the right pane's slot bars).
public class ProgressBar extends Container {}
