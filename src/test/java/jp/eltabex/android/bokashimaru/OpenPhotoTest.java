package jp.eltabex.android.bokashimaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import androidx.exifinterface.media.ExifInterface;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import jp.eltabex.android.crop.CropPanel;
import jp.eltabex.android.drawing.ImageBuffer;
import jp.eltabex.android.util.BitmapUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OpenPhotoTest {
    private static final int RED = 0xffff0000, BLUE = 0xff0000ff, GREEN = 0xff00ff00, WHITE = 0xffffffff;

    /** A JPEG in four colour quarters (red, blue above; green, white below), with an EXIF orientation. */
    static File photo(int width, int height, String orientation) throws Exception {
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = y < height / 2 ? (x < width / 2 ? RED : BLUE) : (x < width / 2 ? GREEN : WHITE);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        File file = File.createTempFile("photo", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        if (orientation != null) {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
            exif.saveAttributes();
        }
        return file;
    }

    /** The colour at (x, y) of an RGBA buffer, each channel rounded to 0 or 255 (JPEG shifts them a little). */
    static int color(ImageBuffer image, int x, int y) {
        int p = (y * image.width + x) * 4;
        int color = 0xff000000;
        for (int c = 0; c < 3; c++) {
            color |= ((image.pixels[p + c] & 0xff) > 127 ? 0xff : 0) << (16 - 8 * c);
        }
        return color;
    }

    @Test
    public void albumPhotoIsTrimmedTurnedUprightCappedAndShownInTheEditor() throws Exception {
        ActivityController<MainActivity> controller = Host.start();
        MainActivity activity = controller.get();
        // 1600x1200 turned upright by EXIF 6 is 1200x1600; the long side is capped at 960 (the
        // low resolution setting, the GL texture limit 2048), so the trim screen shows 720x960.
        CropPanel trim = Host.pick(activity, Host.contentUri(photo(1600, 1200, "6")));
        // The square card, then Done.
        trim.getChildAt(1).findViewWithTag(1).performClick();
        Host.done(activity, trim);

        ImageBuffer saved = BitmapUtils.loadEntry(activity, activity.getString(R.string.fd_save_org));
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
        assertEquals(RED, color(shown, 360, 120));
        assertEquals(4, activity.mode);
    }

    @Test
    public void sharedImageOpensInTheTrimScreenAndTheEditor() throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Host.contentUri(photo(300, 200, null)));
        MainActivity activity = Host.start(share).get();
        Host.grant(activity, null);
        CropPanel trim = Host.trimScreen(activity);
        // Done with the crop left on the whole picture.
        Host.done(activity, trim);

        ImageBuffer saved = BitmapUtils.loadEntry(activity, activity.getString(R.string.fd_save_org));
        assertEquals(300, saved.width);
        assertEquals(200, saved.height);
        assertEquals(BLUE, color(saved, 225, 50));
        assertEquals(4, activity.mode);
    }

    @Test
    public void fileThatIsNotAnImageEndsInTheLoadErrorMessage() throws Exception {
        MainActivity activity = Host.start().get();
        File text = File.createTempFile("note", ".txt", activity.getCacheDir());
        Files.write(text.toPath(), "not a picture".getBytes("UTF-8"));
        Dialog before = ShadowDialog.getLatestDialog();
        assertNull(Host.pick(activity, Host.contentUri(text)));
        // The decode gives no picture, so the loader reports no usable file (code -4), not a crash.
        assertEquals(activity.getString(R.string.msg_load_bitmap_filepath_error), Host.alertMessage(before).toString());
    }
}
