// Stand-in for the Google Mobile Ads SDK (not rebuilt here): initialising and the app volume do
// nothing, as no ad is ever served.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }

    public static void setAppVolume(float volume) {
    }
}
