/*
 * Starts the main activity through Host and checks two things: the start screen is on show and
 * laid out, and both app settings files now exist in the app's files directory.
 */
package jp.eltabex.android.bokashimaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import java.io.File;
import jp.eltabex.android.board.BlurEditorPanel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsTheStartScreenAndCreatesTheSettingsFiles() {
        MainActivity activity = Host.start().get();
        // The last child of the container is the one added most recently, so the start panel must
        // be the newest view on the stack.
        View start = activity.container.getChildAt(activity.container.getChildCount() - 1);
        assertTrue(start instanceof BlurEditorPanel);
        assertEquals(View.VISIBLE, start.getVisibility());
        // A nonzero size proves the panel went through layout, not only that it was added.
        assertTrue(start.getWidth() > 0 && start.getHeight() > 0);
        assertTrue(new File(activity.getFilesDir(), activity.getString(R.string.fd_app_setting)).isFile());
        assertTrue(new File(activity.getFilesDir(), activity.getString(R.string.fd_blur_app_setting)).isFile());
    }
}
