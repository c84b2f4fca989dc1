/*
 * Tests FixedMath against java.lang.Math using fixed-point ints where 65536 stands for one. Each
 * case converts doubles to that form, calls FixedMath, and scales the result back before comparing
 * within a tolerance.
 */
package unnamed.appengine;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FixedMathTest {

    private static final double ONE = 65536.0;

    private static int fixed(double value) {
        // Rounding instead of truncating keeps each input within half a unit, so 0.5 becomes
        // exactly 32768.
        return (int) Math.round(value * ONE);
    }

    private static void assertNear(double expected, int actual, double tolerance) {
        assertEquals(expected, actual / ONE, tolerance);
    }

    @Test
    public void trigonometryFollowsTheUnitCircle() {
        assertNear(1.0, FixedMath.cos(0), 1e-3);
        assertNear(0.5, FixedMath.cos(fixed(Math.PI / 3)), 1e-3);
        assertNear(-1.0, FixedMath.sin(fixed(-Math.PI / 2)), 1e-3);
        assertNear(Math.PI / 4, FixedMath.atan2(fixed(1), fixed(1)), 5e-3);
        assertNear(-3 * Math.PI / 4, FixedMath.atan2(fixed(-1), fixed(-1)), 5e-3);
        assertNear(3 * Math.PI / 4, FixedMath.atan2(fixed(1), fixed(-1)), 5e-3);
        assertNear(5.0, FixedMath.hypot(fixed(3), fixed(4)), 1e-3);
    }

    @Test
    public void sqrtIsRightOnTheTableAndAcrossEachSearchRange() {
        double[] inputs = {1 / ONE, 30 / ONE, 63 / ONE, 64 / ONE, 0.01, 0.5, 1.0, 7.0, 63.9, 64.5, 1000.0, 30000.0};
        for (int i = 0; i < inputs.length; i++) {
            // The tolerance is 0.2 percent of the true root plus 1e-4, so tiny inputs like 1/65536
            // (root 1/256) still get a usable margin.
            assertNear(Math.sqrt(inputs[i]), FixedMath.sqrt(fixed(inputs[i])), Math.sqrt(inputs[i]) * 2e-3 + 1e-4);
        }
        // A negative input is expected to give 0 rather than throw.
        assertEquals(0, FixedMath.sqrt(-5));
    }

    @Test
    public void acosIsRightNearBothEndsAndInTheMiddle() {
        double[] inputs = {-1.0, -65535 / ONE, -65531 / ONE, -0.9, -0.2, 0.0, 0.6, 0.9, 65534 / ONE, 1.0};
        for (int i = 0; i < inputs.length; i++) {
            assertNear(Math.acos(inputs[i]), FixedMath.acos(fixed(inputs[i])), 3e-3);
        }
    }

    @Test
    public void wrapAndSmoothstepStayInTheirRanges() {
        // 3pi/2 minus one full turn of 2pi leaves -pi/2.
        assertNear(-Math.PI / 2, FixedMath.wrap(fixed(3 * Math.PI / 2)), 1e-3);
        // 1.7 turns leave 0.7 of a turn past the whole one, which is -0.3 of a turn.
        assertNear(-0.6 * Math.PI, FixedMath.wrap(fixed(3.4 * Math.PI)), 1e-3);
        assertNear(0.6 * Math.PI, FixedMath.wrap(fixed(-3.4 * Math.PI)), 1e-3);
        assertEquals(0, FixedMath.smoothstep(10, 20, 5));
        assertEquals(65536, FixedMath.smoothstep(10, 20, 20));
        // Expected values are 0 below the low edge, one (65536) at the high edge and half of one
        // at the midpoint.
        assertEquals(32768, FixedMath.smoothstep(0, 20, 10));
    }
}
