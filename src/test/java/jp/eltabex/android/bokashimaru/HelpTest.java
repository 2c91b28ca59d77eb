/*
 * Robolectric tests of the editor's hint tour, the start screen's usage tip and the start screen's
 * privacy link. editorWithHintBar brings the editor to rest with the hint bar attached. openTour
 * opens the tour from the hint cell, and tap presses a tour button and lets the frame finish its
 * slide. frame turns the frame handle's layout margins into a rectangle, and hintShowSaved reads
 * the hint flag straight from the saved settings file. Each tour test opens the editor first, then
 * checks each page's title, the rectangles framed, and the saved flag after the tour closes.
 */
package jp.eltabex.android.bokashimaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import jp.eltabex.android.board.CardLayout;
import jp.eltabex.android.board2.ViewUtils;
import jp.eltabex.android.crop.OverlayMenu;
import jp.eltabex.android.settings.AppSettings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The editor's hint tour, the start screen's usage manual and privacy link. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    /**
     * Opens a photo, then goes back and cancels the return to the start screen: the editor rests
     * with the effect tray closed, the hint bar under the tool bar (a first session shows hints).
     */
    private static MainActivity editorWithHintBar() throws Exception {
        ActivityController<MainActivity> controller = Host.start();
        MainActivity activity = controller.get();
        Host.openPhoto(controller, OpenPhotoTest.photo(300, 200, null));
        // Button 0 of the button bar is back: it returns the editor to mode 0 and raises a
        // confirmation dialog, whose negative button keeps the editor open instead of going to the
        // start screen.
        activity.bottomPanel.getButton(0).performClick();
        Host.runUntil(activity, () -> activity.mode == 0);
        ((AlertDialog) Host.alert(null)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // A condition that always holds only lets the pool, the looper and the GL frames run until
        // the dialog's dismissal has settled.
        Host.runUntil(activity, () -> true);
        assertTrue(ViewUtils.isAttached(activity.bottomBar));
        return activity;
    }

    /** Taps the hint cell; returns the tour's first page. */
    private static OverlayMenu openTour(MainActivity activity) {
        // The hint cell carries tag 0 on the bottom bar.
        activity.bottomBar.findCellByTag(0).performClick();
        OverlayMenu tour = Host.find(activity.container, OverlayMenu.class);
        assertEquals(activity.getString(R.string.MainViewHintMainUsage00), tour.titleView.getText().toString());
        return tour;
    }

    /** Taps a button of the tour and lets the frame move to its control (a 300 ms slide). */
    private static void tap(MainActivity activity, TextView button) {
        button.performClick();
        // Settles the click first, then advances the clock 400 ms, past the 300 ms slide, so the
        // handle stands at its end place; the last settle runs whatever the slide's end posted.
        Host.runUntil(activity, () -> true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Host.runUntil(activity, () -> true);
    }

    /** The frame's place in the container, as it stands after its slide. */
    private static Rect frame(View handle) {
        // The rectangle comes from the margins and the size in the layout params, not from a
        // layout pass: margins 10 and 20 with a size of 100 by 50 give Rect(10, 20, 110, 70).
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) handle.getLayoutParams();
        assertEquals(View.VISIBLE, handle.getVisibility());
        return new Rect(lp.leftMargin, lp.topMargin, lp.leftMargin + lp.width, lp.topMargin + lp.height);
    }

    private static String hintShowSaved(MainActivity activity) throws Exception {
        // Reads the saved settings XML as text and finds the opening of the hint element up to its
        // enable attribute's opening quote. For an element written with enable="true", it returns
        // true, the characters up to the next quote.
        String xml = new String(Files.readAllBytes(new File(activity.getFilesDir(),
                activity.getString(R.string.fd_app_setting)).toPath()), "UTF-8");
        String tag = "<" + activity.getString(R.string.app_setting_hint_show_tag) + " "
                + activity.getString(R.string.enable) + "=\"";
        int at = xml.indexOf(tag) + tag.length();
        return xml.substring(at, xml.indexOf('"', at));
    }

    @Test
    public void theBasicsTourStepsToItsEndAndDontShowAgainIsSaved() throws Exception {
        MainActivity activity = editorWithHintBar();
        OverlayMenu tour = openTour(activity);
        // Opening the tour leaves the flag saved as true.
        assertEquals("true", hintShowSaved(activity));
        int[] steps = {R.string.MainViewHintMainUsage01, R.string.MainViewHintMainUsage02,
            R.string.MainViewHintMainUsage03, R.string.MainViewHintMainUsage04, R.string.MainViewHintMainUsage05,
            R.string.MainViewHintMainUsage06, R.string.MainViewHintMainUsage07, R.string.MainViewHintCommonHelp};
        // Each press of button1 moves one page on, so the eight presses end on the common help
        // page.
        for (int i = 0; i < steps.length; i++) {
            tap(activity, tour.button1);
            assertEquals(activity.getString(steps[i]), tour.titleView.getText().toString());
            if (i == 0) {
                // The first step frames the photo.
                assertEquals(ViewUtils.getRelativeRect(activity.renderer, activity.container), frame(tour.leftHandle));
            }
        }
        assertEquals(activity.getString(R.string.disuse), tour.button2.getText().toString());

        // On the last page, button2 reads the disuse text; tapping it closes the tour and saves
        // the flag as false.
        tap(activity, tour.button2);
        assertNull(tour.getParent());
        assertEquals("false", hintShowSaved(activity));
    }

    @Test
    public void theToolsTourFramesEachButtonThenCloseKeepsHintsAndSkipGoesToTheLastPage() throws Exception {
        MainActivity activity = editorWithHintBar();
        OverlayMenu tour = openTour(activity);
        // Button3 on the first page leads into the tools tour.
        tap(activity, tour.button3);
        assertEquals(activity.getString(R.string.MainViewHintMainBlurPage01), tour.titleView.getText().toString());
        // Pages 2 to 9; page i frames top-bar button i - 4 once i reaches 4.
        for (int i = 2; i <= 9; i++) {
            tap(activity, tour.button1);
            if (i >= 4) {
                // Pages 4 to 9 frame the buttons of the top bar, left to right.
                assertEquals(activity.bottomPanel.getButtonBounds(i - 4, activity.container), frame(tour.leftHandle));
            }
        }
        tap(activity, tour.button1);
        assertEquals(activity.getString(R.string.MainViewHintCommonHelp), tour.titleView.getText().toString());
        // The last page frames the hint cell, and the back button beside it.
        assertEquals(ViewUtils.getRelativeRect(activity.bottomBar.findCellByTag(0), activity.container), frame(tour.leftHandle));
        assertEquals(activity.bottomPanel.getButtonBounds(0, activity.container), frame(tour.rightHandle));

        // Button1 on the last page closes the tour but keeps hints on: the hint bar stays attached
        // and the flag stays true.
        tap(activity, tour.button1);
        assertNull(tour.getParent());
        assertTrue(ViewUtils.isAttached(activity.bottomBar));
        assertEquals("true", hintShowSaved(activity));

        tour = openTour(activity);
        // Button2 on the first page skips to the last page; button2 there closes the tour with
        // hints off, which also detaches the hint bar.
        tap(activity, tour.button2);
        assertEquals(activity.getString(R.string.MainViewHintCommonHelp), tour.titleView.getText().toString());
        tap(activity, tour.button2);
        assertNull(tour.getParent());
        assertFalse(ViewUtils.isAttached(activity.bottomBar));
        assertEquals("false", hintShowSaved(activity));
    }

    @Test
    public void theUsageTipOpensItsExplanationAndSavesTheReadBit() {
        MainActivity activity = Host.start().get();
        CardLayout page = activity.backView.items.get(activity.backView.selectedIndex);
        // The start screen offers the tip on one start in three: the panel draws again until it does.
        AppSettings loaded = new AppSettings();
        // statusCode stays 0 until the tip is offered. The 100 tries bound the loop; if the tip
        // never shows, the next assertion fails.
        for (int i = 0; i < 100 && page.statusCode == 0; i++) {
            activity.backView.setUsageHint(loaded);
        }
        // Tag 5 is the card's status line.
        TextView status = page.findViewWithTag(5);
        assertEquals(activity.getString(R.string.Usage_01), status.getText().toString());

        status.performClick();
        Host.idle();
        TextView message = ((AlertDialog) Host.alert(null)).findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.Usage_01_detail), message.getText().toString());
        loaded.loadSettings(activity, activity.getString(R.string.fd_app_setting));
        // Once the explanation has opened, the low three bits of hint001 read 1 in the saved
        // settings.
        assertEquals(1, loaded.hint001 & 7);
        // Read, the tip gives way to the page's own usage line.
        activity.backView.setUsageHint(loaded);
        assertEquals(0, page.statusCode);
        assertEquals(activity.getString(R.string.Usage_OneBlur), status.getText().toString());
    }

    @Test
    public void thePrivacyLinkOpensThePolicyOnlyAfterOk() {
        MainActivity activity = Host.start().get();
        TextView link = activity.backView.findViewWithTag(6);

        // First round: the negative button dismisses the question, and no activity is started.
        link.performClick();
        Host.idle();
        ((AlertDialog) Host.alert(null)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Second round: the positive button starts an ACTION_VIEW intent whose data is the policy
        // URL from the resources.
        link.performClick();
        Host.idle();
        ((AlertDialog) Host.alert(null)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(activity.getString(R.string.url_privacy_policy), intent.getDataString());
    }
}
