// Stand-in for the Google Mobile Ads SDK (not rebuilt here): a banner size; the smart banner is
// 50 units high.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize(50);

    private final int height;

    private AdSize(int height) {
        this.height = height;
    }

    public int getHeight() {
        return this.height;
    }
}
