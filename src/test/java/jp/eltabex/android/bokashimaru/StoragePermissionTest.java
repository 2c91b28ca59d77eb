/*
 * Drives the storage permission flow from the start screen's cells. Each test starts the activity
 * through Host, taps a start cell and reads the result from Robolectric's shadow activity: the
 * permission request, the activity it starts and the dialog it shows. Host.answerPermission feeds
 * a grant or denial back into the activity. Across the tests, cell 0 asks with request code 1002
 * and cell 1 with 1003. Once storage is allowed, either cell goes on to the document picker with
 * code 1001.
 */
package jp.eltabex.android.bokashimaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import androidx.appcompat.app.AlertDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StoragePermissionTest {
    @Test
    public void thePhotoCellAsksForStorageAndOnceGrantedStartsThePicker() {
        ActivityController<MainActivity> controller = Host.start();
        MainActivity activity = controller.get();
        Host.tapStartCell(activity, 0);
        // Tapping the cell must ask for write access before it opens any picker; this reads that
        // request.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1002, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The grant is routed back through the controller, so the activity's own result handler
        // starts the picker.
        Host.answerPermission(controller, PackageManager.PERMISSION_GRANTED);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1001, picker.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // The picker asks for any image type.
        assertEquals("image/*", picker.intent.getType());
    }

    @Test
    public void aDeniedPermissionShowsTheDialogWhoseButtonOpensTheAppSettings() {
        ActivityController<MainActivity> controller = Host.start();
        MainActivity activity = controller.get();
        Host.tapStartCell(activity, 1);
        assertEquals(1003, shadowOf(activity).getLastRequestedPermission().requestCode);
        Host.answerPermission(controller, PackageManager.PERMISSION_DENIED);
        // On denial no activity starts; the app only shows the explanatory dialog.
        assertNull(shadowOf(activity).getNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button's click is handled through posted work, which must run before the started
        // activity can be read.
        Host.idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen opens on this app's own details page, named by a "package:" URI.
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    }

    @Test
    public void aPermissionAlreadyGrantedGoesOnWithoutAsking() {
        MainActivity activity = Host.start().get();
        // The permission is granted before the tap, so the app must skip the request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Host.tapStartCell(activity, 1);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // With no request made, the tap goes straight to the picker (code 1001).
        assertEquals(1001, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }
}
