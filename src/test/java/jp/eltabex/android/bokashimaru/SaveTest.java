/*
 * Robolectric tests of saving the previewed photo. Each test starts MainActivity through Host,
 * imports a generated photo and drives the preview's save action. It then checks the JPEG written
 * to the shared pictures folder, the MediaStore insert that the shadow content resolver records,
 * the after-save menu, the review prompt counted across saves, and the path taken when storage
 * permission is denied. The helpers folder, color, saveAndBackToPreview and storedSettings are
 * shared by the tests, and each test builds its own activity.
 */
package jp.eltabex.android.bokashimaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import java.io.File;
import java.util.List;
import jp.eltabex.android.board2.ColorSwatchBar;
import jp.eltabex.android.drawing.ImageBuffer;
import jp.eltabex.android.settings.AppSettings;
import jp.eltabex.android.settings.ToolTypes;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {
    /**
     * Opaque ARGB values (alpha 0xff), in the same form color() returns, so assertEquals compares
     * them directly.
     */
    private static final int RED = 0xffff0000, BLUE = 0xff0000ff, GREEN = 0xff00ff00, WHITE = 0xffffffff;

    /** The save folder: the app's folder in the shared pictures directory. */
    private static File folder(MainActivity activity) {
        // The first test expects exactly one file here, so nothing else may write into this folder
        // during that test.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                activity.getString(R.string.app_save_dir_name));
    }

    /** The colour at (x, y), each channel rounded to 0 or 255 (JPEG shifts them a little). */
    private static int color(Bitmap bitmap, int x, int y) {
        // Packed ARGB: red sits in bits 16 to 23, green in bits 8 to 15, blue in bits 0 to 7.
        int pixel = bitmap.getPixel(x, y);
        // Alpha starts fully opaque; the loop only ORs the three colour channels into it.
        int color = 0xff000000;
        // c = 0, 1, 2 picks shifts 16, 8 and 0, that is red, green and blue.
        for (int c = 0; c < 3; c++) {
            // The shift binds tighter than the mask, so each channel is read as (pixel >> shift) &
            // 0xff. Values above 127 become 0xff, the rest 0. For example, 0xfff80405 gives red
            // 0xf8 → 0xff, green 4 → 0 and blue 5 → 0, which is 0xffff0000, RED.
            color |= ((pixel >> (16 - 8 * c) & 0xff) > 127 ? 0xff : 0) << (16 - 8 * c);
        }
        return color;
    }

    @Test
    public void theSavedPhotoIsAFullSizeJpegWithAMediaStoreRowAndBackToTopKeepsTheSession() throws Exception {
        ActivityController<MainActivity> controller = Host.start();
        MainActivity activity = controller.get();
        // Imported at 960x720 (the low resolution's long side); the editor works on a smaller copy.
        Host.openPhoto(controller, OpenPhotoTest.photo(1200, 900, null));
        // A blur stroke across the upper half, over the red/blue edge.
        ImageBuffer mask = activity.renderer.getPiece(1).image;
        // Stroke coordinates are in mask pixels at 25% of the height, from 30% to 70% of the
        // width. This crosses the vertical centre line where the red and blue quarters meet.
        PaintTest.stroke(activity, mask.width * 0.3f, mask.height * 0.25f, mask.width * 0.7f, mask.height * 0.25f);
        // The preview must exist before saving; the action button must then read as the save
        // action.
        assertNotNull(Host.preview(activity));
        assertEquals(activity.getString(R.string.tool_save_photo), activity.effectView.actionButton.getText());
        // The returned menu is checked after the file checks below.
        ColorSwatchBar menu = Host.savePhoto(activity);

        File[] saved = folder(activity).listFiles();
        // Exactly one file, so saved[0] is the file this save wrote.
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().startsWith(activity.getString(R.string.app_save_file_name)));
        Bitmap jpeg = BitmapFactory.decodeFile(saved[0].getPath());
        // The photo is 1200x900 and is saved at its import size. Scaling the long side to 960 is a
        // factor of 0.8, so 900 becomes 720.
        assertEquals(960, jpeg.getWidth());
        assertEquals(720, jpeg.getHeight());
        // In the stroke the edge is blurred: blue shows 10 px into the red. Above the stroke and
        // in the lower half the edge stays sharp, and the quarters keep the photo's colours.
        assertTrue((jpeg.getPixel(470, 180) & 0xff) > 40);
        // Row 10 is above the stroke, so the same column keeps almost no blue.
        assertTrue((jpeg.getPixel(470, 10) & 0xff) < 10);
        // Row 540 lies in the lower half, outside the stroke. Columns 470 and 490 sit either side
        // of x = 480, so green and white show a sharp edge there.
        assertEquals(GREEN, color(jpeg, 470, 540));
        assertEquals(WHITE, color(jpeg, 490, 540));
        // Centres of the upper quarters keep red and blue after rounding.
        assertEquals(RED, color(jpeg, 240, 180));
        assertEquals(BLUE, color(jpeg, 720, 180));
        // The shadow resolver records inserts. The single row must point at the written file and
        // match its name, type and byte length.
        List<ShadowContentResolver.InsertStatement> rows = shadowOf(activity.getContentResolver()).getInsertStatements();
        assertEquals(1, rows.size());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows.get(0).getUri());
        ContentValues row = rows.get(0).getContentValues();
        assertEquals(saved[0].getPath(), row.getAsString(MediaStore.Images.ImageColumns.DATA));
        assertEquals(saved[0].getName(), row.getAsString(MediaStore.Images.ImageColumns.DISPLAY_NAME));
        assertEquals("image/jpeg", row.getAsString(MediaStore.Images.ImageColumns.MIME_TYPE));
        assertEquals(saved[0].length(), (long) row.getAsLong(MediaStore.Images.ImageColumns.SIZE));

        // The after-save menu: back to preview, back to top, close the app.
        assertSame(activity.container, menu.getParent());
        assertEquals(activity.getString(R.string.msg_save_bitmap_success), menu.titleView.getText());
        assertEquals(activity.getString(R.string.preview_title_back_to_top), menu.labels.get(1).getText());
        // Target 1 is the entry whose label was just checked as back to top.
        menu.targets.get(1).performClick();
        // Waits for both the menu and the effect view to go before checking the start screen.
        Host.runUntil(activity, () -> activity.afterSaveMenu == null && activity.effectView == null);
        assertEquals(0, activity.mode);
        assertSame(activity.findViewById(R.id.mainBackView), activity.backView.getParent());
        // The session cell of the start screen is on: the saved session loads.
        assertTrue(activity.backView.items.get(activity.backView.selectedIndex).findViewWithTag(2).isEnabled());
    }

    /** Saves the previewed photo and goes back to the preview; returns the review prompt if one shows. */
    private static Dialog saveAndBackToPreview(MainActivity activity) {
        // Recording the latest dialog before saving lets Host.alert tell a dialog shown by this
        // save from an older one. Callers read null as "no prompt".
        Dialog before = ShadowDialog.getLatestDialog();
        // Target 0 of the after-save menu goes back to the preview, so the next save can run at
        // once.
        Host.savePhoto(activity).targets.get(0).performClick();
        Host.runUntil(activity, () -> activity.afterSaveMenu == null);
        return Host.alert(before);
    }

    private static AppSettings storedSettings(MainActivity activity) {
        // Reads the stored settings from storage under tool label 0, so the assertions see what
        // was written, not the activity's in-memory state.
        AppSettings settings = new AppSettings();
        settings.loadSettings(activity, ToolTypes.getSettingLabel(0));
        return settings;
    }

    @Test
    public void theThirdSaveAsksForAReviewAndOkIsRecordedAndOpensTheStore() throws Exception {
        ActivityController<MainActivity> controller = Host.start();
        MainActivity activity = controller.get();
        Host.openPhoto(controller, OpenPhotoTest.photo(300, 200, null));
        Host.preview(activity);
        // The first two saves show no prompt; the third does.
        assertNull(saveAndBackToPreview(activity));
        assertNull(saveAndBackToPreview(activity));
        AlertDialog review = (AlertDialog) saveAndBackToPreview(activity);
        assertEquals(activity.getString(R.string.msg_review_2),
                ((TextView) review.findViewById(android.R.id.message)).getText().toString());
        // OK stores reviewEnabled 1 and starts a VIEW intent on the market URI for this package.
        review.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(1, storedSettings(activity).reviewEnabled);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
    }

    @Test
    public void laterAsksAgainAtTheSixthSaveAndRefuseStopsTheAsking() throws Exception {
        ActivityController<MainActivity> controller = Host.start();
        MainActivity activity = controller.get();
        Host.openPhoto(controller, OpenPhotoTest.photo(300, 200, null));
        Host.preview(activity);
        Dialog review = null;
        // After the loop, review holds the dialog returned by the third save.
        for (int save = 1; save <= 3; save++) {
            review = saveAndBackToPreview(activity);
        }
        ((AlertDialog) review).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.idle();
        assertEquals(0, storedSettings(activity).reviewEnabled);
        assertNull(saveAndBackToPreview(activity));
        assertNull(saveAndBackToPreview(activity));
        review = saveAndBackToPreview(activity);
        ((AlertDialog) review).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertEquals(-1, storedSettings(activity).reviewEnabled);
        // The tenth save would ask; refused, nothing asks and nothing is counted.
        for (int save = 7; save <= 10; save++) {
            assertNull(saveAndBackToPreview(activity));
        }
        // Saves seven to ten left the count at 6, so after a refusal saves are no longer counted.
        assertEquals(6, storedSettings(activity).reviewDateSaveCount);
        // "Close the app" on the after-save menu asks first, then ends the activity.
        Dialog before = ShadowDialog.getLatestDialog();
        // Target 2 of the after-save menu is "close the app". It asks first, and the positive
        // answer finishes the activity.
        Host.savePhoto(activity).targets.get(2).performClick();
        ((AlertDialog) Host.alert(before)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backFromThePreviewReturnsToTheEditorWithThePhoto() throws Exception {
        ActivityController<MainActivity> controller = Host.start();
        MainActivity activity = controller.get();
        Host.openPhoto(controller, OpenPhotoTest.photo(300, 200, null));
        // The preview is rendered from the saved files; the editor's pictures are let go meanwhile.
        Host.preview(activity).findViewWithTag(0).performClick();
        Host.runUntil(activity, () -> activity.effectView == null);
        assertEquals(0, activity.mode);
        // The preview bitmap is dropped once the editor is back.
        assertNull(activity.previewBitmap);
        ImageBuffer shown = activity.renderer.getPiece(0).image;
        // Piece 0 is read at the centres of its upper-right and lower-left quarters, which must
        // stay blue and green.
        assertEquals(BLUE, OpenPhotoTest.color(shown, shown.width * 3 / 4, shown.height / 4));
        assertEquals(GREEN, OpenPhotoTest.color(shown, shown.width / 4, shown.height * 3 / 4));
    }

    @Test
    public void aDeniedPermissionShowsThePermissionDialogAndWritesNothing() throws Exception {
        ActivityController<MainActivity> controller = Host.start();
        MainActivity activity = controller.get();
        Host.openPhoto(controller, OpenPhotoTest.photo(300, 200, null));
        // The user took the storage permission back in the system settings.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.bottomPanel.sixthButton.performClick();
        // Waits until the activity has asked for a permission with request code 1005 before
        // answering it.
        Host.runUntil(activity, () -> shadowOf(activity).getLastRequestedPermission().requestCode == 1005);
        Host.answerPermission(controller, PackageManager.PERMISSION_DENIED);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.msg_permissions_setting),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(activity.effectView);
        // The folder may be missing or empty, but must hold no file.
        assertFalse(folder(activity).exists() && folder(activity).list().length > 0);
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
    }
}
