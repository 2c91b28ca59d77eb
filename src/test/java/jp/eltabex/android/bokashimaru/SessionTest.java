/*
 * Robolectric tests of the editing session that survives leaving the editor. They cover going back
 * to the start screen, recreation from saved instance state, removing the session, failing loads,
 * and the order in which the back key closes things. Static helpers drive the start screen's
 * session cell, its button panel and the yes/no dialogs; tests in this package can also call them.
 * Dialog checks compare against the latest dialog recorded before an action, so only a dialog
 * raised by that action is read.
 */
package jp.eltabex.android.bokashimaru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import androidx.appcompat.app.AlertDialog;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import jp.eltabex.android.board2.ButtonPanel;
import jp.eltabex.android.drawing.ImageBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /** The session cell of the start screen's page. */
    static View sessionCell(MainActivity activity) {
        // The cell tagged 2 on the page at the selected index.
        return activity.backView.items.get(activity.backView.selectedIndex).findViewWithTag(2);
    }

    /** The session panel (load, remove, cancel) over the start screen; null if none. */
    static ButtonPanel sessionPanel(MainActivity activity) {
        // Searches only under mainBackView, so a panel elsewhere is not found.
        return Host.find((ViewGroup) activity.findViewById(R.id.mainBackView), ButtonPanel.class);
    }

    /** Taps the session cell and, once its panel has slid in, the panel's button: 0 load, 1 remove. */
    static void tapSessionButton(MainActivity activity, int button) {
        Host.tapStartCell(activity, 2);
        // The null check comes first, so isEnabled is never called on a missing panel.
        Host.runUntil(activity, () -> sessionPanel(activity) != null && sessionPanel(activity).isEnabled());
        sessionPanel(activity).buttons.get(button).performClick();
    }

    /** Loads the session from the start screen; null when the editor shows it, else the dialog's message. */
    static CharSequence loadSession(MainActivity activity) {
        Dialog before = ShadowDialog.getLatestDialog();
        tapSessionButton(activity, 0);
        // Stops on either outcome: mode 4 when the editor shows the session, or any new dialog.
        Host.runUntil(activity, () -> activity.mode == 4 || Host.alert(before) != null);
        return Host.alertMessage(before);
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the dialog shown since before. */
    static void answer(MainActivity activity, Dialog before, int button) {
        ((AlertDialog) Host.alert(before)).getButton(button).performClick();
        // The condition is always true, so the wait ends as soon as Host.runUntil first checks it.
        Host.runUntil(activity, () -> true);
    }

    /** The editor's back button and yes to its question; returns when the start screen shows. */
    static void backToTop(MainActivity activity) {
        Dialog before = ShadowDialog.getLatestDialog();
        // Button 0 of the bottom panel is the editor's back button.
        activity.bottomPanel.getButton(0).performClick();
        Host.runUntil(activity, () -> Host.alert(before) != null);
        // The question's text is checked before it is answered.
        assertEquals(activity.getString(R.string.tool_main_list_back_to_top_alert), Host.alertMessage(before).toString());
        answer(activity, before, DialogInterface.BUTTON_POSITIVE);
    }

    static void pressBack(MainActivity activity) {
        // A down and then an up event, as a real key press sends them.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Host.runUntil(activity, () -> true);
    }

    /** A stroke across the upper quarter of the effect layer. */
    static void stroke(MainActivity activity) {
        // Piece 1 is the effect layer; the stroke uses its size so the row is the same for any
        // photo size.
        ImageBuffer layer = activity.renderer.getPiece(1).image;
        PaintTest.stroke(activity, layer.width * 0.3f, layer.height * 0.25f, layer.width * 0.7f, layer.height * 0.25f);
    }

    @Test
    public void backToTopKeepsTheSessionWhichLoadsTheSameImageMaskAndUndoStep() throws Exception {
        MainActivity activity = PaintTest.editor().get();
        // Pixels are cloned so the snapshots do not change with the buffers. This one is the mask
        // before the stroke, used to check undo.
        byte[] start = activity.renderer.getPiece(1).image.pixels.clone();
        stroke(activity);
        byte[] image = activity.renderer.getPiece(0).image.pixels.clone();
        byte[] mask = activity.renderer.getPiece(1).image.pixels.clone();
        backToTop(activity);

        assertTrue(activity.backView.isAttachedToWindow());
        assertTrue(sessionCell(activity).isEnabled());
        assertNull(loadSession(activity));
        assertEquals(4, activity.mode);
        assertArrayEquals(image, activity.renderer.getPiece(0).image.pixels);
        assertArrayEquals(mask, activity.renderer.getPiece(1).image.pixels);
        // The stroke's undo step came back with it and still undoes.
        UndoTest.tap(activity, activity.editToolBar.getToolItem(3));
        assertArrayEquals(start, activity.renderer.getPiece(1).image.pixels);
        assertFalse(activity.editToolBar.getToolItem(3).isEnabled());
    }

    @Test
    public void destroyedAndCreatedAgainTheSessionLoadsTheSame() throws Exception {
        ActivityController<MainActivity> controller = PaintTest.editor();
        stroke(controller.get());
        byte[] image = controller.get().renderer.getPiece(0).image.pixels.clone();
        byte[] mask = controller.get().renderer.getPiece(1).image.pixels.clone();
        // Android stops the app and destroys it, keeping its instance state, then creates it again.
        Bundle state = new Bundle();
        // The same order Android uses: pause, stop, save state into the bundle, destroy.
        controller.pause().stop().saveInstanceState(state).destroy();
        // A new activity is built with the saved bundle, then the window gains focus as at a
        // launch.
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup(state);
        again.windowFocusChanged(true);
        MainActivity activity = again.get();
        Host.idle();

        assertTrue(sessionCell(activity).isEnabled());
        assertNull(loadSession(activity));
        assertArrayEquals(image, activity.renderer.getPiece(0).image.pixels);
        assertArrayEquals(mask, activity.renderer.getPiece(1).image.pixels);
        // The undo item is enabled, so the stroke's undo step survived recreation too.
        assertTrue(activity.editToolBar.getToolItem(3).isEnabled());
    }

    @Test
    public void removeAsksThenDeletesTheSessionFilesAndDisablesTheCell() throws Exception {
        ActivityController<MainActivity> controller = Host.start();
        MainActivity activity = controller.get();
        Host.openPhoto(controller, OpenPhotoTest.photo(400, 300, null));
        backToTop(activity);
        Dialog before = ShadowDialog.getLatestDialog();
        tapSessionButton(activity, 1);
        Host.runUntil(activity, () -> Host.alert(before) != null);
        assertEquals(activity.getString(R.string.session_msg_remove), Host.alertMessage(before).toString());
        // Yes to the removal question, then every session file must be gone from the app's files.
        answer(activity, before, DialogInterface.BUTTON_POSITIVE);

        // All six session files must be gone, not just the main session file.
        for (int name : new int[] {R.string.fd_session, R.string.fd_save_org, R.string.fd_s_back, R.string.fd_s_blur,
                R.string.fd_undo, R.string.fd_redo}) {
            assertFalse(activity.getString(name), Arrays.asList(activity.fileList()).contains(activity.getString(name)));
        }
        assertFalse(sessionCell(activity).isEnabled());
        assertNull(sessionPanel(activity));
    }

    @Test
    public void missingOrDamagedSessionFileEndsInTheLoadErrorMessage() throws Exception {
        ActivityController<MainActivity> controller = Host.start();
        MainActivity activity = controller.get();
        String error = activity.getString(R.string.msg_load_session_error);
        Host.openPhoto(controller, OpenPhotoTest.photo(400, 300, null));
        backToTop(activity);
        // Removing this one file is enough to make the load fail with the error message.
        activity.deleteFile(activity.getString(R.string.fd_s_back));
        assertEquals(error, loadSession(activity).toString());
        // The start screen stays, with the session cell disabled.
        assertTrue(activity.backView.isAttachedToWindow());
        // A failed load disables the cell, so the second round needs a fresh import and back to
        // top.
        assertFalse(sessionCell(activity).isEnabled());

        Host.openPhoto(controller, OpenPhotoTest.photo(400, 300, null));
        backToTop(activity);
        File session = new File(activity.getFilesDir(), activity.getString(R.string.fd_session));
        // Overwrites the session file with zeros, keeping its length, so the load sees a damaged
        // file rather than a missing one.
        Files.write(session.toPath(), new byte[(int) session.length()]);
        assertEquals(error, loadSession(activity).toString());
    }

    @Test
    public void backKeyClosesWhatIsOpenInTurnThenAsksBeforeClosingTheApp() throws Exception {
        ActivityController<MainActivity> controller = Host.start();
        MainActivity activity = controller.get();
        Host.openPhoto(controller, OpenPhotoTest.photo(400, 300, null));
        // The effect tray closes, then the editor asks before going back to the start screen.
        pressBack(activity);
        assertEquals(0, activity.mode);
        Dialog before = ShadowDialog.getLatestDialog();
        pressBack(activity);
        assertEquals(activity.getString(R.string.tool_main_list_back_to_top_alert), Host.alertMessage(before).toString());
        answer(activity, before, DialogInterface.BUTTON_POSITIVE);
        // The session panel closes; then the start screen asks before closing the app.
        Host.tapStartCell(activity, 2);
        Host.runUntil(activity, () -> sessionPanel(activity) != null && sessionPanel(activity).isEnabled());
        // With the session panel open, back closes just the panel. The next back asks before
        // closing the app.
        pressBack(activity);
        assertNull(sessionPanel(activity));
        Dialog before2 = ShadowDialog.getLatestDialog();
        pressBack(activity);
        assertEquals(activity.getString(R.string.msg_close_app), Host.alertMessage(before2).toString());
        answer(activity, before2, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
