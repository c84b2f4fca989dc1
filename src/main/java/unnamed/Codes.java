/*
 * Constant accessors that take no input: seven negatives from -1 to -7, 100, a false flag and two
 * methods returning 1.
 */
package unnamed;

// Fixed constant values.
public final class Codes {

    public static final int minusOne() { return -1; }
    public static final int minusTwo() { return -2; }
    public static final int minusThree() { return -3; }
    public static final int minusFour() { return -4; }
    public static final int minusFive() { return -5; }
    public static final int minusSix() { return -6; }
    public static final int minusSeven() { return -7; }

    public static final int hundred() { return 100; }

    /**
     * Always false, so any branch guarded by it is never taken.
     */
    public static final boolean isEnabled() { return false; }

    public static final int one() { return 1; }
    public static final int unit() { return 1; }
}
