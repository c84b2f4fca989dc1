package unnamed;

/**
 * The update lists of a stage (StageConfig runs both updateAll passes on it).
 */
public class Scheduler extends UpdateList {
}
