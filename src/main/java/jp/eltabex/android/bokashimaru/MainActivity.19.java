package jp.eltabex.android.bokashimaru;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import java.lang.ref.WeakReference;

import jp.eltabex.android.board2.ActionPanel;
import jp.eltabex.android.board2.ButtonPanel;
import jp.eltabex.android.board2.ChoicePair;
import jp.eltabex.android.board2.ColorSwatchBar;
import jp.eltabex.android.board2.ListPanel;
import jp.eltabex.android.board2.PieceBoard;
import jp.eltabex.android.board2.TransformView;
import jp.eltabex.android.crop.CropPanel;
import jp.eltabex.android.crop.EditorPanel;
import jp.eltabex.android.crop.ImageInfo;
import jp.eltabex.android.crop.OverlayMenu;
import jp.eltabex.android.d.geometry.EffectSet;
import jp.eltabex.android.model.shape.BitFlags;
import jp.eltabex.android.model.shape.PieceResult;
import jp.eltabex.android.view.PuzzleSurfaceView;
import jp.eltabex.android.settings.AppSettingView;
import jp.eltabex.android.settings.BlurManagerView;
import jp.eltabex.android.settings.ButtonToolBar;
import jp.eltabex.android.settings.EditToolBar;
import jp.eltabex.android.settings.SnapshotPair;
import jp.eltabex.android.board.BlurEditorPanel;
import jp.eltabex.android.board.PagerPanel;
import jp.eltabex.android.board.PieceTrayView;
import jp.eltabex.android.board.PreviewPairLayout;
import jp.eltabex.android.board.ThumbnailPanel;

// Background task classes that run the activity's work off the main thread and report back
// to it, plus the fields those tasks touch.
public class MainActivity extends Activity implements View.OnTouchListener, AppSettingView.OnSettingChangeListener,
        PagerPanel.PagerListener,
        PieceTrayView.Listener, BlurEditorPanel.OnTabSelectedListener, ThumbnailPanel.OnThumbnailClickListener,
        BlurManagerView.Listener, EditToolBar.ToolListener, ButtonToolBar.ButtonListener, PuzzleSurfaceView.TouchListener,
        OverlayMenu.ItemListener, CropPanel.Listener, EditorPanel.PanelListener,
        ButtonPanel.ButtonListener, ColorSwatchBar.SelectListener, ActionPanel.ActionListener, ListPanel.ItemListener,
        ChoicePair.ChoiceListener, TransformView.TransformListener, PieceBoard.CellClickListener {
    /**
     * This is package-private because CommitTask calls scheduleRedraw on it directly from
     * onPostExecute.
     */
    PuzzleSurfaceView renderer;
    private boolean firstRun = true;
    private boolean busy2 = false;
    /**
     * The activity starts in mode 2.
     */
    private int appMode = 2;
    private ImageInfo popupView = null;
    /**
     * This holds bit flags, not a count. CommitTask clears the bit with value 2 when it finishes.
     */
    int busyCount = 0;
    private boolean dirty = false;
    /**
     * CommitTask reads this on the main thread to decide whether to redraw after committing.
     */
    boolean busy = false;
    private final PieceResult currentPiece = null;
    private final BitFlags filterStack = new BitFlags();
    private final EffectSet boardState = new EffectSet();
    private PieceTrayView baseView = null;
    private TransformView adHelper = null;
    private PreviewPairLayout colorPickerView = null;

    /**
     * Each task is a static nested class, so it holds no implicit reference to the activity. Its
     * only link back is the weak reference, which lets a finished activity be collected while the
     * task is still running.
     */
    static final class ProcessTask extends AsyncTask {
        /**
         * This is set once in the constructor. Every step re-reads it and calls get(), because the
         * activity may be collected between doInBackground and onPostExecute.
         */
        private WeakReference<MainActivity> activityRef = null;

        ProcessTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] os) {
            WeakReference<MainActivity> ref = activityRef;
            if (ref != null) {
                MainActivity activity = ref.get();
                if (activity != null) {
                    // This runs on the background thread, so runFinalize must not touch views
                    // directly.
                    return activity.runFinalize();
                }
            }
            // -1 is returned when the activity is already gone. onPostExecute then finds no
            // activity and does nothing with it.
            return -1;
        }

        @Override
        protected final void onPostExecute(Object o1) {
            WeakReference<MainActivity> ref = activityRef;
            if (ref != null) {
                MainActivity activity = ref.get();
                if (activity != null) {
                    MainActivity.access$4400(activity);
                }
            }
        }
    }

    /**
     * Runs runCrop off the main thread, then hands control back to the activity with no result
     * value.
     */
    static final class LoadTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        LoadTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] os) {
            WeakReference<MainActivity> ref = activityRef;
            if (ref != null) {
                MainActivity activity = ref.get();
                if (activity != null) {
                    return activity.runCrop();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object o1) {
            WeakReference<MainActivity> ref = activityRef;
            if (ref != null) {
                MainActivity activity = ref.get();
                if (activity != null) {
                    MainActivity.access$3900(activity);
                }
            }
        }
    }

    /**
     * Runs resizeInBackground and passes its Integer result back to the activity.
     */
    static final class ApplyTask2 extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        ApplyTask2(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] os) {
            WeakReference<MainActivity> ref = activityRef;
            if (ref != null) {
                MainActivity activity = ref.get();
                if (activity != null) {
                    return activity.resizeInBackground();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object o1) {
            // The cast runs before the activity check. resizeInBackground must therefore return an
            // Integer or null. The -1 fallback is an Integer, so the cast holds when the activity
            // is gone.
            Integer integer = (Integer) o1;
            WeakReference<MainActivity> ref = activityRef;
            if (ref != null) {
                MainActivity activity = ref.get();
                if (activity != null) {
                    MainActivity.access$10700(activity, integer);
                }
            }
        }
    }

    /**
     * Runs runApply, then calls onApplyDone on the main thread. The result value is not passed on.
     */
    static final class ApplyTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        ApplyTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] os) {
            WeakReference<MainActivity> ref = activityRef;
            if (ref != null) {
                MainActivity activity = ref.get();
                if (activity != null) {
                    return activity.runApply();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object o1) {
            WeakReference<MainActivity> ref = activityRef;
            if (ref != null) {
                MainActivity activity = ref.get();
                if (activity != null) {
                    activity.onApplyDone();
                }
            }
        }
    }

    /**
     * Runs runBlur, then calls onBlurDone on the main thread. The result value is not passed on.
     */
    static final class PrepareTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        PrepareTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] os) {
            WeakReference<MainActivity> ref = activityRef;
            if (ref != null) {
                MainActivity activity = ref.get();
                if (activity != null) {
                    return activity.runBlur();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object o1) {
            WeakReference<MainActivity> ref = activityRef;
            if (ref != null) {
                MainActivity activity = ref.get();
                if (activity != null) {
                    activity.onBlurDone();
                }
            }
        }
    }

    /**
     * Runs checkReady and passes its Integer result back.
     */
    static final class QueryTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        QueryTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] os) {
            WeakReference<MainActivity> ref = activityRef;
            if (ref != null) {
                MainActivity activity = ref.get();
                if (activity != null) {
                    return activity.checkReady();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object o1) {
            // As above, checkReady must return an Integer or null, because the cast runs before
            // the activity is looked up.
            Integer integer = (Integer) o1;
            WeakReference<MainActivity> ref = activityRef;
            if (ref != null) {
                MainActivity activity = ref.get();
                if (activity != null) {
                    MainActivity.access$10500(activity, integer);
                }
            }
        }
    }

    /**
     * Runs saveBitmapToGallery and passes its Integer result back.
     */
    static final class ReloadTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        ReloadTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] os) {
            WeakReference<MainActivity> ref = activityRef;
            if (ref != null) {
                MainActivity activity = ref.get();
                if (activity != null) {
                    return activity.saveBitmapToGallery();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object o1) {
            // As above, saveBitmapToGallery must return an Integer or null, because the cast runs
            // before the activity is looked up.
            Integer integer = (Integer) o1;
            WeakReference<MainActivity> ref = activityRef;
            if (ref != null) {
                MainActivity activity = ref.get();
                if (activity != null) {
                    MainActivity.access$10300(activity, integer);
                }
            }
        }
    }

    /**
     * Renders a thumbnail in the background and delivers the Bitmap to the activity.
     */
    static final class ThumbnailTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        ThumbnailTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] os) {
            WeakReference<MainActivity> ref = activityRef;
            if (ref != null) {
                MainActivity activity = ref.get();
                if (activity != null) {
                    return activity.renderThumbnail();
                }
            }
            // A missing activity yields null here rather than -1, because the result is read as a
            // Bitmap.
            return null;
        }

        @Override
        protected final void onPostExecute(Object o1) {
            // renderThumbnail must return a Bitmap or null. Null also arrives when the activity
            // was gone during the background step.
            Bitmap bitmap = (Bitmap) o1;
            WeakReference<MainActivity> ref = activityRef;
            if (ref != null) {
                MainActivity activity = ref.get();
                if (activity != null) {
                    MainActivity.access$8900(activity, bitmap);
                }
            }
        }
    }

    /**
     * Builds an output bitmap from one SnapshotPair and delivers it to the activity.
     */
    static final class PieceBitmapTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        PieceBitmapTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] os) {
            // The params are cast as a whole array, so the caller must hand over a SnapshotPair[]
            // with at least one element. Only the first element is used, and an empty array fails
            // with an index error.
            SnapshotPair[] pairs = (SnapshotPair[]) os;
            WeakReference<MainActivity> ref = activityRef;
            if (ref != null) {
                MainActivity activity = ref.get();
                if (activity != null) {
                    return activity.createOutputBitmap(pairs[0]);
                }
            }
            // A missing activity yields null, matching the Bitmap the result handler expects.
            return null;
        }

        @Override
        protected final void onPostExecute(Object o1) {
            Bitmap bitmap = (Bitmap) o1;
            WeakReference<MainActivity> ref = activityRef;
            if (ref != null) {
                MainActivity activity = ref.get();
                if (activity != null) {
                    MainActivity.access$3000(activity, bitmap);
                }
            }
        }
    }

    /**
     * Loads an image from the first given Uri and reports an Integer result.
     */
    static final class ImportTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        ImportTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] os) {
            // The caller must pass a Uri[] with at least one element. Only the first Uri is
            // loaded.
            Uri[] uris = (Uri[]) os;
            WeakReference<MainActivity> ref = activityRef;
            if (ref != null) {
                MainActivity activity = ref.get();
                if (activity != null) {
                    return activity.loadImageFromUri(uris[0]);
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object o1) {
            // As above, loadImageFromUri must return an Integer or null, because the cast runs
            // before the activity is looked up.
            Integer integer = (Integer) o1;
            WeakReference<MainActivity> ref = activityRef;
            if (ref != null) {
                MainActivity activity = ref.get();
                if (activity != null) {
                    MainActivity.access$10100(activity, integer);
                }
            }
        }
    }

    /**
     * Loads a bitmap from the first given Uri and reports an Integer result.
     */
    static final class LoadUriTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        LoadUriTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] os) {
            // The caller must pass a Uri[] with at least one element. Only the first Uri is
            // loaded.
            Uri[] uris = (Uri[]) os;
            WeakReference<MainActivity> ref = activityRef;
            if (ref != null) {
                MainActivity activity = ref.get();
                if (activity != null) {
                    return activity.loadBitmapFromUri(uris[0]);
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object o1) {
            // As above, loadBitmapFromUri must return an Integer or null, because the cast runs
            // before the activity is looked up.
            Integer integer = (Integer) o1;
            WeakReference<MainActivity> ref = activityRef;
            if (ref != null) {
                MainActivity activity = ref.get();
                if (activity != null) {
                    MainActivity.access$9900(activity, integer);
                }
            }
        }
    }

    /**
     * Runs applyChanges, then releases the commit's busy bit on the main thread.
     */
    static final class CommitTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        CommitTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] os) {
            WeakReference<MainActivity> ref = activityRef;
            if (ref != null) {
                MainActivity activity = ref.get();
                if (activity != null) {
                    return activity.applyChanges();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object o1) {
            WeakReference<MainActivity> ref = activityRef;
            if (ref != null) {
                MainActivity activity = ref.get();
                if (activity != null) {
                    // The redraw and the progress call run only while busy is false. The flag
                    // clearing below runs either way, so the mask is released even when the redraw
                    // is skipped.
                    if (!activity.busy) {
                        activity.renderer.scheduleRedraw();
                        activity.showProgress(true, "");
                    }
                    // busyCount is a bit mask. This clears only the bit with value 2 and leaves
                    // any other set bits alone, so other work tracked in the same mask still
                    // counts as pending.
                    activity.busyCount &= ~2;
                    // The bit is cleared before this call, so releaseBusyLock already sees this
                    // task's flag as gone.
                    activity.releaseBusyLock();
                }
            }
        }
    }

    /**
     * Runs delayRefresh in the background only. There is no follow-up on the main thread.
     */
    static final class PrefetchTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        PrefetchTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] os) {
            WeakReference<MainActivity> ref = activityRef;
            if (ref != null) {
                MainActivity activity = ref.get();
                if (activity != null) {
                    return activity.delayRefresh();
                }
            }
            return -1;
        }

        /**
         * Nothing is reported back. The result of delayRefresh is dropped and the activity is only
         * looked up.
         */
        @Override
        protected final void onPostExecute(Object o1) {
            WeakReference<MainActivity> ref = activityRef;
            if (ref != null) {
                ref.get();
            }
        }
    }

    /**
     * Runs renderPreview2, then notifies the activity with no result value.
     */
    static final class RestoreTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        RestoreTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] os) {
            WeakReference<MainActivity> ref = activityRef;
            if (ref != null) {
                MainActivity activity = ref.get();
                if (activity != null) {
                    return activity.renderPreview2();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object o1) {
            WeakReference<MainActivity> ref = activityRef;
            if (ref != null) {
                MainActivity activity = ref.get();
                if (activity != null) {
                    MainActivity.access$1900(activity);
                }
            }
        }
    }

    /**
     * Runs computeCurrent, then notifies the activity with no result value.
     */
    static final class ResetTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        ResetTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] os) {
            WeakReference<MainActivity> ref = activityRef;
            if (ref != null) {
                MainActivity activity = ref.get();
                if (activity != null) {
                    return activity.computeCurrent();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object o1) {
            WeakReference<MainActivity> ref = activityRef;
            if (ref != null) {
                MainActivity activity = ref.get();
                if (activity != null) {
                    MainActivity.access$1600(activity);
                }
            }
        }
    }

    /**
     * Runs computeStage and passes its Integer result back.
     */
    static final class CheckTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        CheckTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] os) {
            WeakReference<MainActivity> ref = activityRef;
            if (ref != null) {
                MainActivity activity = ref.get();
                if (activity != null) {
                    return activity.computeStage();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object o1) {
            // As above, computeStage must return an Integer or null, because the cast runs before
            // the activity is looked up.
            Integer integer = (Integer) o1;
            WeakReference<MainActivity> ref = activityRef;
            if (ref != null) {
                MainActivity activity = ref.get();
                if (activity != null) {
                    MainActivity.access$9000(activity, integer);
                }
            }
        }
    }

    /**
     * Runs computeTargetAlt, then notifies the activity with no result value.
     */
    static final class CountTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        CountTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] os) {
            WeakReference<MainActivity> ref = activityRef;
            if (ref != null) {
                MainActivity activity = ref.get();
                if (activity != null) {
                    return activity.computeTargetAlt();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object o1) {
            WeakReference<MainActivity> ref = activityRef;
            if (ref != null) {
                MainActivity activity = ref.get();
                if (activity != null) {
                    MainActivity.access$1100(activity);
                }
            }
        }
    }

    /**
     * Runs computeTarget, then notifies the activity with no result value.
     */
    static final class ClearTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        ClearTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] os) {
            WeakReference<MainActivity> ref = activityRef;
            if (ref != null) {
                MainActivity activity = ref.get();
                if (activity != null) {
                    return activity.computeTarget();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object o1) {
            WeakReference<MainActivity> ref = activityRef;
            if (ref != null) {
                MainActivity activity = ref.get();
                if (activity != null) {
                    MainActivity.access$800(activity);
                }
            }
        }
    }

    /**
     * Runs processImageSafely and passes its Integer result back.
     */
    static final class ModeTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        ModeTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] os) {
            WeakReference<MainActivity> ref = activityRef;
            if (ref != null) {
                MainActivity activity = ref.get();
                if (activity != null) {
                    return activity.processImageSafely();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object o1) {
            // As above, processImageSafely must return an Integer or null, because the cast runs
            // before the activity is looked up.
            Integer integer = (Integer) o1;
            WeakReference<MainActivity> ref = activityRef;
            if (ref != null) {
                MainActivity activity = ref.get();
                if (activity != null) {
                    MainActivity.access$3200(activity, integer);
                }
            }
        }
    }
}
