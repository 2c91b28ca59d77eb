// Stand-in for Google's consent SDK (not rebuilt here): no network; the user's location is a value
// held here (outside the EEA), and an update answers the listener at once from it: PERSONALIZED
// outside the EEA, UNKNOWN (no consent given yet) inside it. isRequestLocationInEeaOrUnknown reads
// the same value.
package com.google.ads.consent;

import android.content.Context;

public final class ConsentInformation {
    private static ConsentInformation instance;

    private boolean requestLocationInEeaOrUnknown = false;

    private ConsentInformation() {
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        listener.onConsentInfoUpdated(this.requestLocationInEeaOrUnknown ? ConsentStatus.UNKNOWN : ConsentStatus.PERSONALIZED);
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return this.requestLocationInEeaOrUnknown;
    }
}
