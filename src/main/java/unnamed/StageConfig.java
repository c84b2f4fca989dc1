/*
 * A Command of kind 14, sub-kind 6 and priority 3, with a fixed mask and limit. resetMode puts the
 * plan's state into mode 6. computeHash mixes a constant with the checksum of the current record's
 * first move. setupLayout works on the move buffer and session of the current screen's script
 * controller, so the current screen must be a GameMenu or the casts fail.
 */
package unnamed;

public final class StageConfig extends Command {
   public StageConfig() {
      super(0);
   }

   public final byte getKind() {
      return 14;
   }

   public final byte getSubKind() {
      return 6;
   }

   public final void resetMode() {
      this.plan.state.mode = 6;
   }

   public final int computeHash() {
      return CityFileWriter.mixHash(1343529, ActionProcessor.getRecord().first.checksum);
   }

   public final int getPriority() {
      return 3;
   }

   public final int getMask() {
      return 1310760;
   }

   public final int getLimit() {
      return 249;
   }

   /**
    * The order matters. First, the first move is marked kind 3 with zero cost, and the buffer's
    * cost is taken from the session state's limit. Next, second's counters are cleared before
    * flags are copied between the two moves. Only once the buffer is marked ready is second filled
    * and scored and the scheduler updated.
    */
   public final void setupLayout() {
      Move buffer = ((GameMenu)CityFileWriter.gameState.currentScreen).script.controller.moveBuffer;
      Move first = buffer.first;
      Move second = buffer.second;
      first.kind = 3;
      buffer.cost = ((GameMenu)CityFileWriter.gameState.currentScreen).script.controller.session.state.limit;
      ActionProcessor.clearCounters(second);
      first.cost = 0;
      CityFileWriter.copyFlags(buffer.second, first);
      buffer.ready = true;
      ActionProcessor.fillBuffer(second);
      CityFileWriter.updateScores(second);
      CityFileWriter.setFlagState(true, ActionProcessor.getSecondaryBuffer());
      Scheduler scheduler = ((GameMenu)CityFileWriter.gameState.currentScreen).script.controller.session.state;
      CityFileWriter.updateAll(scheduler);
      ActionProcessor.updateAll(scheduler);
   }
}
