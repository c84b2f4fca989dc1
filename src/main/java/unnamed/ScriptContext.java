package unnamed;

/**
 * The script name of ResourcePack.
 */
public final class ScriptContext extends ResourcePack {
}
