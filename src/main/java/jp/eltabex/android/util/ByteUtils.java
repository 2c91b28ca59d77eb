/*
 * Bit helpers for pulling bytes out of an int.
 */
package jp.eltabex.android.util;

public final class ByteUtils {

    /**
     * Returns the top 8 bits as a value from 0 to 255, e.g. 0x80FF0000 gives 128.
     */
    public static int highByte(int value) {
        return (value >> 24) & 0xFF;
    }

    /**
     * Puts bits 16-23, 8-15 and 0-7 in bytes 0 to 2 and the top byte last in bytes[3]. bytes must
     * have length 4 or more.
     */
    public static void intToBytes(byte[] bytes, int value) {
        bytes[0] = (byte) ((value >> 16) & 0xFF);
        bytes[1] = (byte) ((value >> 8) & 0xFF);
        bytes[2] = (byte) (value & 0xFF);
        bytes[3] = (byte) ((value >> 24) & 0xFF);
    }
}
