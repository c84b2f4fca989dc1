package unnamed;

// The option node under the name the layout reader (type 97) and the menus use for it.
public class Element extends Button {}
