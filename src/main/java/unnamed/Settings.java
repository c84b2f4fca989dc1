package unnamed;

/**
 * The options as the screens read them (Options).
 */
public class Settings extends Options {
}
