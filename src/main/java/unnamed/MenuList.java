package unnamed;

// The option list under the name the list layout code uses for it (its fields are GameMenu's).
public class MenuList extends ListBox {

	/**
	 * Passes the kind straight on. ListBox syncs the list's names.
	 */
	public MenuList(int kind) {
		super(kind);
	}
}
