package jp.eltabex.android.bokashimaru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import java.util.Arrays;
import jp.eltabex.android.drawing.ImageBuffer;
import jp.eltabex.android.util.BitmapUtils;
import jp.eltabex.android.view.SceneRenderer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UndoTest {
    /** A finger goes down on (true) or lifts from (false) the view. */
    static void touch(MainActivity activity, View view, boolean down) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, down ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 5, 5, 0));
        Host.runUntil(activity, () -> true);
    }

    @Test
    public void holdingCompareShowsTheOriginalAndReleasingBringsTheEditBack() throws Exception {
        // The compare button is on (customize bit 256, set in the settings screen at an earlier run).
        SettingsTest.savedByAnEarlierRun(0, 196880);
        ActivityController<MainActivity> controller = Host.start();
        MainActivity activity = controller.get();
        Host.openPhoto(controller, OpenPhotoTest.photo(400, 300, null));
        SessionTest.pressBack(activity);
        ImageBuffer original = BitmapUtils.loadEntry(activity, activity.getString(R.string.fd_worg_01));
        // Away from the app the medium original is deleted; back in, it is made again.
        controller.pause().stop();
        assertFalse(Arrays.asList(activity.fileList()).contains(activity.getString(R.string.fd_worg_01)));
        controller.restart().start().resume();
        Host.runUntil(activity, () -> true);
        SceneRenderer screen = activity.renderer.renderer;
        View compare = activity.bottomPanel.getButton(4);

        touch(activity, compare, true);
        // Only the untouched original shows: the photo and its effect layer are hidden.
        assertFalse(screen.getSprite(2).hidden);
        assertArrayEquals(original.pixels, activity.renderer.getPiece(2).image.pixels);
        assertTrue(screen.getSprite(0).hidden);
        assertTrue(screen.getSprite(1).hidden);

        touch(activity, compare, false);
        assertTrue(screen.getSprite(2).hidden);
        assertFalse(screen.getSprite(0).hidden);
    }
}
