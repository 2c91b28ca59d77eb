/*
 * Thin wrappers over System.arraycopy that swallow every exception, so a null array or an
 * out-of-range length copies nothing instead of throwing.
 */
package jp.eltabex.android.util;

public final class ArrayUtils {

    public static void copyFloats(float[] src, float[] dst, int length) {
        try {
            System.arraycopy(src, 0, dst, 0, length);
        } catch (Exception ignored) {
        }
    }

    public static void copyInts(int[] src, int[] dst, int length) {
        try {
            System.arraycopy(src, 0, dst, 0, length);
        } catch (Exception ignored) {
        }
    }

    /**
     * Unlike the other two copies, this one takes explicit start offsets for both arrays.
     */
    public static void copyBytes(byte[] src, int src_position,
                                 byte[] dst, int dst_position, int length) {
        try {
            System.arraycopy(src, src_position, dst, dst_position, length);
        } catch (Exception ignored) {
        }
    }
}
