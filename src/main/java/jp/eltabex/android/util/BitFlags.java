/*
 * Treats an int array as a bit set with 32 bits per element, where position aPos is bit aPos%32 of
 * element aPos/32; for example, position 37 is bit 5 of element 1.
 */
package jp.eltabex.android.util;

public final class BitFlags {

    public static int countBits(final int[] aBits) {
        int count = 0;
        for (int element : aBits) {
            for (int j = 0; j < 32; j++) {
                if ((1<<j & element) != 0) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * setBit and clearBit ignore positions past the array's end, and testBit reports them as
     * false.
     */
    public static void setBit(final int[] aBits, final int aPos) {
        int roundPos = (int)Math.floor((float)aPos/32.f);
        if (!(roundPos < aBits.length)) {
            return;
        }
        aBits[roundPos] |= 1<<(aPos%32);
    }

    public static void clearBit(final int[] aBits, final int aPos) {
        int roundPos = (int)Math.floor((float)aPos/32.f);
        if (!(roundPos < aBits.length)) {
            return;
        }
        aBits[roundPos] &= ~(1<<(aPos%32));
    }

    public static boolean testBit(final int[] aBits, final int aPos) {
        int roundPos = (int)Math.floor((float)aPos/32.f);
        if (roundPos < aBits.length) {
            if ((aBits[roundPos] & 1<<(aPos%32)) != 0) {
                return true;
            }
        }
        return false;
    }
}
