// Stand-in for the Google Mobile Ads SDK (not rebuilt here): the callbacks of an ad, empty until
// the app overrides them.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
