/*
 * Integer-only 16.16 fixed-point maths: mul and div widen to long and shift by 16, sin is cos
 * shifted a quarter turn, atan2 feeds |x|/hypot into acos, and acos and hypot both call sqrt.
 * Tables short-cut small sqrt inputs and acos inputs at the ends of its range.
 */
package unnamed.appengine;

// Fixed-point trig and roots in 16.16 format. Angles are in radians
// (102944 is pi/2, 205887 is pi).
public abstract class FixedMath {

    // acos values for inputs near -1 and near +1, and sqrt values for small inputs
    private static final int[] table_neg = {205617, 205375, 205260, 205163, 205078};
    private static final int[] table_a = {270, 512, 627, 724, 809};
    /**
     * Indexed directly by sqrt inputs 0 to 63; its last entry is the low end of sqrt's search.
     */
    private static final int[] table_b = {
        0, 256, 362, 443, 512, 572, 627, 677, 724, 768, 810, 849, 887, 923, 958, 991,
        1024, 1056, 1086, 1116, 1145, 1173, 1201, 1228, 1254, 1280, 1305, 1330, 1355, 1379, 1402, 1425,
        1448, 1471, 1493, 1515, 1536, 1557, 1578, 1599, 1619, 1639, 1659, 1679, 1698, 1717, 1736, 1755,
        1774, 1792, 1810, 1828, 1846, 1864, 1881, 1899, 1916, 1933, 1950, 1966, 1983, 1999, 2016, 2032
    };

    private static final int table_max = table_b.length;
    private static final int table_b_last = table_b[table_max - 1];

    private FixedMath() {}

    public static final int sign(int value) {
        if (value > 0) {
            return 1;
        }
        if (value < 0) {
            return -1;
        }
        return 0;
    }

    /**
     * If min exceeds max the result is min, because the outer max runs last.
     */
    public static final int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public static final int mul(int a, int b) {
        // Example: mul(65536, 131072) = 131072, that is 1.0 times 2.0.
        return (int) ((long) a * b >> 16);
    }

    public static final int div(int a, int b) {
        // Example: div(65536, 131072) = 32768, that is 0.5; b of 0 throws ArithmeticException.
        return (int) (((long) a << 16) / b);
    }

    public static final int hypot(int x, int y) {
        long lx = x;
        long ly = y;
        return sqrt((int) (lx * lx + ly * ly >> 16));
    }

    public static final int wrap(int angle) {
        if (angle > 205887) {
            // Removes whole multiples of 411775 to bring the angle back near -205887..205887; the
            // next branch does the same upward.
            angle -= (angle + 205887) / 411775 * 411775;
        } else if (angle < -205887) {
            angle += (205887 - angle) / 411775 * 411775;
        }
        return angle;
    }

    public static final int cos(int angle) {
        int direction = angle >= 0 ? 1 : -1;
        // angle in quarter turns; bits 16-17 select the quadrant
        int turns = mul(direction * angle << 1, 20861) & 0x3ffff;
        int quadrant = turns >> 16 & 3;
        int fraction = turns & 0xffff;
        int resultSign = 1;
        // Odd quadrants mirror the fraction, so the series always sees the distance to the nearest
        // multiple of pi (0 to pi/2); the sign flips restore cos's sign per quadrant.
        if ((quadrant & 1) != 0) {
            resultSign = -1;
            fraction = 65536 - fraction;
        }
        if ((quadrant & 2) != 0) {
            resultSign = -resultSign;
        }
        int x = mul(fraction, 205887) >> 1;
        int x2 = mul(x, x);
        int twoX2 = x2 << 1;
        // The series runs at four times scale (262144 is 4.0); the closing >> 2 restores 16.16.
        int sum = 262144 - twoX2;
        int term4 = mul(mul(x2, twoX2), 5461);
        sum += term4;
        int term6 = mul(mul(x2, term4), 2185);
        int result = sum - term6 + mul(mul(x2, term6), 1170);
        return result * resultSign >> 2;
    }

    public static final int acos(int value) {
        if (value <= -65536) {
            return 205887;
        }
        if (65535 + value < table_neg.length) {
            return table_neg[65535 + value];
        }
        if (value >= 65536) {
            return 0;
        }
        if (65535 - value < table_a.length) {
            return table_a[65535 - value];
        }
        long squared = (long) value * value;
        // Beyond ±46661 the code uses acos(x) = pi/2 ∓ acos(sqrt(1 - x²)); 4294967296 is 1.0
        // squared at 32.32 scale and 32768 rounds the shift.
        if (value > 46661) {
            return 102944 - acos(sqrt((int) (4294967296L - squared + 32768L >> 16)));
        }
        if (value < -46661) {
            return 102944 + acos(sqrt((int) (4294967296L - squared + 32768L >> 16)));
        }
        // In the middle range acos is pi/2 minus an odd power series in value.
        int x2 = (int) (squared + 32768L >> 16);
        int term = mul(value, x2);
        int result = -value - mul(10923, term);
        int term5 = mul(term, x2);
        return 102944 + (result - mul(4915, term5) - mul(2926, mul(term5, x2)));
    }

    public static final int sin(int angle) {
        return cos(angle - 102944);
    }

    public static final int atan2(int y, int x) {
        if (y == 0) {
            if (x < 0) {
                return 205887;
            }
            return 0;
        }
        if (x == 0) {
            if (y < 0) {
                return -102944;
            }
            return 102944;
        }
        // acos of |x|/length is the angle from the x axis, 0 to pi/2; the branches below move it
        // into the point's quadrant.
        int length = hypot(y, x);
        int absX = x < 0 ? -x : x;
        int angle = acos(length > 0 ? div(absX, length) : absX);
        if (y < 0 && x < 0) {
            angle -= 205887;
        } else if (y < 0 && x > 0) {
            angle = -angle;
        } else if (y > 0 && x < 0) {
            angle = 205887 - angle;
        }
        return angle;
    }

    public static final int sqrt(int value) {
        // Negative inputs give 0, and inputs below 64 come from table_b.
        if (value < 0) {
            return 0;
        }
        if (value < table_max) {
            return table_b[value];
        }
        int scaled = value;
        // Small inputs are multiplied by 4 and inputs above 64.0 divided by 4, and the root is
        // halved or doubled at the end to match, since sqrt(4v) = 2·sqrt(v).
        if (value < table_b_last) {
            scaled <<= 2;
        } else if (value > 4194304) {
            scaled >>= 2;
        }
        int root;
        if (scaled > 65200 && scaled < 65800) {
            root = scaled + 65536 >> 1;
        } else {
            // binary search between the table's last value and the upper bound
            int high = (scaled >> 3) + 131072;
            if (high > 8388608) {
                high = 8388608;
            }
            int low = table_b_last;
            root = high + low >> 1;
            // Thirteen halvings of the bracket, comparing mul(root, root) with the scaled input.
            for (int step = 0; step < 13; step++) {
                if (mul(root, root) > scaled) {
                    high = root;
                } else {
                    low = root;
                }
                root = high + low >> 1;
            }
        }
        if (value < table_b_last) {
            root >>= 1;
        } else if (value > 4194304) {
            root <<= 1;
        }
        return root;
    }

    public static final int smoothstep(int edge0, int edge1, int x) {
        // Returns 3t² - 2t³ for t = (x - edge0)/(edge1 - edge0), with equal edges never reaching
        // the division; the midpoint t = 32768 gives 32768.
        if (x < edge0) {
            return 0;
        }
        if (x >= edge1) {
            return 65536;
        }
        int t = div(x - edge0, edge1 - edge0);
        int t2 = mul(t, t);
        return -2 * mul(t2, t) + 3 * t2;
    }
}
