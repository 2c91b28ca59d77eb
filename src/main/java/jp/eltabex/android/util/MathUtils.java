/*
 * Small float and int helpers for distances, rounding, approximate comparison, angle wrapping and
 * range checks.
 */
package jp.eltabex.android.util;

import android.graphics.PointF;

public final class MathUtils {

    public static double distance(float x1, float y1, float x2, float y2) {
        return Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
    }

    /**
     * Rounds half away from zero, since the cast truncates toward zero: 2.5 gives 3 and -2.5 gives
     * -3.
     */
    public static int round(float value) {
        return (int) (value < 0 ? value - 0.5f : value + 0.5f);
    }

    /**
     * Returns 0 when the values differ by less than 0.00001 and -1 otherwise, whichever value is
     * larger.
     */
    public static int compare(float f1, float f2) {
        final float EPSILON = (float) 0.00001;
        float diff = f1 - f2;
        int result;
        if (-EPSILON < diff && diff < EPSILON) {
            result = 0;
        } else {
            result = -1;
        }
        return result;
    }

    /**
     * Ceiling of the base-2 logarithm, e.g. 5 gives ceil(2.32) = 3. Floating-point rounding of the
     * log ratio affects exact powers of two.
     */
    public static int log2Ceil(int n) {
        return (int) Math.ceil(Math.log((double) n) / Math.log(2.0));
    }

    public static void setMidpoint(PointF result, float Ax, float Ay,
                                   float Bx, float By) {
        result.set((Ax + Bx) * 0.5f, (Ay + By) * 0.5f);
    }

    public static boolean isInRange(int x, int a_max) {
        return x >= 0 && x <= a_max;
    }

    /**
     * Wraps any angle into [0, 360): -30 becomes 330, 725 becomes 5, and exactly 360 becomes 0.
     */
    public static float normalizeAngle(float angle) {
        if (angle < 0.0F) {
            while (angle < 0.0F) {
                angle += 360.0F;
            }
        } else if (angle > 360.0F) {
            while (angle >= 360.0F) {
                angle -= 360.0F;
            }
        }

        if (angle == 360.0F) {
            angle = 0.0F;
        }
        return angle;
    }

    /**
     * Division by zero yields 0 instead of infinity or NaN.
     */
    public static float safeDivide(float value, float divisor) {
        return divisor == 0.0F ? 0.0F : value / divisor;
    }

    /**
     * Accepts only 0, 1 or 2; any other value returns the default.
     */
    public static int validOrDefault(int length, int default_length) {
        return length >= 0 && length <= 2 ? length : default_length;
    }
}
