package jp.eltabex.android.bokashimaru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;
import jp.eltabex.android.board.BlurEditorPanel;
import jp.eltabex.android.board.PieceTrayView;
import jp.eltabex.android.board2.ActionPanel;
import jp.eltabex.android.board2.ColorSwatchBar;
import jp.eltabex.android.board2.ContentFrame;
import jp.eltabex.android.board2.SlidePanel;
import jp.eltabex.android.crop.CropPanel;
import jp.eltabex.android.view.SceneRenderer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

/** Starts MainActivity as its host does at a launch; the start command and the job tests share it. */
final class Host {
    private static int photoCount = 0;

    private Host() {
    }

    /** create, start, resume, visible; the window gains focus; the work start-up posts runs. */
    static ActivityController<MainActivity> start() {
        return start(null);
    }

    /**
     * As start(), for a launch by the given Intent (e.g. an image shared to the app). The device
     * has a gallery that answers ACTION_PICK, and BitmapFactory decodes as on Android: data that
     * isn't an image gives null (Robolectric's default makes up a picture).
     */
    static ActivityController<MainActivity> start(Intent intent) {
        ComponentName gallery = new ComponentName("host.gallery", "host.gallery.Pick");
        IntentFilter pick = new IntentFilter(Intent.ACTION_PICK);
        pick.addCategory(Intent.CATEGORY_DEFAULT);
        pick.addDataScheme("content");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(gallery);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(gallery, pick);
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        controller.windowFocusChanged(true);
        idle();
        // The GL thread hands the renderer the size of the view's new surface.
        View view = controller.get().renderer;
        controller.get().renderer.renderer.onSurfaceChanged(gl(), view.getWidth(), view.getHeight());
        return controller;
    }

    /** Taps a cell of the start screen's page: 0 photo, 1 album, 2 session, 3 settings. */
    static void tapStartCell(MainActivity activity, int cell) {
        BlurEditorPanel start = activity.backView;
        start.items.get(start.selectedIndex).findViewWithTag(cell).performClick();
        idle();
    }

    /** Taps the start screen's editor strip on the editor's label: 0 one blur, 1 overglaze. */
    static void pickEditor(MainActivity activity, int editor) {
        View strip = find(activity.backView, ContentFrame.class);
        float x = strip.getWidth() * (editor + 0.5f) / 2, y = strip.getHeight() / 2f;
        drag(activity, strip, x, y, x, y);
    }

    /**
     * Answers the last permission request as Android does: the activity pauses under the system's
     * question, the answer comes back as that question's result (a grant is kept), then it resumes.
     */
    static void answerPermission(ActivityController<MainActivity> controller, int result) {
        MainActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        Intent question;
        do {
            question = shadowOf(activity).getNextStartedActivity();
        } while (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(question.getAction()));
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

    /** Lets a second of the main looper's clock pass: the 300 ms slides and the posts they schedule run. */
    static void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** A content Uri, as a picker hands it back, whose stream is the given file. */
    static Uri contentUri(File file) {
        Uri uri = Uri.parse("content://media/external/images/media/" + (++photoCount));
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
        return uri;
    }

    /**
     * Opens the photo through the album cell and Done on the trim screen; returns when the editor
     * shows it. A photo from 500 to 960 pixels a side (OpenPhotoTest.photo writes one) opens quickest (at the low resolution setting
     * the editor works on it at 480; a smaller one is enlarged to 1024).
     */
    static void openPhoto(ActivityController<MainActivity> controller, File jpeg) {
        done(controller.get(), pick(controller, contentUri(jpeg)));
    }

    /**
     * Taps the album cell of the start screen, grants the storage permission if asked, and answers
     * the gallery with the Uri as Android does (the gallery covers the app, which stops, starts
     * again to take the result and resumes); returns the trim screen once it shows the picture, or
     * null when a dialog (the load error) shows instead.
     */
    static CropPanel pick(ActivityController<MainActivity> controller, Uri uri) {
        MainActivity activity = controller.get();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        Dialog before = ShadowDialog.getLatestDialog();
        tapStartCell(activity, 1);
        if (shadow.getLastRequestedPermission() != asked) {
            answerPermission(controller, PackageManager.PERMISSION_GRANTED);
        }
        ShadowActivity.IntentForResult gallery;
        do {
            gallery = shadow.getNextStartedActivityForResult();
        } while (gallery.requestCode != 1001);
        controller.windowFocusChanged(false).pause().stop().restart();
        shadow.receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(uri));
        controller.resume().windowFocusChanged(true);
        return trimScreen(activity, before);
    }

    /** Waits for the trim screen to show the picture; null when a dialog shows since before instead. */
    static CropPanel trimScreen(MainActivity activity, Dialog before) {
        CropPanel[] panel = new CropPanel[1];
        runUntil(activity, () -> {
            panel[0] = find((ViewGroup) activity.findViewById(R.id.mainBackView), CropPanel.class);
            return panel[0] != null && ((ImageView) panel[0].getChildAt(0)).getDrawable() != null
                    || alert(before) != null;
        });
        return alert(before) != null ? null : panel[0];
    }

    /** Taps Done on the trim screen; returns when the editor shows the picture (the effect tray). */
    static void done(MainActivity activity, CropPanel panel) {
        Dialog before = ShadowDialog.getLatestDialog();
        ((ViewGroup) panel.getChildAt(2)).findViewWithTag(1).performClick();
        runUntil(activity, () -> activity.mode == 4 || alert(before) != null);
    }

    /** Taps the editor's save button; returns when the preview shows (null when a dialog shows instead). */
    static ActionPanel preview(MainActivity activity) {
        Dialog before = ShadowDialog.getLatestDialog();
        activity.bottomPanel.sixthButton.performClick();
        runUntil(activity, () -> activity.effectView != null || alert(before) != null);
        return activity.effectView;
    }

    /** Taps "save photo" on the preview; returns the after-save menu once it shows. */
    static ColorSwatchBar savePhoto(MainActivity activity) {
        activity.effectView.actionButton.performClick();
        runUntil(activity, () -> activity.afterSaveMenu != null);
        return activity.afterSaveMenu;
    }

    /** Taps a button of the editor's button bar: 0 back, 1 brush, 2 eraser, 3 size, 4 compare, 5 save. */
    static void tapButton(MainActivity activity, int button) {
        activity.bottomPanel.findViewWithTag(button).performClick();
        runUntil(activity, () -> true);
    }

    /** Taps the effect's thumbnail in the effect tray (mode 4); returns when it is rendered. */
    static void chooseEffect(MainActivity activity, int effect) {
        PieceTrayView tray = find(activity.container, PieceTrayView.class);
        tray.tiles.get(tray.indexOfTile(effect)).performClick();
        rendered(activity);
    }

    /** Runs until the effect layer's render is done (the prefetch and commit bits are clear). */
    static void rendered(MainActivity activity) {
        runUntil(activity, () -> activity.busyCount == 0);
    }

    /**
     * A finger drag from (x0, y0) to (x1, y1) in the GL view's coordinates (equal ends: a tap);
     * returns when the app has settled. With the editor open (mode 0 or 4) the view's centre is on
     * the picture.
     */
    static void stroke(MainActivity activity, float x0, float y0, float x1, float y1) {
        drag(activity, activity.renderer, x0, y0, x1, y1);
    }

    /**
     * A finger drag in the given view's coordinates: down, a move every 8 px, up, given to the
     * window at the view's place as a finger gives them; then the app settles.
     */
    static void drag(MainActivity activity, View view, float x0, float y0, float x1, float y1) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View window = activity.getWindow().getDecorView();
        int moves = (int) Math.ceil(Math.hypot(x1 - x0, y1 - y0) / 8);
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= moves + 1; i++) {
            float f = moves == 0 ? 1 : Math.min(i, moves) / (float) moves;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i > moves ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + 16 * i, action,
                    at[0] + x0 + (x1 - x0) * f, at[1] + y0 + (y1 - y0) * f, 0);
            window.dispatchTouchEvent(event);
            event.recycle();
        }
        runUntil(activity, () -> true);
    }

    /**
     * Two fingers on the GL view, side by side around (x0, y0) and gap0 px apart, moved in eight
     * steps to gap1 px apart around (x1, y1) and lifted; then the app settles.
     */
    static void pinch(MainActivity activity, float x0, float y0, float x1, float y1, float gap0, float gap1) {
        int[] at = new int[2];
        activity.renderer.getLocationInWindow(at);
        View window = activity.getWindow().getDecorView();
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 11; i++) {
            float f = Math.max(0, Math.min(i - 2, 8)) / 8f;
            float x = at[0] + x0 + (x1 - x0) * f, y = at[1] + y0 + (y1 - y0) * f, gap = gap0 + (gap1 - gap0) * f;
            MotionEvent.PointerCoords[] points = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            points[0].x = x - gap / 2;
            points[1].x = x + gap / 2;
            points[0].y = points[1].y = y;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 1 ? MotionEvent.ACTION_POINTER_DOWN | 1 << 8
                    : i == 10 ? MotionEvent.ACTION_POINTER_UP | 1 << 8 : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + 16 * i, action, i == 0 || i == 11 ? 1 : 2,
                    fingers, points, 0, 0, 1, 1, 0, 0, 0, 0);
            window.dispatchTouchEvent(event);
            event.recycle();
        }
        runUntil(activity, () -> true);
    }

    /** The dialog shown since before, other than a progress dialog; null if none. */
    static Dialog alert(Dialog before) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != before && dialog != null && !(dialog instanceof ProgressDialog)
                && dialog.isShowing() ? dialog : null;
    }

    /** The message of the dialog shown since before; null if none. */
    static CharSequence alertMessage(Dialog before) {
        Dialog dialog = alert(before);
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText();
    }

    static <T extends View> T find(ViewGroup group, Class<T> type) {
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            if (type.isInstance(group.getChildAt(i))) {
                return type.cast(group.getChildAt(i));
            }
        }
        return null;
    }

    /**
     * Runs the main looper, its clock going with the wall clock, until done holds and no
     * background task runs (at most 60 s). Meanwhile it plays the GL thread, which under the host
     * never runs: GLSurfaceView's continuous mode draws a frame every 16 ms, here onDrawFrame of
     * the app's renderer on a GL that draws nothing, so the uploads the app waits for are taken.
     */
    static void runUntil(MainActivity activity, BooleanSupplier done) {
        SceneRenderer renderer = activity.renderer.renderer;
        GL10 gl = gl();
        AtomicBoolean running = new AtomicBoolean(true);
        Thread glThread = new Thread(() -> {
            while (running.get()) {
                renderer.onDrawFrame(gl);
                try {
                    Thread.sleep(16);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        glThread.setDaemon(true);
        glThread.start();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 60000;
        try {
            // Settled at two checks in a row: a task that a pool thread has just taken from the
            // queue is neither queued nor counted active yet.
            for (int settled = 0; settled < 2; ) {
                boolean quiet = done.getAsBoolean() && pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                        && shadowOf(Looper.getMainLooper()).isIdle();
                if (quiet && ++settled == 2) {
                    break;
                }
                settled = quiet ? settled : 0;
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the app did not settle within 60 s");
                }
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        } finally {
            running.set(false);
        }
    }

    /** A GL that draws nothing: the calls of the app's renderer return at once. */
    static GL10 gl() {
        return (GL10) Proxy.newProxyInstance(Host.class.getClassLoader(),
                new Class<?>[] {GL10.class, GL11.class, GL11Ext.class}, (proxy, method, args) -> null);
    }

    /**
     * Drags the knob of a slider row (ListPanel, tray) from where it is to the given value of
     * max, as a finger does: down on the knob, a move, up.
     */
    static void slide(SlidePanel row, float value, float max) {
        ViewGroup slider = row.slider;
        View knob = slider.getChildAt(3);
        float half = knob.getWidth() / 2f;
        touch(slider, MotionEvent.ACTION_DOWN, knob.getLeft() + half);
        float to = Math.round(value / max * (slider.getWidth() - knob.getWidth())) + half;
        touch(slider, MotionEvent.ACTION_MOVE, to);
        touch(slider, MotionEvent.ACTION_UP, to);
        idle();
    }

    /** One touch event at (x, middle height) of the view. */
    static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
