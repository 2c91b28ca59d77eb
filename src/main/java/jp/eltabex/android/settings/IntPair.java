/*
 * Holds two mutable ints that reset() sets back to zero.
 */
package jp.eltabex.android.settings;

public final class IntPair {
    public int firstValue = 0;
    public int secondValue = 0;

    public void reset() {
        this.firstValue = 0;
        this.secondValue = 0;
    }
}
