package jp.eltabex.android.bokashimaru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import jp.eltabex.android.board.BlurEditorPanel;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Starts MainActivity as its host does at a launch; the start command and the job tests share it. */
final class Host {
    private Host() {
    }

    /** create, start, resume, visible; the window gains focus; the work start-up posts runs. */
    static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.windowFocusChanged(true);
        idle();
        return controller;
    }

    /** Taps a cell of the start screen's page: 0 photo, 1 album, 2 session, 3 settings. */
    static void tapStartCell(MainActivity activity, int cell) {
        BlurEditorPanel start = activity.backView;
        start.items.get(start.selectedIndex).findViewWithTag(cell).performClick();
        idle();
    }

    /**
     * Answers the last permission request as Android does: the activity pauses under the system's
     * question, the answer comes back as that question's result (a grant is kept), then it resumes.
     */
    static void answerPermission(ActivityController<MainActivity> controller, int result) {
        MainActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        Intent question = shadowOf(activity).getNextStartedActivity();
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        controller.pause();
        shadowOf(activity).receiveResult(question, Activity.RESULT_OK, answer);
        controller.resume();
        idle();
    }

    /** Runs what is due on the main looper. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
