package unnamed;

public final class Flags {
   /**
    * Fixed build switches: each returns a constant, so callers' branches never change at run time.
    */
   public static final int defaultCount() {
      return 0;
   }

   public static final boolean isDebug() {
      return false;
   }

   public static final boolean isEnabled() {
      return true;
   }

   public static final boolean isFast() {
      return false;
   }

   public static final boolean isSilent() {
      return false;
   }

   public static final boolean isVerbose() {
      return true;
   }

   // A building owner's placement flags (ActionProcessor.applyFlags): the cell they were applied
   // at and the three flags.
   public int x;
   public int y;
   public boolean first;
   public boolean second;
   public boolean third;
}
