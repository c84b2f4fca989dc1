package unnamed;

/**
 * The options as the screens read them (Options); a Preferences is also a Settings.
 */
public class Preferences extends Settings {
}
