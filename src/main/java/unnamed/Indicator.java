package unnamed;

// The build pane's marker node (layout child 16) that shows the selected tab.
public class Indicator extends ImageView {}
