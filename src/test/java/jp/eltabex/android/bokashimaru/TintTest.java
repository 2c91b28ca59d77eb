package jp.eltabex.android.bokashimaru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import jp.eltabex.android.board2.ButtonPanel;
import jp.eltabex.android.board2.ListPanel;
import jp.eltabex.android.board2.SlidePanel;
import jp.eltabex.android.drawing.ImageBuffer;
import jp.eltabex.android.settings.AppSettings;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Colour adjustment: the tint tool's six rows (mode 3), applied to the working image on close. */
@RunWith(RobolectricTestRunner.class)
public class TintTest {
    private static final int BRIGHTNESS = 1, SATURATION = 2;

    /** The app settings file the app reads at its start, with the tint tool allowed (customise bit 0x20000). */
    @Before
    public void allowTint() {
        Application app = RuntimeEnvironment.getApplication();
        AppSettings settings = new AppSettings();
        settings.customize = 0x20000;
        settings.saveSettings(app, app.getString(R.string.fd_app_setting));
    }

    /** A JPEG of one colour. */
    static File photo(int color) throws Exception {
        int[] pixels = new int[400 * 300];
        Arrays.fill(pixels, color);
        Bitmap bitmap = Bitmap.createBitmap(pixels, 400, 300, Bitmap.Config.ARGB_8888);
        File file = File.createTempFile("photo", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /** The red, green and blue of the middle pixel. */
    static int[] middle(ImageBuffer image) {
        int p = (image.height / 2 * image.width + image.width / 2) * 4;
        return new int[] {image.pixels[p] & 0xff, image.pixels[p + 1] & 0xff, image.pixels[p + 2] & 0xff};
    }

    /** Taps the tint tool and waits for its rows; returns them. */
    static ListPanel openTint(MainActivity activity) {
        activity.editToolBar.getToolItem(2).performClick();
        Host.runUntil(activity, () -> activity.mode == 3);
        return Host.find(activity.container, ListPanel.class);
    }

    /**
     * Runs the app until its work ends and nothing it posted is due within 150 ms: a refresh asked
     * while another runs is posted for 100 ms later.
     */
    static void settle(MainActivity activity) {
        Host.runUntil(activity, () -> {
            long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
            return next == 0 || next > SystemClock.uptimeMillis() + 150;
        });
    }

    static String shown(ListPanel rows, int row) {
        return ((TextView) rows.items.get(row).slider.getChildAt(2)).getText().toString();
    }

    @Test
    public void brighterAndGreyerImageAfterClosingAndTheValuesComeBackAfterARestart() throws Exception {
        ActivityController<MainActivity> controller = Host.start();
        MainActivity activity = controller.get();
        Host.openPhoto(controller, photo(0xffa0643c));
        int[] before = middle(activity.renderer.getPiece(0).image);

        ListPanel rows = openTint(activity);
        // Brightness 120 of 200 (+20%): +0.2 * 2 * 255 = +51; saturation 50 of 200 (-50%): half
        // way to the grey 0.299 R + 0.587 G + 0.114 B.
        Host.slide(rows.items.get(BRIGHTNESS), 120, 200);
        Host.slide(rows.items.get(SATURATION), 50, 200);
        settle(activity);
        float grey = 0.299f * before[0] + 0.587f * before[1] + 0.114f * before[2];
        int[] expected = new int[3];
        for (int c = 0; c < 3; c++) {
            expected[c] = Math.round(grey + (before[c] - grey) * 0.5f + 51f);
        }
        // The live preview already shows it; the working image doesn't yet.
        assertArrayEquals(expected, middle(activity.renderer.getPiece(1).image));
        assertArrayEquals(before, middle(activity.renderer.getPiece(0).image));

        activity.editToolBar.getToolItem(2).performClick();
        Host.runUntil(activity, () -> activity.mode != 3);
        assertArrayEquals(expected, middle(activity.renderer.getPiece(0).image));

        controller.pause().stop().destroy();
        MainActivity restarted = Host.start().get();
        Host.tapStartCell(restarted, 2);
        Host.find((ViewGroup) restarted.findViewById(R.id.mainBackView), ButtonPanel.class).buttons.get(0).performClick();
        Host.runUntil(restarted, () -> restarted.mode == 4);
        assertArrayEquals(expected, middle(restarted.renderer.getPiece(0).image));
        rows = openTint(restarted);
        assertEquals("20%", shown(rows, BRIGHTNESS));
        assertEquals("-50%", shown(rows, SATURATION));
        assertEquals("0%", shown(rows, 0));
    }

    @Test
    public void rowResetGivesTheDefaultBackAndDefaultsLeaveTheImageUnchanged() throws Exception {
        ActivityController<MainActivity> controller = Host.start();
        MainActivity activity = controller.get();
        Host.openPhoto(controller, photo(0xffa0643c));
        byte[] before = activity.renderer.getPiece(0).image.pixels.clone();

        ListPanel rows = openTint(activity);
        SlidePanel brightness = rows.items.get(BRIGHTNESS);
        Host.slide(brightness, 150, 200);
        assertEquals("50%", shown(rows, BRIGHTNESS));
        // The round button at the row's right end.
        brightness.getChildAt(1).performClick();
        settle(activity);
        assertEquals("0%", shown(rows, BRIGHTNESS));

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Host.runUntil(activity, () -> activity.mode != 3);
        assertArrayEquals(before, activity.renderer.getPiece(0).image.pixels);
    }
}
