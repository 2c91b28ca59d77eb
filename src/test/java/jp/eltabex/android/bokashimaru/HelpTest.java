package jp.eltabex.android.bokashimaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import jp.eltabex.android.board.CardLayout;
import jp.eltabex.android.settings.AppSettings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The start screen's usage manual and privacy link. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    private static AlertDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        return (AlertDialog) dialog;
    }

    @Test
    public void theUsageTipOpensItsExplanationAndSavesTheReadBit() {
        MainActivity activity = Host.start().get();
        CardLayout page = activity.backView.items.get(activity.backView.selectedIndex);
        // The start screen offers the tip on one start in three: the panel draws again until it does.
        AppSettings loaded = new AppSettings();
        for (int i = 0; i < 100 && page.statusCode == 0; i++) {
            activity.backView.setUsageHint(loaded);
        }
        TextView status = page.findViewWithTag(5);
        assertEquals(activity.getString(R.string.Usage_01), status.getText().toString());

        status.performClick();
        Host.idle();
        TextView message = latestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.Usage_01_detail), message.getText().toString());
        loaded.loadSettings(activity, activity.getString(R.string.fd_app_setting));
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

        link.performClick();
        Host.idle();
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        link.performClick();
        Host.idle();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(activity.getString(R.string.url_privacy_policy), intent.getDataString());
    }
}
