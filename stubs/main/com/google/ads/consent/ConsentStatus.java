// Stand-in for Google's consent SDK (not rebuilt here): the user's consent to ads; UNKNOWN until
// the user has chosen.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
