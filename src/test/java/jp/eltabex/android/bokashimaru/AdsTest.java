/*
 * Robolectric tests of MainActivity's ads under the two consent outcomes. Each test uses
 * reflection to set the location flag on the ConsentInformation instance before the activity
 * starts, then reads the activity's private fields. The main looper's virtual clock is advanced so
 * that delayed retries run without real waiting.
 */
package jp.eltabex.android.bokashimaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import com.google.ads.consent.ConsentInformation;
import com.google.android.gms.ads.AdView;
import java.lang.reflect.Field;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Resets the location flag after each test, because the ConsentInformation instance is shared
     * with any test that runs later.
     */
    @After
    public void leaveTheEea() throws Exception {
        setRequestLocationInEeaOrUnknown(false);
    }

    @Test
    public void outsideTheEeaTheBannerIsAddedFailedLoadsAreRetriedAndResumeLoadsAgain() throws Exception {
        setRequestLocationInEeaOrUnknown(false);
        ActivityController<MainActivity> controller = Host.start();
        MainActivity activity = controller.get();
        ViewGroup banner = activity.findViewById(R.id.adLinearLayout);
        assertEquals(1, banner.getChildCount());
        AdView adView = (AdView) banner.getChildAt(0);
        // The first banner request came back with no ad.
        assertEquals(Boolean.FALSE, adView.getTag());
        // The banner is asked again after 1, 1.5, 2 and 2.5 s; the fifth failure turns banners off.
        idleFor(6900);
        assertTrue((Boolean) field(activity, "adsEnabled"));
        idleFor(200);
        assertFalse((Boolean) field(activity, "adsEnabled"));
        // The interstitial is asked again four times, 5 s apart, then its retries stop.
        assertTrue((Boolean) field(activity, "firstRun"));
        // The clock reaches 7.1 + 14 = 21.1 s, which is past four 5 s waits (20 s).
        idleFor(14000);
        assertFalse((Boolean) field(activity, "firstRun"));
        // A pause and resume turns both flags on again and keeps the existing AdView instead of
        // adding a new one.
        controller.pause().resume();
        assertTrue((Boolean) field(activity, "adsEnabled"));
        assertTrue((Boolean) field(activity, "firstRun"));
        assertEquals(adView, banner.getChildAt(0));
    }

    @Test
    public void inTheEeaOrAnUnknownPlaceNoBannerAndNoAdIsAskedFor() throws Exception {
        setRequestLocationInEeaOrUnknown(true);
        ActivityController<MainActivity> controller = Host.start();
        MainActivity activity = controller.get();
        ViewGroup banner = activity.findViewById(R.id.adLinearLayout);
        // With the flag set, no banner child is ever added.
        assertEquals(0, banner.getChildCount());
        assertNull(field(activity, "adView"));
        assertNull(field(activity, "interstitialAd"));
        // Resuming must not create an interstitial either.
        controller.pause().resume();
        assertEquals(0, banner.getChildCount());
        assertNull(field(activity, "interstitialAd"));
    }

    /** Where the consent stand-in places the user, as its update would report it. */
    private static void setRequestLocationInEeaOrUnknown(boolean eea) throws Exception {
        Field location = ConsentInformation.class.getDeclaredField("requestLocationInEeaOrUnknown");
        location.setAccessible(true);
        location.setBoolean(ConsentInformation.getInstance(RuntimeEnvironment.getApplication()), eea);
    }

    private static Object field(MainActivity activity, String name) throws Exception {
        Field field = MainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    /**
     * Runs every task posted to the main looper that falls due within the given span of virtual
     * time.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
