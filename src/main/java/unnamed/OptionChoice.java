package unnamed;

/**
 * The chosen option of a list menu (GameMenu.list): selection is the option node at the menu's
 * selected index, null when nothing is selected; the menu refreshes it with its other names
 * (syncNames).
 */
public class OptionChoice {
	public Button selection;
}
