package unnamed;

/**
 * The secondary buffer as the task code names it (ActionProcessor.processTaskEvent): the
 * notifier GameHelper.getSecondaryBuffer returns. Notifier is meant to implement it.
 */
public interface DrawBuffer {}
