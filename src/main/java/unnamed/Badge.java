package unnamed;

// The badge node of a strip menu's scroller: an icon node, as the panels' badges (InfoPanel.badge).
public class Badge extends ImageView {}
