// Stand-in for the Google Mobile Ads SDK (not rebuilt here): the adapter class that names whose
// extras an AdRequest carries; it has no members.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
