/*
 * Robolectric tests that drive MainActivity from a picked or shared photo through the trim screen
 * into the editor, then check the imported result. Each case builds a JPEG of four coloured
 * quarters with photo(), optionally tagged with an EXIF orientation, and hands it to the Host
 * helpers. After import, color() reads the saved original or the displayed piece back, so the
 * quarters' positions reveal turning, cropping and scaling. Other cases cover the aspect cards, a
 * non-image file and the trim screen's back button.
 */
package jp.eltabex.android.bokashimaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import androidx.exifinterface.media.ExifInterface;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import jp.eltabex.android.board2.LabeledIconLayout;
import jp.eltabex.android.board2.ShapeView;
import jp.eltabex.android.crop.CropPanel;
import jp.eltabex.android.drawing.ImageBuffer;
import jp.eltabex.android.settings.AppSettings;
import jp.eltabex.android.util.BitmapUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OpenPhotoTest {
    /**
     * Opaque ARGB values; color() always sets alpha to 0xff and each channel to 0 or 255, so its
     * results compare exactly with these.
     */
    private static final int RED = 0xffff0000, BLUE = 0xff0000ff, GREEN = 0xff00ff00, WHITE = 0xffffffff;

    /** Writes a JPEG in four colour quarters (red, blue above; green, white below), with an EXIF orientation or none. */
    static File photo(int width, int height, String orientation) throws IOException {
        // Row-major: pixel (x, y) sits at y * width + x.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Integer halves put an odd middle row or column in the lower or right quarter;
                // for 1280x960, red is x < 640 and y < 480.
                pixels[y * width + x] = y < height / 2 ? (x < width / 2 ? RED : BLUE) : (x < width / 2 ? GREEN : WHITE);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        File file = File.createTempFile("photo", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 95 keeps each channel far enough from 127 that thresholding in color()
            // restores the pure colour.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The tag is written after compressing, because the bitmap encoder writes no orientation;
        // null leaves the file untagged.
        if (orientation != null) {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
            exif.saveAttributes();
        }
        return file;
    }

    /** The colour at (x, y) of an RGBA buffer, each channel rounded to 0 or 255 (JPEG shifts them a little). */
    static int color(ImageBuffer image, int x, int y) {
        // Four bytes per pixel, so p is the offset of the pixel's red byte; the alpha byte at p +
        // 3 is never read.
        int p = (y * image.width + x) * 4;
        int color = 0xff000000;
        for (int c = 0; c < 3; c++) {
            // c = 0, 1, 2 shift red, green and blue to bits 16, 8 and 0; bytes (250, 3, 10) give
            // 0xffff0000, RED.
            color |= ((image.pixels[p + c] & 0xff) > 127 ? 0xff : 0) << (16 - 8 * c);
        }
        return color;
    }

    @Test
    public void albumPhotoIsTrimmedTurnedUprightCappedAndShownInTheEditor() throws Exception {
        ActivityController<MainActivity> controller = Host.start();
        MainActivity activity = controller.get();
        // 1280x960 turned upright by EXIF 6 is 960x1280; the long side is capped at 960 (the
        // low resolution setting, the GL texture limit 2048), so the trim screen shows 720x960.
        CropPanel trim = Host.pick(controller, Host.contentUri(photo(1280, 960, "6")));
        // The square card, then Done.
        trim.getChildAt(1).findViewWithTag(1).performClick();
        Host.done(activity, trim);

        ImageBuffer saved = BitmapUtils.loadEntry(activity, activity.getString(R.string.fd_save_org));
        // The square card keeps the short side of 720x960, giving a 720x720 crop.
        assertEquals(720, saved.width);
        assertEquals(720, saved.height);
        // Turned a quarter clockwise: green is now top left, red top right, white and blue below.
        assertEquals(GREEN, color(saved, 180, 180));
        assertEquals(RED, color(saved, 540, 180));
        assertEquals(WHITE, color(saved, 180, 540));
        assertEquals(BLUE, color(saved, 540, 540));
        ImageBuffer shown = activity.renderer.getPiece(0).image;
        assertEquals(480, shown.width);
        assertEquals(480, shown.height);
        // (360, 120) lies in the top right quarter of the 480 square, where the turned picture has
        // red.
        assertEquals(RED, color(shown, 360, 120));
        // Mode 4 is the state every successful import in these tests ends in.
        assertEquals(4, activity.mode);
    }

    @Test
    public void sharedImageOpensInTheTrimScreenAndTheEditor() throws Exception {
        // The photo arrives as a share stream instead of through the picker.
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Host.contentUri(photo(600, 400, null)));
        ActivityController<MainActivity> controller = Host.start(share);
        MainActivity activity = controller.get();
        // The trim screen is only looked for after the permission request is answered with a
        // grant.
        Host.answerPermission(controller, PackageManager.PERMISSION_GRANTED);
        CropPanel trim = Host.trimScreen(activity, null);
        // Done with the crop left on the whole picture.
        Host.done(activity, trim);

        ImageBuffer saved = BitmapUtils.loadEntry(activity, activity.getString(R.string.fd_save_org));
        // No EXIF tag and no crop change, so the import keeps 600x400.
        assertEquals(600, saved.width);
        assertEquals(400, saved.height);
        // (450, 100) is right of 300 and above 200, the blue quarter.
        assertEquals(BLUE, color(saved, 450, 100));
        assertEquals(4, activity.mode);
    }

    @Test
    public void fileThatIsNotAnImageEndsInTheLoadErrorMessage() throws Exception {
        ActivityController<MainActivity> controller = Host.start();
        MainActivity activity = controller.get();
        File text = File.createTempFile("note", ".txt", activity.getCacheDir());
        Files.write(text.toPath(), "not a picture".getBytes("UTF-8"));
        // Taken before the pick so that the alert the pick raises can be told apart from any
        // earlier dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        // The pick yields no trim screen at all.
        assertNull(Host.pick(controller, Host.contentUri(text)));
        // The decode gives no picture, so the loader reports no usable file (code -4), not a crash.
        assertEquals(activity.getString(R.string.msg_load_bitmap_filepath_error), Host.alertMessage(before).toString());
    }

    @Test
    public void highResolutionDecodesThePhotoAnewAndCropsWhereTheFrameWasDragged() throws Exception {
        AppSettings saved = new AppSettings();
        saved.imageResolution = 2;
        saved.versionCode = 13;
        Context context = RuntimeEnvironment.getApplication();
        // The settings are stored before start so that the activity starts with them.
        saved.saveSettings(context, context.getString(R.string.fd_app_setting));
        ActivityController<MainActivity> controller = Host.start();
        MainActivity activity = controller.get();
        // Upside down (EXIF 3): upright, white and green are above, blue and red below.
        CropPanel trim = Host.pick(controller, Host.contentUri(photo(1200, 1600, "3")));
        trim.getChildAt(1).findViewWithTag(1).performClick();
        // The finger drags the square frame up to the top of the picture.
        RectF frame = trim.cropOverlay.getCropRect();
        long time = SystemClock.uptimeMillis();
        float x = frame.centerX();
        float y = frame.centerY();
        trim.cropOverlay.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // 300 view pixels upward, held down only 40 ms in all.
        trim.cropOverlay.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, x, y - 300, 0));
        trim.cropOverlay.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, x, y - 300, 0));
        Host.done(activity, trim);

        // The trim screen showed the photo at 1024 at most; the import reads it anew at 1200.
        ImageBuffer image = BitmapUtils.loadEntry(activity, activity.getString(R.string.fd_save_org));
        // A 1200x1600 picture turned by 180 degrees stays 1200x1600; the square crop is its full
        // width.
        assertEquals(1200, image.width);
        assertEquals(1200, image.height);
        // Rows 700 and 900 straddle the upright middle row 800, so they sit in the upper and lower
        // quarters only when the crop starts at the top; a centred crop (rows 200 to 1400) would
        // map both rows below 800.
        assertEquals(WHITE, color(image, 300, 700));
        assertEquals(GREEN, color(image, 900, 700));
        assertEquals(BLUE, color(image, 300, 900));
        assertEquals(RED, color(image, 900, 900));
    }

    @Test
    public void eachAspectCardsIconShowsTheAspectItCropsTo() throws Exception {
        ActivityController<MainActivity> controller = Host.start();
        CropPanel trim = Host.pick(controller, Host.contentUri(photo(640, 480, null)));
        ViewGroup cards = (ViewGroup) trim.getChildAt(1);
        // Cards 3 to 14: 2:3, 3:5, 3:4, 4:5, 5:8 and 9:16, each upright, then lying.
        for (int tag = 3; tag <= 14; tag++) {
            LabeledIconLayout card = (LabeledIconLayout) cards.findViewWithTag(tag);
            card.performClick();
            RectF frame = trim.cropOverlay.getCropRect();
            // The short side over the long side, so the ratio is at most 1 whichever way the frame
            // lies.
            float aspect = Math.min(frame.width(), frame.height()) / Math.max(frame.width(), frame.height());
            float icon = ((ShapeView) card.content).getShape().offsetX;
            // The icon's offsetX is expected negative for an upright frame and positive for a
            // lying one, within 0.01.
            assertEquals("card " + tag, frame.height() > frame.width() ? -aspect : aspect, icon, 0.01f);
        }
    }

    @Test
    public void backOnTheTrimScreenClosesItAndOpensTheGalleryAgain() throws Exception {
        ActivityController<MainActivity> controller = Host.start();
        MainActivity activity = controller.get();
        CropPanel trim = Host.pick(controller, Host.contentUri(photo(64, 48, null)));
        ((ViewGroup) trim.getChildAt(2)).findViewWithTag(2).performClick();
        // The check waits until the trim screen has been detached from its parent.
        Host.runUntil(activity, () -> trim.getParent() == null);

        // A new ACTION_PICK request must have been started for a result.
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // Mode 0, the state the activity is in before any photo is imported.
        assertEquals(0, activity.mode);
    }
}
