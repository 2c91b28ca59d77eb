/*
 * Robolectric tests of the settings screen opened from the start screen's setting cell. Tests seed
 * the settings file as an earlier run left it, start the activity through Host, tap tagged views
 * and colour pickers, and read back both the stored files and the repainted bars. The first test
 * restarts the activity to show that colours and resolution are read back from storage. Helpers
 * find tagged views depth first, locate the three colour pickers and feed touch events to a
 * picker's track.
 */
package jp.eltabex.android.bokashimaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import java.io.File;
import java.nio.file.Files;
import jp.eltabex.android.AppConfig;
import jp.eltabex.android.board2.SnapSlider;
import jp.eltabex.android.settings.AppSettingView;
import jp.eltabex.android.drawing.ImageBuffer;
import jp.eltabex.android.settings.AppSettings;
import jp.eltabex.android.settings.BlurSettings;
import jp.eltabex.android.util.BitmapUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Job: the settings screen (image resolution, customised tools, tool colours), from the start screen's setting cell. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void doneSavesResolutionAndColoursThatRepaintTheBarsAndAreReadBackAfterARestart() throws Exception {
        // an earlier run of this build chose the high resolution
        savedByAnEarlierRun(2, 0);
        ActivityController<MainActivity> controller = Host.start();
        MainActivity activity = controller.get();
        // Default bar colours are kept to show that the new colours differ.
        int defaultText = activity.bottomPanel.firstButton.getShape().strokeColor;
        int defaultAccent = toolBarColor(activity);

        AppSettingView view = openSettings(activity);
        // The screen opens showing the stored resolution.
        assertEquals(2, view.settingsState.imageResolution);
        // Tag 3 picks the resolution that reads back as 0; tag 7 opens the colour page.
        find(view, 3).performClick();
        find(view, 7).performClick();
        Host.settle();
        // From the saved fields below, the pickers in order set the background, normal and select
        // colours.
        SnapSlider[] pickers = colourPickers(view);
        tapColour(pickers[0], 1);
        tapColour(pickers[1], 5);
        tapColour(pickers[2], 7);
        // Tag 8 inside the colour page confirms the colours; tag 1 on the screen is done, which
        // saves and closes it.
        find(view.contentLayout, 8).performClick();
        Host.settle();
        find(view, 1).performClick();
        Host.settle();

        assertNull(settingsView(activity));
        AppSettings saved = savedSettings(activity);
        assertEquals(0, saved.imageResolution);
        assertEquals(1, saved.toolColorBackgroundItem);
        assertEquals(5, saved.toolColorNormalItem);
        assertEquals(7, saved.toolColorSelectItem);
        int text = activity.bottomPanel.firstButton.getShape().strokeColor;
        int accent = toolBarColor(activity);
        assertNotEquals(defaultText, text);
        assertNotEquals(defaultAccent, accent);
        assertEquals(AppConfig.getColorScheme().backgroundColor, ((ColorDrawable) activity.backView.getBackground()).getColor());

        // A full restart that reads the bars' colours back from the saved file.
        controller.pause().stop().destroy();
        controller = Host.start();
        MainActivity restarted = controller.get();
        assertEquals(text, restarted.bottomPanel.firstButton.getShape().strokeColor);
        assertEquals(accent, toolBarColor(restarted));
        // under the host (GL texture limit 2048) the low resolution caps the long side at 960, the
        // high one at 1920 (where this photo keeps its 1000)
        Host.openPhoto(controller, OpenPhotoTest.photo(1000, 750, null));
        ImageBuffer imported = BitmapUtils.loadEntry(restarted, restarted.getString(R.string.fd_save_org));
        assertEquals(960, imported.width);
        assertEquals(720, imported.height);
    }

    @Test
    public void turningOffTheFillToolRemovesItFromTheToolBarOfTheNextImport() throws Exception {
        // an earlier run saved every customised tool on (the value a file without the tag reads as)
        savedByAnEarlierRun(0, 196880);
        ActivityController<MainActivity> controller = Host.start();
        MainActivity activity = controller.get();
        View fill = activity.editToolBar.getToolItem(1);
        // Before the change, tool item 1 sits in the tool row.
        assertEquals(activity.editToolBar.toolRow, fill.getParent());

        AppSettingView view = openSettings(activity);
        // Switch 11 must clear only bit 65536 of customize, leaving all others, and the blur
        // settings file then reads back blurMakeMode 0.
        find(view, 11, Switch.class).performClick();
        find(view, 18, Switch.class).performClick();
        find(view, 1).performClick();
        Host.settle();
        assertEquals(196880 & ~65536, savedSettings(activity).customize);
        BlurSettings blur = new BlurSettings();
        assertTrue(blur.loadSettings(activity, activity.getString(R.string.fd_blur_app_setting)));
        assertEquals(0, blur.blurMakeMode);

        Host.openPhoto(controller, OpenPhotoTest.photo(300, 200, null));
        // After the next import item 1 is detached while items 0 and 2 stay in the row.
        assertNull(fill.getParent());
        assertEquals(activity.editToolBar.toolRow, activity.editToolBar.getToolItem(0).getParent());
        assertEquals(activity.editToolBar.toolRow, activity.editToolBar.getToolItem(2).getParent());
    }

    @Test
    public void backAndTheRefusedColourChoiceLeaveTheSavedSettings() throws Exception {
        MainActivity activity = Host.start().get();
        // The settings file's text before any change, compared byte for byte at the end.
        String before = new String(Files.readAllBytes(settingsFile(activity).toPath()), "UTF-8");

        AppSettingView view = openSettings(activity);
        find(view, 5).performClick();
        find(view, 11, Switch.class).performClick();
        find(view, 7).performClick();
        Host.settle();
        SnapSlider[] pickers = colourPickers(view);
        // Normal and select both get cell 0. Confirming then shows the error toast and the colour
        // page stays attached.
        tapColour(pickers[1], 0);
        tapColour(pickers[2], 0);
        find(view.contentLayout, 8).performClick();
        Host.settle();
        assertEquals(activity.getString(R.string.app_setting_tool_color_select_error_1), ShadowToast.getTextOfLatestToast());
        assertNotNull(view.contentLayout.getParent());

        // The first back closes the colour page, the second the whole screen, and the start screen
        // is enabled again.
        pressBack(activity);
        assertNull(view.contentLayout.getParent());
        pressBack(activity);
        assertNull(settingsView(activity));
        assertTrue(activity.backView.isEnabled());
        assertEquals(before, new String(Files.readAllBytes(settingsFile(activity).toPath()), "UTF-8"));
    }

    /** The settings file as this build (versionCode 13) left it at an earlier run. */
    static void savedByAnEarlierRun(int imageResolution, int customize) {
        AppSettings earlier = new AppSettings();
        // The version code is set to 13 so the file matches what this build wrote.
        earlier.versionCode = 13;
        earlier.imageResolution = imageResolution;
        earlier.customize = customize;
        // Written through the application context, since it runs before any activity exists.
        earlier.saveSettings(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getString(R.string.fd_app_setting));
    }

    /** Taps the setting cell of the start screen's page and lets the screen slide in. */
    static AppSettingView openSettings(MainActivity activity) {
        Host.tapStartCell(activity, 3);
        Host.settle();
        return settingsView(activity);
    }

    private static AppSettingView settingsView(MainActivity activity) {
        // Only direct children of mainBackView are searched; null means the screen is closed.
        ViewGroup root = activity.findViewById(R.id.mainBackView);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof AppSettingView) {
                return (AppSettingView) root.getChildAt(i);
            }
        }
        return null;
    }

    /** The first view under root, depth first, that carries the tag. */
    static View find(View root, int tag) {
        return find(root, tag, View.class);
    }

    /** The first view of that type under root, depth first, that carries the tag. */
    static View find(View root, int tag, Class<?> type) {
        // Integer.valueOf(tag).equals(...) gives false for a null tag, and a tag of another type
        // (such as the string "3") never matches. The root is checked before its children.
        if (type.isInstance(root) && Integer.valueOf(tag).equals(root.getTag())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), tag, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static SnapSlider[] colourPickers(AppSettingView view) {
        // Holds at most three pickers; fewer leave trailing nulls, and a fourth would throw
        // ArrayIndexOutOfBoundsException.
        SnapSlider[] pickers = new SnapSlider[3];
        int n = 0;
        for (int i = 0; i < view.contentLayout.getChildCount(); i++) {
            if (view.contentLayout.getChildAt(i) instanceof SnapSlider) {
                pickers[n++] = (SnapSlider) view.contentLayout.getChildAt(i);
            }
        }
        return pickers;
    }

    /** A finger lifts on the picker's cell of that index. */
    private static void tapColour(SnapSlider picker, int index) {
        // The track is reached as child 0 three levels under the picker.
        SnapSlider.Track track = (SnapSlider.Track) ((ViewGroup) ((ViewGroup) picker.getChildAt(0)).getChildAt(0)).getChildAt(0);
        // The centre of the cell. With offset 0 and a cell size of 40, index 5 gives 40 × 5.5 =
        // 220.
        float x = track.offset + AppConfig.getCellSize() * (index + 0.5f);
        long now = SystemClock.uptimeMillis();
        // Down and up share the same time and x, at y = 1 with no meta state.
        track.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
        track.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 1, 0));
        Host.settle();
    }

    private static void pressBack(MainActivity activity) {
        // Calls onKeyDown directly, so only the down event is delivered.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Host.settle();
    }

    private static int toolBarColor(MainActivity activity) {
        // The tool row's background must be a ColorDrawable, or the cast throws.
        return ((ColorDrawable) activity.editToolBar.toolRow.getBackground()).getColor();
    }

    private static File settingsFile(MainActivity activity) {
        return new File(activity.getFilesDir(), activity.getString(R.string.fd_app_setting));
    }

    private static AppSettings savedSettings(MainActivity activity) {
        AppSettings saved = new AppSettings();
        // Fails the test if the file cannot be loaded, instead of returning defaults.
        assertTrue(saved.loadSettings(activity, activity.getString(R.string.fd_app_setting)));
        return saved;
    }
}
