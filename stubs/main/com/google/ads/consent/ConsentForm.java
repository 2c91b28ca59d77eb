// Stand-in for Google's consent SDK (not rebuilt here): the consent form, which the app only
// keeps a field for; it has no members.
package com.google.ads.consent;

public final class ConsentForm {
}
