package jp.eltabex.android.bokashimaru;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicResize;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.concurrent.Semaphore;
import jp.eltabex.android.crop.CropPanel;
import jp.eltabex.android.crop.EditorPanel;
import jp.eltabex.android.crop.FileHistory;
import jp.eltabex.android.crop.ImageInfo;
import jp.eltabex.android.crop.OverlayMenu;
import jp.eltabex.android.crop.SliderState;
import jp.eltabex.android.drawing.ImageBuffer;
import jp.eltabex.android.drawing.RenderScriptBlur;
import jp.eltabex.android.d.geometry.EffectSet;
import jp.eltabex.android.model.shape.PieceResult;
import jp.eltabex.android.model.shape.PieceTable;
import jp.eltabex.android.d.trace.LineTracer;
import jp.eltabex.android.imaging.ImageOps;
import jp.eltabex.android.jni.NativeCopy;
import jp.eltabex.android.settings.AppSettingView;
import jp.eltabex.android.settings.AppSettings;
import jp.eltabex.android.settings.BlurManagerView;
import jp.eltabex.android.settings.BlurSettings;
import jp.eltabex.android.settings.ButtonToolBar;
import jp.eltabex.android.settings.EditToolBar;
import jp.eltabex.android.settings.ToolTypes;
import jp.eltabex.android.settings.ImageSizer;
import jp.eltabex.android.settings.IntPair;
import jp.eltabex.android.settings.LayerStack;
import jp.eltabex.android.settings.Transform;
import jp.eltabex.android.board.BlurEditorPanel;
import jp.eltabex.android.board.PagerPanel;
import jp.eltabex.android.board.PieceTrayView;
import jp.eltabex.android.board.PreviewPairLayout;
import jp.eltabex.android.board.ThumbnailPanel;
import jp.eltabex.android.draw.tool.BrushTracker;
import jp.eltabex.android.draw.tool.LineTracker;
import jp.eltabex.android.draw.tool.PenTracker;
import jp.eltabex.android.draw.tool.RectTracker;
import jp.eltabex.android.util.BitmapUtils;
import jp.eltabex.android.util.ThreadUtils;
import jp.eltabex.android.view.PuzzleSurfaceView;
import jp.eltabex.android.view.Sprite;
import jp.eltabex.android.board2.ActionPanel;
import jp.eltabex.android.board2.ButtonPanel;
import jp.eltabex.android.board2.ChoicePair;
import jp.eltabex.android.board2.ColorScheme;
import jp.eltabex.android.board2.ColorSwatchBar;
import jp.eltabex.android.board2.ListPanel;
import jp.eltabex.android.board2.PieceBoard;
import jp.eltabex.android.board2.ShapeView;
import jp.eltabex.android.board2.TransformView;
import android.content.Context;
import android.graphics.Rect;
import java.nio.ByteBuffer;
import jp.eltabex.android.labels.codec.SettingsCodec;
import jp.eltabex.android.settings.BoardCodec;
import jp.eltabex.android.settings.EffectRenderer;
import jp.eltabex.android.settings.ToolValues;
import jp.eltabex.android.util.ArrayUtils;
import android.view.ViewGroup;
import androidx.appcompat.app.AlertDialog;
import jp.eltabex.android.AppConfig;
import jp.eltabex.android.board2.ViewUtils;
import jp.eltabex.android.d.geometry.EffectDrawer;
import jp.eltabex.android.settings.SnapshotPair;
import android.graphics.PointF;
import android.widget.TextView;
import java.io.IOException;
import java.util.TimerTask;
import jp.eltabex.android.board2.ItemSet;
import jp.eltabex.android.model.shape.BoxShape;
import jp.eltabex.android.model.shape.CircleShape;
import jp.eltabex.android.model.shape.ItemState;
import jp.eltabex.android.model.shape.MatrixShape;
import jp.eltabex.android.model.shape.RectangleShape;
import jp.eltabex.android.model.shape.Shape;
import jp.eltabex.android.model.shape.SpriteState;
import jp.eltabex.android.model.shape.SquareShape;
import jp.eltabex.android.util.SlideAnimation;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.Button;
import java.io.File;
import java.io.FileOutputStream;
import jp.eltabex.android.drawing.ShapeStyle;
import jp.eltabex.android.util.TimestampUtils;
import jp.eltabex.android.util.UriResolver;
import android.graphics.BitmapFactory;
import java.util.Iterator;
import jp.eltabex.android.AppUtils;
import jp.eltabex.android.util.MathUtils;
import jp.eltabex.android.view.SceneRenderer;
import android.animation.Animator;
import java.util.List;
import jp.eltabex.android.settings.ViewFactory;
import androidx.core.app.ActivityCompat;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import jp.eltabex.android.board2.LabeledIconLayout;
import android.os.Bundle;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.MobileAds;
import android.graphics.Color;
import java.util.ArrayList;
import jp.eltabex.android.drawing.ColorAlpha;
import jp.eltabex.android.settings.ToolRange;
import jp.eltabex.android.settings.SaveStore;
import jp.eltabex.android.util.BitFlags;
import jp.eltabex.android.board2.DrawGuardView;
import android.view.Gravity;
import jp.eltabex.android.board2.CaptionFrameLayout;
import jp.eltabex.android.settings.PieceRenderer;
import android.graphics.RectF;
import jp.eltabex.android.d.geometry.CircleEffect;
import jp.eltabex.android.d.geometry.GlowParams;
import jp.eltabex.android.d.geometry.ZoomRect;
import android.annotation.SuppressLint;
import android.media.MediaScannerConnection;
import android.opengl.GLSurfaceView;
import android.view.Display;
import android.view.WindowManager;
import jp.eltabex.android.AppBuffers;
import jp.eltabex.android.board2.ImageItem;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

/*
 * Main editing screen. Long-running image work is done by the nested
 * AsyncTasks, which hold the activity only through a weak reference.
 */
public class MainActivity extends Activity implements View.OnTouchListener, AppSettingView.OnSettingChangeListener, PagerPanel.PagerListener, PieceTrayView.Listener, BlurEditorPanel.OnTabSelectedListener, ThumbnailPanel.OnThumbnailClickListener, BlurManagerView.Listener, EditToolBar.ToolListener, ButtonToolBar.ButtonListener, PuzzleSurfaceView.TouchListener, OverlayMenu.ItemListener, CropPanel.Listener, EditorPanel.PanelListener, ButtonPanel.ButtonListener, ColorSwatchBar.SelectListener, ActionPanel.ActionListener, ListPanel.PanelListener, ChoicePair.CellListener, TransformView.TransformListener, PieceBoard.CellClickListener {
    private static float DEFAULT_SCALE = 0.5f;
    /**
     * This is package-private because CommitTask calls scheduleRedraw on it directly from
     * onPostExecute.
     */
    PuzzleSurfaceView renderer;

    private AdView adView = null;

    private InterstitialAd interstitialAd = null;
    /**
     * Requests are personalized until this status changes. A status without a matching case in
     * buildAdRequest stops all ad loading.
     */
    private ConsentStatus consentStatus = ConsentStatus.PERSONALIZED;

    private boolean adsEnabled = true;
    private boolean firstRun = true;
    private int adLoadCount = 0;
    private ConsentForm consentForm = null;
    private boolean busy2 = false;
    /**
     * The activity starts in mode 2.
     */
    private int appMode = 2;
    private int editMode = 2;
    private final Point screenSize = new Point(0, 0);
    private final Point displaySize = new Point();
    private final Point realDisplaySize = new Point();
    private final AppSettings settings = new AppSettings();
    private final ImageSizer imageSizer = new ImageSizer();
    private boolean touchEnabled = true;
    private ImageInfo importInfo = null;
    /**
     * Bit flags: a value of 1 or 2 blocks the commit in startBackgroundWork; renderPreview2 clears
     * 2 when it finishes.
     */
    private int pendingFlags2 = 0;
    private boolean dirty = false;
    private boolean dirty2 = false;
	/** Set when the effect has to be recomputed after the current result is shown */
	private boolean isDirty = false;
    /**
     * Each of these semaphores starts with a single permit, so each admits one holder at a time.
     */
    private final Semaphore permitLock = new Semaphore(1);
    private final Semaphore loadLock = new Semaphore(1);
	/**
	 * A single permit, so at most one holder at a time.
	 */
	private final Semaphore busyLock = new Semaphore(1);
    private final Semaphore dataPermit = new Semaphore(1);
    private int pendingFlags = 0;
    private int lockFlags = 0;
    private final FileHistory commandQueue = new FileHistory();
    private Timer timer = null;
    private final Handler mainHandler = new Handler();
    /**
     * 6 is set by enterCropMode; 7 switches which bars getBottomOffset stacks baseView and
     * dialogView above.
     */
    int mode = 0;
    /**
     * dispatchPendingAction consumes this value, and 0 is not a no-op: it runs
     * initializeBoard(false).
     */
    private int nextState = 0;
    private final Transform appliedTransform = new Transform();
    private final Transform editTransform = new Transform();
    final LayerStack layers = new LayerStack();
    private final LayerStack effectParams = new LayerStack();
    private final LayerStack defaultLayers = new LayerStack();
    private final PieceTable filterParams = new PieceTable();
    private final PieceResult currentPiece = null;
    private final PieceResult previousPiece = null;
    private final jp.eltabex.android.model.shape.BitFlags filterStack = new jp.eltabex.android.model.shape.BitFlags();
    private float blurRadius = 0.0f;
    private final EffectSet boardState = new EffectSet();
    private final EffectSet displayTransform = new EffectSet();
    private final EffectSet defaultEffects = new EffectSet();
    private Uri imageUri = null;
    private Uri outputUri = null;
    private int errorFlags = 0;
    private int pendingMode = 0;
    private LinearLayout toolbarLayout = null;
    FrameLayout container = null;
    private LinearLayout bannerContainer = null;
    ButtonToolBar bottomPanel = null;
    EditToolBar editToolBar = null;
    PieceBoard bottomBar = null;
    private PieceTrayView baseView = null;
    private PagerPanel bannerView = null;
    PieceBoard bottomBar2 = null;
    private ChoicePair menuPanel = null;
    private ListPanel dialogView = null;
    private TransformView transformOverlay = null;
    ActionPanel effectView = null;
    ColorSwatchBar afterSaveMenu = null;
    private EditorPanel sizePanel = null;
    BlurEditorPanel backView = null;
    private PreviewPairLayout previewPair = null;
    private ShapeView dragOverlay = null;
    private View anchorView = null;
    private ButtonPanel sessionPanel = null;
    private ThumbnailPanel backPanel = null;
    private CropPanel cropPanelView = null;
    private boolean isProcessing = false;
    Bitmap previewBitmap = null;
    private ColorScheme colorScheme = new ColorScheme();
    private int bufferOffset = 0;
    private final IntPair currentParams = new IntPair();
    private final IntPair editParams = new IntPair();
    private int historyIndex = 0;
    private boolean hasChanges = false;
    private final LineTracer strokeTracer = new LineTracer();
    private BrushTracker brushTracker = null;
    private PenTracker penTracker = null;
    private LineTracker lineTracker = null;
    private RectTracker rectTracker = null;
    /**
     * 0 and 1 choose whether currentTool follows the normal or the overpaint adjustment tool.
     */
    private int activeMode = 0;
    private int displayStyle = 1;
    private final SliderState penSizeState = new SliderState();
    private float zoomScale = 0.0f;
    private ProgressDialog progressDialog = null;
    private boolean isBusy = false;
    private ImageBuffer shownPreview = null;
    private ImageBuffer pageTwo = null;
    private ImageBuffer outputBitmap = null;
    private ImageBuffer bufferA = null;
    private ImageBuffer bufferB = null;
    private ImageBuffer bufferC = null;
    private ImageBuffer bufferD = null;
    private ImageBuffer baseImage = null;
    private ImageBuffer bufferF = null;
    /**
     * This holds bit flags, not a count. CommitTask clears the bit with value 2 when it finishes.
     */
    int busyCount = 0;
    private ImageBuffer bufferG = null;
    private ImageBuffer maskImage = null;
    private ImageBuffer pageBuffer = null;
    private final ImageBuffer cachedBitmap = new ImageBuffer();
    private final ImageBuffer sourceCopy = new ImageBuffer();
    private final ImageBuffer canvasState = new ImageBuffer();
    private int frameIndex = 0;
    private OverlayMenu hintOverlay = null;
    private AppSettingView settingView = null;
    private int selectedIndex = -1;
    private int lastSlotTwo = -1;
    private int lastSlotThree = -1;
    private BlurManagerView blurManagerView = null;
    /**
     * Set while the brush editor or blur manager is open and cleared after its result is applied,
     * so it is null at other times.
     */
    private BlurSettings brushModel = null;
    /**
     * CommitTask reads this on the main thread to decide whether to redraw after committing.
     */
    boolean busy = false;
    private int currentTool = 0;
    private int lastBackgroundColorItem = -1;
    private int lastNormalColorItem = -1;
    private int lastSelectColorItem = -1;
    private int panelState = 0;
    private int backedUp = 0;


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
                    activity.renderer.forceRedraw();
                    activity.renderer.scheduleRedraw();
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
                    activity.redrawCanvas(true);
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
                    activity.onResizeDone(integer);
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
                    MainActivity.onSessionLoaded(activity, integer);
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
                    MainActivity.onImageSaved(activity, integer);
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
                    MainActivity.onPieceBitmapLoaded(activity, bitmap);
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
                    MainActivity.onBlurBitmapLoaded(activity, bitmap);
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
                    MainActivity.onImageLoaded(activity, integer);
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
                    MainActivity.handleLoadResult(activity, integer);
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
                    // The bit is cleared before this call, so releaseLoadSemaphore already sees
                    // this task's flag as gone.
                    activity.releaseLoadSemaphore();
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
                    MainActivity.refreshRendererForRestore(activity);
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
                    MainActivity.refreshRendererForUndo(activity);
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
                    MainActivity.onRenderTaskDone(activity, integer);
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
                    MainActivity.refreshRendererForStage(activity);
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
                    MainActivity.refreshRendererForClear(activity);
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
                    MainActivity.onPreviewCreated(activity, integer);
                }
            }
        }
    }

    // Waits until no background work is running, then saves state and starts the finishing task.
    private void finishPendingWork() {
		// While work is still running, this re-posts itself after 100 ms and returns, so the main
		// thread is never blocked. The pause loop below runs only if the post is refused, which
		// Handler does when the main looper is quitting.
		while (true) {
			showProgress(false, getString(R.string.msg_finishing));
			if (busyCount == 0) {
				break;
			}
			if (new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public final void run() {
					MainActivity.this.finishPendingWork();
				}
			}, 100L)) {
				return;
			}
			// If the pause fails, the method gives up without saving, so persistState and ModeTask
			// never run.
			if (!ThreadUtils.pause()) {
				showProgress(true, null);
				return;
			}
		}
		// Controls are disabled and state persisted before ModeTask starts, so its background work
		// sees the final saved state.
		setControlsEnabled(false);
		persistState();
		final ModeTask modeTask = new ModeTask(this);
		modeTask.execute(null, null, null);
	}

	private void dispatchPendingAction() {
		// The value is cleared before dispatching, so an action that sets nextState again keeps
		// its new value and each pending action runs once. Values with no case, such as 1, are
		// dropped.
		int i = nextState;
		nextState = 0;
		switch (i) {
			default:
				return;
			case 0:
				initializeBoard(false);
				return;
			case 2:
				showBackToTopDialog();
				return;
			case 3:
				startRender2();
				return;
			case 4:
				initializeBoard(true);
				return;
			case 5:
				requestSavePermission();
				return;
			case 6:
				enterCropMode();
				return;
			case 7:
				beginProcessing();
		}
	}

	private void showBackToTopDialog() {
		final Resources resources = getResources();
		showConfirmDialog(resources.getString(R.string.tool_main_list_back_to_top_alert_title),
				resources.getString(R.string.tool_main_list_back_to_top_alert),
				resources.getString(R.string.tool_main_list_back_to_top), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int i) {
				// State is persisted before the page view is rebuilt; Cancel does nothing and
				// leaves the screen as it is.
				MainActivity.this.persistState();
				MainActivity.this.initGameView();
			}
		}, resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int i) {
			}
		});
	}

	private void dispatchState() {
		// Only modes 3, 4 and 6 trigger anything; every other mode is ignored.
		switch (mode) {
			case 3:
				waitThenDone();
				return;
			case 4:
				waitForProcessing();
				return;
			case 6:
				enterResizeMode();
				return;
			default:
				return;
		}
	}

	// Builds the preview bitmap from the saved images, applying the current transform and optional overlay.
	private Bitmap renderPreview() {
		// The matching setState(1, 1) in the finally block runs on every exit, including the early
		// null returns and thrown errors.
		NativeCopy.setState(1, 0);
		Bitmap bitmap = null;
		try {
			Sprite piece = renderer.getPiece(0);
			Sprite piece2 = renderer.getPiece(1);
			// The blur resources and both pieces' pixel arrays are released first so they can be
			// collected before the full-size images are loaded below.
			RenderScriptBlur.release();
			piece.image.pixels = null;
			piece2.image.pixels = null;
			String saveLabel = ToolTypes.getSaveLabel(0);
			String saveLabel2 = ToolTypes.getSaveLabel(5);
			int flags = appliedTransform.getFlags();
			String saveLabel3 = ToolTypes.getSaveLabel(6);
			if (!hasEditableValue(currentParams.firstValue, layers)) {
				saveLabel3 = null;
			}
			Transform transform = appliedTransform;
			ImageBuffer imageBuffer = BitmapUtils.loadEntry(this, saveLabel);
			// Fallback: if the first entry is missing, the entry for label 5 is used with flags
			// reset to 0, so the appliedTransform flags are not applied to it. If neither loads,
			// the result is null.
			if (!imageBuffer.isValid()) {
				imageBuffer = BitmapUtils.loadEntry(this, saveLabel2);
				if (!imageBuffer.isValid()) {
					return bitmap;
				}
				flags = 0;
			}
			// Offset Y comes before offset X; applyTransform takes the array positionally, so the
			// order must not change.
			float[] rc = {transform.offsetY, transform.offsetX, transform.scale, transform.skewX, transform.skewY, transform.rotation};
			// A positive rotation adds bit 32 to the flags, e.g. flags 3 with rotation 90 becomes
			// 35.
			int i2 = transform.rotation > 0.0d ? flags | 32 : flags;
			NativeCopy.applyTransform(imageBuffer.pixels, imageBuffer.width, imageBuffer.height, i2, rc);
			int i3 = imageBuffer.width;
			int i4 = imageBuffer.height;
			// The overlay is used only when hasEditableValue accepts the current first value. It
			// is scaled bicubically to the base image's exact size and composited into the base
			// pixels.
			if (saveLabel3 != null) {
				RenderScript renderScript = RenderScriptBlur.getRenderScript(this);
				ScriptIntrinsicResize createResizer = RenderScriptBlur.createResizer(renderScript);
				RenderScriptBlur.createRgbaBlur(renderScript);
				Allocation createAllocation = RenderScriptBlur.createAllocation(renderScript, Element.RGBA_8888(renderScript), i3, i4);
				ImageBuffer imageBuffer2 = new ImageBuffer();
				ImageBuffer loadEntry2 = BitmapUtils.loadEntry(this, saveLabel3);
				// An overlay that cannot be loaded fails the whole preview, not just the overlay.
				if (!loadEntry2.isValid()) {
					return bitmap;
				}
				Allocation createAllocation2 = RenderScriptBlur.createAllocation(renderScript, Element.RGBA_8888(renderScript), loadEntry2.width, loadEntry2.height);
				createAllocation2.copyFrom(loadEntry2.pixels);
				loadEntry2.reset();
				createResizer.setInput(createAllocation2);
				createResizer.forEach_bicubic(createAllocation);
				RenderScriptBlur.readAllocation(imageBuffer2, createAllocation, i3, i4, 4);
				ImageOps.composite(imageBuffer.pixels, imageBuffer2.pixels, i3, i4);
			}
			// createBitmap may return null; the method then returns null without throwing.
			bitmap = BitmapUtils.createBitmap(i3, i4, Bitmap.Config.ARGB_8888);
			if (bitmap != null) {
				// One int per pixel, e.g. 2000 x 1500 needs 3,000,000 ints (12 MB) on top of the
				// bitmap itself.
				int[] argb = new int[i3 * i4];
				ImageOps.convertPixels(argb, imageBuffer.pixels, i3, i4);
				// The source buffer is reset before setPixels so its memory is not held alongside
				// both the argb array and the bitmap.
				imageBuffer.reset();
				bitmap.setPixels(argb, 0, i3, 0, 0, i3, i4);
			}
		} finally {
			NativeCopy.setState(1, 1);
		}
		return bitmap;
	}

	/**
	 * Returns 0 on success, -3 on OutOfMemoryError and -1 on any other exception. A 0 does not
	 * guarantee a bitmap, because renderPreview can return null without throwing. previewBitmap is
	 * always overwritten, with null on failure.
	 */
	private Integer processImageSafely() {
		Integer num = 0;
		Bitmap renderPreview = null;

		try {
			renderPreview = renderPreview();
		} catch (OutOfMemoryError e) {
			num = -3;
		} catch (Exception e2) {
			num = -1;
		}
		previewBitmap = renderPreview;
		return num;
	}

	private void refreshPreview() {
		// Controls stay disabled while both slots are reloaded synchronously. The follow-up step
		// runs 200 ms later on the main looper.
		setControlsEnabled(false);
		resetSlots();
		if (new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public final void run() {
				MainActivity.resetAfterPreview(MainActivity.this);
			}
		}, 200L)) {
			return;
		}
		// Reached only when the delayed post is refused, so the panel animation then runs at once
		// instead of the follow-up step.
		animatePanel(true, true, true);
	}

	// Reloads both saved images into the renderer's pieces, keeping each piece's scale.
	private void resetSlots() {
		String saveLabel = ToolTypes.getSaveLabel(5);
		ImageBuffer loadImageWithRetry = loadImageWithRetry(saveLabel);
		Sprite piece = renderer.getPiece(0);
		// The scale is copied onto the freshly loaded buffer before copyShallow, because
		// copyShallow overwrites the piece's image fields with the loaded buffer's.
		loadImageWithRetry.scale = piece.image.scale;
		piece.image.copyShallow(loadImageWithRetry);
		String saveLabel2 = ToolTypes.getSaveLabel(6);
		ImageBuffer loadImageWithRetry2 = loadImageWithRetry(saveLabel2);
		Sprite piece2 = renderer.getPiece(1);
		loadImageWithRetry2.scale = piece2.image.scale;
		piece2.image.copyShallow(loadImageWithRetry2);
		// Both statuses are set before one forced redraw, so the two pieces are repainted
		// together.
		renderer.setPieceStatus(0, 1);
		renderer.setPieceStatus(1, 1);
		renderer.forceRedraw();
	}

  private void drainCommands() {
    // Checking first makes a second call return at once instead of blocking. acquire can still
    // block if another thread takes the permit between the check and the acquire.
    if (this.busyLock.availablePermits() <= 0) {
      return;
    }
    setControlsEnabled(false);
    try {
      this.busyLock.acquire();
      FileHistory history = this.commandQueue;
      int kind = 0;
      // Only the kind of the top undo record is read. With no undo records, or an index outside
      // undoOffsets, kind stays 0 and nothing is captured.
      if (history.undoCount > 0) {
        int index = history.undoCount - 1;
        if (index >= 0 && index < history.undoOffsets.size()) {
          long offset = history.undoOffsets.get(index).longValue();
          kind = FileHistory.readRecordSize(history.undoFile, offset);
        }
      }
      // Kinds 1, 2 and 5 serialise the current state in the matching record format and pass it to
      // decodeBytes. This must run before undo() below, so that the capture holds the state before
      // the record is applied. Kinds 3, 4, 6 and 7 capture only their rectangle, inside the next
      // switch.
      switch (kind) {
        case 1:
          Sprite piece0 = this.renderer.getPiece(0);
          Sprite piece1 = this.renderer.getPiece(1);
          ImageBuffer buffer0 = piece0.image;
          ImageBuffer buffer1 = piece1.image;
          IntPair pair = this.currentParams;
          Transform transform = this.appliedTransform;
          LayerStack layerStack = this.layers;
          EffectSet boardState = this.boardState;
          // Full snapshot: type, params, 1024-byte settings block, both images, then type and total length
          byte[] arr = new byte[1036 + (12 + buffer0.pixels.length + 12 + buffer1.pixels.length) + 8];
          ByteBuffer buffer = ByteBuffer.allocate(1024);
          // ByteBuffer writes big-endian. Offsets: 0 type, 4 and 8 the two params, 12 the settings
          // block, 1036/1040/1044 width, height and data length, 1048 the first pixels. Example
          // with 100 pixel bytes per image: the second header starts at 1148, its pixels at 1160,
          // the trailer at 1260, and the total is 1268.
          ArrayUtils.copyBytes(ByteBuffer.allocate(4).putInt(1).array(), 0, arr, 0, 4);
          ArrayUtils.copyBytes(ByteBuffer.allocate(4).putInt(pair.firstValue).array(), 0, arr, 4, 4);
          ArrayUtils.copyBytes(ByteBuffer.allocate(4).putInt(pair.secondValue).array(), 0, arr, 8, 4);
          SettingsCodec.writeSettings(buffer, 0, transform, layerStack, boardState);
          ArrayUtils.copyBytes(buffer.array(), 0, arr, 12, 1024);
          ArrayUtils.copyBytes(ByteBuffer.allocate(4).putInt(buffer0.width).array(), 0, arr, 1036, 4);
          ArrayUtils.copyBytes(ByteBuffer.allocate(4).putInt(buffer0.height).array(), 0, arr, 1040, 4);
          ArrayUtils.copyBytes(ByteBuffer.allocate(4).putInt(buffer0.getDataLength()).array(), 0, arr, 1044, 4);
          ArrayUtils.copyBytes(buffer0.pixels, 0, arr, 1048, buffer0.pixels.length);
          int off = 1048 + buffer0.pixels.length;
          ArrayUtils.copyBytes(ByteBuffer.allocate(4).putInt(buffer1.width).array(), 0, arr, off, 4);
          off += 4;
          ArrayUtils.copyBytes(ByteBuffer.allocate(4).putInt(buffer1.height).array(), 0, arr, off, 4);
          off += 4;
          ArrayUtils.copyBytes(ByteBuffer.allocate(4).putInt(buffer1.getDataLength()).array(), 0, arr, off, 4);
          off += 4;
          ArrayUtils.copyBytes(buffer1.pixels, 0, arr, off, buffer1.pixels.length);
          int offset = off + buffer1.pixels.length;
          ArrayUtils.copyBytes(ByteBuffer.allocate(4).putInt(1).array(), 0, arr, offset, 4);
          // The stored length is arr.length, so it includes these last 8 bytes.
          ArrayUtils.copyBytes(ByteBuffer.allocate(4).putInt(arr.length).array(), 0, arr, offset + 4, 4);
          pushHistory(arr);
          break;
        case 2:
          byte[] arr2 = BoardCodec.writePixels(this.renderer.getPiece(1).image);
          pushHistory(arr2);
          break;
        case 5:
          byte[] arr3 = BoardCodec.writePixelsAlt(this.renderer.getPiece(1).image);
          pushHistory(arr3);
          break;
      }
      byte[] snapshot = this.commandQueue.undo();
      if (snapshot != null) {
        int size = this.commandQueue.lastRecordSize;
        PuzzleSurfaceView view;
        switch (size) {
          case 1: {
            // Case 1 replaces both images and the settings, so it sets flags 1 and 2. Every other
            // case touches only piece 1 and sets flag 2.
            this.pendingFlags |= 3;
            Sprite piece2 = this.renderer.getPiece(0);
            Sprite piece3 = this.renderer.getPiece(1);
            ImageBuffer buffer2 = piece2.image;
            ImageBuffer buffer3 = piece3.image;
            BoardCodec.readAll(snapshot, this.currentParams, this.appliedTransform, this.layers, this.boardState, buffer2, buffer3);
            // A positive rotation is passed on with mode 2. Zero or a negative rotation falls back
            // to mode 0 with 1.0.
            if (this.appliedTransform.rotation > 0.0F) {
              this.renderer.setPieceLayer(0, 2, this.appliedTransform.rotation);
            } else {
              this.renderer.setPieceLayer(0, 0, 1.0F);
            }
            this.renderer.setPieceStatus(0, 2);
            this.renderer.setPieceStatus(1, 2);
            view = this.renderer;
            view.requestRedraw();
            break;
          }
          case 2: {
            this.pendingFlags |= 2;
            ImageBuffer buffer4 = this.renderer.getPiece(1).image;
            BoardCodec.readPixels(snapshot, buffer4);
            this.renderer.setPieceStatus(1, 2);
            view = this.renderer;
            view.requestRedraw();
            break;
          }
          case 3:
          case 4: {
            Rect rect = new Rect();
            ImageBuffer patch = new ImageBuffer();
            BoardCodec.readRect(snapshot, patch, rect);
            // An empty rectangle leaves the image, the flags and the redraw untouched.
            if (rect.width() > 0 && rect.height() > 0) {
              this.pendingFlags |= 2;
              ImageBuffer buffer4 = this.renderer.getPiece(1).image;
              ImageBuffer scratch = new ImageBuffer();
              // The pixels under the rectangle are captured and encoded with the same kind code
              // before the patch overwrites them. Swapping the order would capture pixels that are
              // already restored. If blendRect returns false, no record is made, but the patch is
              // still applied.
              if (EffectRenderer.blendRect(scratch, buffer4, rect)) {
                byte[] record = BoardCodec.writeRect(size, scratch, rect);
                scratch.reset();
                pushHistory(record);
              }
              EffectRenderer.copyRectChannel(buffer4, patch, rect);
              this.renderer.setPieceStatus(1, 2);
              view = this.renderer;
              view.requestRedraw();
            }
            break;
          }
          case 5: {
            this.pendingFlags |= 2;
            ImageBuffer buffer4 = this.renderer.getPiece(1).image;
            BoardCodec.readPixelsInPlace(snapshot, buffer4);
            this.renderer.setPieceStatus(1, 2);
            view = this.renderer;
            view.requestRedraw();
            break;
          }
          case 6:
          case 7: {
            Rect rr = new Rect();
            ImageBuffer patch = new ImageBuffer();
            BoardCodec.readRectInPlace(snapshot, patch, rr);
            if (rr.width() > 0 && rr.height() > 0) {
              this.pendingFlags |= 2;
              ImageBuffer buffer4 = this.renderer.getPiece(1).image;
              ImageBuffer scratch = new ImageBuffer();
              if (EffectRenderer.copyRectRgba(scratch, buffer4, rr)) {
                byte[] record = BoardCodec.writeRectAlt(size, scratch, rr);
                scratch.reset();
                pushHistory(record);
              }
              EffectRenderer.copyRectInverted(buffer4, patch, rr);
              this.renderer.setPieceStatus(1, 2);
              view = this.renderer;
              view.requestRedraw();
            }
            break;
          }
        }
      }
      updateTimerState();
      // maybeFinishDrawing runs only once the undo history is empty.
      if (this.commandQueue.undoCount <= 0) {
        maybeFinishDrawing();
      }
    } catch (InterruptedException interruptedException) {
    } finally {
      releaseBusyLock();
    }
    // Controls are re-enabled after the finally block. The early return above never disabled them.
    setControlsEnabled(true);
  }

  static void refreshRendererForUndo(MainActivity activity) {
    activity.renderer.forceRedraw();
  }

  /**
   * Redo counterpart of drainCommands. It captures nothing before applying the record.
   */
  private void drainPreviews() {
    if (this.dataPermit.availablePermits() <= 0) {
      return;
    }
    setControlsEnabled(false);
    try {
      this.dataPermit.acquire();
      byte[] snapshot = this.commandQueue.redo();
      if (snapshot != null) {
        switch (this.commandQueue.lastRecordSize) {
          case 1: {
            this.pendingFlags |= 3;
            Sprite piece0 = this.renderer.getPiece(0);
            Sprite piece1 = this.renderer.getPiece(1);
            ImageBuffer buffer0 = piece0.image;
            ImageBuffer buffer1 = piece1.image;
            BoardCodec.readAll(snapshot, this.currentParams, this.appliedTransform, this.layers, this.boardState, buffer0, buffer1);
            if (this.appliedTransform.rotation > 0.0F) {
              this.renderer.setPieceLayer(0, 2, this.appliedTransform.rotation);
            } else {
              this.renderer.setPieceLayer(0, 0, 1.0F);
            }
            this.renderer.setPieceStatus(0, 2);
            this.renderer.setPieceStatus(1, 2);
            PuzzleSurfaceView view = this.renderer;
            view.requestRedraw();
            break;
          }
          case 2:
            this.pendingFlags |= 2;
            ImageBuffer buffer1 = this.renderer.getPiece(1).image;
            BoardCodec.readPixels(snapshot, buffer1);
            this.renderer.setPieceStatus(1, 2);
            PuzzleSurfaceView view2 = this.renderer;
            view2.requestRedraw();
            break;
          case 3:
          // Unlike undo, rectangle records are applied here without an emptiness check and without
          // keeping the overwritten pixels.
          case 4: {
            this.pendingFlags |= 2;
            ImageBuffer patch = new ImageBuffer();
            Rect rect = new Rect();
            BoardCodec.readRect(snapshot, patch, rect);
            ImageBuffer buffer2 = this.renderer.getPiece(1).image;
            EffectRenderer.copyRectChannel(buffer2, patch, rect);
            this.renderer.setPieceStatus(1, 2);
            PuzzleSurfaceView view3 = this.renderer;
            view3.requestRedraw();
            break;
          }
          case 5:
            this.pendingFlags |= 2;
            ImageBuffer buffer3 = this.renderer.getPiece(1).image;
            BoardCodec.readPixelsInPlace(snapshot, buffer3);
            this.renderer.setPieceStatus(1, 2);
            PuzzleSurfaceView view4 = this.renderer;
            view4.requestRedraw();
            break;
          case 6:
          case 7: {
            this.pendingFlags |= 2;
            ImageBuffer patch = new ImageBuffer();
            Rect rect = new Rect();
            BoardCodec.readRectInPlace(snapshot, patch, rect);
            ImageBuffer buffer2 = this.renderer.getPiece(1).image;
            EffectRenderer.copyRectInverted(buffer2, patch, rect);
            this.renderer.setPieceStatus(1, 2);
            PuzzleSurfaceView view5 = this.renderer;
            view5.requestRedraw();
            break;
          }
        }
      }
      updateTimerState();
      // finishDrawingIfReady runs only once the redo history is empty.
      if (this.commandQueue.redoCount <= 0) {
        finishDrawingIfReady();
      }
    } catch (InterruptedException interruptedException) {
    } finally {
      releaseDataPermit();
    }
    setControlsEnabled(true);
  }

  private void applyPreview() {
    // The overlay scale is piece 0's scale times scaleMedium. For example, 2.0 × 0.5 gives 1.0.
    ToolValues.drawToolOverlay(this.transformOverlay, ToolTypes.getGradientId(this.editParams.secondValue), this.displayTransform, this.renderer.getPieceScale(0) * this.imageSizer.scaleMedium, this.renderer.getPieceOffset());
  }

  private void startRender() {
    // While another task holds the permit, retry from the main thread after a short delay
    while (this.permitLock.availablePermits() == 0) {
      // Bit 0x1 means a retry is already posted. Returning here keeps retries from stacking up.
      if ((this.pendingFlags2 & 0x1) != 0) {
        return;
      }
      // postDelayed returns false when the main looper is exiting. The bit is then cleared, and
      // ThreadUtils.pause() decides whether to loop and check the permit again.
      if (new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
        @Override
        public final void run() {
          MainActivity.this.pendingFlags2 &= ~1;
          MainActivity.this.startRender();
        }
      }, 100L)) {
        this.pendingFlags2 |= 1;
        return;
      }
      this.pendingFlags2 &= ~1;
      if (!ThreadUtils.pause()) {
        return;
      }
    }
    try {
      // The permit taken here is released, and bit 2 cleared, in the finally block of the compute
      // method that the task runs. Each start must therefore lead to exactly one compute run.
      this.permitLock.acquire();
      this.pendingFlags2 |= 2;
      // execute runs on AsyncTask's serial executor. The other start methods use
      // THREAD_POOL_EXECUTOR.
      new ClearTask(this).execute(new Void[]{null, null, null});
    } catch (InterruptedException interruptedException) {
      // If interrupted, the permit and the in-flight bit are given back here, because no task will
      // do it.
      releasePermitLock();
      this.pendingFlags2 &= ~2;
    }
  }

  static void refreshRendererForClear(MainActivity activity) {
    activity.renderer.forceRedraw();
  }

  /**
   * Any exception yields -1. The permit and bit 2 are released on every path.
   */
  private Integer computeTarget() {
    Integer result = 0;
    Context appContext = getApplicationContext();
    try {
      EffectSet gestureTransform = new EffectSet();
      this.displayTransform.copyTo(gestureTransform);
      // Glow strength is forced to 1.0 whatever the copied transform held.
      gestureTransform.glow.alpha = 1.0f;
      // When dirty, the layer is drawn into baseImage and bufferF at the grid scale. Otherwise it
      // is drawn into bufferB and bufferC at the minimum scale, and baseImage is then resized from
      // bufferB. That resize must follow the draw, or baseImage would show the old bufferB.
      if (this.dirty) {
        float minGridScale = this.imageSizer.scaleMinGrid;
        applyDrawingLayer(ToolTypes.getGradientId(this.editParams.secondValue), gestureTransform, this.baseImage, this.bufferF, minGridScale);
      } else {
        float minScale = this.imageSizer.scaleMin;
        applyDrawingLayer(ToolTypes.getGradientId(this.editParams.secondValue), gestureTransform, this.bufferB, this.bufferC, minScale);
        RenderScriptBlur.resizeBuffer(appContext, this.baseImage, this.bufferB);
      }
    } catch (Exception e) {
      result = -1;
    } finally {
      releasePermitLock();
      this.pendingFlags2 &= ~2;
    }
    return result;
  }

  private void startUpdate() {
    // Same retry and permit rules as startRender.
    while (this.permitLock.availablePermits() == 0) {
      if ((this.pendingFlags2 & 0x1) != 0) {
        return;
      }
      if (new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
        @Override
        public final void run() {
          MainActivity.this.pendingFlags2 &= ~1;
          MainActivity.this.startUpdate();
        }
      }, 100L)) {
        this.pendingFlags2 |= 1;
        return;
      }
      this.pendingFlags2 &= ~1;
      if (!ThreadUtils.pause()) {
        return;
      }
    }
    try {
      this.permitLock.acquire();
      this.pendingFlags2 |= 2;
      new CountTask(this).execute(new Void[]{null, null, null});
    } catch (InterruptedException interruptedException) {
      releasePermitLock();
      this.pendingFlags2 &= ~2;
    }
  }

  /**
   * Same body and release rules as computeTarget.
   */
  private Integer computeTargetAlt() {
    Integer result = 0;
    Context appContext = getApplicationContext();
    try {
      EffectSet gestureTransform = new EffectSet();
      this.displayTransform.copyTo(gestureTransform);
      gestureTransform.glow.alpha = 1.0f;
      if (this.dirty) {
        float minGridScale = this.imageSizer.scaleMinGrid;
        applyDrawingLayer(ToolTypes.getGradientId(this.editParams.secondValue), gestureTransform, this.baseImage, this.bufferF, minGridScale);
      } else {
        float minScale = this.imageSizer.scaleMin;
        applyDrawingLayer(ToolTypes.getGradientId(this.editParams.secondValue), gestureTransform, this.bufferB, this.bufferC, minScale);
        RenderScriptBlur.resizeBuffer(appContext, this.baseImage, this.bufferB);
      }
    } catch (Exception e) {
      result = -1;
    } finally {
      releasePermitLock();
      this.pendingFlags2 &= ~2;
    }
    return result;
  }

  private void startApply() {
    // Same retry and permit rules as startRender.
    while (this.permitLock.availablePermits() == 0) {
      if ((this.pendingFlags2 & 0x1) != 0) {
        return;
      }
      if (new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
        @Override
        public final void run() {
          MainActivity.this.pendingFlags2 &= ~1;
          MainActivity.this.startApply();
        }
      }, 100L)) {
        this.pendingFlags2 |= 1;
        return;
      }
      this.pendingFlags2 &= ~1;
      if (!ThreadUtils.pause()) {
        return;
      }
    }
    try {
      this.permitLock.acquire();
      this.pendingFlags2 |= 2;
      new CheckTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null, null, null});
    } catch (InterruptedException interruptedException) {
      releasePermitLock();
      this.pendingFlags2 &= ~2;
    }
  }

  /**
   * Only activeMode 0 does work. Other modes return 0 with nothing drawn. A null bufferA gives -1.
   */
  private Integer computeStage() {
    Integer result = 0;
    try {
      if (this.activeMode == 0) {
        if (this.bufferA != null) {
          if (dirty) {
            // Dirty state uses 0.5 for both factors, clean state 0.75. The result keeps bufferA's
            // scale.
            ImageBuffer processed = applyEffectToCurrent(this.currentParams.firstValue, this.bufferA, this.layers, resolveSlot(this.currentParams.firstValue, mode), this.imageSizer.scaleMin, 0.5f, 0.5f);
            processed.scale = bufferA.scale;
          } else {
            ImageBuffer processed = applyEffectToCurrent(this.currentParams.firstValue, this.bufferA, this.layers, resolveSlot(this.currentParams.firstValue, mode), this.imageSizer.scaleMin, 0.75f, 0.75f);
            processed.scale = bufferA.scale;
          }
        } else {
          result = -1;
        }
      }
    } catch (Exception e) {
      result = -1;
    } finally {
      releasePermitLock();
      this.pendingFlags2 &= ~2;
    }
    return result;
  }

  static void refreshRendererForStage(MainActivity activity) {
    activity.renderer.forceRedraw();
  }

  private void startReset() {
    // Same retry and permit rules as startRender.
    while (this.permitLock.availablePermits() == 0) {
      if ((this.pendingFlags2 & 0x1) != 0) {
        return;
      }
      if (new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
        @Override
        public final void run() {
          MainActivity.this.pendingFlags2 &= ~1;
          MainActivity.this.startReset();
        }
      }, 100L)) {
        this.pendingFlags2 |= 1;
        return;
      }
      this.pendingFlags2 &= ~1;
      if (!ThreadUtils.pause()) {
        return;
      }
    }
    try {
      this.permitLock.acquire();
      this.pendingFlags2 |= 2;
      new ResetTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null, null, null});
    } catch (InterruptedException interruptedException) {
      releasePermitLock();
      this.pendingFlags2 &= ~2;
    }
  }

  /**
   * bufferB is replaced by the effect result. In the clean path, baseImage is then resized from
   * that new buffer.
   */
  private Integer computeCurrent() {
    Integer result = 0;
    Context appContext = getApplicationContext();
    try {
      IntPair pair = this.editParams;
      if (this.dirty) {
        ImageBuffer processed = applyEffectWithBase(pair.firstValue, this.bufferA, this.bufferB, this.effectParams, resolveSlot(pair.firstValue, mode), this.imageSizer.scaleMin, 0.5f, 0.5f);
        processed.scale = bufferA.scale;
        this.bufferB = processed;
      } else {
        ImageBuffer processed = applyEffectWithBase(pair.firstValue, this.bufferA, this.bufferB, this.effectParams, resolveSlot(pair.firstValue, mode), this.imageSizer.scaleMin, 0.75f, 0.75f);
        processed.scale = bufferA.scale;
        this.bufferB = processed;
        RenderScriptBlur.resizeBuffer(appContext, this.baseImage, processed);
      }
    } catch (Exception e) {
      result = -1;
    } finally {
      releasePermitLock();
      this.pendingFlags2 &= ~2;
    }
    return result;
  }

  private void startFinal() {
    // Same retry and permit rules as startRender.
    while (this.permitLock.availablePermits() == 0) {
      if ((this.pendingFlags2 & 0x1) != 0) {
        return;
      }
      if (new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
        @Override
        public final void run() {
          MainActivity.this.pendingFlags2 &= ~1;
          MainActivity.this.startFinal();
        }
      }, 100L)) {
        this.pendingFlags2 |= 1;
        return;
      }
      this.pendingFlags2 &= ~1;
      if (!ThreadUtils.pause()) {
        return;
      }
    }
    try {
      this.permitLock.acquire();
      this.pendingFlags2 |= 2;
      new RestoreTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null, null, null});
    } catch (InterruptedException interruptedException) {
      releasePermitLock();
      this.pendingFlags2 &= ~2;
    }
  }

  static void refreshRendererForRestore(MainActivity activity) {
    activity.renderer.forceRedraw();
  }

    // Background render; returns 0 on success, -1 on error
    private Integer renderPreview2() {
        // Returns 0 on success and -1 if any step throws.
        Integer res = 0;
        Context context = getApplicationContext();

        try {
            // The dirty path renders at 0.5 and keeps the result as the preview. The clean path
            // renders at 0.75 and resizes it into baseImage.
            if (dirty) {
                bufferB = applyEffectWithBase(editParams.firstValue, bufferA, bufferB,
                        effectParams, resolveSlot(editParams.firstValue, mode),
                        imageSizer.scaleMin, 0.5f, 0.5f);
                // The scale of the source buffer is copied onto the rendered buffer.
                bufferB.scale = bufferA.scale;
            } else {
                // Preview render at reduced size
                ImageBuffer rendered = applyEffectWithBase(editParams.firstValue, bufferA, bufferB,
                        effectParams, resolveSlot(editParams.firstValue, mode),
                        imageSizer.scaleMin, 0.75f, 0.75f);
                rendered.scale = bufferA.scale;
                bufferB = rendered;
                RenderScriptBlur.resizeBuffer(context, baseImage, bufferB);
            }
        } catch (Exception error) {
            res = -1;
        } finally {
            // Runs on success and on error, so the read permit and render bit 2 are always freed.
            // Otherwise the commit check in startBackgroundWork would stay blocked.
            releasePermitLock();
            pendingFlags2 &= ~2;
        }

        return res;
    }

    /**
     * The field is cleared as a side effect; the return value is always null.
     */
    static EditorPanel clearCropView(MainActivity activity) {
        activity.sizePanel = null;
        return null;
    }

    private void startBackgroundWork() {
        // Commit when both locks are free and no render is running; otherwise prefetch once
        if (!(permitLock.availablePermits() != 0
                && loadLock.availablePermits() != 0
                && (pendingFlags2 & 3) == 0)) {
            // Any blocking condition only starts a prefetch. Bit 1 of busyCount is set before the
            // task starts, so repeated calls while it is pending never start a second
            // PrefetchTask.
            int currentLockFlags = busyCount;
            if ((currentLockFlags & 1) == 0) {
                busyCount = currentLockFlags | 1;
                new PrefetchTask(this)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null, null, null});
            }
            return;
        }

        // Reached only when both locks have a free permit and bits 1 and 2 of pendingFlags2 are
        // clear. The permit is taken on the calling thread, before the commit task starts.
        try {
            loadLock.acquire();
            busyCount |= 2;
            new CommitTask(this)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null, null, null});
        } catch (InterruptedException error) {
            // The interrupted path undoes the bit 2 set above and releases the load lock, so a
            // later call can try again.
            busyCount &= ~2;
            releaseLoadSemaphore();
        }
    }

    // Enter crop mode
    private void enterCropMode() {
        setControlsEnabled(false);
        // Resize mode below leaves mode unchanged; only crop mode sets it.
        mode = 6;
        setOverlayView(renderer);
        // Button 3 takes the accent color here and the foreground color in resize mode.
        bottomPanel.setButtonValue(3, colorScheme.accentColor, colorScheme.backgroundColor);
        toggleSizeTool(false);
    }

    // Enter resize mode
    private void enterResizeMode() {
        setControlsEnabled(false);
        bottomPanel.setButtonValue(3, colorScheme.textColor, colorScheme.backgroundColor);
        toggleSizeTool(true);
    }

    static View clearFloatingView(MainActivity activity) {
        activity.anchorView = null;
        return null;
    }

    // Check and consume pending output URI
    private boolean consumePendingUri() {
        if (outputUri != null) {
            startTrimming(outputUri);
            // Cleared after the call, so a later check cannot start trimming the same URI twice.
            outputUri = null;
            return true;
        }
        return false;
    }

    // Reset screen and activity state
    private void resetSession() {
        // Any exception is swallowed, so a failure midway leaves the later fields unchanged.
        try {
            bufferOffset = 0;
            hasChanges = false;
            switchTool(0);
            appMode = 2;
            editToolBar.setUndoEnabled(false);
            editToolBar.setRedoEnabled(false);
        } catch (Exception error) {
        }
    }

    // Compute the fit-scale for an image within the given bounds,
    // maintaining aspect ratio.
    private static float computeFitScale(int width, int height,
            int maxWidth, int maxHeight) {
        // Example: 2000x1000 into 1000x400 gives 1000/2000 = 0.5 first, but 1000*0.5 = 500 exceeds
        // 400, so the scale becomes 0.5*(400/500) = 0.4 and the result is 800x400. Float division
        // never throws; a 0x0 image gives Infinity, or NaN when maxHeight is also 0.
        float scaleFactor = 0f;

        // Square images take the else branch, which fits by height first.
        if (width > height) {
            scaleFactor = (float) maxWidth / (float) width;

            if (((float) height * scaleFactor) > (float) maxHeight) {
                scaleFactor *= ((float) maxHeight / ((float) height * scaleFactor));
            }
        } else {
            scaleFactor = (float) maxHeight / (float) height;

            if (((float) width * scaleFactor) > (float) maxWidth) {
                scaleFactor *= ((float) maxWidth / ((float) width * scaleFactor));
            }
        }

        return scaleFactor;
    }

    // Vertical offset of the given panel from the top of the screen
    private int getBottomOffset(View target) {
        // Any target that matches no branch gets the banner position when bannerView exists, and 0
        // otherwise. Example: screen 1920, editToolBar 300, baseView 400 gives 1920-300-400 = 1220.
        int offset = 0;

        if (bottomPanel == target) {
            offset = (int) ((float) AppConfig.gridUnit() * 0.5f);
        } else if (bottomBar == target) {
            offset = ViewUtils.getEffectiveHeight(bottomPanel);
        } else if (editToolBar == target) {
            offset = screenSize.y - ViewUtils.getEffectiveHeight(editToolBar);
        } else if (sizePanel == target) {
            offset = screenSize.y - ViewUtils.getEffectiveHeight(sizePanel);
        } else if (previewPair == target) {
            offset = (int) ((float) (screenSize.y - ViewUtils.getEffectiveHeight(previewPair)) * 0.5f);
        } else if (baseView == target) {
            // In mode 7 baseView sits above bottomBar2 instead of editToolBar.
            if (mode != 7) {
                offset = screenSize.y - ViewUtils.getEffectiveHeight(editToolBar) - ViewUtils.getEffectiveHeight(baseView);
            } else {
                offset = screenSize.y - ViewUtils.getEffectiveHeight(bottomBar2) - ViewUtils.getEffectiveHeight(baseView);
            }
        } else if (dialogView == target) {
            if (mode != 7) {
                offset = screenSize.y - ViewUtils.getEffectiveHeight(editToolBar) - ViewUtils.getEffectiveHeight(dialogView);
            } else {
                offset = screenSize.y - ViewUtils.getEffectiveHeight(dialogView);
            }
        } else if (backPanel == target) {
            offset = screenSize.y - ViewUtils.getEffectiveHeight(backPanel);
        } else if (menuPanel == target) {
            offset = (int) ((float) AppConfig.gridUnit() * 0.5f);
        } else if (bottomBar2 == target) {
            offset = screenSize.y - ViewUtils.getEffectiveHeight(bottomBar2);
        } else if (bannerView != null) {
            // This branch also catches targets that match nothing above.
            offset = screenSize.y - ViewUtils.getEffectiveHeight(bottomBar2) - ViewUtils.getEffectiveHeight(bannerView);
        }

        return offset;
    }

    // Saves the snapshot images and returns an output bitmap from them
    private Bitmap createOutputBitmap(SnapshotPair pageSet)
    {
        // Any exception is swallowed and null is returned. Bit 1 of lockFlags is always cleared on
        // the way out, even when pageSet is null.
        Bitmap image = null;
        Context context = null;

        try {
            context = getApplicationContext();

            if (pageSet != null) {
                // Save and release previous image
                if (pageSet.second != null) {
                    BitmapUtils.saveEntry(context, ToolTypes.getSaveLabel(0), pageSet.second);
                    // The secondary image is saved under label 0 first, then dropped from pageSet
                    // so it is not kept.
                    pageSet.second = null;
                }
                // Cleared only when pageSet is non-null and the first save did not throw.
                lockFlags &= ~2;
                // Save the full image
                BitmapUtils.saveEntry(context, ToolTypes.getSaveLabel(1), pageSet.first);
                ImageBuffer fullImage = pageSet.first;
                // Create current piece size image
                ImageBuffer pieceSize = new ImageBuffer();
                // Create grid size image
                ImageBuffer gridSize = new ImageBuffer();

                pieceSize.width = imageSizer.fitSizeGrid.x;
                pieceSize.height = imageSizer.fitSizeGrid.y;

                gridSize.width = imageSizer.gridSize.x;
                gridSize.height = imageSizer.gridSize.y;

                // Both targets are sized from imageSizer before a single resize pass fills them.
                // The preview is then built from gridSize, not the full image.
                RenderScriptBlur.resizeAll(context, fullImage, new ImageBuffer[]{pieceSize, gridSize});

                // Save image for puzzle piece and grid
                BitmapUtils.saveEntry(context, ToolTypes.getSaveLabel(3), pieceSize);
                BitmapUtils.saveEntry(context, ToolTypes.getSaveLabel(4), gridSize);

                // Get final image in preview size
                image = EffectRenderer.resizeToBitmap(context, gridSize, AppConfig.getPreviewWidth(), AppConfig.getPreviewHeight());
            }
        }
        // Catch all errors
        catch (Exception error) { }

        lockFlags &= ~1;

        return image;
    }

    // Apply effect to current screen
    private ImageBuffer applyEffectToCurrent(int imageState, ImageBuffer bufferA, LayerStack params, PieceResult pieceSet,
            float previewB, float previewC, float offsetY) {
        // Pass-through returns the input object itself and leaves the renderer untouched.
        if (!hasEditableValue(imageState, params)) {
            // Set blur mask border values
            updateAutoBlur(true, imageState, params);
            return bufferA;
        }

        // Use screen puzzle piece in first blur
        ImageBuffer bufferB     = renderer.getPiece(1).image;
        ImageBuffer result      = applyEffectToBuffer(imageState, bufferA, bufferB, params, pieceSet, previewB, 1.0f, previewC, offsetY);
        // Create buffer for partial update
        ImageBuffer partialBuf  = null;

        result.scale = bufferA.scale;

        // Check need for partial update
        if (bufferB != null) {
            // Create buffer for partial update
            partialBuf = new ImageBuffer();
            // The result is resized to the screen piece's size and blended with its pixels, so
            // from here on it has the piece's dimensions, not bufferA's.
            partialBuf.allocate(bufferB.width, bufferB.height, 4);
            // Resize to partial update image
            RenderScriptBlur.resizeBuffer(this, partialBuf, result);
            // Blend with screen pixels
            ImageOps.blendPixels(partialBuf.pixels, bufferB.pixels, partialBuf.width, partialBuf.height);

            result = partialBuf;
        }

        // Set blur mask border values
        updateAutoBlur(false, imageState, params);

        // Get screen buffer
        bufferB = renderer.getPiece(1).image;

        // Check screen buffer initialized and same image source
        if (bufferB.getDataLength() != result.pixels.length) {
            // A length mismatch means the piece has no buffer yet or has another size. The buffer
            // is uploaded as a new texture with status 1; a match copies in place with status 2.
            renderer.setPieceTextureScaled(1, result, result.scale);
            renderer.setPieceStatus(1, 1);
        }
        // Copy for screen update
        else {
            bufferB.copyDataFrom(result);
            renderer.setPieceStatus(1, 2);
        }

        return result;
    }

    // Apply effect on a base image, blending with the secondary image when nothing is editable
    private ImageBuffer applyEffectWithBase(int routeId, ImageBuffer baseImage, ImageBuffer secondary, LayerStack params, PieceResult pieceSet,
            float previewB, float previewC, float offsetY) {
        // When secondary is null and nothing is editable, the caller gets baseImage itself back.
        ImageBuffer finalOutput = baseImage;
        if (!hasEditableValue(routeId, params)) {
            updateAutoBlur(true, routeId, params);
            // Pass through: copy baseImage to output to avoid mutating input
            if (secondary != null) {
                // The blend writes into the copy, so baseImage is never changed on this path. It
                // is skipped when the pixel counts differ.
                finalOutput = new ImageBuffer();
                finalOutput.copyFrom(baseImage);
                if (finalOutput.pixels.length == secondary.pixels.length) {
                    ImageOps.blendPixels(finalOutput.pixels, secondary.pixels, finalOutput.width, finalOutput.height);
                }
            }
            return finalOutput;
        }

        ImageBuffer output      = applyEffectToBuffer(routeId, baseImage, secondary, params, pieceSet, previewB, 1.0f, previewC, offsetY);

        output.scale = baseImage.scale;

        updateAutoBlur(false, routeId, params);

        ImageBuffer pieceBuf = renderer.getPiece(1).image;

        // Same upload rule as applyEffectToCurrent: a different length means a new texture (status
        // 1), equal means an in-place copy (status 2).
        if (pieceBuf.getDataLength() != output.pixels.length) {
            renderer.setPieceTextureScaled(1, output, output.scale);
            renderer.setPieceStatus(1, 1);
        } else {
            pieceBuf.copyDataFrom(output);
            renderer.setPieceStatus(1, 2);
        }

        return output;
    }

    // Render the effect into a new buffer of the base image's size
    private ImageBuffer applyEffectToBuffer(int routeId, ImageBuffer baseImage, ImageBuffer secondary, LayerStack params, PieceResult pieceSet,
            float previewB, float scale, float previewC, float offsetY) {
        Context context = getApplicationContext();

        // Create image buffer for blur process
        ImageBuffer imageMask = new ImageBuffer();
        // The buffer is always new, 4 bytes per pixel and the size of baseImage. Callers set its
        // scale themselves.
        imageMask.allocate(baseImage.width, baseImage.height, 4);

        // Render scaled blur result to a local buffer
        EffectRenderer.applyEffect(context, routeId, imageMask, baseImage, secondary,
                params, pieceSet, previewB, scale, previewC, offsetY,
                imageSizer.fitSizeSmall.x, imageSizer.fitSizeSmall.y,
                activeMode);

        return imageMask;
    }

    // Draw the new pixels into geometry buffer
    private void applyDrawingLayer(int routeId, EffectSet stateData, ImageBuffer primary,
            ImageBuffer secondary, float maskWidth) {
        // Drawing goes into a copy, and primary is overwritten only after drawEffect returns, so
        // an exception leaves primary as it was.
        Context context     = this;
        ImageBuffer output  = null;

        // Create new image for pixel buffer
        output = new ImageBuffer();
        // Copy pixels from current pixels
        output.copyFrom(primary);

        // Draw paint buffer to pixel image
        EffectDrawer.drawEffect(context, routeId, stateData, output, secondary, maskWidth);

        // Copy back into the primary image
        primary.copyFrom(output);

        // Get puzzle piece buffer
        ImageBuffer screenImage = renderer.getPiece(1).image;

        // Check screen buffer initialized and same image source
        if (screenImage.getDataLength() != output.pixels.length) {
            renderer.setPieceTextureScaled(1, output, output.scale);
            renderer.setPieceStatus(1, 1);
        }
        // Copy for image processing
        else {
            screenImage.copyDataFrom(output);
            renderer.setPieceStatus(1, 2);
        }
    }

    // Handle dialog result; the active mode selects the render or update path
    private void handleDialogResult(int which, boolean dirty) {
        // Modes other than 0 and 1 ignore the dialog result.
        switch (activeMode) {
        case 0:
        {
            // Cancel button
            if (which != DialogInterface.BUTTON_NEGATIVE) {
                // The button constants are negative, so 0 is a list item index. Index 0 only
                // applies softness and redraws; it leaves the dirty flag alone and starts no
                // render.
                if (which == DialogInterface.BUTTON_POSITIVE || which == 0) {
                    // Set mask value for next render execution
                    float softness = displayTransform.getParam(ToolTypes.getGradientId(editParams.secondValue));
                    // Set secondary layer softness value
                    renderer.setSecondaryLayer(softness);
                    if (which == 0) {
                        renderer.setPieceStatus(1, 2);
                        renderer.scheduleRedraw();
                        break;
                    }
                }
                // Set update data flag
                this.dirty = dirty;
                startRender();
            }
            break;
        }

        case 1:
        {
            // Cancel button
            if (which != DialogInterface.BUTTON_NEGATIVE) {
                if (which == DialogInterface.BUTTON_POSITIVE || which == 0) {
                    // Set mask value for next render execution
                    float softness = displayTransform.getParam(ToolTypes.getGradientId(editParams.secondValue));
                    // Set secondary layer softness value
                    renderer.setSecondaryLayer(softness);
                    if (which == 0) {
                        renderer.setPieceStatus(1, 2);
                        renderer.scheduleRedraw();
                        break;
                    }
                }
                // Set update data flag
                this.dirty = dirty;
                startUpdate();
            }
            break;
        }
        }
    }

    // Open image trimming tool and start loading
    private void startTrimming(Uri loadUri)
    {
        // Show progress UI if not shown yet
        if (progressDialog == null)
            showProgress(false, getString(jp.eltabex.android.bokashimaru.R.string.msg_load_image_2));

        try {
            // The loader is released before a new one is set up.
            releaseCropPanel();

            // Create element for crop
            ImageInfo controlInfo = new ImageInfo();

            // Set URI for load
            controlInfo.sourceUri = loadUri;
            // Kept so the load result can be matched to this request.
            importInfo = controlInfo;

            CropPanel panel = new CropPanel(this);
            panel.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // Set listeners, dimensions, and theme
            panel.listener = this;
            // Children are laid out from the container's current size, so the container must
            // already be measured.
            panel.layoutChildren(container.getWidth(), container.getHeight());
            panel.setTheme(colorScheme);

            panel.setTitle(getString(jp.eltabex.android.bokashimaru.R.string.title_trimming_view));
            panel.setRightLabel(getString(jp.eltabex.android.bokashimaru.R.string.done));
            panel.setLeftLabel(getString(jp.eltabex.android.bokashimaru.R.string.back));

            panel.setCardLabels(ToolTypes.getImageLayoutNames(this));

            // Set preview ratio
            panel.setRatio(realDisplaySize);

            // Assign trimming view
            cropPanelView = panel;
            // Add to parent view
            ViewUtils.addViewSafely((ViewGroup) (FrameLayout) findViewById(jp.eltabex.android.bokashimaru.R.id.mainBackView), (View) cropPanelView);

            // Start loading
            new LoadUriTask(this).execute(new Uri[]{loadUri, null, null});
        }
        catch (Exception error) {
            // Clears bit 4 of errorFlags and restores the UI that loading would have replaced.
            errorFlags &= ~8;
            // Show UI
            updateFadeOverlay(4);
            // Hide progress UI
            showProgress(true, null);
            // Restore state variable and buttons
            onImagePickFinished(true);
            // Controls come back only if no back view is open, and only as far as the renderer's
            // piece is ready.
            if (backView == null) {
                setControlsEnabled(renderer.hasLoadedImage());
            }
        }
    }

    // Show an error message to the user
    private void showErrorMessage(String errorId) {
        // Stop drag mode
        renderer.dragging = false;

        // Remove overlay panels
        ViewUtils.removeFromParent(dragOverlay);

        String message = getString(jp.eltabex.android.bokashimaru.R.string.error);

        // Show message to user
        showAlertDialog(message, errorId);
    }

    // Show alert dialog box with a message
    private void showAlertDialog(String message, String error) {
        final AlertDialog alert = new AlertDialog.Builder(this, jp.eltabex.android.bokashimaru.R.style.XPAAlertDialogStyle)
                .setTitle(message)
                .setMessage(error)
                .setPositiveButton(getString(jp.eltabex.android.bokashimaru.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            // The empty listener means the OK button only dismisses the dialog.
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                // Do nothing
                            }
                        }).show();

        // Disable click sounds
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setSoundEffectsEnabled(false);
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setSoundEffectsEnabled(false);
    }

    // Show confirm dialog box with two buttons
    private void showConfirmDialog(String message, String error, String strOk, DialogInterface.OnClickListener allowOk, String strCancel, DialogInterface.OnClickListener allowCancel) {
        final AlertDialog confirmDialog = new AlertDialog.Builder(this, jp.eltabex.android.bokashimaru.R.style.XPAAlertDialogStyle)
                .setTitle(message)
                .setMessage(error)
                .setNegativeButton(strCancel, allowCancel)
                .setPositiveButton(strOk, allowOk)
                .show();

        // A touch outside does not dismiss the dialog; it has to be closed with its buttons or the
        // back key.
        confirmDialog.setCanceledOnTouchOutside(false);

        // Disable click sounds
        confirmDialog.getButton(DialogInterface.BUTTON_POSITIVE).setSoundEffectsEnabled(false);
        confirmDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setSoundEffectsEnabled(false);
    }

    // Save the editor settings to the settings slot
    private void saveSettings(BlurSettings blurSettings) {
        // With no settings passed in, the stored slot 8 is loaded first, so fields not set here
        // keep their saved values.
        BlurSettings blurValue = blurSettings;

        // Create settings entity
        if (blurValue == null) {
            blurValue = new BlurSettings();
            // Load from setting slot
            blurValue.loadSettings(this, ToolTypes.getSettingLabel(8));
        }

        // Set values
        blurValue.editor                = activeMode;
        blurValue.blurIndex                = currentParams.firstValue;
        blurValue.blurAdjustmentTool       = currentTool;

        // Save to setting slot
        blurValue.saveSettings(this, ToolTypes.getSettingLabel(8));
    }

    // Show the loaded image, or report the load error
    static void onBlurBitmapLoaded(MainActivity instance, Bitmap blurImage) {
        // A recycled bitmap counts as a failed load.
        boolean success = (blurImage != null)
                && (!blurImage.isRecycled());

        if (success) {
            // The bitmap is recycled right after setBoardImage returns, so it must not be used after
            // this call.
            instance.baseView.setBoardImage(blurImage, instance.layers,
                    instance.filterParams, ToolTypes.getBlurNames(instance));
            // Release the source image
            BitmapUtils.recycleBitmap(blurImage);
        } else {
            // Hide progress UI
            instance.showProgress(true, null);
            // Show UI
            instance.updateFadeOverlay(4);
            String error = instance.getString(jp.eltabex.android.bokashimaru.R.string.error);
            String message = instance.getString(jp.eltabex.android.bokashimaru.R.string.msg_load_bitmap_unknown_error);
            // Show message to user
            instance.showAlertDialog(error, message);
            // State is restored only after the alert is requested, so the error still reaches the
            // user.
            instance.restoreState();
        }
    }

    // Show the preview panel, or report why it could not be created
    static void onPreviewCreated(MainActivity activity, Integer result) {
        // The progress UI is hidden on every outcome, success or failure.
        activity.showProgress(true, null);
        // Success needs both a 0 result and a non-null previewBitmap. Otherwise control falls
        // through to the error path.
        if (result.intValue() == 0) {
            Bitmap preview = activity.previewBitmap;
            if (preview != null) {
                ViewUtils.removeFromParent(activity.effectView);
                ColorScheme scheme = activity.colorScheme;
                Point screen = activity.screenSize;
                int textColor = scheme.textColor;
                ColorScheme panelScheme = scheme.copy();
                // Dark background: use light text and a dark button
                if (panelScheme.backgroundColor == Color.BLACK) {
                    panelScheme.borderColor = Color.WHITE;
                    panelScheme.hintColor = Color.WHITE;
                    panelScheme.textColor = -15000805;
                    if (panelScheme.accentColor == Color.WHITE) {
                        panelScheme.borderColor = -3355444;
                        panelScheme.hintColor = -3355444;
                    }
                    textColor = Color.WHITE;
                }
                ActionPanel panel = new ActionPanel(activity);
                panel.layoutChildren(screen.x, screen.y);
                panel.setBackgroundColor(scheme.backgroundColor);
                panel.theme = panelScheme;
                panel.titleView.setTextColor(textColor);
                panel.subtitleView.setTextColor(textColor);
                panel.actionButton.setTextColor(panel.theme.borderColor);
                panel.actionButton.setBackgroundColor(panel.theme.textColor);
                panel.overlay.setBackgroundColor(panel.theme.backgroundColor);
                String title = activity.getString(jp.eltabex.android.bokashimaru.R.string.title_preview);
                String actionLabel = activity.getString(jp.eltabex.android.bokashimaru.R.string.tool_save_photo);
                panel.titleView.setText(title);
                panel.subtitleView.setText("");
                panel.actionButton.setText(actionLabel);
                int textSize = AppConfig.getTitleTextSize();
                panel.titleView.setGravity(Gravity.CENTER);
                panel.titleView.setTextSize(textSize);
                panel.listener = activity;
                panel.setImage(preview);
                activity.effectView = panel;
                ViewUtils.addViewSafely((ViewGroup) activity.container, (View) panel);
                // The return keeps the success path from reaching the error handling below.
                activity.animatePanel(false, true, true);
                return;
            }
        }
        activity.resetSlots();
        activity.setControlsEnabled(true);
        String error = activity.getString(jp.eltabex.android.bokashimaru.R.string.error);
        String message = activity.getString(jp.eltabex.android.bokashimaru.R.string.msg_create_preview_unknown_error);
        // -3 selects the out-of-memory message; every other failure code shows the generic one.
        activity.showAlertDialog(error,
                result.intValue() == -3
                ? activity.getString(jp.eltabex.android.bokashimaru.R.string.msg_create_preview_outofmemory_error)
                : message);
    }

    // Set the page buffer, or build it from the main piece with blur
    private void setPageBuffer(ImageBuffer imageSet) {
        // A supplied buffer is kept as is, but its scale is overwritten with scaleMedium.
        if (imageSet != null) {
            // Set current value
            pageBuffer = imageSet;
            // Set display scale
            imageSet.scale = imageSizer.scaleMedium;
        }
        // Create new with blur
        else {
            // Get main piece buffer
            ImageBuffer mainImage = null;
            // Create buffer
            ImageBuffer blurImage = null;
            mainImage = renderer.getPiece(0).image;
            blurImage = imageSizer.toSnapshot();
            // pageBuffer points at the new buffer before blurring. If resizeBicubic throws, it keeps
            // that unblurred buffer while the error state is restored.
            pageBuffer = blurImage;

            try {
                EffectRenderer.resizeBicubic(this, blurImage, mainImage, appliedTransform.alpha);
            }
            catch (Exception e) {
                restoreStateWithError();
                return;
            }
        }
    }

    /**
     * Loads the full image into piece 0 and the preview into piece 1, then fits and centres the
     * preview. The scale limits are derived from the fit scale.
     */
    private void updatePreview(ImageBuffer imageBuffer, ImageBuffer previewBuffer) {
        // Recomputes the scales and frame read below, so it must run before the textures are set.
        this.imageSizer.updateZoom(this.screenSize.x, this.screenSize.y);
        this.renderer.setPieceTextureScaled(0, imageBuffer, this.imageSizer.scaleLarge);
        this.renderer.setPieceTextureScaled(1, previewBuffer, this.imageSizer.scaleMedium);
        this.canvasState.copyFrom(previewBuffer);
        int barHeights = AppConfig.statusBarHeight() + AppConfig.actionBarHeight();
        // The fit height excludes the bottom bar and the status and action bars, so the image is
        // fitted to the visible area between them.
        float fitScale = computeFitScale(this.imageSizer.fitSizeMedium.x, this.imageSizer.fitSizeMedium.y, (int) this.imageSizer.frame.corner.x, (int) this.imageSizer.frame.corner.y - AppConfig.bottomBarHeight() - barHeights);
        float minScale = 0.8f * fitScale;
        this.renderer.forceRedraw();
        float inverseScale = 1.0f / fitScale * 4.0f;
        // With a fit of 0.5, 4/0.5 = 8 is not below 1, so the max is 8. With a fit of 2, 4/2 = 2
        // is below 4, so the max is 2 × 3 × 2 = 12. The minimum is always 80% of the fit, here 0.4
        // and 1.6.
        float maxScale = inverseScale < fitScale * 2.0f ? fitScale * 3.0f * 2.0f : inverseScale;
        float savedScale = 3.0f * fitScale;
        float centerX = this.imageSizer.frame.handle.x;
        float centerY = this.imageSizer.frame.handle.y;
        this.imageSizer.zoom = fitScale;
        this.renderer.setOffsetX(fitScale);
        this.renderer.centerPiece(centerX, centerY);
        this.renderer.setSavedState(centerX, centerY, fitScale, savedScale);
        this.renderer.setScaleRange(maxScale, minScale);
        this.renderer.setTouchEnabled(true);
        // Fitting to target gives the frame's own scale, separate from the zoom fit above.
        this.imageSizer.frame.scale = computeFitScale(this.imageSizer.fitSizeMedium.x, this.imageSizer.fitSizeMedium.y, (int) this.imageSizer.frame.controlPoint1.x, (int) this.imageSizer.frame.controlPoint1.y);
        // Piece 0 is deselected before updateAutoBlur settles piece 1, and only then is piece 2
        // selected.
        this.renderer.setPieceSelected(0, false);
        updateAutoBlur(false, this.currentParams.firstValue, this.layers);
        this.renderer.setPieceSelected(2, true);
        clearOverlay();
        this.renderer.forceRedraw();
    }

    // Hint tour steps: 1-7 main usage, 100-108 blur page, 1000 and up common help.
    private void showHint(OverlayMenu overlayMenu) {
        switch (this.frameIndex) {
            case 1: {
                overlayMenu.showLeftHandle(ViewUtils.getRelativeRect(this.renderer, this.container));
                TextView primaryButton = overlayMenu.button1;
                TextView tertiaryButton = overlayMenu.button3;
                primaryButton.setText(getResources().getString(R.string.next));
                ViewUtils.setInactive(tertiaryButton, true);
                overlayMenu.setTitle(getResources().getString(R.string.MainViewHintMainUsage01));
                this.frameIndex++;
                return;
            }
            case 2:
                overlayMenu.showLeftHandle(ViewUtils.getRelativeRect((View) this.editToolBar.getToolItem(0), (View) this.container));
                overlayMenu.setTitle(getResources().getString(R.string.MainViewHintMainUsage02));
                this.frameIndex++;
                return;
            case 3:
                initializeBoard(true);
                // The handle is cleared and the buttons disabled until the board has been laid
                // out. This prevents a second tap from advancing frameIndex while the delayed step
                // is pending.
                this.hintOverlay.showLeftHandle((Rect) null);
                this.hintOverlay.setButtonsEnabled(false);
                // The anchor rect is read 300 ms later, after initializeBoard has laid out the
                // board. This step uses hintOverlay instead of the passed overlayMenu and advances
                // frameIndex only inside the delayed run.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        Rect anchorRect = MainActivity.this.baseView.getAnchorRect(0, MainActivity.this.container);
                        MainActivity.this.hintOverlay.showLeftHandle(anchorRect);
                        String string = MainActivity.this.getResources().getString(R.string.MainViewHintMainUsage03);
                        MainActivity.this.hintOverlay.setTitle(string);
                        MainActivity.this.frameIndex++;
                        MainActivity.this.hintOverlay.setButtonsEnabled(true);
                        ViewUtils.addViewSafely((ViewGroup) MainActivity.this.container, (View) MainActivity.this.hintOverlay);
                    }
                }, 300L);
                return;
            case 4:
                overlayMenu.showLeftHandle(this.baseView.getAnchorRect(1, this.container));
                overlayMenu.setTitle(getResources().getString(R.string.MainViewHintMainUsage04));
                this.frameIndex++;
                return;
            case 5:
                overlayMenu.showLeftHandle(this.baseView.getAnchorRect(2, this.container));
                overlayMenu.setTitle(getResources().getString(R.string.MainViewHintMainUsage05));
                this.frameIndex++;
                return;
            case 6:
                waitForProcessing();
                overlayMenu.showLeftHandle(ViewUtils.getRelativeRect((View) this.editToolBar.getToolItem(0), (View) this.container));
                overlayMenu.setTitle(getResources().getString(R.string.MainViewHintMainUsage06));
                this.frameIndex++;
                return;
            case 7:
                overlayMenu.showLeftHandle(this.bottomPanel.getButtonBounds(5, this.container));
                overlayMenu.setTitle(getResources().getString(R.string.MainViewHintMainUsage07));
                this.frameIndex = 1000;
                return;
            default:
                switch (this.frameIndex) {
                    case 100:
                        overlayMenu.showLeftHandle(ViewUtils.getRelativeRect((View) this.editToolBar.getToolItem(2), (View) this.container));
                        overlayMenu.setTitle(getResources().getString(R.string.MainViewHintMainBlurPage01));
                        this.frameIndex++;
                        return;
                    case 101:
                        overlayMenu.showLeftHandle(ViewUtils.getRelativeRect((View) this.editToolBar.getToolItem(0), (View) this.container));
                        overlayMenu.setTitle(getResources().getString(R.string.MainViewHintMainBlurPage02));
                        this.frameIndex++;
                        return;
                    case 102:
                        overlayMenu.showLeftHandle(ViewUtils.getRelativeRect((View) this.editToolBar.getToolItem(3), (View) this.container));
                        overlayMenu.setTitle(getResources().getString(R.string.MainViewHintMainBlurPage03));
                        this.frameIndex++;
                        return;
                    case 103:
                        overlayMenu.showLeftHandle(this.bottomPanel.getButtonBounds(0, this.container));
                        overlayMenu.setTitle(getResources().getString(R.string.MainViewHintMainBlurPage04));
                        this.frameIndex++;
                        return;
                    case 104:
                        overlayMenu.showLeftHandle(ViewUtils.getRelativeRect(this.bottomPanel.getButton(1), this.container));
                        overlayMenu.setTitle(getResources().getString(R.string.MainViewHintMainBlurPage05));
                        this.frameIndex++;
                        return;
                    case 105:
                        overlayMenu.showLeftHandle(ViewUtils.getRelativeRect(this.bottomPanel.getButton(2), this.container));
                        overlayMenu.setTitle(getResources().getString(R.string.MainViewHintMainBlurPage06));
                        this.frameIndex++;
                        return;
                    case 106:
                        overlayMenu.showLeftHandle(ViewUtils.getRelativeRect(this.bottomPanel.getButton(3), this.container));
                        overlayMenu.setTitle(getResources().getString(R.string.MainViewHintMainBlurPage07));
                        this.frameIndex++;
                        return;
                    case 107:
                        overlayMenu.showLeftHandle(this.bottomPanel.getButtonBounds(4, this.container));
                        overlayMenu.setTitle(getResources().getString(R.string.MainViewHintMainBlurPage08));
                        this.frameIndex++;
                        return;
                    case 108:
                        overlayMenu.showLeftHandle(this.bottomPanel.getButtonBounds(5, this.container));
                        overlayMenu.setTitle(getResources().getString(R.string.MainViewHintMainBlurPage09));
                        this.frameIndex = 1000;
                        return;
                    default:
                        switch (this.frameIndex) {
                            case 1000: {
                                overlayMenu.showLeftHandle(ViewUtils.getRelativeRect((View) this.bottomBar.findCellByTag(0), (View) this.container));
                                overlayMenu.showRightHandle(this.bottomPanel.getButtonBounds(0, this.container));
                                TextView primaryButton = overlayMenu.button1;
                                TextView tertiaryButton = overlayMenu.button3;
                                TextView secondaryButton = overlayMenu.button2;
                                ViewUtils.setInactive(tertiaryButton, true);
                                primaryButton.setText(getResources().getString(R.string.close));
                                secondaryButton.setText(getResources().getString(R.string.disuse));
                                overlayMenu.setTitle(getResources().getString(R.string.MainViewHintCommonHelp));
                                this.frameIndex++;
                                return;
                            }
                            case 1001:
                                // Steps 1001 and 1003 close the overlay without advancing, so a
                                // further call stays on the same step.
                                ViewUtils.removeFromParent(overlayMenu);
                                return;
                            case 1002: {
                                overlayMenu.showLeftHandle(ViewUtils.getRelativeRect((View) this.bottomBar.findCellByTag(0), (View) this.container));
                                // Unlike step 1000, the right handle is cleared here, so only the
                                // bottom bar cell is pointed at.
                                overlayMenu.showRightHandle(null);
                                TextView primaryButton = overlayMenu.button1;
                                TextView tertiaryButton = overlayMenu.button3;
                                TextView secondaryButton = overlayMenu.button2;
                                ViewUtils.setInactive(tertiaryButton, true);
                                primaryButton.setText(getResources().getString(R.string.close));
                                secondaryButton.setText(getResources().getString(R.string.disuse));
                                overlayMenu.setTitle(getResources().getString(R.string.MainViewHintCommonHelp));
                                this.frameIndex++;
                                return;
                            }
                            case 1003:
                                ViewUtils.removeFromParent(overlayMenu);
                                return;
                            default:
                                ViewUtils.removeFromParent(overlayMenu);
                                return;
                        }
                }
        }
    }

    /**
     * Toggles every input surface together. transformOverlay and sizePanel may be null and are skipped. The
     * timer state is refreshed only when enabling.
     */
    private void setControlsEnabled(boolean flag) {
        this.bottomPanel.setButtonsEnabled(flag);
        this.bottomBar.setCellsEnabled(flag);
        this.editToolBar.setEnabledState(flag);
        this.renderer.setTouchEnabled(flag);
        ViewUtils.setEnabledState(this.baseView, flag);
        ViewUtils.setEnabledState(this.bannerView, flag);
        this.bottomBar2.setCellsEnabled(flag);
        this.menuPanel.setInteractive(flag);
        this.dialogView.setInteractive(flag);
        if (this.transformOverlay != null) {
            this.transformOverlay.setActive(flag);
        }
        if (this.sizePanel != null) {
            ViewUtils.setEnabledState(this.sizePanel, flag);
        }
        ViewUtils.setEnabledState(this.backPanel, flag);
        if (flag) {
            updateTimerState();
        }
    }

    /**
     * Piece 1 is selected when flag is set or when the layer has nothing editable. It is
     * deselected only when flag is false and the layer has a value.
     */
    private void updateAutoBlur(boolean flag, int index, LayerStack layerStack) {
        if (flag) {
            this.renderer.setPieceSelected(1, flag);
            return;
        }
        if (!hasEditableValue(index, layerStack)) {
            this.renderer.setPieceSelected(1, true);
            return;
        }
        this.renderer.setPieceSelected(1, false);
    }

    /**
     * stop takes precedence and always cancels the timer and then waits for idle. With ifCondition
     * set, drainCommands runs every 100 ms on the main handler, starting at once. Otherwise the
     * queue is drained once before the timer is cancelled.
     */
    private void setTimerRunning(boolean ifCondition, boolean stop) {
        if (stop) {
            if (this.timer != null) {
                this.timer.cancel();
                this.timer = null;
            }
            waitForIdleFirst();
        } else if (ifCondition) {
            this.timer = new Timer();
            this.timer.schedule(new TimerTask() {
                @Override
                public final void run() {
                    MainActivity.this.mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            // A tick posted just before cancel can still arrive; the null check
                            // drops it once the timer is cleared.
                            if (MainActivity.this.timer != null) {
                                MainActivity.this.drainCommands();
                            }
                        }
                    });
                }
            }, 0L, 100L);
        } else {
            drainCommands();
            if (this.timer != null) {
                this.timer.cancel();
                this.timer = null;
            }
            // Waiting for idle only applies when an undo entry exists.
            if (this.commandQueue.undoCount > 0) {
                waitForIdleFirst();
            }
        }
    }

    /**
     * When close is false, the effect panel opens. This sets mode 5, disables the renderer and
     * saves its offset and scale for a later restore. When close is true, the panel slides away
     * and restoreZoom returns to the saved scale and centre.
     */
    private void animatePanel(boolean close, boolean slideFlag, boolean restoreZoom) {
        if (!close) {
            this.mode = 5;
            ViewUtils.setEnabledState(this.renderer, false);
            this.renderer.setPieceOffset(this.imageSizer.touchCenter);
            this.imageSizer.touchScale = this.renderer.getPieceScale(0);
            // The four views slide using the paired direction array, 0 for the two upper views and
            // 1 for the two lower ones. onPrepare detaches them and then shows the effect view.
            SlideAnimation.animateTransition(this.container, this.renderer, this.screenSize, slideFlag, 300L, null, null, new View[]{this.editToolBar, this.baseView, this.bottomPanel, this.bottomBar}, new int[]{0, 0, 1, 1}, new SlideAnimation() {
                @Override
                public final void onPrepare() {
                    for (View view : this.extraViews) {
                        ViewUtils.removeFromParent(view);
                    }
                    MainActivity.this.effectView.setBackgroundColor(AppConfig.getBackgroundColor());
                    MainActivity.this.effectView.setImageVisibility(0);
                    MainActivity.restoreControls(MainActivity.this);
                }
            });
            // The effect view starts transparent with its image INVISIBLE (4). Its background and
            // image only become visible (0) in onPrepare.
            this.effectView.setBackgroundColor(Color.TRANSPARENT);
            this.effectView.setImageVisibility(4);
            this.effectView.animate(false);
            int panelPadding = AppConfig.panelPadding();
            float effectiveWidth = ViewUtils.getEffectiveWidth(this.renderer);
            // Padding is taken off the top and bottom, and the centre is pushed down by one
            // padding. For a 1080×1600 view with padding 40, the fit area is 1080×1520, centred at
            // (540, 800).
            float effectiveHeight = ViewUtils.getEffectiveHeight(this.renderer) - (panelPadding * 2);
            this.renderer.computeZoomStep(computeFitScale(this.imageSizer.fitSizeMedium.x, this.imageSizer.fitSizeMedium.y, (int) effectiveWidth, (int) effectiveHeight), new PointF(effectiveWidth * 0.5f, (effectiveHeight * 0.5f) + panelPadding));
            return;
        }
        this.effectView.setBackgroundColor(Color.TRANSPARENT);
        this.effectView.setImageVisibility(4);
        this.effectView.animate(true);
        SlideAnimation.animateTransition(this.container, this.renderer, this.screenSize, slideFlag, 300L, new View[]{this.editToolBar, this.baseView, this.bottomPanel, this.bottomBar}, new int[]{0, 0, 1, 1}, null, null, new SlideAnimation() {
            @Override
            public final void onPrepare() {
                // The image is detached before the preview bitmap is recycled, so the effect view
                // no longer draws a recycled bitmap.
                MainActivity.this.effectView.setImage(null);
                ViewUtils.removeFromParent(MainActivity.this.effectView);
                MainActivity.this.effectView.listener = null;
                MainActivity.this.effectView = null;
                BitmapUtils.recycleBitmap(MainActivity.this.previewBitmap);
                MainActivity.this.previewBitmap = null;
                ViewUtils.setEnabledState(MainActivity.this.renderer, true);
                MainActivity.this.mode = 0;
                MainActivity.this.setControlsEnabled(true);
                MainActivity.restoreControls(MainActivity.this);
            }
        });
        setOverlayView(this.renderer);
        this.renderer.setVisibility(0);
        // restoreZoom reuses the scale and centre saved when the panel opened.
        if (restoreZoom) {
            this.renderer.computeZoomStep(this.imageSizer.touchScale, this.imageSizer.touchCenter);
        }
    }

    /**
     * Appends one undo entry under busyLock. The finally block releases the permit and refreshes
     * the timer on every path, including an interrupted wait, an IO error or a null undoFile.
     */
    private void saveHistoryEntry(byte[] data) {
        Exception exc;
        try {
            this.busyLock.acquire();
            FileHistory fileHistory = this.commandQueue;
            if (fileHistory.undoFile != null) {
                try {
                    FileHistory.writeBytes(fileHistory.undoFile, data);
                    fileHistory.undoPointer = fileHistory.undoFile.getFilePointer();
                    // Entries past undoCount were undone and are now dropped before the new offset
                    // is added. With 5 offsets and undoCount 3, two are removed, then one is
                    // added, leaving 4 offsets and undoCount 4.
                    while (fileHistory.undoOffsets.size() > fileHistory.undoCount && fileHistory.undoOffsets.size() > 0) {
                        fileHistory.undoOffsets.remove(fileHistory.undoOffsets.size() - 1);
                    }
                    fileHistory.undoOffsets.add(Long.valueOf(fileHistory.undoPointer));
                    fileHistory.undoCount++;
                    // A new entry makes any redo history unreachable, so the redo list, count and
                    // pointer are reset and the redo file is rewound to 0.
                    fileHistory.redoOffsets.clear();
                    fileHistory.redoCount = 0;
                    fileHistory.redoPointer = 0L;
                    fileHistory.redoFile.seek(0L);
                } catch (IOException e) {
                    exc = e;
                }
            }
        } catch (InterruptedException e) {
            exc = e;
        } finally {
            releaseBusyLock();
            updateTimerState();
        }
    }

    /**
     * Reports whether the layer at index holds a non-neutral value for its field kind. The cast in
     * each case assumes getFieldKind matches the layer's concrete type, or a ClassCastException
     * follows. Kinds not listed always count as editable.
     */
    private static boolean hasEditableValue(int index, LayerStack layerStack) {
        Shape layer = layerStack.getLayer(index);
        switch (ToolTypes.getFieldKind(index)) {
            case 0:
                if (((MatrixShape) layer).m00 <= 0.0f) {
                    return false;
                }
                break;
            case 1: {
                RectangleShape rectangle = (RectangleShape) layer;
                // Kinds 1 and 2 are neutral only when both width and height are zero. Kinds 14 and
                // 15 are neutral when either size is zero or negative.
                if (rectangle.width == 0.0f && rectangle.height == 0.0f) {
                    return false;
                }
                break;
            }
            case 2: {
                RectangleShape rectangle = (RectangleShape) layer;
                if (rectangle.width == 0.0f && rectangle.height == 0.0f) {
                    return false;
                }
                break;
            }
            case 3:
                if (((SquareShape) layer).stroke == 0.0f) {
                    return false;
                }
                break;
            case 4:
                if (((SquareShape) layer).stroke == 0.0f) {
                    return false;
                }
                break;
            case 5:
                if (((BoxShape) layer).top <= 0.0f) {
                    return false;
                }
                break;
            case 6:
                if (((BoxShape) layer).top <= 0.0f) {
                    return false;
                }
                break;
            case 14: {
                CircleShape circle = (CircleShape) layer;
                if (circle.width <= 0.0f || circle.height <= 0.0f) {
                    return false;
                }
                break;
            }
            case 15: {
                CircleShape circle = (CircleShape) layer;
                if (circle.width <= 0.0f || circle.height <= 0.0f) {
                    return false;
                }
                break;
            }
            case 16:
                if (((CircleShape) layer).width <= 0.0f) {
                    return false;
                }
                break;
            case 17:
                if (((SpriteState) layer).scaleY <= 0.0f) {
                    return false;
                }
                break;
            case 18:
                if (((ItemState) layer).scaleY <= 0.0f) {
                    return false;
                }
                break;
        }
        return true;
    }

    /**
     * Rebuilds the tool slides for the current layer and returns the layout result. The labels and
     * hints arrays must hold at least toolItems.count entries.
     */
    private int prepareLayerData() {
        ItemSet toolItems = ToolValues.buildToolItems(this, this.currentParams.firstValue, this.layers, -1, null, this.blurRadius);
        int layoutSlides = this.baseView.layoutSlides(toolItems.count, toolItems.items, this.currentTool, this.screenSize.x);
        for (int i = 0; i < toolItems.count; i++) {
            this.baseView.setSlideLabel(i, toolItems.labels[i]);
            this.baseView.setSlideHint(i, toolItems.hints[i]);
        }
        // Both flags are inverted. The second tool shows while the layer is not visible, and the
        // first while it is not blended.
        this.baseView.setSecondToolShown(!this.layers.isLayerVisible(this.currentParams.firstValue));
        this.baseView.setFirstToolShown(!this.layers.isLayerBlended(this.currentParams.firstValue));
        return layoutSlides;
    }

	/**
	 * Runs on a worker thread. Returns 0 on success and -1 if anything throws, and onBlurDone runs
	 * in both cases.
	 */
	private Integer runBlur() {
		try {
			Context context = getApplicationContext();
			// Both tests must read currentParams before it is overwritten below. The second test
			// marks a change of selected layer as a change even when the layer data matches.
			boolean changed = effectParams.isLayerSame(layers, currentParams.firstValue);
			if (currentParams.firstValue != editParams.firstValue) changed = true;
			isDirty = changed;
			currentParams.firstValue = editParams.firstValue;
			effectParams.copyTo(layers);
			currentParams.secondValue = editParams.secondValue;
			displayTransform.copyTo(boardState);
			// Rebuild the output only when the parameters have changed
			if (changed) {
				// A fresh buffer is allocated at the pageBuffer size, so the buffer shown before
				// is not written into.
				outputBitmap = new ImageBuffer();
				outputBitmap.allocate(pageBuffer.width, pageBuffer.height, 4);
				ImageBuffer texB = getPageBuffer();
				RenderScriptBlur.resizeBuffer(context, outputBitmap, texB);
			} else {
				// With no change, the effect is drawn straight into the former bufferG buffer, not
				// into a copy.
				outputBitmap = bufferG;
			}
			int effectId = ToolTypes.getGradientId(currentParams.secondValue);
			ImageBuffer boardBuffer = null;
			// Gradient ids 0 and 1 need a one-channel mask taken from bufferG, so bufferG must be
			// non-null here for those ids.
			if (effectId == 0 || effectId == 1) {
				boardBuffer = new ImageBuffer();
				boardBuffer.allocate(bufferG.width, bufferG.height, 1);
				ImageOps.extractChannel(boardBuffer.pixels, bufferG.pixels, boardBuffer.width, boardBuffer.height);
			}
			// bufferG is dropped only after its last read above. Moving this earlier breaks the
			// mask extraction.
			bufferG = null;
			EffectDrawer.drawEffect(context, effectId, displayTransform, outputBitmap, boardBuffer, 1f);
			if (ToolTypes.getGradientId(currentParams.secondValue) != 2) {
				float scale = boardState.getParam(ToolTypes.getGradientId(currentParams.secondValue));
				// The alpha is only ever scaled down. A parameter of 1 or more leaves the pixels
				// as they are, and gradient id 2 is never scaled.
				if (scale < 1f) {
					ImageOps.scaleAlpha(outputBitmap.pixels, outputBitmap.width, outputBitmap.height, scale);
				}
			}
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}

	private void onBlurDone() {
		if (outputBitmap != null) {
			renderer.setPieceTextureScaled(1, outputBitmap, imageSizer.scaleMedium);
		}
		pendingFlags |= 2;
		renderer.setPieceStatus(1, 1);
		renderer.setSecondaryLayer(1f);
		{
			PointF offset = new PointF();
			renderer.setPieceOffset(offset);
			renderer.centerPiece(offset.x, offset.y);
		}
		renderer.forceRedraw();
		clearPreviewRefs();
		persistState();
		prepareLayerData();
		switchPanels(true, true, true);
		// isDirty is cleared before startBackgroundWork, so a change made during this pass
		// triggers exactly one more pass rather than a loop.
		if (isDirty) {
			isDirty = false;
			startBackgroundWork();
		}
	}

	/**
	 * Retries on the main looper every 100 ms until pendingFlags2 is 0. If posting fails, it falls
	 * back to ThreadUtils.pause(), and if that also returns false, it re-enables the controls and
	 * gives up.
	 */
	private void beginProcessing() {
		// Retry on the main looper until the background work has finished
		while (true) {
			setControlsEnabled(false);
			if (pendingFlags2 == 0) {
				break;
			}
			showProgress(false, getString(jp.eltabex.android.bokashimaru.R.string.msg_processing));
			Handler handler = new Handler(Looper.getMainLooper());
			Runnable action = new Runnable() {
				@Override
				public final void run() {
					beginProcessing();
				}
			};
			if (handler.postDelayed(action, 100)) {
				return;
			}
			if (!ThreadUtils.pause()) {
				setControlsEnabled(true);
				showProgress(true, null);
				return;
			}
		}
		persistState();
		try {
			bufferG = null;
			renderer.setPieceOffset(imageSizer.touchCenter);
			imageSizer.touchScale = renderer.getPieceScale(0);
			mode = 7;
			updateMode();
			dialogView.showButton = true;
			setOverlayView(renderer);
			// These copies run in the opposite direction to the worker, which copies effectParams
			// into layers. The edit state starts from the last applied values.
			layers.copyTo(effectParams);
			editParams.firstValue = currentParams.firstValue;
			editParams.secondValue = currentParams.secondValue;
			// displayTransform, the edited one, takes the applied transform of boardState before
			// outline and stroke are reset to 1. This keeps the earlier values for the edit.
			boardState.copyTo(displayTransform);
			displayTransform.outline.zoom = 1f;
			displayTransform.outline.alpha = 1f;
			displayTransform.stroke.zoom = 1f;
			displayTransform.stroke.alpha = 1f;
			switch (activeMode) {
			case 0:
				prepareDoubleBuffers();
				bannerView.setPagerSwipe(false);
				break;
			case 1:
				prepareTripleBuffers();
				bannerView.setPagerSwipe(true);
				break;
			default:
				break;
			}
			bannerView.setCurrentPage(editParams.secondValue);
			setupTransformView();
			// In mode 1, piece 2 receives its own copy of the page buffer as a fixed underlay.
			if (activeMode == 1) {
				ImageBuffer bmp = new ImageBuffer();
				bmp.copyFrom(getPageBuffer());
				renderer.setPieceLayer(2, 0, 1f);
				renderer.setPieceSelected(2, false);
				renderer.setPieceTextureScaled(2, bmp, imageSizer.scaleMedium);
				renderer.setPieceStatus(2, 1);
			}
			layoutAndFit();
			changeMode(editParams.secondValue);
			switchMode(false);
			baseView.setSecondToolChecked(effectParams.isLayerVisible(editParams.firstValue));
			baseView.setFirstToolChecked(effectParams.isLayerBlended(editParams.firstValue));
			bannerView.setSecondHighlight(effectParams.isLayerVisible(editParams.firstValue));
			bannerView.setFirstHighlight(effectParams.isLayerBlended(editParams.firstValue));
		} catch (Exception e) {
			handleError();
			return;
		}
		switchPanels(false, true, true);
	}

	/**
	 * Waits like beginProcessing until no work is pending. It then reloads the saved output, rolls
	 * back the buffers for activeMode, and runs the matching done handler so the UI returns to its
	 * prior state before the alert is shown.
	 */
	private void handleError() {
		while (pendingFlags2 != 0) {
			Handler handler = new Handler(Looper.getMainLooper());
			Runnable action = new Runnable() {
				@Override
				public final void run() {
					handleError();
				}
			};
			if (handler.postDelayed(action, 100) || !ThreadUtils.pause()) {
				return;
			}
		}
		isDirty = false;
		outputBitmap = loadImageWithRetry(ToolTypes.getSaveLabel(6));
		updateAutoBlur(false, editParams.firstValue, layers);
		switch (activeMode) {
		default:
			break;
		case 0:
			clearDoubleBuffers();
			onBlurDone();
			break;
		case 1:
			clearTripleBuffers();
			onApplyDone();
			break;
		}
		showAlertDialog(getString(jp.eltabex.android.bokashimaru.R.string.error), getString(jp.eltabex.android.bokashimaru.R.string.msg_open_blur_fill_action_error));
	}

	/**
	 * Same wait as waitThenReset, but it calls applyPendingSettings(true). When it gives up, the
	 * progress indicator stays visible.
	 */
	private void waitAndFinish() {
		while (pendingFlags2 != 0) {
			showProgress(false, getString(jp.eltabex.android.bokashimaru.R.string.msg_processing));
			Handler handler = new Handler(Looper.getMainLooper());
			Runnable action = new Runnable() {
				@Override
				public final void run() {
					waitAndFinish();
				}
			};
			if (handler.postDelayed(action, 100) || !ThreadUtils.pause()) {
				return;
			}
		}
		showProgress(false, getString(jp.eltabex.android.bokashimaru.R.string.msg_processing));
		setControlsEnabled(false);
		applyPendingSettings(true);
	}

	private void waitThenReset() {
		while (pendingFlags2 != 0) {
			showProgress(false, getString(jp.eltabex.android.bokashimaru.R.string.msg_processing));
			Handler handler = new Handler(Looper.getMainLooper());
			Runnable action = new Runnable() {
				@Override
				public final void run() {
					waitThenReset();
				}
			};
			if (handler.postDelayed(action, 100)) {
				return;
			}
			if (!ThreadUtils.pause()) {
				showProgress(true, null);
				return;
			}
		}
		setControlsEnabled(false);
		applyPendingSettings(false);
	}

	/**
	 * Like runBlur, but when displayStyle is 1 it always sets isDirty, so another pass always
	 * follows this one.
	 */
	private Integer runApply() {
		try {
			Context context = getApplicationContext();
			boolean changed = effectParams.isLayerSame(layers, currentParams.firstValue);
			if (currentParams.firstValue != editParams.firstValue) changed = true;
			if (displayStyle != 1) {
				isDirty = changed;
			} else {
				isDirty = true;
			}
			currentParams.firstValue = editParams.firstValue;
			effectParams.copyTo(layers);
			currentParams.secondValue = editParams.secondValue;
			displayTransform.copyTo(boardState);
			// Rebuild the output only when the parameters have changed, otherwise start from the cache
			if (changed) {
				ImageBuffer bmp2 = null;
				outputBitmap = new ImageBuffer();
				outputBitmap.allocate(pageBuffer.width, pageBuffer.height, 4);
				int slotA = currentParams.firstValue;
				// displayStyle 1 reads from bufferG, and any other value reads from sourceCopy.
				bmp2 = (displayStyle == 1) ? bufferG : this.sourceCopy;
				copyEffectToOutput(slotA, bmp2, outputBitmap, layers,
						resolveSlot(currentParams.firstValue, mode),
						imageSizer.scaleMin, DEFAULT_SCALE, getScaleFactor(activeMode));
			} else {
				outputBitmap = new ImageBuffer();
				outputBitmap.allocate(pageBuffer.width, pageBuffer.height, 4);
				// cachedBitmap is copied into a new buffer, so drawing the effect never alters the
				// cache.
				outputBitmap.copyFrom(cachedBitmap);
			}
			int effectId = ToolTypes.getGradientId(currentParams.secondValue);
			ImageBuffer boardBuffer = null;
			if (effectId == 0 || effectId == 1) {
				boardBuffer = new ImageBuffer();
				boardBuffer.allocate(bufferG.width, bufferG.height, 1);
				ImageOps.extractChannel(boardBuffer.pixels, bufferG.pixels, boardBuffer.width, boardBuffer.height);
			}
			EffectDrawer.drawEffect(context, effectId, displayTransform, outputBitmap, boardBuffer, 1f);
			if (ToolTypes.getGradientId(currentParams.secondValue) != 2) {
				float scale = boardState.getParam(ToolTypes.getGradientId(currentParams.secondValue));
				if (scale < 1f) {
					ImageOps.scaleAlpha(outputBitmap.pixels, outputBitmap.width, outputBitmap.height, scale);
				}
			}
			// In mode 1 the effect result is composited over a copy of bufferG, and the combined
			// image replaces the output.
			if (activeMode == 1) {
				ImageBuffer modeBuffer = new ImageBuffer();
				modeBuffer.copyFrom(bufferG);
				ImageOps.composite(modeBuffer.pixels, outputBitmap.pixels, outputBitmap.width, outputBitmap.height);
				outputBitmap.copyFrom(modeBuffer);
			}
			// Must stay after the composite above, which is the last reader of bufferG.
			bufferG = null;
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}

	private void onApplyDone() {
		if (outputBitmap != null) {
			renderer.setPieceTextureScaled(1, outputBitmap, imageSizer.scaleMedium);
		}
		pendingFlags |= 2;
		renderer.setPieceStatus(1, 1);
		renderer.setSecondaryLayer(1f);
		{
			PointF offset = new PointF();
			renderer.setPieceOffset(offset);
			renderer.centerPiece(offset.x, offset.y);
		}
		renderer.forceRedraw();
		clearPreviewRefs();
		persistState();
		switchPanels(true, true, true);
		if (isDirty) {
			isDirty = false;
			startBackgroundWork();
		}
		showProgress(true, null);
	}

	/**
	 * Any appMode other than 1 or 2 falls back to 1. editMode is then set to the same value, so
	 * mode 7 opens in the layout that was last shown.
	 */
	private void updateMode() {
		if (appMode != 1 &&
			appMode != 2) {
			appMode = 1;
		}
		updateToolbar(editMode = appMode);
	}

	/**
	 * Returns the height the list panel was sized to. Each bar and tool is enabled or shown only
	 * when its layer flag is off.
	 */
	private int layoutAndFit() {
		ItemSet itemSet = ToolValues.buildToolItems(this, editParams.firstValue, effectParams,
			ToolTypes.getGradientId(editParams.secondValue), displayTransform, blurRadius);
		int h = dialogView.bind(itemSet.count, itemSet.items, itemSet.labels, itemSet.hints);
		ViewUtils.setHeight(dialogView, h);
		bannerView.setSecondEnabled(! effectParams.isLayerVisible(editParams.firstValue));
		bannerView.setFirstEnabled(! effectParams.isLayerBlended(editParams.firstValue));
		baseView.setSecondToolShown(! effectParams.isLayerVisible(editParams.firstValue));
		baseView.setFirstToolShown(! effectParams.isLayerBlended(editParams.firstValue));
		return h;
	}

	private void startRender2() {
		setControlsEnabled(false);
		renderer.dragMode = false;
		persistState();
		try {
			bufferG = null;
			mode = 3;
			editToolBar.setToolValue(2, colorScheme.accentColor, colorScheme.accentColor);
			setOverlayView(renderer);
			editTransform.copyFrom(appliedTransform);
			layers.copyTo(effectParams);
			prepareLayout();
			// Bit 2 is set before the task starts, so a wait loop entered after this point already
			// sees the work as pending.
			pendingFlags2 |= 2;
			// THREAD_POOL_EXECUTOR lets this task run in parallel instead of queuing behind tasks
			// started with execute().
			new ApplyTask2(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
		} catch (Exception e) {
			handleRenderError();
			return;
		}
		animateViewSwap(false, true);
	}

	private void handleRenderError() {
		while (pendingFlags2 != 0) {
			Handler handler = new Handler(Looper.getMainLooper());
			Runnable action = new Runnable() {
				@Override
				public final void run() {
					handleRenderError();
				}
			};
			if (handler.postDelayed(action, 100) || !ThreadUtils.pause()) {
				return;
			}
		}
		bufferG = loadImageWithRetry(ToolTypes.getSaveLabel(6));
		clearCaptureRefs();
		redrawCanvas(false);
		showAlertDialog(getString(jp.eltabex.android.bokashimaru.R.string.error), getString(jp.eltabex.android.bokashimaru.R.string.msg_open_tint_action_error));
	}

	/**
	 * Returns 0 or -1. The one-channel mask is built at the full piece size, while the two RGBA
	 * previews take the sizes already set on the snapshot buffers.
	 */
	private Integer resizeInBackground() {
		try {
			(bufferA = loadImageWithRetry(ToolTypes.getSaveLabel(3))).scale = imageSizer.scaleGrid;
			(bufferD = loadImageWithRetry(ToolTypes.getSaveLabel(4))).scale = imageSizer.scaleSmall;
			ImageBuffer pieceImage = renderer.getPiece(1).image;
			ImageBuffer offsetImage = new ImageBuffer();
			offsetImage.copyFrom(pieceImage);
			maskImage = imageSizer.toSnapshot();
			bufferB = imageSizer.toLargeSnapshot();
			ImageBuffer vres = imageSizer.toSmallSnapshot();
			baseImage = vres;
			ImageBuffer vg = maskImage;
			ImageBuffer vbm = bufferB;
			vg.allocate(pieceImage.width, pieceImage.height, 1);
			ImageOps.extractChannel(vg.pixels, pieceImage.pixels, pieceImage.width, pieceImage.height);
			// Scale the piece image down to the two preview sizes with a bicubic resize
			RenderScript mRS = RenderScriptBlur.getRenderScript(this);
			// A single input allocation feeds both bicubic passes. Each output size comes from the
			// size of its target allocation.
			ScriptIntrinsicResize rs = RenderScriptBlur.createResizer(mRS);
			Allocation rsIn = RenderScriptBlur.createAllocation(mRS, Element.RGBA_8888(mRS), pieceImage.width, pieceImage.height);
			rsIn.copyFrom(offsetImage.pixels);
			rs.setInput(rsIn);
			Allocation rsBMin = RenderScriptBlur.createAllocation(mRS, Element.RGBA_8888(mRS), vbm.width, vbm.height);
			rs.forEach_bicubic(rsBMin);
			RenderScriptBlur.readAllocation(vbm, rsBMin, vbm.width, vbm.height, 4);
			Allocation rsOut = RenderScriptBlur.createAllocation(mRS, Element.RGBA_8888(mRS), vres.width, vres.height);
			rs.forEach_bicubic(rsOut);
			RenderScriptBlur.readAllocation(vres, rsOut, vres.width, vres.height, 4);
			renderBlur(false, true);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}

	private void waitThenDone() {
		while (pendingFlags2 != 0) {
			showProgress(false, getString(jp.eltabex.android.bokashimaru.R.string.msg_processing));
			Handler handler = new Handler(Looper.getMainLooper());
			Runnable action = new Runnable() {
				@Override
				public final void run() {
					waitThenDone();
				}
			};
			if (handler.postDelayed(action, 100)) {
				return;
			}
			if (!ThreadUtils.pause()) {
				showProgress(true, null);
				return;
			}
		}
		setControlsEnabled(false);
		checkChanges();
	}

	/**
	 * If the transform changed, the new state is committed and LoadTask rebuilds the image, with
	 * the progress indicator left showing. Otherwise the saved output is reloaded and the canvas
	 * is redrawn at once.
	 */
	private void checkChanges() {
		clearCaptureRefs();
		boolean changed = false;
		if (Transform.isDifferent(appliedTransform, editTransform) ||
			appliedTransform.rotation != editTransform.rotation) {
			changed = true;
		}
		if (changed) {
			showProgress(false, getString(jp.eltabex.android.bokashimaru.R.string.msg_processing));
			appliedTransform.copyFrom(editTransform);
			effectParams.copyTo(layers);
			new LoadTask(this).execute(null, null, null);
			return;
		}
		isDirty = false;
		outputBitmap = loadImageWithRetry(ToolTypes.getSaveLabel(6));
		// A positive rotation puts piece 0 in layer mode 2 with the rotation as its value. Zero or
		// a negative rotation resets it to mode 0 at 1.
		if (appliedTransform.rotation > 0f) {
			renderer.setPieceLayer(0, 2, appliedTransform.rotation);
		} else {
			renderer.setPieceLayer(0, 0, 1f);
		}
		redrawCanvas(false);
	}

	private Integer runCrop() {
		try {
			Context context = getApplicationContext();
			ImageBuffer input = loadImageWithRetry(ToolTypes.getSaveLabel(1));
			int ex = appliedTransform.getFlags();
			// Always set, so a follow-up pass runs after every crop.
			isDirty = true;
			EffectRenderer.applyEffectWithBlur(context,
				input, null, ex, appliedTransform,
				currentParams.firstValue, layers,
				resolveSlot(currentParams.firstValue, mode),
				null, maskImage, 1f,
				imageSizer.scaleMin, DEFAULT_SCALE,
				getScaleFactor(activeMode),
				imageSizer.fitSizeSmall.x, imageSizer.fitSizeSmall.y,
				activeMode);
			pageTwo = input;
			outputBitmap = new ImageBuffer();
			outputBitmap.allocate(pageBuffer.width, pageBuffer.height, 4);
			ImageBuffer texC = getPageBuffer();
			RenderScriptBlur.resizeBuffer(context, outputBitmap, texC);
			ImageOps.applyMask(outputBitmap.pixels, maskImage.pixels, maskImage.width, outputBitmap.height);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}

	private void finishLoad() {
		ViewUtils.removeFromParent(dialogView);
		mode = 0;
		editToolBar.setToolValue(2, colorScheme.textColor, colorScheme.textColor);
		setOverlayView(renderer);
		setControlsEnabled(true);
		showProgress(true, null);
		renderer.dragMode = true;
		dispatchPendingAction();
	}

	/**
	 * The finally block releases the read permit and clears bit 2 even if refreshPieces throws.
	 * Every wait loop above depends on this, since they only proceed once pendingFlags2 is 0.
	 */
	private Integer runFinalize() {
		try {
			renderBlur(dirty, false);
		} catch (Exception e) {
			return -1;
		} finally {
			releasePermitLock();
			pendingFlags2 &= ~2;
		}
		return 0;
	}

	/**
	 * editMode 1 loads the default layer values of defaultLayers. Any other value loads the default
	 * effect values of defaultEffects and clears the tool selection.
	 */
	private void updateDisplayMode() {
		if (editMode != 1) {
			ToolValues.copyEffectSettings(ToolTypes.getGradientId(editParams.secondValue), displayTransform, defaultEffects);
			applyPreview();
			handleDialogResult(-1, false);
			return;
		}
		ToolValues.copyToolSettings(editParams.firstValue, effectParams, defaultLayers);
		refreshPreviewTransform(true);
		switchMode(false);
	}

	private void prepareLayout() {
		ItemSet itemSet = ToolValues.buildGroupItems(this, editTransform);
		// The transform list always binds six rows, whatever the item set holds.
		int h = this.dialogView.bind(6, itemSet.items, itemSet.labels, itemSet.hints);
		ViewUtils.setHeight(this.dialogView, h);
		ListPanel dialogView = this.dialogView;
		ViewUtils.setTopMargin(dialogView, getBottomOffset(dialogView));
	}

    // Puts the tool bars and the back view back in place and drops the effect and color panels.
    static void restoreMainPanels(MainActivity activity) {
        activity.container.setTranslationX(0.0F);
        activity.editToolBar.setAlpha(1.0F);
        activity.bottomBar.setAlpha(1.0F);
        activity.bottomPanel.setAlpha(1.0F);
        ViewUtils.addViewSafely(activity.container, activity.editToolBar);
        ViewUtils.addViewSafely((ViewGroup) activity.container, (View) activity.bottomBar);
        ViewUtils.addViewSafely((ViewGroup) activity.container, (View) activity.bottomPanel);
        activity.editToolBar.setTranslationY(0.0F);
        activity.bottomBar.setTranslationY(0.0F);
        activity.bottomPanel.setTranslationY(0.0F);

        ActionPanel panel = activity.effectView;
        if (panel != null) {
            // The source and listener are cleared before the reference is dropped, so the removed
            // panel no longer calls back into the activity.
            panel.setImage(null);
            ViewUtils.removeFromParent(activity.effectView);
            activity.effectView.listener = null;
            activity.effectView = null;
        }

        // After this, previewBitmap is null, so a later saveBitmapToGallery writes nothing and
        // still returns 0.
        BitmapUtils.recycleBitmap(activity.previewBitmap);
        activity.previewBitmap = null;

        ColorSwatchBar swatchBar = activity.afterSaveMenu;
        if (swatchBar != null) {
            ViewUtils.removeFromParent(swatchBar);
            activity.afterSaveMenu.listener = null;
            activity.afterSaveMenu = null;
        }

        activity.mode = 0;
        ViewUtils.addViewSafely((ViewGroup) (FrameLayout) activity.findViewById(R.id.mainBackView),
                (View) activity.backView);
        ViewUtils.removeFromParent(activity.bottomPanel);
        ViewUtils.removeFromParent(activity.bottomBar);
        ViewUtils.removeFromParent(activity.editToolBar);
        activity.mode = 0;
        activity.backView.setEnabled(true);
        ViewUtils.setEnabledState(activity.renderer, false);
        activity.setControlsEnabled(false);
    }

    private void showReviewDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.XPAAlertDialogStyle);
        String positiveMsg = getString(R.string.msg_review_ok);
        String negativeMsg = getString(R.string.msg_review_refuse);
        String neutralMsg = getString(R.string.msg_review_later);

        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Accepting turns reviews on and zeroes both counters. The setting is saved before
                // the store page opens.
                settings.reviewEnabled = 1;
                settings.reviewDateCount = 0;
                settings.reviewDateSaveCount = 0;
                settings.saveSettings(MainActivity.this, ToolTypes.getSettingLabel(0));

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                startActivity(intent);

            }
        };

        DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Refusing stores -1. The "later" button changes nothing and saves nothing.
                settings.reviewEnabled = -1;
                settings.saveSettings(MainActivity.this, ToolTypes.getSettingLabel(0));
            }
        };

        DialogInterface.OnClickListener neutralListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };

        AlertDialog alert = builder
                .setTitle(getString(R.string.title_review_2))
                .setMessage(getString(R.string.msg_review_2))
                .setPositiveButton(positiveMsg, positiveListener)
                .setNegativeButton(negativeMsg, negativeListener)
                .setNeutralButton(neutralMsg, neutralListener)
                .show();

        // Touching outside the dialog does not dismiss it.
        alert.setCanceledOnTouchOutside(false);

        // getButton returns the buttons only after show(), which is why this runs after the
        // builder chain.
        Button button = alert.getButton(DialogInterface.BUTTON_POSITIVE);

        button.setSoundEffectsEnabled(false);

        button = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
        button.setSoundEffectsEnabled(false);
    }

    /**
     * Only the references are dropped here; no buffer or bitmap is reset or recycled.
     */
    private void clearCaptureRefs() {
        this.bufferA = null;
        this.bufferD = null;
        this.bufferB = null;
        this.baseImage = null;
    }

    private void clearPreviewRefs() {
        this.pageTwo = null;
        this.outputBitmap = null;
        this.bufferG = null;
    }

    private void loadSelection(){

        this.bufferA = imageSizer.toLargeSnapshot();
        this.bufferD = imageSizer.toSmallSnapshot();
        // Builds a large and a small snapshot from imageSizer and resizes pageBuffer into them.
        EffectRenderer.resizePair(this, this.bufferA, this.bufferD, this.pageBuffer);
    }

    private void clearSelection(){

        this.bufferA = null;
        this.bufferD = null;
    }

    private void launchCamera(){

        setControlsEnabled(false);

        TimestampUtils timestampUtils=new TimestampUtils();
        String timestamp= TimestampUtils.buildLocaleTimestamp(this);

        String dirName=getString(R.string.app_save_dir_name);
        String fileName=getString(R.string.app_save_file_name)+timestamp+".jpg";

        // The capture target is kept in imageUri so the result for request 1001 can find the file.
        // Bit 8 of errorFlags marks a capture in progress.
        this.imageUri= Uri.fromFile(new File(dirName,fileName));
        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,this.imageUri);
        this.errorFlags|=8;
        this.startActivityForResult(intent, 1001);
    }

    private void requestSavePermission(){

        // On API 23 and above the save goes through the permission path with request 1005. Older
        // versions install-time grant, so the pending work runs at once.
        if ( Build.VERSION.SDK_INT >= 23) {
            runWithStoragePermission(1005);
        } else {
            finishPendingWork();
        }

    }

    private void resetAll(){

        // Clears the lock and pending flags, the queue, the board and the canvas. Layers 0 and 2
        // are set back to index 0 at scale 1.0, with layer 2 selected.
        this.lockFlags=0;
        this.busy=false;

        this.commandQueue.reset();
        this.pendingFlags=0;

        this.renderer.resetBoard();
        this.canvasState.reset();

        this.renderer.setPieceLayer(0, 0, 1.0f);
        this.renderer.setPieceLayer(2, 0, 1.0f);
        this.renderer.setPieceSelected(2, true);
        clearOverlay();

        this.historyIndex =0;
        this.hasChanges =false;
        this.cachedBitmap.reset();
        this.sourceCopy.reset();

        deleteTempFiles();
        this.filterStack.clearScratch();

        // An exception from switchTool is ignored. Everything reset above stays reset, but the
        // undo and redo buttons are then left as they were.
        try{

            switchTool(bufferOffset);

            editToolBar.setUndoEnabled(false);
            editToolBar.setRedoEnabled(false);

        } catch(Exception e){

        }
    }

    private void deleteTempFiles(){

        // The session time is set to "-" and saved before the session files are deleted.
        this.settings.sessionDateTime="-";
        this.settings.saveSettings(this, ToolTypes.getSettingLabel(0));

        this.commandQueue.deleteFiles();

        this.deleteFile(ToolTypes.getSettingLabel(3));
        this.deleteFile(ToolTypes.getSettingLabel(4));
        this.deleteFile(ToolTypes.getSettingLabel(6));
        this.deleteFile(ToolTypes.getSettingLabel(7));

        this.deleteFile(ToolTypes.getSaveLabel(0));
        this.deleteFile(ToolTypes.getSaveLabel(1));
        this.deleteFile(ToolTypes.getSaveLabel(3));
        this.deleteFile(ToolTypes.getSaveLabel(4));
        this.deleteFile(ToolTypes.getSaveLabel(5));
        this.deleteFile(ToolTypes.getSaveLabel(6));
    }

    private void deleteDataFiles(){

        File dir= AppConfig.getFilesPath(this);
        // listFiles returns null if the directory is missing or cannot be read; in that case
        // nothing is deleted.
        File[] files=dir.listFiles();

        if (files != null) {

            File file;
            int length=files.length;
            for(int i=0; i < length; i++){

                file=files[i];

                // Only regular files ending in ".dat" are removed. deleteFile is given the bare
                // name, so it acts on the app's private files.
                if(file.isFile() && file.getName().endsWith(".dat")){

                    this.deleteFile(file.getName());
                }
            }
        }
    }

    private void deleteMarkerFile(){

        File dir=AppConfig.getFilesPath(this);
        File file=new File(dir, ToolTypes.getSettingLabel(9));

        if(file.exists()){

            this.deleteFile(file.getName());
        }
    }

    private void startDecodeTask(){

        // Bit 1 of lockFlags stays set while the thumbnail work runs. renderThumbnail clears it
        // after its catch, so the bit is cleared even when that work fails.
        this.lockFlags |=1;
        new ThumbnailTask(this).execute(new Void[] {null, null, null});
    }

    private Bitmap renderThumbnail(){

        Bitmap thumbnail=null;

        try{

            Context ctx=this.getApplicationContext();
            ImageBuffer base=loadImageWithRetry(ToolTypes.getSaveLabel(0));

            if(base != null){

                ImageBuffer preview=new ImageBuffer();
                ImageBuffer grid=new ImageBuffer();
                ImageBuffer grid16=new ImageBuffer();

                preview.width=imageSizer.fitSizeMedium.x;
                preview.height=imageSizer.fitSizeMedium.y;

                grid.width=imageSizer.fitSizeGrid.x;
                grid.height=imageSizer.fitSizeGrid.y;

                grid16.width=imageSizer.gridSize.x;
                grid16.height=imageSizer.gridSize.y;

                // One base image is scaled into three sizes in a single call. The base is then
                // reset so its pixels are not held while the entries are written.
                RenderScriptBlur.resizeAll(ctx, base, new ImageBuffer[]{preview, grid, grid16});
                base.reset();

                BitmapUtils.saveEntry(ctx, ToolTypes.getSaveLabel(1), preview);
                BitmapUtils.saveEntry(ctx, ToolTypes.getSaveLabel(3), grid);
                BitmapUtils.saveEntry(ctx, ToolTypes.getSaveLabel(4), grid16);

                // The result stays null if there is no saved base image or any step throws.
                thumbnail=EffectRenderer.resizeToBitmap(ctx, preview, AppConfig.getPreviewWidth(), AppConfig.getPreviewHeight());
            }
        }catch(Exception e){
        }

        this.lockFlags&=(~1);

        return thumbnail;
    }

    private void maybeFinishDrawing(){

        if(activeMode !=1){return;}
        if(activeMode !=1){return;}
        if(displayStyle !=1){return;}

        if(bufferOffset !=1){

            startBackgroundWork();

        }else {
            this.hasChanges = true;
        }
    }

    private void waitForIdleFirst(){

        if(activeMode !=1){return;}

        // Polls on the main looper every 100 ms until busyLock has exactly one free permit and no
        // timer is set. There is no retry limit; the loop ends only when this state is reached or
        // activeMode is no longer 1.
        if(this.busyLock.availablePermits() !=1 || this.timer != null){

            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable(){

                @Override
                public void run(){

                    waitForIdleFirst();
                }
            }, 100);

            return;
        }

        if(this.commandQueue.undoCount > 0){

            maybeFinishDrawing();
        }
    }

    private void finishDrawingIfReady(){

        if(activeMode !=1){return;}
        if(activeMode !=1){return;}
        if(displayStyle !=1){return;}

        if(bufferOffset !=1){

            startBackgroundWork();

        }else {
            this.hasChanges=true;
        }
    }

    private void waitForIdleSecond(){

        if(activeMode !=1){return;}

        // Same polling as waitForIdleFirst, but it waits on dataPermit and checks redoCount.
        if(this.dataPermit.availablePermits() != 1 || this.timer != null){

            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable(){

                @Override
                public void run(){

                    waitForIdleSecond();
                }
            }, 100);

            return;
        }

        if(this.commandQueue.redoCount > 0){

            finishDrawingIfReady();
        }
    }

    private Integer saveBitmapToGallery(){

        // Returns 0 when there is no preview bitmap or writing the file throws IOException. It
        // returns -1 only for other exceptions.
        Integer result=0;

        try{

            BitmapUtils bitmapUtils=new BitmapUtils();

            String dirName=getString(R.string.app_save_dir_name);
            Bitmap srcBmp=this.previewBitmap;
            String fileBase=getString(R.string.app_save_file_name);

            try{

                if(srcBmp != null){

                    UriResolver uriResolver=new UriResolver();
                    TimestampUtils timestampUtils=new TimestampUtils();
                    final String timestamp=TimestampUtils.buildLocaleTimestamp(this);
                    final String dirPath=UriResolver.resolvePath(dirName);
                    final String fileName=fileBase + timestamp + ".jpg";
                    final String fullPath=dirPath + "/" + fileName;
                    final FileOutputStream out;

                    try{

                        out = new FileOutputStream(fullPath);
                        // The JPEG is written at quality 100. The MediaStore row below records the
                        // absolute path in DATA.
                        srcBmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.flush();

                    }catch(IOException e){

                        throw e;
                    }

                    try{
                        out.close();
                    }catch(IOException e){}

                    ContentValues v=new ContentValues();
                    long dateTaken=System.currentTimeMillis();
                    File file=new File(fullPath);

                    v.put(MediaStore.Images.ImageColumns.TITLE, timestamp);
                    v.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, fileName);
                    v.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
                    v.put(MediaStore.Images.ImageColumns.DATA, fullPath);
                    v.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTaken);

                    // SIZE is filled in only if the file was actually created.
                    if(file.exists()){
                        v.put(MediaStore.Images.ImageColumns.SIZE, file.length());
                    }

                    getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
                }

            } catch(IOException e){
            }

        }catch(Exception e){

            result=-1;
        }

        return result;
    }

    private void beginDrawing(){

        // Strokes are ignored in mode 3.
        if(mode == 3){return;}

        float scale=this.renderer.getPieceScale(1);

        // This guard also keeps the divisions by scale further down from dividing by zero or a
        // negative value.
        if(scale <= 0.0f){

            showErrorMessage(getString(R.string.msg_draw_began_error));
            return;
        }

        ImageBuffer layerBuffer=this.renderer.getPiece(1).image;

        // The layer image must match the canvas state before anything is drawn into it.
        if(!hasChanged(this.canvasState, layerBuffer)){

            showErrorMessage(getString(R.string.msg_draw_began_error));
            return;
        }

        if(bufferOffset == 0){

            this.brushTracker.refreshFlags();
            this.lineTracker.refreshFlags();

        }else if(bufferOffset == 1){

            this.penTracker.refreshFlags();
            this.rectTracker.refreshFlags();
        }

        if(this.renderer.needsRedraw){

            // Example: progress 10 at scale 0.5 gives ceil(40.0) = 40, and at scale 3 gives
            // ceil(6.67) = 7. A tiny radius at a large scale can round to 0, so it is raised to 1
            // below.
            int radius=(int) Math.ceil(penSizeState.progress * 2.0 / scale);

            if(radius <= 0){
                radius=1;
            }

            ImageBuffer scaled=new ImageBuffer();

            try{
                EffectRenderer.renderBlurredCircle(this, scaled, radius, radius, penSizeState.mode);

            }catch(Exception e){
                restoreStateWithError();
                return;
            }

            // One scaled buffer is shared by all four effects. needsRedraw is cleared only after
            // the blur succeeds, so a failed blur is retried on the next stroke.
            this.brushTracker.setPieceInfo(scaled);
            this.penTracker.setPieceInfo(scaled);
            this.lineTracker.setPieceInfo(scaled);
            this.rectTracker.setPieceInfo(scaled);
            this.renderer.needsRedraw=false;
        }

        // Cast truncates toward zero. For example, zoomScale 5 at scale 2 gives 2, so the offset
        // below is -2.
        int tolerance=(int)(zoomScale / scale);

        // A quarter of brushTracker's steps, rounded up. For example, 10 steps gives ceil(2.5) = 3.
        this.strokeTracer.setInterval((int) Math.ceil(this.brushTracker.getSteps() * 0.25));
        this.strokeTracer.setOffset(-tolerance);

        setControlsVisibility(4);
        // A nonzero historyIndex marks a stroke as open. commitDrawing does nothing while it is 0
        // and sets it back to 0 when it finishes.
        this.historyIndex=1;
    }

    private void commitDrawing(){

        if(this.historyIndex == 0){return;}

        BoardCodec boardCodec=new BoardCodec();

        switch(activeMode){
            case 0:
                if(bufferOffset == 0){

                    this.brushTracker.clampBounds();
                    // The bounds are copied before being emptied, so the saved entry keeps this
                    // stroke's area and the next stroke starts from an empty rect. An empty area
                    // records nothing.
                    Rect bounds=new Rect(this.brushTracker.bounds);
                    this.brushTracker.bounds.setEmpty();

                    if(bounds.width() > 0 && bounds.height() > 0){

                        // Bit 2 of pendingFlags is set even if blendRect then fails and no entry
                        // is saved.
                        pendingFlags |=2;

                        ImageBuffer buf=new ImageBuffer();

                        if(EffectRenderer.blendRect(buf, this.canvasState, bounds)){
                            byte[] data=BoardCodec.writeRect(3, buf, bounds);
                            buf.reset();
                            saveHistoryEntry(data);
                        }
                    }

                }else if(bufferOffset == 1){

                    this.penTracker.clampBounds();

                    Rect bounds=new Rect(this.penTracker.bounds);
                    this.penTracker.bounds.setEmpty();

                    if(bounds.width() > 0 && bounds.height() > 0){

                        pendingFlags |=2;

                        ImageBuffer buf2=new ImageBuffer();

                        if(EffectRenderer.blendRect(buf2, this.canvasState, bounds)){
                            byte[] data2=BoardCodec.writeRect(3, buf2, bounds);
                            buf2.reset();
                            saveHistoryEntry(data2);
                        }
                    }
                }

                break;

            case 1:

                if(bufferOffset == 0){

                    this.lineTracker.clampBounds();

                    // In this mode the pixels are copied with copyRectRgba and written with
                    // writeRectAlt, type 6.
                    Rect bounds=new Rect(this.lineTracker.bounds);
                    this.lineTracker.bounds.setEmpty();

                    if(bounds.width() > 0 && bounds.height() > 0){

                        pendingFlags |=2;

                        ImageBuffer buf=new ImageBuffer();

                        if(EffectRenderer.copyRectRgba(buf, this.canvasState, bounds)){

                            byte[] data=BoardCodec.writeRectAlt(6, buf, bounds);
                            buf.reset();
                            saveHistoryEntry(data);
                        }
                    }

                }else if(bufferOffset == 1){

                    this.rectTracker.clampBounds();

                    Rect bounds2=new Rect(this.rectTracker.bounds);
                    this.rectTracker.bounds.setEmpty();

                    if(bounds2.width() > 0 && bounds2.height() > 0){

                        pendingFlags |=2;

                        ImageBuffer buf2=new ImageBuffer();

                        if(EffectRenderer.copyRectRgba(buf2, this.canvasState, bounds2)){
                            byte[] data2=BoardCodec.writeRectAlt(6, buf2, bounds2);
                            buf2.reset();
                            saveHistoryEntry(data2);
                        }
                    }
                }

                // Only mode 1 can start background work right after a commit, and only when
                // displayStyle is 1 and the effect has the default flag. bufferOffset 1 just marks
                // hasChanges.
                if(displayStyle == 1 && ToolTypes.hasDefaultFlag(this.currentParams.firstValue)){

                    if(bufferOffset !=1){

                        startBackgroundWork();

                    }else {
                        this.hasChanges=true;
                    }
                }

                break;
        }

        this.historyIndex=0;
    }

    // ---- Brush-size indicator overlay ----

    private void updateBrushParams(){

        if(this.dragOverlay == null){return;}

        // The 0.8 divisor matches the sizeRatio of 0.8 copied below. For example, progress 20
        // gives (int)(40 / 0.8) = 50.
        int size=(int)(penSizeState.progress * 2.0f / 0.8f);

        ViewUtils.setSize(this.dragOverlay, size, size);

        ShapeStyle p=this.dragOverlay.getShape();
        ShapeStyle source=new ShapeStyle(0, 26000, 0.8f, -1, 0, AppConfig.getDefaultColor(), 0.0f, 0.0f, 0.0f, 2);
        int color=getAccentColor();

        // Fields are copied into the ShapeStyle the overlay already holds, not replaced. Stroke
        // and fill both take the tool color, and style is forced to 2.
        p.mode=source.mode;
        p.code=source.code;
        p.sizeRatio=source.sizeRatio;
        p.strokeColor=color;
        p.fillColor=color;
        p.strokeRatio=source.strokeRatio;
        p.rotation=source.rotation;
        p.spin=source.spin;
        p.offsetX=source.offsetX;
        p.offsetY=source.offsetY;
        p.style=2;

        this.dragOverlay.invalidate();
    }

    // ---- Image load / save pipeline ----

    private void startLoadImage(){

        // The layers are selected and the session is reset before QueryTask starts, so checkReady
        // loads into a fresh session.
        updateFadeOverlay(1);

        ViewUtils.addViewSafely(this.container, this.anchorView);

        this.renderer.setPieceSelected(0, true);

        updateAutoBlur(true, this.currentParams.firstValue, this.layers);

        this.renderer.setPieceSelected(2, true);
        clearOverlay();

        showProgress(false, getString(R.string.msg_load_image_2));

        resetSession();
        new QueryTask(this).execute(new Void[] {null, null, null});
    }

    private Integer checkReady(){

        Integer result;

        try{

            // Result 0 means the pieces loaded. false or any exception gives -1, which is passed
            // to onCheckDone.
            if(loadPieces()){
                result=0;

            }else {
                result=-1;
            }

        }catch(Exception e){

            result=-1;
        }

        return result;
    }
	/**
	 * With backView open, the panel's selected tab is applied with force, the panel is removed,
	 * and the tray, pager and toolbars are laid out again. editToolBar and bottomPanel are added back
	 * only after their sizes are set. With no backView, only pendingMode is applied, without
	 * force.
	 */
	private void clearSelection2()
	{
		Iterator<?> it2 = null;
		if (this.backView != null)
		{
			setActiveMode(this.backView.selectedIndex, true);
			ViewUtils.removeFromParent(this.backView);
			it2 = this.backView.items.iterator();
			while (it2.hasNext())
			{
				it2.next();
			}
			this.backView = null;
			this.baseView.updateTiles(false);
			// Customize bit 16 turns both frame masks to 3; without it they are 0.
			baseView.frameMask = ((this.settings.customize & 16) != 0) ? 3 : 0;
			this.baseView.arrangeToolFrames(true);
			bannerView.visibleMask = ((this.settings.customize & 16) != 0) ? 3 : 0;
			bannerView.setSelectionVisible(true);
			// Customize bit 256 sets layout flag 16. -17 is ~16, so without the bit only flag 16
			// is cleared.
			bottomPanel.layoutFlags = ((this.settings.customize & 256) != 0) ? (bottomPanel.layoutFlags | 16) : (this.bottomPanel.layoutFlags & -17);
			AppConfig.updateMetrics();
			int i5 = AppConfig.getBarHeight();
			int i4 = AppConfig.getButtonSize();
			bottomPanel.layoutButtons(screenSize.x, i4, i4, i5);
			ViewUtils.setTopMargin(this.editToolBar, getBottomOffset(this.editToolBar));
			ViewUtils.addViewSafely(container, this.editToolBar);
			ViewUtils.addViewSafely((ViewGroup) container, (View) this.bottomPanel);
			return;
		}
		setActiveMode(this.pendingMode, false);
	}
	private void restoreState()
	{
		this.currentParams.reset();
		this.appliedTransform.reset();
		resetAll();
		initGameView();
		if (this.backView != null)
		{
			this.backView.resetItem(this.activeMode);
			this.backView.layoutChildren(ViewUtils.getEffectiveWidth(container), ViewUtils.getEffectiveHeight(container));
		}
		this.renderer.forceRedraw();
	}
	private void restoreStateWithError()
	{
		this.currentParams.reset();
		this.appliedTransform.reset();
		resetAll();
		initGameView();
		if (this.backView != null)
		{
			this.backView.resetItem(this.activeMode);
			this.backView.layoutChildren(ViewUtils.getEffectiveWidth(container), ViewUtils.getEffectiveHeight(container));
		}
		this.renderer.forceRedraw();
		showAlertDialog(getString(R.string.error), getString(R.string.msg_memory_error));
	}
	private int computeBottomOffset()
	{
		int gridH = ViewUtils.getEffectiveHeight(this.baseView);
		PieceTrayView tv = baseView;
		// Distance from the bottom of anchor rect 1 to the bottom of the tray's usable height.
		return gridH - tv.getAnchorRect(1, tv).bottom;
	}
	private void showOpenError()
	{
		this.clearSelection();
		// A pending next state of 4 is dropped so the failed open is not tried again.
		if (this.nextState == 4)
		{
			this.nextState = 0;
		}
		this.setControlsEnabled(true);
		showAlertDialog(getString(R.string.error), getString(R.string.msg_open_blur_action_error));
	}
	private void waitForProcessing()
	{
		// Polls without blocking the UI thread. Each pass posts itself again 100ms later and
		// returns. If posting fails, it pauses and loops. If the pause also fails, it ends the
		// progress state and gives up. Only when pendingFlags2 reaches 0 are the controls disabled
		// and the bottom bar animated.
		while (this.pendingFlags2 != 0)
		{
			// While loading → waits 100ms then callback
			this.showProgress(false, getString(R.string.msg_processing));
			Handler h = new Handler(Looper.getMainLooper());
			boolean ok = h.postDelayed(new Runnable()
			{
				@Override
				public final void run()
				{
					MainActivity.this.waitForProcessing();
				}
			}, 100L);
			if (!ok)
			{
				if (!ThreadUtils.pause())
				{
					this.showProgress(true, null);
					return;
				}
			}
			else { return; }
		}
		this.setControlsEnabled(false);
		this.clearSelection();
		this.animateBottomBar(true, false);
	}
	private void resetPosition()
	{
		baseView.refreshSelection();
		this.layoutBottomBar(this.isBusy, true);
		this.setControlsEnabled(true);
	}
	private void resetAll2()
	{
		this.mode = 0;
		this.setOverlayView(this.renderer);
		this.setControlsEnabled(true);
		this.showProgress(true, null);
		this.layoutBottomBar(false, true);
		this.dispatchPendingAction();
	}
	/**
	 * Returns 0 when importInfo.bitmap was set. Returns -4 when no readable file path could be
	 * made, -1 when decoding failed or threw, -2 when the decoded bitmap is not ARGB_8888, and -3
	 * on OutOfMemoryError. A null uri returns 0 with nothing loaded.
	 */
	private Integer loadBitmapFromUri(Uri uri)
	{
		Integer retCode = new Integer(0);
		Bitmap bitmap = null;
		String filePath = null;
		File cacheFile = null;
		if (uri != null)
		{
			try
			{
				ImageSizer sizer = new ImageSizer();
				filePath = UriResolver.getPath(this, uri);
				if (filePath != null)
				{
					cacheFile = new File(filePath);
				}
				// The resolved path may be null, missing or empty. In that case the uri content is
				// copied into a fixed cache file, and that copy is decoded instead.
				if (cacheFile == null || !cacheFile.exists() || cacheFile.length() == 0L)
				{
					cacheFile = new File(AppConfig.getFilesPath(this), ToolTypes.getSettingLabel(9));
					retCode = BitmapUtils.copyUriToFile(this, uri, cacheFile);
					if (retCode.intValue() == 0)
					{
						filePath = cacheFile.getAbsolutePath();
					}
					else
					{
						filePath = null;
					}
				}
				if (filePath != null)
				{
					// The same orientation value is kept in both sampleSize and cropY. The rotate
					// step further down reads it from sampleSize.
					importInfo.sampleSize = BitmapUtils.readExifOrientation(filePath);
					importInfo.cropY = importInfo.sampleSize;
					sizer.applySizeRule(AppUtils.getTotalMemory(), SceneRenderer.getMaxTextureSize(), settings.imageResolution);
					BitmapFactory.Options opts = new BitmapFactory.Options();
					// Bounds-only decode: fills outWidth/outHeight without allocating pixels, so
					// the sample size can be chosen before the real decode.
					opts.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(filePath, opts);
					importInfo.rotation = opts.outWidth;
					importInfo.cropX = opts.outHeight;
					float maxDim = importInfo.maxSize;
					// Target longest side: maxSize when imageResolution is 2, otherwise the
					// sizer's heightOriginal.
					float decodeDim = (settings.imageResolution == 2) ? maxDim : (float) sizer.heightOriginal;
					// Example: a 4000x3000 file with decodeDim 1500 gives floor(2.67)=2 and
					// floor(2.0)=2, so sampleSize is 2 and the decode is 2000x1500. floor keeps
					// the decode at or above the target; the exact fit comes from the scale step
					// below. An image smaller than the target gives 0, which BitmapFactory treats
					// as 1.
					int scaleX = (int) Math.floor(MathUtils.safeDivide((float) opts.outWidth, decodeDim));
					int scaleY = (int) Math.floor(MathUtils.safeDivide((float) opts.outHeight, decodeDim));
					int sampleSize = Math.max(scaleX, scaleY);
					opts.inJustDecodeBounds = false;
					opts.inMutable = true;
					opts.inSampleSize = sampleSize;
					opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
					bitmap = BitmapFactory.decodeFile(filePath, opts);
					// Decoding from the resolved path can fail even though the file exists. The
					// content is then copied into the cache file and decoded once more with the
					// same options.
					if (bitmap == null)
					{
						cacheFile = new File(AppConfig.getFilesPath(this), ToolTypes.getSettingLabel(9));
						retCode = BitmapUtils.copyUriToFile(this, uri, cacheFile);
						if (retCode.intValue() == 0)
						{
							filePath = cacheFile.getAbsolutePath();
							bitmap = BitmapFactory.decodeFile(filePath, opts);
							if (bitmap == null)
							{
								filePath = null;
							}
						}
						else
						{
							filePath = null;
						}
					}
					if (bitmap != null)
					{
						int imgMax = Math.max(bitmap.getWidth(), bitmap.getHeight());
						float scale = 1.0F;
						// Only scales down. Continuing the example: 2000 decoded against 1500
						// gives scale 0.75. A bitmap already within decodeDim keeps scale 1.
						if (imgMax > 0 && decodeDim < (float) imgMax)
						{
							scale = MathUtils.safeDivide(decodeDim, (float) imgMax);
						}
						// The rotate/scale call is skipped only when scale is 1 and the
						// orientation value is 1. The source bitmap is recycled only if a new
						// bitmap came back, so the one kept is never recycled.
						if (scale != 1.0F || importInfo.sampleSize != 1)
						{
							Bitmap rotated = BitmapUtils.rotateBitmap(bitmap, importInfo.sampleSize, scale);
							if (rotated != bitmap)
							{
								BitmapUtils.recycleBitmap(bitmap);
							}
							bitmap = rotated;
						}
						sizer.fitToSize(bitmap.getWidth(), bitmap.getHeight(), SceneRenderer.getMaxTextureSize());
						cropPanelView.maxSize.x = sizer.fitSizeLarge.x;
						cropPanelView.maxSize.y = sizer.fitSizeLarge.y;
					}
				}
				// Order matters: a missing path wins over a failed decode, and only an ARGB_8888
				// bitmap is stored.
				if (filePath == null)
				{
					retCode = -4;
				}
				else if (bitmap == null)
				{
					retCode = -1;
				}
				else if (bitmap.getConfig() == Bitmap.Config.ARGB_8888)
				{
					importInfo.bitmap = bitmap;
				}
				else
				{
					retCode = -2;
				}
			}
			catch (OutOfMemoryError oom)
			{
				retCode = -3;
			}
			catch (Exception ex)
			{
				retCode = -1;
			}
		}
		return retCode;
	}
	/**
	 * When no editable value exists, the effect is skipped. The returned buffer is then src itself
	 * unless blendSrc is given, so callers must not assume a fresh copy. Blending runs only when
	 * both pixel arrays have the same length.
	 */
	private ImageBuffer applyEffect(int blurLevel, ImageBuffer src, ImageBuffer blendSrc, LayerStack text, PieceResult shapeCache, float editorScale, float rotateAngle, float flipDir)
	{
		ImageBuffer result = src;
		if (!this.hasEditableValue(blurLevel, text))
		{
			this.updateAutoBlur(true, blurLevel, text);
			if (blendSrc != null)
			{
				result = new ImageBuffer();
				result.copyFrom(src);
				if (result.pixels.length == blendSrc.pixels.length)
				{
					ImageOps.blendPixels(result.pixels, blendSrc.pixels, result.width, result.height);
				}
			}
			return result;
		}
		result = applyEffectToBuffer(blurLevel, src, blendSrc, text, shapeCache, editorScale, 1.0F, rotateAngle, flipDir);
		result.scale = src.scale;
		this.updateAutoBlur(false, blurLevel, text);
		ImageBuffer pieceBuf = this.renderer.getPiece(1).image;
		// A size mismatch replaces piece 1's texture (status 1). Equal sizes copy into the
		// existing buffer (status 2) and avoid a new allocation.
		if (pieceBuf.getDataLength() != result.pixels.length)
		{
			this.renderer.setPieceTextureScaled(1, result, result.scale);
			this.renderer.setPieceStatus(1, 1);
		}
		else
		{
			pieceBuf.copyDataFrom(result);
			this.renderer.setPieceStatus(1, 2);
		}
		return result;
	}
	/**
	 * One retry after 500ms when the first load has no pixels. The result may still have null
	 * pixels, so callers must check it.
	 */
	private ImageBuffer loadImageWithRetry(String path)
	{
		ImageBuffer buf = BitmapUtils.loadEntry(this, path);
		if (buf.pixels == null)
		{
			try
			{
				Thread.sleep(500L);
				buf = BitmapUtils.loadEntry(this, path);
			}
			catch (InterruptedException ex)
			{
				// interrupted before the retry — buf.pixels remains null
			}
		}
		return buf;
	}
	private void updateToolEnabled(int panelType, int fieldIndex, int gradientIndex)
	{
		// Cell 0 of menuPanel is only changed in mode 7. Other panel types leave it as it is.
		if (this.mode != 7)
		{
			// nothing to update outside mode 7
		}
		else
		{
			if (panelType == 1)
			{
				int fieldKind = ToolTypes.getFieldKind(fieldIndex);
				boolean enableBtn = true;
				switch (fieldKind)
				{
					// These field kinds disable cell 0. Every other kind enables it.
					case 1:
					case 2:
					case 3:
					case 4:
					case 14:
					case 15:
					case 16:
						enableBtn = false;
						break;
					default:
						enableBtn = true;
						break;
				}
				menuPanel.setCellEnabled(0, enableBtn);
			}
			else if (panelType == 2)
			{
				int gradType = ToolTypes.getGradientId(gradientIndex);
				boolean enableBtn2 = true;
				// Only gradient ids 0, 1 and 2 keep cell 0 enabled.
				if (gradType != 0 && gradType != 1 && gradType != 2)
				{
					enableBtn2 = false;
				}
				menuPanel.setCellEnabled(0, enableBtn2);
			}
		}
	}
	private void setActiveMode(int tabIndex, boolean force)
	{
		int brushStyle = 0;
		// Without force, choosing the tab that is already active does nothing. Tabs other than 0
		// and 1 only record activeMode.
		if ((force || this.activeMode != tabIndex))
		{
			this.activeMode = tabIndex;
			// The strokes go to the trackers of the editor now chosen.
			switchTool(this.bufferOffset);
			BlurSettings blurPrefs = new BlurSettings();
			blurPrefs.loadSettings(this, ToolTypes.getSettingLabel(8));
			if (this.activeMode == 0)
			{
				brushStyle = blurPrefs.blurAdjustmentTool;
				int i5 = AppConfig.getBarHeight();
				int i4 = AppConfig.getButtonSize();
				this.editToolBar.layoutMode = 0;
				// layoutMode is rebuilt from zero each time. Tab 0 may add bit 4 (customize bit
				// 131072). Both tabs may add bit 2 (customize bit 65536). Both always set bits 1,
				// 8 and 16.
				if ((settings.customize & 131072) != 0)
				{
					editToolBar.layoutMode |= 4;
				}
				if ((settings.customize & 65536) != 0)
				{
					editToolBar.layoutMode |= 2;
				}
				editToolBar.layoutMode |= 1;
				editToolBar.layoutMode |= 8;
				editToolBar.layoutMode |= 16;
				editToolBar.layoutTools(screenSize.x, i4, i4, i5);
				baseView.enterToolMode();
				// The chosen tool setting from the stored blur preferences ends up in currentTool.
				currentTool = brushStyle;
				return;
			}
			if (this.activeMode == 1)
			{
				brushStyle = blurPrefs.blurOverpaintAdjustmentTool;
				int i5 = AppConfig.getBarHeight();
				int i4 = AppConfig.getButtonSize();
				this.editToolBar.layoutMode = 0;
				if ((settings.customize & 65536) != 0)
				{
					editToolBar.layoutMode |= 2;
				}
				editToolBar.layoutMode |= 1;
				editToolBar.layoutMode |= 8;
				editToolBar.layoutMode |= 16;
				editToolBar.layoutTools(screenSize.x, i4, i4, i5);
				baseView.enterToolMode();
				currentTool = brushStyle;
			}
		}
	}
	private void setOverlayView(View view)
	{
		// The bottom bar is shown only when hints are on and the mode is not 3, 4, 6 or 7. It is
		// placed after the given view.
		if (this.settings.hintShow && (this.mode == 3 || this.mode == 4 || this.mode == 6 || this.mode == 7))
		{
			ViewUtils.removeFromParent(this.bottomBar);
			return;
		}
		if (this.settings.hintShow)
		{
			ViewUtils.insertViewAfter(this.container, this.bottomBar, view);
			return;
		}
		ViewUtils.removeFromParent(this.bottomBar);
	}
	static void onPieceBitmapLoaded(MainActivity activity, Bitmap bitmap)
	{
		// A null bitmap takes the error path: progress state, panel state 4, alert, then a full
		// state restore.
		if (bitmap != null)
		{
			activity.baseView.setBoardImage(bitmap, activity.layers, activity.filterParams, ToolTypes.getBlurNames(activity));
			return;
		}
		activity.showProgress(true, null);
		activity.updateFadeOverlay(4);
		activity.showAlertDialog(activity.getString(R.string.error), activity.getString(R.string.msg_load_bitmap_unknown_error));
		activity.restoreState();
	}
	static void onRenderTaskDone(MainActivity activity, Integer result)
	{
		// Textures are reloaded only on result 0. The progress call runs in every case.
		if (result.intValue() == 0)
		{
			activity.renderer.forceRedraw();
		}
		activity.showProgress(true, null);
	}
	private void applyTransform(ImageBuffer source, ImageBuffer editLayer)
	{
		// Only tab 1 keeps a copy of the source and edit layer.
		if (this.activeMode != 1)
		{
			return;
		}
		// Bring the source to the small fit size before copying it
		if (source.width != this.imageSizer.fitSizeSmall.x || source.height != this.imageSizer.fitSizeSmall.y)
		{
			ImageBuffer resized = new ImageBuffer();
			resized.allocate(this.imageSizer.fitSizeSmall.x, this.imageSizer.fitSizeSmall.y, 4);
			RenderScriptBlur.resizeBuffer(this, resized, source);
			source = resized;
		}
		this.sourceCopy.copyFrom(source);
		this.cachedBitmap.copyFrom(editLayer);
	}
	private void setPreviewVisible(boolean showPreview)
	{
		if (showPreview)
		{
			ImageBuffer previewBuf = loadImageWithRetry(ToolTypes.getSaveLabel(1));
			// If the saved preview cannot be loaded, nothing changes. Touch stays enabled and the
			// controls stay as they were.
			if (previewBuf.isValid())
			{
				this.shownPreview = previewBuf;
				this.shownPreview.scale = 1.0F;
				this.renderer.setPieceTextureScaled(2, this.shownPreview, this.shownPreview.scale);
				this.renderer.setPieceLayer(2, 0, 1.0F);
				this.renderer.setPieceSelected(2, false);
				this.renderer.setPieceSelected(0, true);
				this.updateAutoBlur(true, this.currentParams.firstValue, this.layers);
				PointF offset = new PointF();
				this.renderer.setPieceOffset(offset);
				this.renderer.centerPiece(offset.x, offset.y);
				this.renderer.setPieceStatus(2, 1);
				this.renderer.forceRedraw();
				setControlsVisibility(4);
				this.renderer.setTouchEnabled(false);
			}
		}
		else if (this.shownPreview != null)
		{
			this.shownPreview = null;
			// Mode 3 needs the full piece refresh and a forced redraw. Other modes restore the
			// default layer and only request a redraw.
			if (this.mode != 3)
			{
				this.renderer.setPieceSelected(0, false);
				this.updateAutoBlur(false, this.currentParams.firstValue, this.layers);
				this.renderer.setPieceSelected(2, true);
				this.clearOverlay();
				this.renderer.setPieceLayer(2, 0, 1.0F);
				this.renderer.requestRedraw();
			}
			else
			{
				this.renderer.setPieceSelected(0, true);
				this.updateAutoBlur(false, this.currentParams.firstValue, this.layers);
				this.renderer.setPieceSelected(2, false);
				this.renderBlur(false, true);
				this.renderer.setPieceStatus(2, 1);
				this.renderer.forceRedraw();
			}
			this.setControlsVisibility(0);
			this.renderer.setTouchEnabled(true);
		}
	}
	private void updateProgressTimer(boolean start, boolean cancel)
	{
		// Cancel stops the timer and always finishes the progress.
		if (cancel)
		{
			Timer timer = this.timer;
			if (timer != null)
			{
				timer.cancel();
				this.timer = null;
			}
			this.waitForIdleSecond();
			return;
		}
		if (start)
		{
			// Refresh the progress every 100ms on the UI thread while the timer runs
			(this.timer = new Timer()).schedule(new TimerTask()
			{
				@Override
				public final void run()
				{
					MainActivity.this.mainHandler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							if (MainActivity.this.timer != null)
							{
								MainActivity.this.drainPreviews();
							}
						}
					});
				}
			}, 0L, 100L);
			return;
		}
		// A normal stop does one last refresh, then finishes only if something was counted.
		this.drainPreviews();
		Timer timer = this.timer;
		if (timer != null)
		{
			timer.cancel();
			this.timer = null;
		}
		if (this.commandQueue.redoCount > 0)
		{
			this.waitForIdleSecond();
		}
	}

    // Slides between the piece tray and the editing panels; restoreView brings back the saved zoom.
    private void switchPanels(boolean toTray, boolean animate, boolean restoreView) {
        PieceTrayView tray = this.baseView;
        if (!toTray) {
            tray.updateTiles(true);
            this.bannerView.setSelectionVisible(false);
            PagerPanel pager = this.bannerView;
            ViewUtils.setTopMargin(pager, getBottomOffset(pager));
            this.bannerView.setTranslationY(0.0F);
            this.baseView.arrangeToolFrames(false);
            int height = this.baseView.measureHeight(true);
            ViewUtils.setHeight(this.baseView, height);
            PieceTrayView tray1 = this.baseView;
            ViewUtils.setTopMargin(tray1, getBottomOffset(tray1));
            int position = this.baseView.indexOfTile(editParams.firstValue);
            this.baseView.selectCell(position, false);
            this.baseView.setTranslationY(0.0F);
            LinearLayout panel = this.bannerView;
            // In mode 1 the tray itself slides out in place of the banner; in any other mode it is
            // detached and the banner slides instead.
            if (editMode != 1) {
                ViewUtils.removeFromParent(this.baseView);
            } else {
                panel = this.baseView;
            }
            View[] views = {menuPanel, bottomBar2, panel};
            int[] flags = {1, 0, 0};
            View[] views1 = {editToolBar, bottomPanel};
            int[] flags1 = {2, 1};
            SlideAnimation.animateTransition(container, renderer, screenSize, animate, 200L, views, flags, views1, flags1, new SlideAnimation() {
                @Override
                public final void onPrepare() {
                    if (MainActivity.this.editMode != 1) {
                        MainActivity.this.applyPreview();
                    } else {
                        MainActivity.this.refreshPreviewTransform(true);
                    }
                    MainActivity.this.transformOverlay.setVisibility(0);
                    MainActivity.this.transformOverlay.setAlpha(1.0F);
                    MainActivity.this.transformOverlay.showAfterDelay(300);
                    MainActivity.this.renderer.requestRedraw();
                    MainActivity.this.setControlsEnabled(true);
                    MainActivity.this.showProgress(true, null);
                }
            });
            ViewUtils.insertViewAfter(container, transformOverlay, renderer);
            // Free vertical space is the renderer height minus the banner and the bottom bar.
            float available = ViewUtils.getEffectiveHeight(renderer) - ViewUtils.getEffectiveHeight(this.bannerView) - ViewUtils.getEffectiveHeight(bottomBar2);
            float scaledHeight = imageSizer.fitSizeMedium.y * imageSizer.frame.scale;
            PointF center = new PointF(imageSizer.frame.handle.x, imageSizer.frame.handle.y);
            // If the scaled image runs past the free height, centre on the image instead of the
            // free area. Example: startPoint.y 100, fitSizeMedium.y 800, scale 1.5 gives 1200, and
            // 100 + 1200 = 1300 exceeds an available 1000, so center.y = 650; otherwise center.y =
            // available / 2.
            if (available < imageSizer.frame.startPoint.y + scaledHeight) {
                center.y = (scaledHeight + imageSizer.frame.startPoint.y) * 0.5F;
            } else {
                center.y = available * 0.5F;
            }
            // The view and layer-0 scale are saved before computeZoomStep changes them, so the zoom
            // on the return to the tray gets the pre-zoom state back.
            renderer.setPieceOffset(imageSizer.touchCenter);
            imageSizer.touchScale = renderer.getPieceScale(0);
            renderer.computeZoomStep(imageSizer.frame.scale, center);
            return;
        }
        tray.updateTiles(false);
        renderer.setPieceSelected(2, true);
        clearOverlay();
        this.baseView.arrangeToolFrames(true);
        this.baseView.measureHeight(false);
        ViewUtils.insertViewAfter(container, this.baseView, renderer);
        layoutBottomBar(false, true);
        LinearLayout pager = this.bannerView;
        LinearLayout layout = editMode == 1 ? this.baseView : pager;
        ViewUtils.removeFromParent(this.baseView);
        View[] views = {editToolBar, bottomPanel};
        int[] flags = {2, 1};
        View[] views1 = {menuPanel, bottomBar2, layout};
        int[] flags1 = {1, 0, 0};
        SlideAnimation.animateTransition(container, renderer, screenSize, animate, 200L, views, flags, views1, flags1, new SlideAnimation() {
            @Override
            public final void onPrepare() {
                ViewUtils.removeFromParent(MainActivity.this.transformOverlay);
                MainActivity.this.dialogView.showButton = false;
                MainActivity.this.mode = 0;
                ViewUtils.insertViewAfter(MainActivity.this.container, MainActivity.this.baseView, MainActivity.this.renderer);
                MainActivity.this.baseView.refreshSelection();
                MainActivity activity = MainActivity.this;
                activity.setOverlayView(activity.renderer);
                MainActivity.this.setControlsEnabled(true);
                MainActivity.this.showProgress(true, null);
                MainActivity.this.dispatchPendingAction();
            }
        });
        // The saved zoom is restored while the slide runs, not after it finishes.
        if (restoreView) {
            renderer.computeZoomStep(imageSizer.touchScale, imageSizer.touchCenter);
        }
    }

    private void pushHistory(byte[] data) {
        try {
            dataPermit.acquire();
            commandQueue.pushState(data);
        } catch (InterruptedException e) {
            return;
        } finally {
            // This also runs when acquire was interrupted. releaseDataPermit releases only when no
            // permit is free, so this path never raises the count above one.
            releaseDataPermit();
        }
    }

    private void prepareDoubleBuffers() {
        // The layer-1 image serves as the source for the double buffers, and bufferG gets a copy
        // of it.
        ImageBuffer base = renderer.getPiece(1).image;
        bufferG = new ImageBuffer();
        bufferB = imageSizer.toLargeSnapshot();
        bufferC = imageSizer.toLargeSnapshot();
        baseImage = imageSizer.toSmallSnapshot();
        bufferF = imageSizer.toSmallSnapshot();
        bufferG.copyFrom(base);
        EffectRenderer.resizeWithMasks(this, bufferB, baseImage, bufferC, bufferF, base);
        bufferA = imageSizer.toLargeSnapshot();
        ImageBuffer mask = bufferD = imageSizer.toSmallSnapshot();
        // The single-view buffers are prepared as well, from pageBuffer.
        EffectRenderer.resizePair(this, bufferA, mask, pageBuffer);
    }

    private void clearDoubleBuffers() {
        maskImage = null;
        bufferB = null;
        bufferC = null;
        baseImage = null;
        bufferF = null;
    }

    private void releasePages() {
        pageTwo = null;
        outputBitmap = null;
        bufferG = null;
    }

    private void prepareTripleBuffers() {
        ImageBuffer cached = this.cachedBitmap;
        // The triple set draws on cachedBitmap plus the source picked by displayStyle.
        ImageBuffer source = getSourceBuffer();
        bufferG = new ImageBuffer();
        bufferA = imageSizer.toLargeSnapshot();
        bufferB = imageSizer.toLargeSnapshot();
        bufferC = imageSizer.toLargeSnapshot();
        bufferD = imageSizer.toSmallSnapshot();
        baseImage = imageSizer.toSmallSnapshot();
        bufferF = imageSizer.toSmallSnapshot();
        bufferG.copyFrom(getBaseBuffer());
        EffectRenderer.resizePairWithMasks(this, bufferA, bufferD, bufferB, baseImage, bufferC, bufferF, cached, source);
    }

    private void clearTripleBuffers() {
        maskImage = null;
        bufferB = null;
        bufferA = null;
        bufferC = null;
        bufferD = null;
        baseImage = null;
        bufferF = null;
    }

    private void releaseResultPages() {
        pageTwo = null;
        outputBitmap = null;
        bufferG = null;
    }

    static void removeBlurManager(MainActivity activity) {
        // The field is nulled so later code sees no blur manager attached.
        ViewUtils.removeFromParent(activity.blurManagerView);
        activity.blurManagerView = null;
    }

    private void setupTransformView() {
        // The view is created and wired once; later calls only resize and reset it to the current
        // screen size.
        if (transformOverlay == null) {
            (transformOverlay = new TransformView(this)).listener = this;
        }
        transformOverlay.setLayoutParams(new FrameLayout.LayoutParams(screenSize.x, screenSize.y));
        // The transform is reset to cover the whole screen.
        transformOverlay.setShapeAndBounds(-1, 0.0F, 0.0F, screenSize.x, screenSize.y, 0.0F);
        transformOverlay.invalidate();
        transformOverlay.setBackgroundColor(Color.TRANSPARENT);
        transformOverlay.setStyle(colorScheme);
    }

    private void showBlurEditor() {
        setControlsEnabled(false);
        boolean wide = loadSavedGame();
        backView = ViewFactory.createCanvasView(this, settings, colorScheme, ViewUtils.getEffectiveWidth(container), ViewUtils.getEffectiveHeight(container), activeMode, wide);
        ViewUtils.addViewAtStart((FrameLayout) findViewById(R.id.mainBackView), backView);
        ViewUtils.removeFromParent(bottomPanel);
        ViewUtils.removeFromParent(bottomBar);
        ViewUtils.removeFromParent(editToolBar);
        // When activeMode is not 0, the tab is selected 10 ms later on the main looper. It is
        // selected at once when activeMode is 0 or when the post could not be queued.
        if (activeMode != 0 ? !new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public final void run() {
                MainActivity.this.backView.selectTab(MainActivity.this.activeMode, true, false);
            }
        }, 10L) : true) {
            backView.selectTab(activeMode, true, false);
        }
        ViewUtils.setEnabledState(renderer, false);
        setControlsEnabled(false);
        // The width is read now, before the 300 ms delay, and the toolbar is later shifted right
        // by exactly that amount.
        float toolbarWidth = ViewUtils.getEffectiveWidth(toolbarLayout);
        SlideAnimation.playAnimations(300L, new SlideAnimation() {
            @Override
            public final void onPrepare() {
                MainActivity.this.toolbarLayout.setTranslationX(toolbarWidth);
            }
        });
    }

    // Pushes every pending filter change into the piece tray.
    private void applyPendingFilters() {
        // Filter slots are 0 to 48. Each set flag is cleared after its tray item updates, so each
        // change is pushed only once.
        for (int i = 0; i < 49; i++) {
            if (filterStack.isScratchMarked(i)) {
                int position = baseView.indexOfTile(i);
                baseView.setTileBitmap(position, i, layers, filterParams);
                filterStack.unmarkScratch(i);
            }
        }
    }

    private ImageBuffer getBaseBuffer() {
        return renderer.getPiece(1).image;
    }

    private ImageBuffer getSourceBuffer() {
        // displayStyle 0 takes sourceCopy; any other value takes the layer-1 image.
        return displayStyle != 0 ? getBaseBuffer() : sourceCopy;
    }

    private ImageBuffer getPageBuffer() {
        return pageBuffer;
    }

    private void resetThumbnailPanel() {
        // Unhighlights 100 ms later. If the post cannot be queued, it unhighlights at once.
        if (backPanel != null && !new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public final void run() {
                MainActivity.this.backPanel.setPressed(false);
            }
        }, 100L)) {
            backPanel.setPressed(false);
        }
    }

    private void clearOverlay() {
        // Layer 2 gets a fresh 1×1, 4-channel buffer in place of whatever overlay it held.
        ImageBuffer blank = new ImageBuffer();
        blank.allocate(1, 1, 4);
        renderer.setPieceTextureScaled(2, blank, 0.0F);
        renderer.setPieceStatus(2, 1);
    }

    private int getAccentColor() {
        // Returns one of two fixed ARGB colours; only bufferOffset == 1 selects the second.
        return bufferOffset != 1 ? -12583105 : -193;
    }

    private void closeCropPanel() {
        pickImage(touchEnabled);
        // The panel is released 100 ms later. If posting fails, the current thread sleeps 100 ms
        // and releases it directly. Either way deleteMarkerFile runs last in this method.
        if (!new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public final void run() {
                MainActivity.this.releaseCropPanel();
            }
        }, 100L)) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {}
            releaseCropPanel();
        }
        deleteMarkerFile();
    }

    private void releaseCropPanel() {
        CropPanel panel = this.cropPanelView;
        // The null check and the field reset make repeat calls harmless.
        if (panel != null) {
            panel.recycleImage();
            ViewUtils.removeFromParent(this.cropPanelView);
            this.cropPanelView = null;
        }
    }

    // Waits, retrying every 100 ms, until no background work is running, then starts loading the image.
    private void startImageImport() {
        while (true) {
            // busy stays true while waiting and is cleared once loading can begin.
            if (anchorView == null) {
                busy = true;
                resetAll();
                updateFadeOverlay(1);
                if (this.progressDialog == null) {
                    showProgress(false, getString(R.string.msg_load_image_1));
                }
            }
            // Loading starts only when busyCount and lockFlags are both zero.
            if (busyCount == 0 && lockFlags == 0) {
                busy = false;
                ProgressDialog dialog = this.progressDialog;
                if (dialog != null) {
                    dialog.setMessage(getString(R.string.msg_load_image_2));
                }
                resetSession();
                clearSelection2();
                RenderScriptBlur.release();
                // Lock bits are set before the task starts, so another import waits until they are
                // cleared.
                lockFlags |= 3;
                renderer.resetPieces();
                // The uri is taken and cleared before the task starts: the task takes importInfo
                // over and sets the field to null.
                Uri importUri = importInfo.sourceUri;
                importInfo.sourceUri = null;
                new ImportTask(this).execute(new Uri[]{importUri, null, null});
                return;
            }
            // postDelayed returns true when the retry is queued. Returning here keeps
            // importInfo.sourceUri set, because the queued retry still needs it.
            if (new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public final void run() {
                    MainActivity.this.startImageImport();
                }
            }, 100L)) {
                return;
            }
            // If the retry could not be queued, this blocks the calling thread for 100 ms and
            // polls again.
            try {
                Thread.sleep(100L);
                continue;
            } catch (InterruptedException e) {}
            // Reached only on interrupt: the loop ends without starting an import, and the uri is
            // still cleared below.
            break;
        }
        // Reached only on interrupt: the uri is cleared as on the import path.
        importInfo.sourceUri = null;
    }

    /**
     * Releases only when the permit is taken, so a second call does nothing and the semaphore
     * stays binary.
     */
    private void releasePermitLock() {
        if (permitLock.availablePermits() == 0) {
            permitLock.release();
        }
    }

    /**
     * Same rule as releasePermitLock: at most one permit, and repeat calls are no-ops.
     */
    private void releaseBusyLock() {
        if (busyLock.availablePermits() == 0) {
            busyLock.release();
        }
    }

    /**
     * Same rule as releasePermitLock: at most one permit, and repeat calls are no-ops.
     */
    private void releaseDataPermit() {
        if (dataPermit.availablePermits() == 0) {
            dataPermit.release();
        }
    }

    private void showPrivacyPolicyDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.XPAAlertDialogStyle)
                .setTitle(getString(R.string.message_privacy_policy_title))
                .setMessage(getString(R.string.confirm_start_browser))
                .setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
            // Cancel only dismisses the dialog.
            @Override
            public final void onClick(DialogInterface di, int which) {}
        }).setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface di, int which) {
                MainActivity activity = MainActivity.this;
                // Opens the policy URL with an ACTION_VIEW intent, leaving the app to whatever
                // handles it.
                Uri uri = Uri.parse(activity.getString(R.string.url_privacy_policy));
                activity.startActivity(new Intent("android.intent.action.VIEW", uri));
            }
        }).show();
        // Buttons exist only after show(), so they are looked up here. -1 is BUTTON_POSITIVE and
        // -2 is BUTTON_NEGATIVE.
        dialog.setCanceledOnTouchOutside(true);
        dialog.getButton(-1).setSoundEffectsEnabled(false);
        dialog.getButton(-2).setSoundEffectsEnabled(false);
    }

    private void closeEditorView() {
        ViewUtils.removeFromParent(settingView);
        settingView = null;
        BlurEditorPanel panel = this.backView;
        // backView may be absent; re-enabling only happens when it exists.
        if (panel != null) {
            panel.setEnabled(true);
        }
    }

    /**
     * The effect is computed first and copied only if, once it finishes, the activity is still not
     * busy, busyCount is even and the slot still matches the current one. A result that went stale
     * during the computation is dropped and tmpBuffer stays unchanged.
     */
    private void copyEffectToOutput(int effectOrientation2, ImageBuffer imageBuffer2, ImageBuffer tmpBuffer, LayerStack blurParams2, PieceResult slot2, float scale2, float offsetX2, float offsetY2) {
        if (!this.busy) {
            ImageBuffer resultBuffer2 = applyEffectToBuffer(effectOrientation2, imageBuffer2, null, blurParams2, slot2, 1.0f, scale2, offsetX2, offsetY2);
            resultBuffer2.scale = imageBuffer2.scale;
            if (!this.busy && (this.busyCount & 1) == 0 && effectOrientation2 == this.currentParams.firstValue) {
                tmpBuffer.copyFrom(resultBuffer2);
            }
        }
    }

    private void refreshPreviewTransform(boolean z) {
        TransformView transformView = this.transformOverlay;
        int slot = this.editParams.firstValue;
        LayerStack layerStack = this.effectParams;
        PuzzleSurfaceView puzzleSurfaceView = this.renderer;
        // The tool shape is scaled by the renderer's first piece scale times the medium-size scale
        // factor.
        ToolValues.drawToolShape(transformView, slot, layerStack, puzzleSurfaceView.getPieceScale(0) * this.imageSizer.scaleMedium, this.renderer.getPieceOffset(), z);
    }

    // Result: 0 on success, -1 on failure, -2 wrong pixel format, -3 out of memory, -4 no file path.
    private Integer loadImageFromUri(Uri uri) {
        Integer result = 0;
        Bitmap bitmap = null;
        // importInfo is consumed here and cleared, so the pending load is handled only once. With a
        // null uri or no pending info, nothing is decoded and the result stays 0.
        ImageInfo info = this.importInfo;
        this.importInfo = null;
        if (uri != null && info != null) {
            try {
                this.imageSizer.widthOriginal = info.sampleSize;
                this.imageSizer.applySizeRule(AppUtils.getTotalMemory(), SceneRenderer.getMaxTextureSize(), this.settings.imageResolution);
                float targetScale = -1.0f;
                String path;
                if (info.bitmap == null) {
                    String fileName = UriResolver.getPath(this, uri);
                    if (fileName == null) {
                        // If the uri cannot be resolved to a path, the work-directory file is used
                        // instead when it exists. If neither is available, path stays null and the
                        // result is -4.
                        File workFile = new File(AppConfig.getFilesPath(this), ToolTypes.getSettingLabel(9));
                        if (workFile.exists()) {
                            fileName = workFile.getAbsolutePath();
                        }
                    }
                    path = fileName;
                    if (path != null) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // This pass reads only the header, so no pixel memory is allocated.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(path, options);
                        // The sample factor is the floor of the larger of the two side ratios
                        // against heightOriginal. A value of 0 or 1 decodes at full size, because
                        // BitmapFactory treats inSampleSize values of 1 or less as 1.
                        int samplePow = Math.max((int) Math.floor((double) MathUtils.safeDivide((float) info.rotation, (float) this.imageSizer.heightOriginal)), (int) Math.floor((double) MathUtils.safeDivide((float) info.cropX, (float) this.imageSizer.heightOriginal)));
                        if (samplePow > 0 && AppUtils.getTotalMemory() < 1200000000L) {
                            int maxSide = Math.max(info.rotation, info.cropX);
                            // Only on devices reporting less than 1.2e9 bytes of memory: the
                            // estimated decoded size at 4 bytes per pixel is checked against the
                            // limit. For example, sides 4000 and 3000 with samplePow 1 give
                            // 4000*3000*4 = 48,000,000, which is over 42,614,784, so samplePow
                            // rises to 2.
                            if ((info.rotation >> (samplePow - 1)) * (info.cropX >> (samplePow - 1)) * 4 > 42614784) {
                                samplePow++;
                                if (maxSide > 0 && this.imageSizer.heightOriginal < maxSide) {
                                    // The extra subsampling can leave the image smaller than
                                    // heightOriginal. targetScale then scales the decoded size
                                    // back toward heightOriginal, and the default at 336 is
                                    // skipped.
                                    targetScale = ((float) this.imageSizer.heightOriginal) / ((float) (maxSide >> (samplePow - 1)));
                                }
                            }
                        }
                        options.inJustDecodeBounds = false;
                        // ARGB_8888 is requested because any other config is rejected with -2
                        // below.
                        options.inMutable = true;
                        options.inSampleSize = samplePow;
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        bitmap = BitmapFactory.decodeFile(path, options);
                    }
                } else {
                    bitmap = info.bitmap;
                    // The in-memory bitmap is taken over and the field is cleared. cropY is set to
                    // 1, the same value used after the explicit transform at 294. path is set to
                    // "" only so it is not reported as -4.
                    info.bitmap = null;
                    info.cropY = 1;
                    path = "";
                }
                if (path == null) {
                    result = -4;
                } else if (bitmap == null) {
                    result = -1;
                } else if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                    result = -2;
                } else if (info.isLoaded) {
                    // For these cropY values the bitmap is transformed before cropping, so the
                    // bounds apply to the transformed image. cropY is then reset to 1 so the
                    // transform at 340 is not applied a second time.
                    if (info.cropY >= 2 && info.cropY <= 8) {
                        Bitmap rotated = BitmapUtils.rotateBitmap(bitmap, info.cropY, 1.0f);
                        if (rotated != bitmap) {
                            BitmapUtils.recycleBitmap(bitmap);
                        }
                        info.cropY = 1;
                        bitmap = rotated;
                    }
                    float f = (float) bitmap.getWidth();
                    // The crop bounds are stored relative to info.size.x and are rescaled here to
                    // the decoded bitmap's width.
                    float scale = MathUtils.safeDivide(f, (float) info.size.x);
                    int x1 = Math.round(((float) info.bounds.left) * scale);
                    int x2 = Math.round(((float) info.bounds.right) * scale);
                    int y1 = Math.round(((float) info.bounds.top) * scale);
                    int y2 = Math.round(((float) info.bounds.bottom) * scale);
                    int cropWidth = x2 - x1;
                    int cropHeight = y2 - y1;
                    // Out-of-range or empty crop bounds throw, and the outer catch turns that into
                    // -1.
                    if (x1 < 0 || bitmap.getWidth() < x1 || y1 < 0 || bitmap.getHeight() < y1 || cropWidth <= 0 || bitmap.getWidth() < cropWidth || cropHeight <= 0 || bitmap.getHeight() < cropHeight) {
                        throw new Exception();
                    }
                    int[] cropPixels = new int[(cropWidth * cropHeight)];
                    // Peak memory here is the source bitmap plus two int arrays. An
                    // OutOfMemoryError at this point becomes -3.
                    int[] sourcePixels = new int[(bitmap.getWidth() * bitmap.getHeight())];
                    bitmap.getPixels(sourcePixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                    ImageOps.copyRegion(x1, y1, cropPixels, sourcePixels, cropWidth, cropHeight, bitmap.getWidth(), bitmap.getHeight());
                    BitmapUtils.recycleBitmap(bitmap);
                    bitmap = BitmapUtils.createBitmap(cropWidth, cropHeight, Bitmap.Config.ARGB_8888);
                    bitmap.setPixels(cropPixels, 0, cropWidth, 0, 0, cropWidth, cropHeight);
                }
                if (result == 0) {
                    int orientation = info.cropY;
                    File appDir = AppConfig.getFilesPath(this);
                    boolean folderReady = false;
                    if (appDir.exists()) {
                        folderReady = true;
                    } else {
                        try {
                            folderReady = appDir.mkdirs();
                        } catch (SecurityException e) {
                            folderReady = false;
                        }
                    }
                    if (!folderReady) {
                        throw new Exception("Error");
                    }
                    ImageBuffer fullBuffer = new ImageBuffer();
                    ImageBuffer mediumBuffer = new ImageBuffer();
                    ImageBuffer smallBuffer = new ImageBuffer();
                    // targetScale is computed only when the sampling step did not set it. It
                    // shrinks the longer side to heightOriginal and never enlarges. For example, a
                    // 4000x3000 image with heightOriginal 2048 gives 2048/4000 = 0.512.
                    if (targetScale <= 0.0f) {
                        int maxSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
                        targetScale = (maxSide <= 0 || this.imageSizer.heightOriginal >= maxSide) ? 1.0f : ((float) this.imageSizer.heightOriginal) / ((float) maxSide);
                    }
                    Bitmap scaled = BitmapUtils.rotateBitmap(bitmap, orientation, targetScale);
                    if (scaled != bitmap) {
                        BitmapUtils.recycleBitmap(bitmap);
                    }
                    // fitToSize must run before the fitSize fields are read below, and
                    // computeLayout runs right after it.
                    this.imageSizer.fitToSize(scaled.getWidth(), scaled.getHeight(), SceneRenderer.getMaxTextureSize());
                    computeLayout();
                    int fitMediumWidth = this.imageSizer.fitSizeMedium.x;
                    int fitMediumHeight = this.imageSizer.fitSizeMedium.y;
                    int fitSmallWidth = this.imageSizer.fitSizeSmall.x;
                    int fitSmallHeight = this.imageSizer.fitSizeSmall.y;
                    int width = scaled.getWidth();
                    int height = scaled.getHeight();
                    int pixelCount = width * height;
                    int[] pixelsWork;
                    // On allocation failure, the scaled bitmap is recycled before the error is
                    // rethrown. The outer catch maps the error to -3.
                    try {
                        pixelsWork = new int[pixelCount];
                    } catch (OutOfMemoryError e2) {
                        BitmapUtils.recycleBitmap(scaled);
                        throw e2;
                    }
                    scaled.getPixels(pixelsWork, 0, width, 0, 0, width, height);
                    // After this point the full-resolution pixels live only in fullBuffer.
                    BitmapUtils.recycleBitmap(scaled);
                    fullBuffer.allocate(width, height, 4);
                    ImageOps.copyPixels(fullBuffer.pixels, pixelsWork, width, height);
                    RenderScript script = RenderScriptBlur.getRenderScript(this);
                    ScriptIntrinsicResize resize = RenderScriptBlur.createResizer(script);
                    Allocation source = RenderScriptBlur.createAllocation(script, Element.RGBA_8888(script), width, height);
                    source.copyFrom(fullBuffer.pixels);
                    // One resize script with a single full-size input produces both the medium and
                    // the small output. Each is resampled from the full image, not from the other.
                    resize.setInput(source);
                    Allocation mediumAlloc = RenderScriptBlur.createAllocation(script, Element.RGBA_8888(script), fitMediumWidth, fitMediumHeight);
                    resize.forEach_bicubic(mediumAlloc);
                    RenderScriptBlur.readAllocation(mediumBuffer, mediumAlloc, fitMediumWidth, fitMediumHeight, 4);
                    Allocation smallAlloc = RenderScriptBlur.createAllocation(script, Element.RGBA_8888(script), fitSmallWidth, fitSmallHeight);
                    resize.forEach_bicubic(smallAlloc);
                    RenderScriptBlur.readAllocation(smallBuffer, smallAlloc, fitSmallWidth, fitSmallHeight, 4);
                    int effectSlot = this.currentParams.firstValue;
                    LayerStack layerStack = this.layers;
                    PieceResult piece = resolveSlot(this.currentParams.firstValue, this.mode);
                    float scaleMin2 = this.imageSizer.scaleMin;
                    float scaleOffset2 = DEFAULT_SCALE;
                    float useRatio2 = getScaleFactor(this.activeMode);
                    // The effect is computed on the small buffer only.
                    ImageBuffer effectResult = applyEffectToBuffer(effectSlot, smallBuffer, null, layerStack, piece, 1.0f, scaleMin2, scaleOffset2, useRatio2);
                    // Preview handling exists only for activeMode 0 and 1. Any other mode skips
                    // the preview and goes straight to saving.
                    switch (this.activeMode) {
                        case 0:
                            ImageOps.fillAlpha(effectResult.pixels, 0, effectResult.width, effectResult.height);
                            updatePreview(mediumBuffer, effectResult);
                            break;
                        case 1:
                            ImageBuffer maskedCopy = new ImageBuffer();
                            maskedCopy.copyFrom(smallBuffer);
                            ImageOps.fillAlpha(maskedCopy.pixels, 0, maskedCopy.width, maskedCopy.height);
                            updatePreview(mediumBuffer, maskedCopy);
                            applyTransform(smallBuffer, effectResult);
                            break;
                    }
                    setPageBuffer(smallBuffer);
                    SnapshotPair param = new SnapshotPair();
                    param.first = mediumBuffer;
                    param.second = fullBuffer;
                    // The medium and full buffers are handed to a task on the shared thread pool.
                    // Only the first array entry is filled.
                    new PieceBitmapTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new SnapshotPair[]{param, null, null});
                    this.commandQueue.open(AppConfig.getFilesPath(getApplicationContext()).getAbsolutePath(), ToolTypes.getSettingLabel(6), ToolTypes.getSettingLabel(7));
                    // Sets the two lowest bits of pendingFlags before the state is persisted.
                    pendingFlags = pendingFlags | 3;
                    persistState();
                }
            } catch (OutOfMemoryError e4) {
                result = -3;
            } catch (Exception e5) {
                result = -1;
            }
        }
        // On success the decoded bitmaps have already been recycled or handed over as buffers, so
        // recycling happens here only on failure.
        if (result != 0) {
            BitmapUtils.recycleBitmap(bitmap);
        }
        // The pending info is released on every path, including early exits and errors.
        if (info != null) {
            info.recycle();
        }
        return result;
    }

    /**
     * Runs on the main thread with the load result. Any exception while showing the image is
     * treated the same as a failed load.
     */
    static void handleLoadResult(MainActivity activity, Integer result) {
        boolean failed;
        try {
            if (result == 0) {
                failed = false;
                activity.cropPanelView.setImage(activity.importInfo.bitmap);
                // The crop view now shows the image, so the loading indicator goes.
                activity.showProgress(true, null);
            } else {
                failed = true;
            }
        } catch (Exception e) {
            failed = true;
        } finally {
            // Bit 8 of errorFlags is cleared whether the load succeeded or failed.
            activity.errorFlags &= ~8;
        }
        if (failed) {
            ImageInfo info = activity.importInfo;
            if (info != null) {
                info.recycle();
                activity.importInfo = null;
            }
            activity.updateFadeOverlay(4);
            activity.resetAll();
            if (activity.backView != null) {
                activity.backView.resetItem(activity.activeMode);
                activity.backView.layoutChildren(ViewUtils.getEffectiveWidth(activity.container), ViewUtils.getEffectiveHeight(activity.container));
            }
            String title = activity.getString(R.string.error);
            String message = activity.getString(R.string.msg_load_bitmap_unknown_error);
            // Codes -1 and any unlisted code keep the generic message.
            switch (result) {
                case -4:
                    message = activity.getString(R.string.msg_load_bitmap_filepath_error);
                    break;
                case -3:
                    message = activity.getString(R.string.msg_load_bitmap_outofmemory_error);
                    break;
                case -2:
                    message = activity.getString(R.string.msg_load_bitmap_format_error);
                    break;
            }
            activity.showAlertDialog(title, message);
            activity.showProgress(true, null);
            // The renderer state is restored only when no blur editor remains open.
            if (activity.backView == null) {
                activity.setControlsEnabled(activity.renderer.hasLoadedImage());
            }
        }
    }


    /**
     * Puts the tray at its resting place with its height and top margin, then shifts it down by
     * computeBottomOffset() unless cancel is set. With alternateLayout the shift is folded into
     * the top margin and translation goes back to zero, so the tray keeps its spot. For example, a
     * margin of 800 and a translation of 150 become a margin of 950 and a translation of 0.
     */
    private void layoutBottomBar( final boolean cancel, final boolean alternateLayout) {

        int bottomOffset = prepareLayerData();
        // Translation is cleared before the margin is set, so a translation left over from an
        // earlier slide does not add to the new position.
        baseView.setTranslationY(0.0f);
        ViewUtils.setHeight(this.baseView, bottomOffset);
        ViewUtils.setTopMargin(this.baseView, getBottomOffset(this.baseView));
        if (!cancel) {
            this.baseView.setTranslationY((float) computeBottomOffset());
        }
        if (alternateLayout) {
            float f;
            f = ((float) getBottomOffset(this.baseView)) + this.baseView.getTranslationY();
            this.baseView.setTranslationY(0.0f);
            ViewUtils.setTopMargin(this.baseView, (int) f);
        }
    }



    private static boolean hasChanged(ImageBuffer first, ImageBuffer second) {

        // The || stops early, so copyFrom runs only when copyDataFrom returns false.
        return first.copyDataFrom(second) || first.copyFrom(second);
    }


    static void onImageLoaded(MainActivity activity, Integer integer) {
        boolean failed = false;
        try {
            try {
                // wait up to five seconds for the renderer to finish its current work
                if (activity.renderer.renderer.dirty) {
                    // dirty is checked again on every pass, so the wait ends as soon as it clears.
                    // After 50 passes of 100 ms the method goes on even if dirty is still set.
                    // Thread.sleep blocks the calling thread for this whole time.
                    for (int i = 0; i < 50 && activity.renderer.renderer.dirty; i++) {
                        Thread.sleep(100L);
                    }
                }
                // 0 means success. Any other code, or an exception while waiting, counts as a
                // failure and is reported below.
                if (integer.intValue() != 0) {
                    failed = true;
                }
            } catch (Exception e) {
                failed = true;
            }
            if (!failed) {
                try {
                    activity.setControlsEnabled(true);
                    ViewUtils.setEnabledState(activity.renderer, true);
                    activity.updateFadeOverlay(2);
                    activity.settings.reviewDateCount = 0;
                    activity.delayedStart();
                    activity.initializeBoard(false);
                } catch (Exception e) {
                    // failures after a successful load are not reported
                }
            }
        } finally {
            // Bit 8 of errorFlags is cleared in every case, including a failed load or an exception
            // in the success steps. It is cleared before the failure dialog is shown.
            activity.errorFlags &= ~8;
        }
        if (failed) {
            activity.updateFadeOverlay(4);
            activity.resetAll();
            activity.initGameView();
            String title = activity.getString(R.string.error);
            String message = activity.getString(R.string.msg_load_bitmap_unknown_error);
            // Codes -4, -3 and -2 pick the path, out-of-memory and format messages. Any other
            // non-zero code keeps the unknown-error message.
            int code = integer;
            if (code == -4) {
                message = activity.getString(R.string.msg_load_bitmap_filepath_error);
            } else if (code == -3) {
                message = activity.getString(R.string.msg_load_bitmap_outofmemory_error);
            } else if (code == -2) {
                message = activity.getString(R.string.msg_load_bitmap_format_error);
            }
            activity.showAlertDialog(title, message);
            activity.showProgress(true, null);
        }
        // Runs after both success and failure: the cached copy of the picked file is no longer needed.
        activity.deleteMarkerFile();
    }


    private void setOverlayVisible(boolean enabled) {

        dirty = enabled;
        startApply();
    }

    /**
     * isBusy records that the tray was slid in with animation. With hide false and animate true
     * the tray slides in from computeBottomOffset() to 0. With hide false and animate false it
     * slides back out only if it was shown that way before; if not, it just resets. With hide true
     * it slides out only when isBusy is set, and isBusy is cleared either way.
     */
    private void animateBottomBar(boolean hide, boolean animate) {
        if (!hide) {
            ViewUtils.insertViewAfter(container, baseView, renderer);
            baseView.selectCell(baseView.indexOfTile(currentParams.firstValue), false);
            EditToolBar editToolBar = this.editToolBar;
            ColorScheme colorScheme = this.colorScheme;
            if (animate){
                editToolBar.setToolValue(0, colorScheme.accentColor, this.colorScheme.accentColor);
                this.isBusy = animate;
                layoutBottomBar(true, false);
                SlideAnimation.playAnimations(200L, new SlideAnimation() {
                    @Override
                    public final void onPrepare() {
                        MainActivity.this.resetPosition();
                    }

                    @Override
                    public final void collectAnimators(List<Animator> list) {
                        float offset = (float) MainActivity.this.computeBottomOffset();
                        MainActivity activity = MainActivity.this;
                        this.addFloatAnimator(list, activity.baseView, "translationY", offset, 0.0F, 200);
                    }
                });
            } else {
                editToolBar.setToolValue(0, colorScheme.textColor, this.colorScheme.textColor);
                boolean isBusy = this.isBusy;
                this.isBusy = animate;
                if (!isBusy) {
                    resetPosition();
                    return;
                }

                SlideAnimation.playAnimations(200L, new SlideAnimation() {
                    @Override
                    public final void onPrepare() {
                        MainActivity.this.resetPosition();
                    }

                    @Override
                    public final void collectAnimators(List<Animator> list) {
                        int offset = MainActivity.this.computeBottomOffset();
                        addFloatAnimator(list, MainActivity.this.baseView, "translationY", 0.0F, (float) offset, 200);
                    }
                });
            }
        } else {
            editToolBar.setToolValue(0, colorScheme.textColor, this.colorScheme.textColor);
            if (isBusy) {
                SlideAnimation.playAnimations(200L, new SlideAnimation() {
                    @Override
                    public final void onPrepare() {
                        MainActivity.this.resetAll2();
                    }

                    @Override
                    public final void collectAnimators(List<Animator> list) {
                        float offset = (float) MainActivity.this.computeBottomOffset();
                        MainActivity activity = MainActivity.this;
                        this.addFloatAnimator(list, activity.baseView, "translationY", 0.0F, offset, 200);
                    }
                });
            } else {
                resetAll2();
            }
            isBusy = false;
            return;
        }
    }

    /**
     * Mode 1 gives 2.5. Every other mode, including unknown ones, gives 5.0.
     */
    private static float getScaleFactor(int mode) {
        if (mode != 1) {
            return 5.0f;
        }
        return 2.5f;
    }

    /**
     * Code 0 means the save worked. The progress display is updated first and dirty2 is cleared
     * last, in both outcomes.
     */
    static void onImageSaved(MainActivity activity, Integer integer) {
        activity.showProgress(true, null);
        if (integer.intValue() == 0) {
            ViewUtils.removeFromParent(activity.afterSaveMenu);
            ColorScheme colorScheme = activity.colorScheme;
            Point screenSize = activity.screenSize;
            String message = activity.getString(R.string.msg_save_bitmap_success);
            ColorScheme scheme = colorScheme.copy();
            String[] titles = {activity.getString(R.string.preview_title_back_to_preview),
                    activity.getString(R.string.preview_title_back_to_top),
                    activity.getString(R.string.preview_title_close_app)};
            String[] subTitles = {activity.getString(R.string.preview_sub_title_back_to_preview),
                    activity.getString(R.string.preview_sub_title_back_to_top),
                    activity.getString(R.string.preview_sub_title_close_app)};
            ColorSwatchBar menu = new ColorSwatchBar(activity);
            Context context = menu.getContext();
            int buttonWidth = AppConfig.dpToPx(120.0F);
            int buttonHeight = AppConfig.dpToPx(120.0F);
            TextView titleView = new TextView(context);
            titleView.setTextColor(menu.currentColor);
            titleView.setBackgroundColor(Color.TRANSPARENT);
            titleView.setTextSize(AppConfig.getTitleTextSize());
            titleView.setGravity(Gravity.CENTER);
            titleView.setText(message);
            titleView.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight));
            titleView.setBackgroundColor(Color.TRANSPARENT);
            menu.titleView = titleView;
            ViewUtils.addViewSafely(menu, menu.titleView);
            for (int i = 0; i < 3; i++) {
                LabeledIconLayout button = new LabeledIconLayout(context);
                button.setTag(Integer.valueOf(i));
                button.setBackgroundColor(-15000805);
                button.setTextColor2(menu.currentColor);
                TextView subTitleView = button.label;
                subTitleView.setTextSize(AppConfig.getSubTitleTextSize());
                button.label.setText(subTitles[0]);
                ViewUtils.setClickListener((View) button, (View.OnClickListener) menu);
                button.setOnTouchListener(menu);
                button.setLayoutParams(new FrameLayout.LayoutParams(buttonWidth, buttonHeight));
                button.setBackgroundColor(Color.TRANSPARENT);
                TextView iconView = new TextView(context);
                iconView.setTextColor(menu.currentColor);
                iconView.setBackgroundColor(Color.TRANSPARENT);
                iconView.setTextSize(AppConfig.getTitleTextSize());
                iconView.setGravity(Gravity.CENTER);
                iconView.setText(titles[i]);
                iconView.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight));
                iconView.setBackground(ViewUtils.strokedCircle(menu.currentColor));
                String subTitle = subTitles[i];
                float width = buttonWidth;
                // Icons are 60% of the button width and centered across it. Vertically they are
                // centered in the top 67.5% of the button. For a 360 px button the icon is 216 px,
                // with a left inset of 72 and a top inset of (243 - 216) / 2 = 13.
                button.setContent(iconView, subTitle, (int) (width * 0.4F));
                int iconSize = (int) (0.6F * width);
                iconView.setLayoutParams(ViewUtils.linearParams((int) ((buttonWidth - iconSize) * 0.5F),
                        (int) ((width * 0.675F - iconSize) * 0.5F), iconSize, iconSize));
                menu.targets.add(button);
                menu.labels.add(iconView);
                ViewUtils.addViewSafely(menu, button);
            }
            int screenWidth = screenSize.x;
            int screenHeight = screenSize.y;
            int cellWidth = AppConfig.dpToPx(120.0F);
            int cellHeight = AppConfig.dpToPx(120.0F);
            float widthF = screenWidth;
            // Cells are capped at 80% of the screen width.
            int maxWidth = (int) (0.8F * widthF);
            if (cellWidth > maxWidth) {
                cellWidth = maxWidth;
            }
            float heightF = screenHeight;
            // The title takes the top quarter of the screen height.
            int titleHeight = (int) (0.25F * heightF);
            ViewUtils.setMarginsAndSize(menu.titleView, 0, 0, screenWidth, titleHeight);
            float cellHeightF = cellHeight;
            int gap = (int) (cellHeightF * 0.5F);
            // Two rows of cells with a gap of half a cell are centered on the screen: buttons 0
            // and 1 share the first row, and button 2 starts the second row at the same left edge.
            // Example: a 1080x1920 screen with 360 px cells gives gap 180, top (1920 - 720 - 180)
            // / 2 = 510 and left (1080 - 900) / 2 = 90.
            int top = (int) ((heightF - cellHeightF * 2.0F - gap) * 0.5F);
            int left = (int) ((widthF - (cellWidth * 2 + gap)) * 0.5F);
            int secondRowTop = top + cellWidth + gap;
            // Each position is set only if that button exists.
            if (menu.targets.size() > 0) {
                ViewUtils.setMargins((View) menu.targets.get(0), left, top);
            }
            if (menu.targets.size() > 1) {
                ViewUtils.setMargins((View) menu.targets.get(1), cellWidth + gap + left, top);
            }
            if (menu.targets.size() > 2) {
                ViewUtils.setMargins((View) menu.targets.get(2), left, secondRowTop);
            }
            menu.setBackgroundColor(ColorAlpha.withAlpha(-1, 0.85F));
            menu.setColor(scheme.accentColor);
            menu.listener = activity;
            activity.afterSaveMenu = menu;
            ViewUtils.addViewSafely((ViewGroup) activity.container, (View) menu);
            activity.animateBannerOut(false);
            boolean reviewShown;
            // Save counts and the review prompt apply only while reviewEnabled is 0. The settings
            // are written to preferences after every counted save.
            if (activity.settings.reviewEnabled == 0) {
                activity.settings.reviewDateCount = 1;
                activity.settings.reviewDateSaveCount++;
                int saveCount = activity.settings.reviewDateSaveCount;
                // ask for a review after the 3rd, 6th, 10th and 15th save, then every 15th save past 20
                if (saveCount != 3 && saveCount != 6 && saveCount != 10 && saveCount != 15
                        && (activity.settings.reviewDateSaveCount <= 20 || activity.settings.reviewDateSaveCount % 15 != 0)) {
                    reviewShown = false;
                } else {
                    activity.showReviewDialog();
                    reviewShown = true;
                }
                activity.settings.saveSettings(activity, ToolTypes.getSettingLabel(0));
            } else {
                reviewShown = false;
            }
            // An interstitial is considered only when no review dialog was shown on this save. If
            // no ad is loaded yet, firstRun lets only one load request start from here. It
            // starts out true, so this branch requests nothing until something else sets it to
            // false.
            if (!reviewShown) {
                InterstitialAd interstitialAd = activity.interstitialAd;
                if (interstitialAd != null) {
                    if (interstitialAd.isLoaded()) {
                        activity.interstitialAd.show();
                    } else if (!activity.firstRun) {
                        activity.firstRun = true;
                        activity.loadInterstitialAd();
                    }
                }
            }
        } else {
            activity.showAlertDialog(activity.getString(R.string.error),
                    activity.getString(R.string.msg_save_bitmap_error));
        }
        activity.dirty2 = false;
    }

    /**
     * activeMode 0 starts the default run and 1 starts the final run. For any other mode nothing
     * happens and dirty keeps its old value.
     */
    private void switchMode(boolean enabled) {
        if(this.activeMode != 0) {
            if (this.activeMode == 1) {
                dirty = enabled;
                startFinal();
            }
        } else {
            dirty = enabled;
            startReset();
        }
    }

    /**
     * Controls are disabled before either branch runs, and neither branch here turns them back on.
     * With viewToDialog false, dialogView and baseView trade places through the animated
     * transition. With viewToDialog true, finishLoad runs either from the reverse transition or
     * directly when animated is false.
     */
    private void animateViewSwap(boolean viewToDialog, boolean animated) {
        setControlsEnabled(false);
        if (!viewToDialog) {

            this.editToolBar.setToolValue(2, this.colorScheme.accentColor, this.colorScheme.accentColor);
            prepareLayout();
            // The margin is set before the transition starts, so dialogView begins from its offset
            // position.
            ViewUtils.setTopMargin(this.dialogView, getBottomOffset(dialogView));
            View[] outViews = {this.dialogView};
            int[] outStates = {0};
            View[] tabViews = {this.baseView};
            int[] tabStates = {2};
            SlideAnimation.animateTransition(this.container, this.renderer, this.screenSize, animated, 200L, outViews, outStates, tabViews, tabStates, new SlideAnimation() {
                @Override
                public final void onPrepare() {
                    MainActivity.restoreControls(MainActivity.this);
                }
            });
            return;
        } else {
            View[] outViews;
            int[] outStates;
            View[] tabViews;
            int[] tabStates;
            if (animated) {
                 outViews = new View[]{this.baseView};
                 outStates = new int[]{2};
                 tabViews = new View[]{dialogView};
                 tabStates = new int[]{0};
                 SlideAnimation.animateTransition(this.container, this.renderer, this.screenSize, animated, 200L, outViews, outStates, tabViews, tabStates, new SlideAnimation() {
                    @Override
                    public final void onPrepare() {
                        MainActivity.this.finishLoad();
                    }
                });
            } else {
                finishLoad();
            }
            return;
        }
    }

    /**
     * setting is passed unchanged to setVisibility. Any value other than 0 also marks backPanel
     * and dialogView inactive.
     */
    private void setControlsVisibility(int setting) {
        boolean inactive;
        if (setting != 0) {
            inactive = true;
        } else {
            inactive = false;
        }


        bottomPanel.setVisibility(setting);
        bottomBar.setVisibility(setting);
        editToolBar.setVisibility(setting);
        dialogView.setVisibility(setting);
        baseView.setVisibility(setting);
        ViewUtils.setInactive(backPanel, inactive);
        ViewUtils.setInactive(dialogView, inactive);
        EditorPanel panel = this.sizePanel;
        // sizePanel is null while the size tool is closed (see toggleSizeTool).
        if(panel != null) {
            panel.setVisibility(setting);
        }

    }

    static void resetAfterPreview(MainActivity activity) {
        activity.clearPreviewRefs();
        activity.animatePanel(true, true, true);
        activity.showProgress(true, null);
    }

    /**
     * Follows the same five-second wait as onImageLoaded. Unlike that method, it leaves errorFlags
     * unchanged.
     */
    static void onSessionLoaded(MainActivity activity, Integer integer) {
        boolean failed = false;
        try {
            // wait up to five seconds for the renderer to finish its current work
            if (activity.renderer.renderer.dirty) {
                for (int i = 0; i < 50 && activity.renderer.renderer.dirty; i++) {
                    Thread.sleep(100L);
                }
            }
            if (integer.intValue() == 0) {
                activity.updateTimerState();
                activity.clearSelection2();
                activity.setControlsEnabled(true);
                ViewUtils.setEnabledState(activity.renderer, true);
                activity.updateFadeOverlay(2);
                // Piece 0 is deselected before updateAutoBlur and piece 2 is selected after it.
                // The redraw is forced only after clearOverlay.
                activity.renderer.setPieceSelected(0, false);
                activity.updateAutoBlur(false, activity.currentParams.firstValue, activity.layers);
                activity.renderer.setPieceSelected(2, true);
                activity.clearOverlay();
                activity.renderer.forceRedraw();
                activity.settings.reviewDateCount = 1;
                activity.delayedStart();
                activity.initializeBoard(false);
            } else {
                failed = true;
            }
        } catch (Exception e) {
            failed = true;
        }
        // On failure the earlier state is restored and the session error is shown. The control and
        // overlay setup of the success path is skipped.
        if (failed) {
            activity.showProgress(true, null);
            activity.updateFadeOverlay(4);
            activity.restoreState();
            activity.showAlertDialog(activity.getString(R.string.error), activity.getString(R.string.msg_load_session_error));
        }
    }

    /**
     * create true closes the size tool. It runs the reverse of the false-branch transition,
     * swapping sizePanel back out for editToolBar and baseView, and clears sizePanel.menu and drops the
     * panel when the transition's onPrepare runs. create false opens the tool and builds sizePanel
     * when there is none, so each opening gets a fresh panel with its listener.
     */
    private void toggleSizeTool(boolean create) {
        if (create) {
            View[] views = new View[]{this.editToolBar, this.baseView};
            View[] sizeViews = new View[]{this.sizePanel};
            int[] sizeFlags = new int[]{0};
            int[] viewFlags = new int[]{2, 2};
            SlideAnimation.animateTransition(this.container, this.renderer, this.screenSize, true, 200L, views, viewFlags, sizeViews, sizeFlags, new SlideAnimation() {
                @Override
                public final void onPrepare() {
                    MainActivity.this.sizePanel.menu = null;
                    // Size-tool mode 6 ends here, and the panel is dropped with its cleared listener.
                    MainActivity.this.mode = 0;
                    MainActivity.clearCropView(MainActivity.this);
                    MainActivity.this.setOverlayView(MainActivity.this.renderer);
                    MainActivity.restoreControls(MainActivity.this);
                    MainActivity.this.dispatchPendingAction();
                }
            });
            return;
        } else if (this.sizePanel == null) {
            this.sizePanel = ViewFactory.setupPenSize(this, this.screenSize.x, this.penSizeState);
        }

        this.sizePanel.setSliderText(AppConfig.getDefaultSize());
        ViewUtils.setTopMargin(this.sizePanel, this.getBottomOffset(this.sizePanel));
        // The slider shows progress as a percentage of maxProgress. For example, progress 30 of 60
        // shows "50%" and sets progress 50.
        float ratio = MathUtils.safeDivide((float) this.penSizeState.progress, (float) penSizeState.maxProgress) * 100.0f;
        // This text replaces the default-size text set just above.
        this.sizePanel.setSliderText(getString(R.string.tool_size));
        this.sizePanel.setSliderValueText(MathUtils.round(ratio) + "%");
        this.sizePanel.setProgress(MathUtils.round(ratio));
        this.sizePanel.reset();
        this.sizePanel.selectItem(this.penSizeState.mode);
        View[] sizeViewsList = new View[]{this.sizePanel};
        int[] inFlags = new int[]{0};
        View[] tabViews = new View[]{editToolBar, this.baseView};
        int[] outFlags = new int[]{2, 2};
        SlideAnimation.animateTransition(this.container, this.renderer, this.screenSize, true, 200L, sizeViewsList, inFlags, tabViews, outFlags, new SlideAnimation() {
            @Override
            public final void onPrepare() {
                // Views listed in extraViews are removed from their parents when the opening
                // transition's onPrepare runs.
                View[] views = extraViews;
                int count = views.length;

                for(int i = 0; i < count; ++i) {
                    View view = views[i];
                    ViewUtils.removeFromParent(view);
                }

                MainActivity.restoreControls(MainActivity.this);
            }
        });
    }

    /**
     * Renders the blur in one of two modes. Preview (full false) uses previewScale and weights
     * 0.75/0.75 and targets bufferB. Full uses fullScale and weights 1.0/0.5 and targets
     * baseImage. The result always goes to renderer layers 2 (left) and 1 (right).
     */
    private void renderBlur(boolean full, boolean reload) {
        ImageBuffer left = new ImageBuffer();
        ImageBuffer right = new ImageBuffer();
        float scale;
        ImageBuffer target;
        float weightA;
        float weightB;
        // applyEffectWithBlur works on copies, so the source buffers are only changed where the code
        // below copies back on purpose.
        if (!full) {
            scale = imageSizer.scaleMin;
            left.copyFrom(bufferA);
            right.copyFrom(this.bufferB);
            target = this.bufferB;
            weightA = 0.75F;
            weightB = 0.75F;
        } else {
            scale = imageSizer.scaleMinGrid;
            left.copyFrom(bufferD);
            right.copyFrom(baseImage);
            target = baseImage;
            weightA = 1.0F;
            weightB = 0.5F;
        }
        EffectRenderer.applyEffectWithBlur(this, left, right, editTransform.getFlags(), editTransform, currentParams.firstValue, layers,
                resolveSlot(currentParams.firstValue, mode), target, null, scale, 1.0F, weightA, weightB,
                imageSizer.fitSizeSmall.x, imageSizer.fitSizeSmall.y, activeMode);
        ImageBuffer rightLayer;
        ImageBuffer leftLayer;
        // Preview writes the right result back into bufferB and composes baseImage into it. Full
        // composes into fresh copies, so bufferA and bufferB keep their previous contents.
        if (!full) {
            this.bufferB.copyFrom(right);
            RenderScriptBlur.resizeBuffer(this, baseImage, this.bufferB);
            rightLayer = right;
            leftLayer = left;
        } else {
            leftLayer = new ImageBuffer();
            rightLayer = new ImageBuffer();
            leftLayer.copyFrom(bufferA);
            rightLayer.copyFrom(this.bufferB);
            RenderScriptBlur.resizeBuffer(this, leftLayer, left);
            RenderScriptBlur.resizeBuffer(this, rightLayer, right);
        }
        Sprite layer2 = this.renderer.getPiece(2);
        Sprite layer1 = this.renderer.getPiece(1);
        ImageBuffer image2 = layer2.image;
        ImageBuffer image1 = layer1.image;
        // Sizes changed (or a reload was asked for): hand over new textures instead of updating in place
        if (reload || leftLayer.pixels.length != image2.getDataLength() || rightLayer.pixels.length != image1.getDataLength()) {
            this.renderer.setPieceTextureScaled(2, leftLayer, leftLayer.scale);
            this.renderer.setPieceTextureScaled(1, rightLayer, rightLayer.scale);
            // Status 1 follows a new texture and status 2 follows an in-place update of an
            // existing one.
            this.renderer.setPieceStatus(2, 1);
            this.renderer.setPieceStatus(1, 1);
            return;
        }
        this.renderer.setPieceTexture(2, leftLayer);
        this.renderer.setPieceTexture(1, rightLayer);
        this.renderer.setPieceStatus(2, 2);
        this.renderer.setPieceStatus(1, 2);
    }

    // flags: 1 = create the overlay, 2 = fade it out, 4 = remove it at once
    private void updateFadeOverlay(int flags) {
        // Bit 4 wins over the other bits: the overlay is removed and nothing is created or faded.
        if ((flags & 4) != 0) {
            ViewUtils.removeFromParent(anchorView);
            anchorView = null;
            return;
        }
        if ((flags & 1) != 0) {
            // Any previous overlay is removed first, so at most one exists. It covers the whole
            // screen and is inserted just after the renderer.
            ViewUtils.removeFromParent(anchorView);
            ViewUtils.setMarginsAndSize(anchorView = new View(this), 0, 0, screenSize.x, screenSize.y);
            anchorView.setBackgroundColor(colorScheme.backgroundColor);
            ViewUtils.insertViewAfter(container, anchorView, renderer);
        }
        // Flags 1|2 (3) create the overlay and start fading it in the same call. Flag 2 alone does
        // nothing when no overlay exists.
        if (anchorView != null && (flags & 2) != 0) {
            SlideAnimation.playAnimations(200L, new SlideAnimation() {
                @Override
                public void onPrepare() {
                    // The overlay leaves the view tree here, and the field is cleared from this
                    // same place.
                    ViewUtils.removeFromParent(MainActivity.this.anchorView);
                    MainActivity.clearFloatingView(MainActivity.this);
                }

                @Override
                public void collectAnimators(List<Animator> list) {
                    addFloatAnimator(list, MainActivity.this.anchorView, "alpha", 1.0F, 0.0F, 600);
                }
            });
        }
    }

    private void updateTileLabel(int id, float val) {
        String label = new ToolValues().formatToolText(currentParams.firstValue, layers, -1, null, id, val,
                blurRadius);
        if (label != null) {
            baseView.setSlideHint(id, label);
        }
    }

    private void onResizeDone(Integer result) {
        // Only 0 counts as success. A positive rotation selects layer mode 2 with that rotation,
        // and otherwise mode 0 with factor 1.0 is used.
        if (result.intValue() == 0) {
            this.renderer.setPieceSelected(0, true);
            this.renderer.setPieceSelected(2, false);
            if (this.editTransform.rotation > 0.0F) {
                this.renderer.setPieceLayer(0, 2, this.editTransform.rotation);
                this.renderer.setPieceLayer(2, 2, this.editTransform.rotation);
            } else {
                this.renderer.setPieceLayer(0, 0, 1.0F);
                this.renderer.setPieceLayer(2, 0, 1.0F);
            }
            PointF piecePos = new PointF();
            this.renderer.setPieceOffset(piecePos);
            this.renderer.centerPiece(piecePos.x, piecePos.y);
            this.renderer.forceRedraw();
        } else {
            this.handleRenderError();
        }
        // Bit 2 is cleared on success and on error alike.
        this.pendingFlags2 &= ~2;
    }

    private void onImagePickFinished(boolean showError) {
        // The preview resumes only when the renderer is idle, bit 2 of errorFlags is set and bit 4
        // is clear.
        if (!renderer.inGesture) {
            int flags = errorFlags;
            if ((flags & 2) != 0 && (flags & 4) == 0) {
                // With no image loaded, the start panel is shown again.
                if (!renderer.hasLoadedImage()) {
                    initGameView();
                }
            }
        }
        if (showError) {
            showAlertDialog(getString(R.string.error), getString(R.string.msg_load_bitmap_unknown_error));
        }
        // Clears the bit that pickImage sets before it launches the picker.
        errorFlags &= ~8;
    }

    private void runWithStoragePermission(int requestCode) {
        // A result of 0 is PackageManager.PERMISSION_GRANTED. Without the permission, the same
        // code is sent as the permission request code.
        if (ActivityCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
            boolean documentPicker;
            // 1002 opens the document picker, 1003 the gallery pick, 1004 the camera, 1005 saves and
            // 1006 takes a shared image. Any other code does nothing even when permission is granted.
            switch (requestCode) {
                case 1002:
                    documentPicker = true;
                    break;
                case 1003:
                    documentPicker = false;
                    break;
                case 1004:
                    launchCamera();
                    return;
                case 1005:
                    finishPendingWork();
                    return;
                case 1006:
                    consumePendingUri();
                    return;
                default:
                    return;
            }
            pickImage(documentPicker);
            return;
        }
        requestStoragePermission(requestCode);
    }

    private void notifyProgress(int id, float val) {
        String tip = new ToolValues().formatToolText(editParams.firstValue, effectParams,
                ToolTypes.getGradientId(editParams.secondValue), displayTransform, id, val, blurRadius);
        if (tip != null) {
            dialogView.setItemText(id,tip);
        }
    }

    private void updateSelectionMode(int mode2, int p2) {
        // Only mode 7 changes the menu. mode2 values other than 1 and 2 leave it untouched.
        if (this.mode != 7) {
            return;
        }
        if (mode2 == 1) {
            menuPanel.setCellEnabled(1,true);
        } else if (mode2 == 2) {
            int idx = displayTransform.getFlag(ToolTypes.getGradientId(p2));
            // An unknown gradient (-1) enables item 1. The first gradient (index 0) disables it
            // and uses the hint text and accent icon. Later gradients swap those two colors and
            // leave the enabled state as it was.
            if (idx == -1) {
                menuPanel.setCellEnabled(1,true);
            } else if (idx == 0) {
                menuPanel.setCellEnabled(1,false);
                menuPanel.setSecondaryColor(colorScheme.hintColor);
                menuPanel.setCellBackground(1, ViewUtils.filledCircle(colorScheme.accentColor));
            } else {
                menuPanel.setSecondaryColor(colorScheme.accentColor);
                menuPanel.setCellBackground(1, ViewUtils.filledCircle(colorScheme.hintColor));
            }
        }
    }

    /**
     * A true argument asks for a document or content picker: ACTION_OPEN_DOCUMENT on API 19 and
     * up, ACTION_GET_CONTENT below that. False asks for a MediaStore ACTION_PICK. Both paths use
     * request code 1001.
     */
    private void pickImage(boolean multi) {
        Intent imageIntent;
        boolean launched = false;
        this.touchEnabled = multi;
        setControlsEnabled(false);
        if (multi) {
            if (Build.VERSION.SDK_INT < 19) {
                imageIntent = new Intent(Intent.ACTION_GET_CONTENT);
            } else {
                imageIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                imageIntent.addCategory(Intent.CATEGORY_OPENABLE);
            }
            imageIntent.setType("image/*");
        } else {
            imageIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        // Bit 8 marks a pick in progress until onImagePickFinished clears it.
        this.errorFlags |= 8;
        try {
            if (imageIntent.resolveActivity(this.getPackageManager()) != null) {
                this.startActivityForResult(imageIntent, 1001);
                launched = true;
            }
        } catch (Exception ignored) {}
        // Runs when no activity handles the first intent or launching it threw. It retries with
        // the document or content picker without resolving it first.
        if (!launched) {
            if (Build.VERSION.SDK_INT < 19) {
                imageIntent = new Intent(Intent.ACTION_GET_CONTENT);
            } else {
                imageIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                imageIntent.addCategory(Intent.CATEGORY_OPENABLE);
            }
            imageIntent.setType("image/*");
            this.startActivityForResult(imageIntent, 1001);
        }
    }

    private PieceResult resolveSlot(int subMode, int key) {
        Shape direction;
        // Key 7 reads shapes from effectParams and every other key reads from layers. This matches
        // mode 7 in updateSelectionMode.
        if (key != 7) {
            direction = layers.getLayer(subMode);
        } else {
            direction = effectParams.getLayer(subMode);
        }
        return filterParams.lookup(ToolTypes.getFieldKind(subMode), direction.getType());
    }

    private void requestStoragePermission(int action) {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, action);
    }

    private void showMessage(int id, float val) {
        String copy = new ToolValues().formatValueText(editTransform, id, val);
        if (copy != null) {
            this.dialogView.setItemText(id, copy);
        }
    }

    private void initializeBoard(boolean swap) {
        this.setControlsEnabled(false);
        try {
            // The mode is set to 4 before the board is loaded. When loading throws, the error is
            // shown and the method returns with controls still disabled and baseView not inserted.
            this.mode = 4;
            this.setOverlayView(this.renderer);
            this.loadSelection();
        } catch (Exception e) {
            this.showOpenError();
            return;
        }
        int idx = this.baseView.indexOfTile(this.currentParams.firstValue);
        this.baseView.selectCell(idx, false);
        this.layoutBottomBar(false, false);
        ViewUtils.insertViewAfter(this.container, this.baseView, this.renderer);
        this.animateBottomBar(false, swap);
    }

    private void changeMode(int value) {
        this.editParams.secondValue = value;
        this.updateSelectionMode(this.appMode, this.editParams.secondValue);
        this.updateToolEnabled(this.appMode, this.editParams.firstValue, this.editParams.secondValue);
        // Edit mode 1 only refreshes the preview transform, and any other edit mode rebuilds the
        // preview.
        if (this.editMode != 1) {
            this.applyPreview();
        } else {
            this.refreshPreviewTransform(true);
        }
        this.handleDialogResult(-1, false);
    }

    private void applyPendingSettings(boolean regenerate) {
        // activeMode 0 is the blur path and 1 the apply path. Other values skip clearing, history
        // and completion alike.
        int handling = this.activeMode;
        if (handling != 0) {
            if (handling == 1) {
                this.clearTripleBuffers();
            }
        } else {
            this.clearDoubleBuffers();
        }
        // Compared before the pending tiles are flushed, so the cell is reselected only when the
        // selection really changed.
        boolean selectionChanged = this.currentParams.firstValue != this.editParams.firstValue;
        this.currentParams.secondValue = this.editParams.secondValue;
        if (!regenerate) {
            this.applyPendingFilters();
            if (selectionChanged) {
                int target = this.baseView.indexOfTile(this.currentParams.firstValue);
                this.baseView.selectCell(target, false);
            }
        }
        // Regenerating records the encoded base image in history and then does the work in a
        // background task. Without regenerating, the completion callback is called directly on
        // this thread with the reloaded output bitmap.
        if (regenerate) {
            ImageBuffer base = this.loadImageWithRetry(ToolTypes.getSaveLabel(6));
            if (this.activeMode != 0) {
                if (this.activeMode == 1) {
                    this.saveHistoryEntry(BoardCodec.writePixelsAlt(base));
                }
            } else {
                this.saveHistoryEntry(BoardCodec.writePixels(base));
            }
            if (this.activeMode != 0) {
                if (this.activeMode == 1) {
                    new ApplyTask(this).execute(null, null, null);
                }
            } else {
                new PrepareTask(this).execute(null, null, null);
            }
        } else {
            this.isDirty = false;
            this.outputBitmap = this.loadImageWithRetry(ToolTypes.getSaveLabel(6));
            if (this.activeMode != 0) {
                if (this.activeMode == 1) {
                    this.onApplyDone();
                }
            } else {
                this.onBlurDone();
            }
        }
    }

    private void layoutViews() {
        // The screen size has to be refreshed before layoutFrame and before the margins below,
        // which all read it.
        this.screenSize.x = this.container.getWidth();
        this.screenSize.y = this.container.getHeight();
        this.imageSizer.layoutFrame((float) this.screenSize.x, (float) this.screenSize.y);
        if (this.editToolBar != null) {
            ViewUtils.setTopMargin(this.editToolBar, this.getBottomOffset(this.editToolBar));
        }
        if (this.bottomBar2 != null) {
            ViewUtils.setTopMargin(this.bottomBar2, this.getBottomOffset(this.bottomBar2));
        }
        if (this.dialogView != null) {
            ViewUtils.setTopMargin(this.dialogView, this.getBottomOffset(this.dialogView));
        }
        if (this.baseView != null) {
            ViewUtils.setTopMargin(this.baseView,this.getBottomOffset(this.baseView));
            int w = this.screenSize.x;
            int h = this.screenSize.y;
            this.baseView.setToolPanelHeight(w);
        }
        if (this.bannerView != null) {
            ViewUtils.setTopMargin(this.bannerView,this.getBottomOffset(this.bannerView));
        }
        if (this.sizePanel != null) {
            ViewUtils.setTopMargin(this.sizePanel,this.getBottomOffset(this.sizePanel));
        }
        if (this.effectView != null) {
            this.effectView.layoutChildren(this.screenSize.x, this.screenSize.y);
        }
        // When transformOverlay exists, the preview follows the new size in the same way as in changeMode.
        if (this.transformOverlay != null) {
            ViewUtils.setSize(this.transformOverlay,this.screenSize.x, this.screenSize.y);
            if (this.editMode != 1) {
                this.applyPreview();
            } else {
                this.refreshPreviewTransform(true);
            }
        }
    }

    private void updateToolbar(int mode) {
        // Mode 1 highlights cell 0 of the second row, and mode 2 highlights cell 2 of the first
        // row. Both show the banner, while any other mode hides it and uses text colors.
        if (mode != 1) {
            if (mode != 2) {
                this.bottomBar2.updateSecondCell(2,this.colorScheme.textColor);
                this.bottomBar2.updateCell(2,this.colorScheme.textColor);
                this.bannerView.setVisibility(View.INVISIBLE);
            } else {
                this.bottomBar2.updateSecondCell(2,this.colorScheme.textColor);
                this.bottomBar2.updateCell(2,this.colorScheme.accentColor);
                this.bannerView.setVisibility(View.VISIBLE);
            }
        } else {
            this.bottomBar2.updateSecondCell(0,this.colorScheme.accentColor);
            this.bottomBar2.updateCell(2,this.colorScheme.textColor);
            this.bannerView.setVisibility(View.VISIBLE);
        }
    }

    private void redrawCanvas(boolean saveState) {
        // pageTwo goes to piece 0 at scaleLarge and outputBitmap to piece 1 at scaleMedium. When
        // neither is set, only the selection and layout are reset.
        this.maskImage = null;
        ImageBuffer image = this.pageTwo;
        if (image != null) {
            this.renderer.setPieceTextureScaled(0, image, this.imageSizer.scaleLarge);
            this.pendingFlags |= 1;
            // A new base texture also sets bit 1 of pendingFlags and rebuilds the page buffer from it.
            this.setPageBuffer((ImageBuffer) null);
        }
        image = this.outputBitmap;
        if (image != null) {
            this.renderer.setPieceTextureScaled(1,image,this.imageSizer.scaleMedium);
        }
        // Bit 2 of pendingFlags is set only on request, independently of bit 1.
        if (saveState) {
            this.pendingFlags |= 2;
        }
        this.renderer.setPieceSelected(0,false);
        this.renderer.setPieceSelected(2,true);
        this.clearOverlay();
        this.renderer.setPieceStatus(0,1);
        this.renderer.setPieceStatus(1,1);
        this.renderer.setSecondaryLayer(1.0f);
        PointF offset = new PointF();
        this.renderer.setPieceOffset(offset);
        this.renderer.centerPiece(offset.x, offset.y);
        this.renderer.forceRedraw();
        this.clearPreviewRefs();
        this.persistState();
        if (this.isDirty) {
            this.isDirty = false;
            this.startBackgroundWork();
        }
        this.animateViewSwap(true,true);
    }

    private void requestConsent() {
        // adLoadCount 3 marks a consent request in flight, so repeated calls send only one.
        if (this.adLoadCount == 3) {
            return;
        }
        this.adLoadCount = 3;
        ConsentInformation.getInstance(this).requestConsentInfoUpdate(new String[]{this.getResources().getString(R.string.AdMob_pub_id)}, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                MainActivity.this.consentStatus = consentStatus;
                int state;
                // In the EEA or at an unknown location ads are released (2), and elsewhere they
                // are set up (1).
                if (ConsentInformation.getInstance(MainActivity.this).isRequestLocationInEeaOrUnknown()) {
                    MainActivity.this.releaseAds();
                    state = 2;
                } else {
                    MainActivity.this.setUpAds();
                    state = 1;
                }
                adLoadCount = state;
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                MainActivity.this.releaseAds();
                // A failure resets the count to 0, so a later call can try again.
                adLoadCount = 0;
            }
        });
    }

    private void switchTool(int tool) {
        this.bufferOffset = tool;
        // Both items are reset to the text color first, so only the chosen tool ends up
        // highlighted.
        this.bottomPanel.setButtonValue(1, this.colorScheme.textColor, this.colorScheme.textColor);
        this.bottomPanel.setButtonValue(2, this.colorScheme.textColor, this.colorScheme.textColor);
        // activeMode 0 uses brushTracker or penTracker and activeMode 1 uses lineTracker or
        // rectTracker. A deferred update from hasChanges is applied only for tool 0 in activeMode
        // 1.
        if (this.activeMode != 0) {
            if (this.activeMode == 1) {
                if (tool == 0) {
                    this.bottomPanel.setButtonValue(1, this.colorScheme.accentColor, this.colorScheme.accentColor);
                    this.renderer.loadBoard(this.lineTracker);
                    NativeCopy.setState(0, 1);
                    this.updateBrushParams();
                    if (this.hasChanges) {
                        this.hasChanges = false;
                        this.startBackgroundWork();
                    }
                } else if (tool == 1) {
                    this.bottomPanel.setButtonValue(2, this.colorScheme.accentColor, this.colorScheme.accentColor);
                    this.renderer.loadBoard(this.rectTracker);
                    NativeCopy.setState(0, 1);
                    this.updateBrushParams();
                }
            }
        } else if (tool == 0) {
            this.bottomPanel.setButtonValue(1, this.colorScheme.accentColor, this.colorScheme.accentColor);
            this.renderer.loadBoard(this.brushTracker);
            NativeCopy.setState(0, 1);
            this.updateBrushParams();
        } else if (tool == 1) {
            this.bottomPanel.setButtonValue(2, this.colorScheme.accentColor, this.colorScheme.accentColor);
            this.renderer.loadBoard(this.penTracker);
            NativeCopy.setState(0, 1);
            this.updateBrushParams();
        }
        // Set for every call, including tools and modes that loaded nothing.
        this.renderer.needsRedraw = true;
    }

    private void toggleOverlay(final boolean view) {
        // Nothing happens without a back panel, and controls stay as they were.
        if (this.backPanel == null) {
            return;
        }
        this.setControlsEnabled(false);
        // view false slides the back panel in over the draw and base views and refreshes the bottom
        // bar at once. view true does the reverse and also passes the renderer to the transition.
        if (!view) {
            final View[] outViews = {this.backPanel};
            final int[] outMargins = {0};
            final View[] inViews = {this.editToolBar, this.baseView};
            final int[] inMargins = {2, 2};
            SlideAnimation.animateTransition(this.container, null, this.screenSize, true,
                    200L, outViews, outMargins, inViews, inMargins, new SlideAnimation() {
                        @Override
                        public void onPrepare() {
                            MainActivity.restoreControls(MainActivity.this);
                        }
                    });
            this.setOverlayView(this.renderer);
        } else {
            final View[] viewsOut = {this.editToolBar, this.baseView};
            final int[] animIn = {2, 2};
            final View[] viewsIn = {this.backPanel};
            final int[] animOut =  {0};
            SlideAnimation.animateTransition(this.container, this.renderer, this.screenSize, true,
                    200L, viewsOut, animIn, viewsIn, animOut, new SlideAnimation() {
                        @Override
                        public void onPrepare() {
                            MainActivity.onThumbnailPanelHidden(MainActivity.this);
                        }
                    });
        }
    }

    private void setUpAds() {
        MobileAds.initialize(this, this.getResources().getString(R.string.banner_ad_unit_id));
        MobileAds.setAppVolume(0.25f);
        AdView adView = new AdView(this);
        this.adView = adView;
        adView.setAdUnitId(this.getResources().getString(R.string.banner_ad_unit_id));
        this.adView.setAdSize(AdSize.SMART_BANNER);
        this.adView.setAdListener(new AdListener(){
            private int delayMs = 1000;
            private int maxDelayMs = 10000;
            private int retryCount = 0;
            private boolean reported = false;

            @Override
            public void onAdFailedToLoad(int n) {
                super.onAdFailedToLoad(n);
                MainActivity.this.adView.setTag(Boolean.FALSE);
                if (MainActivity.this.adsEnabled) {
                    // Up to four retries, spaced 1000, 1500, 2000 and 2500 ms, each adding 500 ms.
                    // After the fourth failure, or when busy2 is set, banners are switched off, so
                    // later failures do nothing until a load succeeds.
                    if (!MainActivity.this.busy2 && this.retryCount < 4) {
                        Runnable runnable = new Runnable(){
                            @Override
                            public void run() {
                                MainActivity.this.loadBannerAd();
                            }
                        };
                        // If the main looper will not accept the delayed post, the reload runs at
                        // once instead of being lost.
                        if (!new Handler(Looper.getMainLooper()).postDelayed(runnable, (long)this.delayMs)) {
                            MainActivity.this.loadBannerAd();
                        }
                        ++this.retryCount;
                        this.delayMs += 500;
                        if (this.delayMs >= this.maxDelayMs) {
                            this.delayMs = 1000;
                        }
                        return;
                    }
                    MainActivity.this.adsEnabled = false;
                    this.retryCount = 0;
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                this.delayMs = 1000;
                this.retryCount = 0;
                MainActivity.this.adsEnabled = true;
                MainActivity.this.adView.setTag(Boolean.TRUE);
                // Only the first successful load adjusts the container. Later loads keep that
                // height even if the ad size changes.
                if (!this.reported) {
                    this.reported = true;
                    // The container was first sized from getPanelSize in updateBannerHeight; it is
                    // resized only when the loaded ad's height differs.
                    if (ToolTypes.getPanelSize(MainActivity.this) != MainActivity.this.adView.getAdSize().getHeight()) {
                        int n = MainActivity.this.adView.getAdSize().getHeight();
                        if (n > 0) {
                            // The container is set to the ad's height times the scale; a 50-unit
                            // banner at scale 2.0 gives 100 px.
                            ViewUtils.setHeight(MainActivity.this.bannerContainer, (int)((float)n * AppConfig.getDensity()));
                            Runnable runnable = new Runnable(){

                                @Override
                                public void run() {
                                    // While the blur editor is attached, only its children are
                                    // laid out again. Otherwise the whole screen is.
                                    if (ViewUtils.isAttached(MainActivity.this.backView)) {
                                        MainActivity.this.backView.layoutChildren(ViewUtils.getEffectiveWidth(MainActivity.this.backView), ViewUtils.getEffectiveHeight(MainActivity.this.backView));
                                        return;
                                    }
                                    MainActivity.this.layoutViews();
                                }
                            };
                            // Layout runs in a 10 ms post so it uses the new container height
                            // rather than the old one.
                            new Handler(Looper.getMainLooper()).postDelayed(runnable, 10L);
                        }
                    }
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }
        });
        ViewUtils.addViewSafely(this.bannerContainer, this.adView);
        // The container gets its estimated height before the first load, so the layout does not
        // jump when the banner arrives.
        this.updateBannerHeight();
        this.loadBannerAd();
        this.interstitialAd = new InterstitialAd(this);
        this.interstitialAd.setAdUnitId(this.getResources().getString(R.string.interstitial_ad_unit_id));
        this.interstitialAd.setAdListener(new AdListener(){
            private int delayMs = 5000;
            private int maxDelayMs = 10000;
            private int retryCount = 0;

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Each closed interstitial starts loading the next one, so one is ready for the
                // next showing.
                MainActivity.this.loadInterstitialAd();
            }

            @Override
            public void onAdFailedToLoad(int n) {
                super.onAdFailedToLoad(n);
                if (MainActivity.this.firstRun) {
                    // Interstitial retries use a fixed 5000 ms delay, at most four times, and only
                    // while firstRun is set. After that, retries stop until a load succeeds.
                    if (!MainActivity.this.busy2 && this.retryCount < 4) {
                        Runnable runnable = new Runnable(){

                            @Override
                            public void run() {
                                MainActivity.this.loadInterstitialAd();
                            }
                        };
                        if (!new Handler(Looper.getMainLooper()).postDelayed(runnable, (long)this.delayMs)) {
                            MainActivity.this.loadInterstitialAd();
                        }
                        ++this.retryCount;
                        return;
                    }
                    MainActivity.this.firstRun = false;
                    this.retryCount = 0;
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                this.delayMs = 5000;
                this.retryCount = 0;
                // A successful load turns failure retries back on for the next failure.
                MainActivity.this.firstRun = true;
            }
        });
        this.loadInterstitialAd();
    }

    // Bit 1 of pendingFlags2 marks a pending delayed retry, bit 2 a running ProcessTask.
    private void scheduleRefresh(int n) {
        while (true) {
            // Layers 0 and 2 get mode 2 with the current rotation when it is positive. Otherwise
            // they get mode 0 with factor 1.0.
            if (ToolTypes.getLayoutIndex(n) == 5) {
                if (this.editTransform.rotation > 0.0f) {
                    this.renderer.setPieceLayer(0, 2, this.editTransform.rotation);
                    this.renderer.setPieceLayer(2, 2, this.editTransform.rotation);
                } else {
                    this.renderer.setPieceLayer(0, 0, 1.0f);
                    this.renderer.setPieceLayer(2, 0, 1.0f);
                }
            }
            // The semaphore has one permit, so at most one ProcessTask runs at a time. A call that
            // finds it taken only schedules a retry 100 ms later.
            if (this.permitLock.availablePermits() == 0) {
                // Bit 1 keeps at most one delayed retry pending, so repeated calls while a
                // ProcessTask holds the permit do not stack up runnables.
                if ((this.pendingFlags2 & 1) == 0) {
                    Runnable runnable = new Runnable(){

                        @Override
                        public void run() {
                            MainActivity.this.pendingFlags2 = MainActivity.this.pendingFlags2 & ~1;
                            MainActivity.this.scheduleRefresh(-1);
                        }
                    };
                    // postDelayed returns false when the main looper is exiting. The pending bit
                    // is then cleared, and if ThreadUtils.pause() returns true the loop runs again
                    // with n = -1 instead of giving up.
                    if (!new Handler(Looper.getMainLooper()).postDelayed(runnable, 100L)) {
                        this.pendingFlags2 &= ~1;
                        if (ThreadUtils.pause()) {
                            n = -1;
                            continue;
                        }
                    } else {
                        this.pendingFlags2 |= 1;
                    }
                }
                return;
            }
            try {
                this.permitLock.acquire();
                this.pendingFlags2 |= 2;
                new ProcessTask(this).execute(new Void[]{null, null, null});
                return;
            }
            catch (InterruptedException interruptedException) {
                this.releasePermitLock();
                this.pendingFlags2 &= ~2;
                return;
            }
        }
    }

    private void animateMenu(boolean bl) {
        if (this.backPanel == null) {
            return;
        }
        // Controls stay disabled from here on; nothing in this method turns them back on. If
        // backPanel is null, the method returns before this and leaves them untouched.
        this.setControlsEnabled(false);
        if (!bl) {
            this.setOverlayView(this.renderer);
            // The view that sits above the bottom bar depends on the layout: baseView in layout 1,
            // bannerView otherwise.
            LinearLayout viewGroup = this.editMode == 1 ? this.baseView : this.bannerView;
            View[] arrview = new View[]{this.backPanel};
            int[] arrn = new int[]{0};
            View[] arrview2 = new View[]{this.bottomBar2, viewGroup};
            int[] arrn2 = new int[]{2, 2};
            // The first view list slides in and the second slides out. The hide branch below makes
            // the same call with the lists swapped.
            SlideAnimation.animateTransition(this.container, null, this.screenSize, true, 200L, arrview, arrn, arrview2, arrn2, new SlideAnimation(){

                @Override
                public final void onPrepare() {
                    MainActivity.restoreControls(MainActivity.this);
                }
            });
            this.setOverlayView(this.renderer);
            return;
        }
        LinearLayout viewGroup = this.editMode == 1 ? this.baseView : this.bannerView;
        View[] arrview = new View[]{this.bottomBar2, viewGroup};
        int[] arrn = new int[]{2, 2};
        View[] arrview3 = new View[]{this.backPanel};
        int[] arrn3 = new int[]{0};
        SlideAnimation.animateTransition(this.container, null, this.screenSize, true, 200L, arrview, arrn, arrview3, arrn3, new SlideAnimation(){

            @Override
            public final void onPrepare() {
                MainActivity.onThumbnailPanelHidden(MainActivity.this);
            }
        });
    }

    /**
     * Before any ad loads, the container is sized from getPanelSize times the scale. onAdLoaded
     * corrects it to the real ad height.
     */
    private void updateBannerHeight() {
        int n = ToolTypes.getPanelSize(this);
        ViewUtils.setHeight(this.bannerContainer, (int)((float)n * AppConfig.getDensity()));
    }

    private void setLayoutMode(int choiceIndex) {
        // Choosing the mode that is already active switches it off. Choice 1 gives 1 unless
        // appMode is 1, choice 2 gives 2 unless appMode is 2, and any other choice gives
        // -1.
        int n = choiceIndex != 1 ? (choiceIndex != 2 ? -1 : (this.appMode != 2 ? 2 : -1)) : (this.appMode != 1 ? 1 : -1);
        // editMode keeps its previous value when the result is -1.
        if (n == 1) {
            this.editMode = 1;
        } else if (n == 2) {
            this.editMode = 2;
        }
        // Both cells are reset to the text color first, so only the chosen one keeps the accent
        // color.
        this.bottomBar2.updateCell(1, this.colorScheme.textColor);
        this.bottomBar2.updateCell(2, this.colorScheme.textColor);
        if (n == 1) {
            this.bottomBar2.updateSecondCell(0, this.colorScheme.accentColor);
        } else {
            this.bottomBar2.updateSecondCell(2, this.colorScheme.textColor);
        }
        ViewUtils.removeFromParent(this.dialogView);
        ViewUtils.removeFromParent(this.baseView);
        if (n != -1) {
            this.bottomBar2.updateCell(n, this.colorScheme.accentColor);
            ViewUtils.insertViewAfter(this.container, this.menuPanel, this.transformOverlay);
            ViewUtils.insertViewAfter(this.container, this.bannerView, this.transformOverlay);
            // In layout 1, baseView takes bannerView's place. That is why the animation code picks
            // baseView when editMode is 1.
            if (this.editMode == 1) {
                ViewUtils.removeFromParent(this.bannerView);
                ViewUtils.addViewSafely(this.container, this.baseView);
            }
        } else {
            ViewUtils.removeFromParent(this.menuPanel);
            ViewUtils.removeFromParent(this.bannerView);
        }
        if (this.editMode != 1) {
            this.applyPreview();
        } else {
            this.refreshPreviewTransform(true);
        }
        // appMode changes only after the preview is refreshed, so applyPreview and
        // refreshPreviewTransform still see the old mode.
        this.appMode = n;
        this.updateSelectionMode(n, this.editParams.secondValue);
        this.updateToolEnabled(this.appMode, this.editParams.firstValue, this.editParams.secondValue);
    }

    private void animateListPanel(boolean bl) {
        this.setControlsEnabled(false);
        LinearLayout viewGroup = this.bannerView;
        if (!bl) {
            this.bannerView.selected = true;
            this.baseView.interacting = true;
            this.setOverlayView(this.renderer);
            // dialogView's top margin is set before it slides in, so it starts from the right
            // offset.
            ViewUtils.setTopMargin(this.dialogView, this.getBottomOffset(this.dialogView));
            LinearLayout viewGroup2 = this.editMode == 1 ? this.baseView : this.bannerView;
            View[] arrview = new View[]{this.dialogView};
            int[] arrn = new int[]{0};
            View[] arrview2 = new View[]{this.bottomBar2, viewGroup2};
            int[] arrn2 = new int[]{2, 2};
            SlideAnimation.animateTransition(this.container, null, this.screenSize, true, 200L, arrview, arrn, arrview2, arrn2, new SlideAnimation(){

                @Override
                public final void onPrepare() {
                    MainActivity.restoreControls(MainActivity.this);
                }
            });
            return;
        }
        LinearLayout viewGroup3 = this.editMode == 1 ? this.baseView : viewGroup;
        View[] arrview = new View[]{this.bottomBar2, viewGroup3};
        int[] arrn = new int[]{2, 2};
        View[] arrview3 = new View[]{this.dialogView};
        int[] arrn3 = new int[]{0};
        SlideAnimation.animateTransition(this.container, null, this.screenSize, true, 200L, arrview, arrn, arrview3, arrn3, new SlideAnimation(){

            @Override
            public final void onPrepare() {
                MainActivity.restoreControls(MainActivity.this);
            }
        });
    }

    private void releaseAds() {
        AdView adView = this.adView;
        if (adView != null) {
            ViewUtils.removeFromParent(adView);
            // The listener is cleared before destroy so no further callbacks reach this activity.
            // Retry runnables that are already posted still call loadBannerAd, which does nothing
            // once adView is null.
            this.adView.setAdListener(null);
            this.adView.destroy();
            this.adView = null;
        }
        InterstitialAd interstitialAd = this.interstitialAd;
        if (interstitialAd != null) {
            interstitialAd.setAdListener(null);
            this.interstitialAd = null;
        }
    }

    private void createOverlay(int n) {
        // Any earlier panel is detached before its replacement is built, so only one is in the
        // container.
        if (this.backPanel != null) {
            ViewUtils.removeFromParent(this.backPanel);
        }
        // On a black background the panel colors are white, otherwise dark gray.
        int n2 = this.colorScheme.backgroundColor != Color.BLACK ? Color.DKGRAY : Color.WHITE;
        this.backPanel = ViewFactory.createBitmapView(this, this.screenSize.x, this.screenSize.y, AppConfig.getBaseSize(), this.filterParams, n, n2, n2);
        this.backPanel.applyTheme(this.colorScheme);
        ViewUtils.setTopMargin(this.backPanel, this.getBottomOffset(this.backPanel));
        // n is reused as the panel height: scale 2.0 gives 200 px.
        n = (int)(AppConfig.getDensity() * 100.0f);
        int width = this.screenSize.x;
        AppConfig.getBaseSize();
        ViewFactory.setViewBounds(this.backPanel, width, n);
        // The top margin is set again because setViewBounds changes the size that getBottomOffset
        // works from.
        ViewUtils.setTopMargin(this.backPanel, this.getBottomOffset(this.backPanel));
    }

    private void animateBannerOut(boolean bl) {
        if (!bl) {
            View[] arrview = new View[]{this.afterSaveMenu};
            int[] arrn = new int[]{2};
            // The button starts fully transparent so it does not show before the animation brings
            // it in.
            this.afterSaveMenu.setAlpha(0.0f);
            SlideAnimation.animateTransition(this.container, this.effectView, this.screenSize, true, 200L, arrview, arrn, null, null, new SlideAnimation(){

                @Override
                public final void onPrepare() {
                }
            });
            return;
        }
        View[] arrview = new View[]{this.afterSaveMenu};
        int[] arrn = new int[]{2};
        SlideAnimation.animateTransition(this.container, this.effectView, this.screenSize, true, 200L, null, null, arrview, arrn, new SlideAnimation(){

            @Override
            public final void onPrepare() {
                if (MainActivity.this.afterSaveMenu != null) {
                    ViewUtils.removeFromParent(MainActivity.this.afterSaveMenu);
                    MainActivity.this.afterSaveMenu.listener = null;
                    MainActivity.this.afterSaveMenu = null;
                }
            }
        });
    }

    private AdRequest buildAdRequest() {
        AdRequest.Builder builder = null;
        Bundle bundle = new Bundle();
        bundle.putString("max_ad_content_rating", "T");
        // Any consent status other than PERSONALIZED or NON_PERSONALIZED builds no request. The
        // null result makes loadBannerAd and loadInterstitialAd skip the load.
        switch (this.consentStatus) {
            default: {
                break;
            }
            case PERSONALIZED: {
                builder = new AdRequest.Builder();
                builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
                break;
            }
            case NON_PERSONALIZED: {
                Bundle bundle2 = new Bundle();
                // The AdMob "npa" = "1" extra asks for non-personalized ads. The content-rating
                // bundle is still added alongside it.
                bundle2.putString("npa", "1");
                builder = new AdRequest.Builder();
                builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
                builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle2);
            }
        }
        if (builder == null) return null;
        return builder.addTestDevice("YOUR_TEST_DEVICE_ID_1").addTestDevice("YOUR_TEST_DEVICE_ID_2").addTestDevice("YOUR_TEST_DEVICE_ID_3").addTestDevice("YOUR_TEST_DEVICE_ID_4").addTestDevice("YOUR_TEST_DEVICE_ID_5").addTestDevice("YOUR_TEST_DEVICE_ID_6").addTestDevice("YOUR_TEST_DEVICE_ID_7").addTestDevice("YOUR_TEST_DEVICE_ID_6").addTestDevice("YOUR_TEST_DEVICE_ID_8").addTestDevice("YOUR_TEST_DEVICE_ID_9").addTestDevice("YOUR_TEST_DEVICE_ID_10").addTestDevice("YOUR_TEST_DEVICE_ID_11").addTestDevice("YOUR_TEST_DEVICE_ID_12").build();
    }

    private void hideBoardOverlay(boolean bl) {
        FrameLayout frameLayout = (FrameLayout)this.findViewById(R.id.mainBackView);
        // If either view is missing, the pending view is cleared at once with no animation.
        if (this.backView != null && this.settingView != null) {
            if (!bl) {
                this.panelState = ScreenState.OVERLAY_PANEL;
                this.backedUp = ScreenState.OVERLAY_BACKUP;
                this.editMode = ScreenState.OVERLAY_EDIT;
                ViewUtils.addViewSafely(frameLayout, this.settingView);
                this.settingView.refresh();
                View[] arrview = new View[]{this.settingView};
                int[] arrn = new int[]{0};
                // The back view is disabled during the 300 ms slide so it ignores touches under
                // the editor.
                this.backView.setEnabled(false);
                SlideAnimation.animateTransition(frameLayout, null, this.screenSize, true, 300L, arrview, arrn, null, null, new SlideAnimation(){

                    @Override
                    public final void onPrepare() {
                        MainActivity.onSettingViewShown();
                    }
                });
                return;
            }
            View[] arrview = new View[]{this.settingView};
            int[] arrn = new int[]{0};
            this.backView.setEnabled(false);
            SlideAnimation.animateTransition(frameLayout, null, this.screenSize, true, 300L, null, null, arrview, arrn, new SlideAnimation(){

                @Override
                public final void onPrepare() {
                    MainActivity.this.closeEditorView();
                }
            });
            return;
        }
        this.closeEditorView();
    }

    private void loadBannerAd() {
        // A null adView means the ads were released. This guard makes delayed retries harmless
        // after that.
        if (this.adView != null) {
            AdRequest adRequest = this.buildAdRequest();
            if (adRequest != null) {
                this.adView.loadAd(adRequest);
            }
        }
    }

    /**
     * Static entry point so the task and animation callbacks can re-enable the controls.
     */
    static void restoreControls(MainActivity mainActivity) {
        mainActivity.setControlsEnabled(true);
    }

    private void slideBannerPanel(boolean bl) {
        FrameLayout frameLayout = (FrameLayout)this.findViewById(R.id.mainBackView);
        SlideAnimation animation;
        if (!bl) {
            this.panelState = ScreenState.OVERLAY_PANEL;
            this.backedUp = ScreenState.OVERLAY_BACKUP;
            this.editMode = ScreenState.OVERLAY_EDIT;
            ViewUtils.addViewSafely(frameLayout, this.blurManagerView);
            // The show path disables controls; the hide path turns them back on once the panel is gone.
            this.setControlsEnabled(false);
            // The height is read once, when the method is called. The panel slides up from that
            // distance to 0 when shown, and back down by the same amount when hidden.
            final int n = ViewUtils.getEffectiveHeight(frameLayout);
            animation = new SlideAnimation(){

                @Override
                public final void onPrepare() {
                    MainActivity.onSlideInFinished();
                    MainActivity.onDialogHolderShown(MainActivity.this);
                }

                @Override
                public final void collectAnimators(List<Animator> list) {
                    this.addFloatAnimator(list, MainActivity.this.blurManagerView, "translationY", n, 0.0f, 200);
                }
            };
        } else {
            final int n = ViewUtils.getEffectiveHeight(frameLayout);
            animation = new SlideAnimation(){

                @Override
                public final void onPrepare() {
                    MainActivity.removeBlurManager(MainActivity.this);
                    MainActivity.restoreControls(MainActivity.this);
                }

                @Override
                public final void collectAnimators(List<Animator> list) {
                    this.addFloatAnimator(list, MainActivity.this.blurManagerView, "translationY", 0.0f, n, 200);
                }
            };
        }
        SlideAnimation.playAnimations(200L, animation);
    }

    private void loadInterstitialAd() {
        if (this.interstitialAd != null) {
            AdRequest adRequest = this.buildAdRequest();
            if (adRequest != null) {
                this.interstitialAd.loadAd(adRequest);
            }
        }
    }

    /**
     * Offers a shortcut to this app's system settings page so the user can grant permissions
     * there. Cancel only closes the dialog.
     */
    private void showPermissionDialog() {
        AlertDialog permissionDialog = new AlertDialog.Builder(this, R.style.XPAAlertDialogStyle).
                setTitle(getString(R.string.title_permissions_setting)).
                setMessage(getString(R.string.msg_permissions_setting)).
                setPositiveButton(getString(R.string.button_setting), new DialogInterface.OnClickListener() {
            
            public final void onClick(DialogInterface dialoginterface, int i)
            {
                // open this app's page in the system settings
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(intent);
            }
        }).
                setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

            public final void onClick(DialogInterface dialoginterface, int i)
            {
            }
        }).show();

        // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE. AlertDialog only has
        // these buttons after show(), so this lookup must stay after the builder chain.
        final Button positiveButton = permissionDialog.getButton(-1);
        positiveButton.setSoundEffectsEnabled(false);
        
        final Button cancelButton = permissionDialog.getButton(-2);
        cancelButton.setSoundEffectsEnabled(false);
    }

    /**
     * Dismisses the progress indicator 200 ms later on the main looper. postDelayed returns false
     * when the looper is quitting, and then it is dismissed at once.
     */
    private void delayedStart()
    {
        Handler handler = new Handler(Looper.getMainLooper());
        if(!handler.postDelayed(new Runnable() {

            public void run() {
                showProgress(true, null);
            }
        }, 200L))
        {
            showProgress(true,null);
        }
    }

    /**
     * Builds the canvas view once; later calls skip straight to detaching the tool bars. The saved
     * game is loaded before the view is created because its result is passed in as hasSave.
     */
    private void initGameView()
    {
        if(backView==null) {
            renderer.resetBoard();
            setControlsEnabled(false);

            ViewFactory vf = new ViewFactory();
            boolean hasSave = loadSavedGame();
            backView = vf.createCanvasView(this, settings, colorScheme,
                    ViewUtils.getEffectiveWidth(container),
                    ViewUtils.getEffectiveHeight(container),
                    activeMode, hasSave);

            ViewUtils.addViewSafely((ViewGroup) container, backView);

            // For a non-zero mode the tab is selected 10 ms later, after the view has been added.
            // If the post is refused, the tab is selected at once so a tab is still chosen.
            if (activeMode != 0) {
                Handler handler = new Handler(Looper.getMainLooper());
                if (!handler.postDelayed(new Runnable() {
                    public void run() {
                        backView.selectTab(activeMode, true, false);
                    }
                }, 10)) {
                    backView.selectTab(activeMode, true, false);
                }
            } else {
                backView.selectTab(activeMode, true, false);
            }
        }

        // The bottom bars and the edit tool bar are detached on every call, including when the
        // canvas already existed.
        ViewUtils.removeFromParent(bottomPanel);
        ViewUtils.removeFromParent(bottomBar);
        ViewUtils.removeFromParent(editToolBar);
    }

    /**
     * Syncs the undo and redo buttons with the history counts. The timer is cancelled and cleared
     * as soon as either count is zero.
     */
    private void updateTimerState()
    {
        if(commandQueue.undoCount>0){
            editToolBar.setUndoEnabled(true);
        }else{
            editToolBar.setUndoEnabled(false);
            if(timer!=null){
                timer.cancel();
                timer=null;
            }

        }

        if(commandQueue.redoCount>0){
            editToolBar.setRedoEnabled(true);
        }else{
            editToolBar.setRedoEnabled(false);
            if(timer!=null){
                timer.cancel();
                timer=null;
            }

        }
    }

    /**
     * Flag bit 1 means piece 0 changed and bit 2 means piece 1 changed; only flagged images are
     * written. The flags are cleared after the state save, so both images are skipped next time
     * unless set again. The settings are written last, carrying the current timestamp.
     */
    private void persistState()
    {
        if((pendingFlags&1)!=0) {
            ImageBuffer buf = renderer.getPiece(0).image;
            BitmapUtils.saveEntry(
                    this,
                    ToolTypes.getSaveLabel(5),
                    buf
            );
        }

        if((pendingFlags&2)!=0) {
            ImageBuffer buf = renderer.getPiece(1).image;
            BitmapUtils.saveEntry(
                    this,
                    ToolTypes.getSaveLabel(6),
                    buf
            );
        }

        SaveStore.saveState(this, ToolTypes.getSettingLabel(3),
                imageSizer, currentParams, appliedTransform, layers, boardState, commandQueue);
        pendingFlags=0;

        SaveStore.saveSummary(this, ToolTypes.getSettingLabel(1), penSizeState);
        saveSettings((BlurSettings)null);

        TimestampUtils ts=new TimestampUtils();
        settings.sessionDateTime=ts.buildTimestampParts(this);
        settings.saveSettings(this, ToolTypes.getSettingLabel(0));
    }

    /**
     * The history files have to be opened before loadAndVerify, because it receives commandQueue.
     * Any exception counts as a failed load. On failure everything is reset, so the caller gets
     * false together with a clean state.
     */
    private boolean loadSavedGame()
    {
        commandQueue.open(AppConfig.getFilesPath(this)
                .getAbsolutePath(), ToolTypes.getSettingLabel(6), ToolTypes.getSettingLabel(7));
        boolean ok;

        try {
            ok=SaveStore.loadAndVerify(this, ToolTypes.getSettingLabel(3),
                    (ImageBuffer)null, (ImageBuffer)null,
                    imageSizer, currentParams, appliedTransform,
                    layers, boardState, commandQueue);
            if(ok) {
                // The history is reset only after a successful restore.
                ok=commandQueue.restore();
                if(ok)
                    commandQueue.reset();
            }
        } catch (Exception ex) {
            ok=false;
        }

        if(!ok) {
            resetAll();
        }

        return ok;
    }

    /**
     * Loads both piece images along with the saved state. computeLayout runs first so the derived
     * parameters exist before loading. Modes other than 0 and 1 load no preview.
     */
    private boolean loadPieces()
    {
        ImageBuffer buf=new ImageBuffer();
        ImageBuffer buf2=new ImageBuffer();
        commandQueue.open(AppConfig.getFilesPath(this)
                .getAbsolutePath(), ToolTypes.getSettingLabel(6), ToolTypes.getSettingLabel(7));
        computeLayout();
        boolean ok=SaveStore.loadAndVerify(this, ToolTypes.getSettingLabel(3), buf, buf2,
                imageSizer, currentParams, appliedTransform, layers, boardState, commandQueue);
        if(ok) {
            if(activeMode!=0) {
                if(activeMode==1) {
                    updatePreview(buf, buf2);
                    // Example: a saved 1000x750 buffer with an image size of 2000x1500 is resized
                    // into a new 2000x1500 buffer with 4 channels. Matching sizes are used
                    // unchanged.
                    if(buf.width!=imageSizer.fitSizeSmall.x || buf.height!=imageSizer.fitSizeSmall.y)
                    {
                        // bring the saved image to the current image size
                        ImageBuffer buf3=new ImageBuffer();
                        buf3.allocate(imageSizer.fitSizeSmall.x, imageSizer.fitSizeSmall.y,4);
                        RenderScriptBlur.resizeBuffer(this, buf3, buf);
                        buf=buf3;
                    }

                    applyTransform(buf, buf2);
                }
            }else{
                updatePreview(buf,buf2);
            }

            setPageBuffer((ImageBuffer)null);
            ok=commandQueue.restore();
        }

        if(ok) {
            // A positive blend level selects layer mode 2 at that level. Otherwise mode 0 is used
            // at full strength.
            if(appliedTransform.rotation>0.0f)
                renderer.setPieceLayer(0, 2, appliedTransform.rotation);
            else
                renderer.setPieceLayer(0, 0,1.0f);

            startDecodeTask();
            startBackgroundWork();
        }

        return ok;
    }

    /**
     * If no blur settings are stored yet, the defaults are written so later loads find them. A
     * stored blur index whose bit is not set in blurSelect is replaced by a supported id.
     */
    private void computeLayout()
    {
        ToolRange pa=new ToolRange();

        BlurSettings bs=new BlurSettings();
        if(!bs.loadSettings(this, ToolTypes.getSettingLabel(8)))
            bs.saveSettings(this, ToolTypes.getSettingLabel(8));
        currentParams.firstValue=bs.blurIndex;
        if(jp.eltabex.android.util.BitFlags.testBit(bs.blurSelect, currentParams.firstValue)==false){
            currentParams.firstValue=ToolTypes.findSupportedId(bs.blurSelect);
        }

        currentParams.secondValue=0;
        int width=imageSizer.fitSizeSmall.x;
        int height=imageSizer.fitSizeSmall.y;
        int samp= imageSizer.sizeSmall;

        // d0 is the image diagonal. For a 3000x4000 image it is 5000, which gives blurRadius 2000.
        float d0=(float)MathUtils.distance(0.0f, 0.0f, width, height);
        int dx=Math.max(displaySize.x, displaySize.y);
        int dy=Math.max(screenSize.x, screenSize.y);
        blurRadius=d0/2.5f;
        pa.layoutPieces(defaultEffects, width, height, blurRadius);
        defaultEffects.copyTo(boardState);
        layers.copyTo(defaultLayers);
        pa.updateAnimation(defaultLayers, width, height, dy, d0, samp, activeMode);
        defaultLayers.copyTo(layers);
        pa.resetParams(appliedTransform);

        // Example: sizeSmall 2500 with d0 5000 gives 0.5. Results above 1 or at or below 0 fall
        // back to 1, so the scale always stays in (0, 1].
        DEFAULT_SCALE=MathUtils.safeDivide(imageSizer.sizeSmall, d0);
        if(DEFAULT_SCALE>1.0f || DEFAULT_SCALE<=0.0f)
            DEFAULT_SCALE=1.0f;
    }

    /**
     * Waits 100 ms, clears bit 0 of busyCount and restarts the background work. An interrupt only
     * shortens the wait.
     */
    protected final Integer delayRefresh()
    {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {}

        busyCount=busyCount&~0x1;
        startBackgroundWork();
        return 0;
    }

    @Override
    public final void onActionClicked(int i)
    {
        if(i==0) {
            this.refreshPreview();
        } else if(i==1) {
            // dirty2 stays set while the reload runs, so repeated taps start only one ReloadTask.
            if (!dirty2) {
                dirty2=true;
                showProgress(false, getString(R.string.msg_saving));
                new ReloadTask(this).execute(new Void[]{null, null, null});
            }
        }
    }

    /**
     * Mode 3 marks the value as user-changed. Mode 7 works only when the current effect item
     * exists, and compares it with a snapshot.
     */
    @Override
    public final void onItemChanged(int i, float f) {
        switch(mode)
        {
            case 3:
                showMessage(i, f);
                dirty=true;
                scheduleRefresh(i);
                break;
            case 7:
                Shape info2=effectParams.getLayer(editParams.firstValue);
                Shape shape=null;
                if(info2!=null)
                    shape=info2.copy();
                if(shape!=null) {
                    notifyProgress(i, f);
                    if(ToolValues.isValidOption(ToolTypes.getGradientId(editParams.secondValue),i)) {
                        // The mode is switched only when the item still matches its snapshot.
                        // Options that are not valid for the gradient go to handleDialogResult
                        // instead.
                        if(info2.equalsShape(shape)){
                            switchMode(true);
                        }
                    }else{
                        handleDialogResult(i, true);
                    }
                }
        	
        	break;
            default:
                break;
        }
    }

    @Override
    public final void onItemSelected(int i, int j)
    {
        float f=0.0f;
        // j == -1 means nothing was selected; in mode 7 that animates the panel open.
        if(j!=-1){
            switch(mode)
            {
                case 3:
                    // Selecting an item in mode 3 restores its default percent and clears the
                    // changed mark.
                    f=ToolValues.defaultPercent(i);
                    dialogView.setItemValue(i, f);
                    showMessage(i, f);
                    dirty=false;
                    scheduleRefresh(i);
                    break;
                case 7:
                    f=ToolValues.computeDisplayValue(effectParams, editParams.firstValue, ToolTypes.getGradientId(editParams.secondValue), i);
                    dialogView.setItemValue(i, f);
                    notifyProgress(i, f);
                    if(ToolValues.isValidOption(ToolTypes.getGradientId(editParams.secondValue),i)) {
                        switchMode(false);
                    }else{
            	        handleDialogResult(i, false);
                    }
                    break;
                default:
                    break;
            }

        }else if(mode==7){
            animateListPanel(true);
        }
    }

    /**
     * Only mode 4 reacts to drags. Setting bit 2 makes persistState save piece 1's image.
     */
    @Override
    public final void onDrag(int i, int j, float f)
    {
        if(mode==4) {
            updateTileLabel(i, (int)ToolRange.frameScale(layers, currentParams.firstValue, i, j, f));
            setOverlayVisible(false);
            startBackgroundWork();
            pendingFlags=pendingFlags|2;
        }
    }

    /**
     * Derives the front, back and bar schemes from three colours and repaints every panel that
     * exists. Panels that are still null are skipped.
     */
    public final void applyTheme(int textColor,int accentColor,int backgroundColor)
    {
        // A black background becomes 0.667 alpha for the front scheme. The back scheme always uses
        // half the alpha of the background.
        int frontColor=(backgroundColor==Color.BLACK)?ColorAlpha.withAlpha(backgroundColor,0.667f):backgroundColor;

        int tint=0xFFAAAAAA;
        if(backgroundColor==Color.WHITE){
            AppConfig.setThemeTint(0xFFAAAAAA);
            if(textColor==0xFFAAAAAA){
                tint=0xFFEEEEEE;
                AppConfig.setThemeTint(tint);
            }else if(textColor==0xFF555555){
                AppConfig.setThemeTint(tint);
            }
        }else{
            AppConfig.setThemeTint(0xFF555555);
            if(textColor==0xFFAAAAAA){
                AppConfig.setThemeTint(0xFF555555);
            }else if(textColor==0xFF555555){
                tint=0xFF1B1B1B;
                AppConfig.setThemeTint(tint);
            }
        }
        // White text gets the accent colour as its border; any other text colour gets a white
        // border. Likewise, a white accent turns the hint colour into the text colour.
        int brdColor=(textColor==Color.WHITE)?accentColor:Color.WHITE;
        int hintColor=(accentColor==Color.WHITE)?textColor:Color.WHITE;

        ColorScheme scheme=AppConfig.getColorScheme();
        scheme.backgroundColor=backgroundColor;
        scheme.textColor=textColor;
        scheme.borderColor=brdColor;
        scheme.accentColor=accentColor;
        scheme.hintColor=hintColor;
        colorScheme=scheme;

        ColorScheme front=AppConfig.getThemeStyle();
        scheme.copyTo(front);
        front.backgroundColor=frontColor;
        ColorScheme back=AppConfig.getThemeAccentStyle();
        scheme.copyTo(back);
        back.backgroundColor= ColorAlpha.withAlpha(back.backgroundColor, 0.5f);

        if(bottomPanel!=null){
            ShapeView sv;
            int borderColor= colorScheme.textColor;
            int bgColor2=AppConfig.getButtonColor();
            int accent2=AppConfig.getAccentColor();
            ShapeView iconButtons[]={
                    bottomPanel.firstButton,
                    bottomPanel.secondButton,
                    bottomPanel.thirdButton,
                    bottomPanel.fourthButton,
                    bottomPanel.repeatButton,
                    bottomPanel.sixthButton,
            };

            bottomPanel.setBackgroundColor(Color.TRANSPARENT);
            for(int n=0;n< iconButtons.length;++n) {
                sv=iconButtons[n];
                // The fourth button alone is filled with the theme accent; the others use the text
                // colour for both colours.
                if(sv==bottomPanel.fourthButton)
                    sv.setColors(borderColor, accent2);
                else
                    sv.setColors(borderColor, borderColor);
                sv.setBackground(ViewUtils.filledCircle(bgColor2));
            }
        }

        if(editToolBar!=null){
            int borderColor= colorScheme.textColor;
            int accent2=AppConfig.getAccentColor();
            editToolBar.toolRow.setBackgroundColor(accent2);
            ArrayList<LabeledIconLayout> items=editToolBar.toolRow.cells;
            View content;
            LabeledIconLayout linearLayout;
            for (int n=0;n<items.size();++n) {
                linearLayout= items.get(n);
                content=linearLayout.content;
                if(content instanceof ShapeView) {
                    ShapeView sv=(ShapeView)content;
                    sv.setColors(borderColor,borderColor);
                }
                linearLayout.setTextColor2(borderColor);
            }

        }

        if(bottomBar!=null){
            ColorScheme barScheme = AppConfig.getColorScheme().copy();
            barScheme.backgroundColor=Color.TRANSPARENT;
            bottomBar.setFirstCellBackground(ViewUtils.filledCircle(AppConfig.getButtonColor()));
            bottomBar.colorize(barScheme);
        }

        if(baseView!=null) {
            baseView.applyColors(front, back);
        }

        if(bannerView!=null){
            bannerView.applyStyle(front);
        }
        if(bottomBar2!=null){
            bottomBar2.colorize(front);
            bottomBar2.updateCell(0, 0xFFFF7F7F);
            bottomBar2.updateCell(3, 0xFF007AFF);
        }

        if(menuPanel!=null){
            menuPanel.setBackgroundColor(Color.TRANSPARENT);

            Bitmap bmp0=BitmapFactory.decodeResource(getResources(),R.mipmap.reset);
            // Example: accent 0xFF3366CC gives r=0x33, g=0x66, b=0xCC. Every pixel keeps its own
            // alpha and takes those RGB values, so the icon's shape survives the tint.
            int rc=(colorScheme.accentColor>>16)&0xff;
            int gc=(colorScheme.accentColor>>8)&0xff;
            int bc=colorScheme.accentColor&0xff;

            // recolour the reset icon with the accent colour, keeping its alpha
            int w=bmp0.getWidth(),h=bmp0.getHeight(),k;
            int pixs[]=new int[w*h];
            bmp0.getPixels(pixs, 0, w, 0,0,w,h);
            for(k=w*h-1;k>=0;--k)
                pixs[k]=Color.argb((pixs[k]>>24)&0xff,rc,gc,bc);
            // The decoded resource is copied to a mutable bitmap before being written to, and the
            // original is then recycled.
            Bitmap tinted=bmp0.copy(bmp0.getConfig(),true);
            tinted.setPixels(pixs,0, tinted.getWidth(),0,0,tinted.getWidth(),tinted.getHeight());
            BitmapUtils.recycleBitmap(bmp0);
            if(menuPanel.cells.size()>0) {
                View v=menuPanel.cells.get(0).content;
                if (v instanceof DrawGuardView) {
                    DrawGuardView iv = (DrawGuardView) v;
                    // The image view's previous bitmap is released before the tinted one replaces
                    // it.
                    BitmapUtils.releaseViewBitmap(iv);
                    iv.setImageBitmap(tinted);
                }
            }

            menuPanel.setCellBackground(0, ViewUtils.filledCircle(colorScheme.textColor));
        }

        if(dialogView!=null){
            dialogView.setStyle(front);
            // dialogView must hold at least 10 items, or get(n) throws.
            for(int n=0;n<10;++n) {
                dialogView.items.get(n).applyTheme(back);
            }
        }

        if(previewPair!=null){
            previewPair.applyTheme(front);
        }

        switchTool(bufferOffset);

        if(renderer!=null){
            // Splits the ARGB background into 0..1 floats for the clear colour. Example:
            // 0xFF336699 gives r=0.2, g=0.4, b=0.6, a=1.0.
            int alpha=colorScheme.backgroundColor>>24&0xff;
            final float a[]={((colorScheme.backgroundColor>>16)&0xff)/255.0f,((colorScheme.backgroundColor>>8)&0xff)/255.0f,(colorScheme.backgroundColor&0xff)/255.0f,alpha/255.0f};
            renderer.renderer.setClearColor(a[0], a[1], a[2], a[3]);
            renderer.requestRedraw();
        }
    }

    /**
     * Kind picker slid out (mode 4 or 7): the panel is dropped, so the back key and a later open
     * no longer find it, and the controls come back.
     */
    static void onThumbnailPanelHidden(MainActivity activity) {
        activity.backPanel = null;
        restoreControls(activity);
    }

    /**
     * Settings view slid in. Nothing is left to do: backView stays disabled under it until
     * closeEditorView.
     */
    static void onSettingViewShown() {
    }

    /**
     * Blur manager slid in. Nothing is left to do here or in onDialogHolderShown: the controls
     * under it stay disabled until it slides out.
     */
    static void onSlideInFinished() {
    }

    static void onDialogHolderShown(MainActivity activity) {
    }

    /**
     * Values that hideBoardOverlay and slideBannerPanel record when an overlay panel slides in.
     * OVERLAY_EDIT is editMode's starting layout, which updateMode sets again on entering mode 7.
     */
    static final class ScreenState {
        static final int OVERLAY_PANEL = 1;
        static final int OVERLAY_BACKUP = 1;
        static final int OVERLAY_EDIT = 2;
    }

    @Override
    /** @inheritDoc */
    public final void onValueChanged(AppSettingView aApplySettings, int aSettingsID) {
        if (aSettingsID == 1) {
            final AppSettings preferences = settings;
            final BlurSettings brush = brushModel;

            // プリファレンス設定。
            preferences.hintShow = aApplySettings.settingsState.hintShow;
            preferences.undoRecordBlur = aApplySettings.settingsState.undoRecordBlur;
            preferences.imageResolution = aApplySettings.settingsState.imageResolution;
            preferences.hintSaveSession = aApplySettings.settingsState.hintSaveSession;
            preferences.toolColorBackgroundItem = aApplySettings.settingsState.toolColorBackgroundItem;
            preferences.toolColorNormalItem = aApplySettings.settingsState.toolColorNormalItem;
            preferences.toolColorSelectItem = aApplySettings.settingsState.toolColorSelectItem;
            preferences.fullscreenHintFullscreen = aApplySettings.settingsState.fullscreenHintFullscreen;
            preferences.fullscreenKinds = aApplySettings.settingsState.fullscreenKinds;
            preferences.customize = aApplySettings.settingsState.customize;
            // ブラシ設定。
            aApplySettings.flags.copyTo(brush);
            // Both stores are written before brushModel is cleared below, since the brush save
            // goes through the field.
            this.settings.saveSettings(this, ToolTypes.getSettingLabel(0));

            this.brushModel.saveSettings(this, ToolTypes.getSettingLabel(8));
            // 選択されたブラシ効果を設定します。
            displayStyle = brushModel.blurMakeMode;
            // 作成ツールを設定します。
            if (activeMode == 0) {
                currentTool = brushModel.blurAdjustmentTool;
            } else if (activeMode == 1) {
                currentTool = brushModel.blurOverpaintAdjustmentTool;
            }
            brushModel = null;
            // カラー設定が変わった場合はテーマを反映します。
            if (lastBackgroundColorItem != preferences.toolColorBackgroundItem
                || lastNormalColorItem != preferences.toolColorNormalItem
                || lastSelectColorItem != preferences.toolColorSelectItem) {
                // ***** 画像編集パネルのカラーテーマを設定します。 *****
                ViewFactory.applyColors(this, preferences.toolColorBackgroundItem, preferences.toolColorNormalItem, preferences.toolColorSelectItem);
                if (backView != null) {
                    backView.applyTheme(colorScheme);
                }
            }
            // Application settings use id 1 and id 6 opens the privacy dialog; other ids are
            // ignored.
            hideBoardOverlay(true);
        } else if (aSettingsID == 6) {
            showPrivacyPolicyDialog();
        }
    }

    @Override
    /** @inheritDoc */
    public final void onTabSelected(BlurEditorPanel aHintPanel, int aHintItemIndex) {
        // The selected index is recorded before dispatch, and the panel is disabled so it takes no
        // second tap while an item is being handled.
        pendingMode = aHintPanel.selectedIndex;
        backView.setEnabled(false);
        switch (aHintItemIndex) {
            case 0:
                // フォルダーからメディアを選択。
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    runWithStoragePermission(1002);
                    return;
                }
                pickImage(true);
                return;
            case 1:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    runWithStoragePermission(1003);
                    return;
                }
                pickImage(false);
                return;
            case 2: {
                // セッションメニューを表示します。
                if (sessionPanel != null) {
                    ViewUtils.removeFromParent(sessionPanel);
                    sessionPanel = null;
                }

                // Title order fixes the button indexes: 0 load, 1 remove, 2 cancel.
                // onButtonClicked depends on these indexes and on tag 1 set below.
                String[] titles = new String[]{
                    getResources().getString(R.string.session_title_load),
                    getResources().getString(R.string.session_title_remove),
                    getResources().getString(R.string.cancel)
                };
                ButtonPanel aPanel = new ButtonPanel(this);
                aPanel.setTag(Integer.valueOf(1));
                // The panel starts disabled; a -3 callback in onButtonClicked enables it.
                aPanel.setEnabled(false);
                aPanel.listener = this;
                final Context ctx = aPanel.getContext();
                final int bdWidth = AppConfig.dpToPx(250.0F);
                final int btnHeight = AppConfig.dpToPx(80.0F);
                for (int i = 0; i < titles.length; i++) {
                    Button aButton = new Button(ctx);
                    aButton.setTag(Integer.valueOf(i));
                    aButton.setTextColor(-8404993);
                    aButton.setBackgroundColor(0x00000000);
                    aButton.setTextSize(AppConfig.getButtonTextSize());
                    aButton.setGravity(Gravity.CENTER);
                    aButton.setText(titles[i]);
                    aButton.setLayoutParams(new LinearLayout.LayoutParams(bdWidth, btnHeight));
                    aButton.setBackgroundColor(Color.WHITE);
                    ViewUtils.setClickListener(aButton, aPanel);
                    aButton.setLayoutParams(ViewUtils.frameParams(0, 0, bdWidth, btnHeight));
                    aPanel.buttons.add(aButton);
                    ViewUtils.addViewSafely(aPanel, aButton);
                }
                // The third button is restyled only when it exists.
                if (2 < aPanel.buttons.size()) {
                    Button btnDestroy = aPanel.buttons.get(2);
                    btnDestroy.setTextColor(-32897);
                    btnDestroy.setBackgroundColor(Color.WHITE);
                }
                aPanel.setBackgroundColor(ColorAlpha.scaleAlpha(Color.BLACK, 0.2f));
                // The overlay covers the whole container so it blocks touches on the views
                // beneath.
                ViewUtils.setMarginsAndSize(aPanel, 0, 0, ViewUtils.getEffectiveWidth(container), ViewUtils.getEffectiveHeight(container));
                aPanel.layoutButtons(ViewUtils.getEffectiveWidth(container), ViewUtils.getEffectiveHeight(container));
                ViewUtils.addViewSafely((FrameLayout) findViewById(R.id.mainBackView), aPanel);
                aPanel.animate(true);
                sessionPanel = aPanel;
                return;
            }
            case 3: {
                // ブラシ設定画面を表示。
                if (settingView == null) {
                    findViewById(R.id.mainBackView);
                    BlurSettings aBrush = new BlurSettings();
                    aBrush.loadSettings(this, ToolTypes.getSettingLabel(8));
                    brushModel = aBrush;
                    final AppSettingView aView = new AppSettingView(this);
                    aView.applySettings(settings, brushModel);
                    aView.listener = this;
                    FrameLayout.LayoutParams aParams = new FrameLayout.LayoutParams(screenSize.x, screenSize.y);
                    aView.setLayoutParams(aParams);
                    aView.layoutForWidth(screenSize.x, screenSize.y);
                    settingView = aView;
                }
                hideBoardOverlay(false);
                return;
            }
            case 4:
                // カメラアプリからメディアを受信。
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    runWithStoragePermission(1004);
                    return;
                }
                launchCamera();
                return;
            case 5: {
                // ***** マニュアルを表示します。 *****
                int aOption = 0;
                // The range check keeps the item lookup inside the list; with no valid selection
                // no guide flag is set.
                if (MathUtils.isInRange(aHintPanel.selectedIndex, aHintPanel.items.size() - 1)){
                    aOption = aHintPanel.items.get(aHintPanel.selectedIndex).statusCode;
                }
                // ***** カスタマイズマニュアルフラグを設定します。 *****
                if ((aOption & 1) != 0) {
                    // ガイド表示フラグを設定します。
                    settings.hint001 |= 1;
                    // ガイドポップアップを表示します。
                    showAlertDialog(getString(R.string.Usage), getString(R.string.Usage_01_detail));
                } else if ((aOption & 2) != 0) {
                    // ガイド表示フラグを設定します。
                    settings.hint001 |= 2;
                    // ガイドポップアップを表示します。
                    showAlertDialog(getString(R.string.Usage), getString(R.string.Usage_02_detail));
                } else if ((aOption & 4) != 0) {
                    // ガイド表示フラグを設定します。
                    settings.hint001 |= 4;
                    // ガイドポップアップを表示します。
                    showAlertDialog(getString(R.string.Usage), getString(R.string.Usage_03_detail));
                }
                settings.saveSettings(this, ToolTypes.getSettingLabel(0));
                break;
            }
            case 6:
                showPrivacyPolicyDialog();
                break;
            default:
                break;
        }
        backView.setEnabled(true);
    }

    @Override
    /** @inheritDoc */
    public final void onTabSelected(BlurManagerView aView, int aToolItemIndex) {
        // -2 means too many effects were selected and -1 means none was; only 1 applies the
        // manager state.
        if (aToolItemIndex == -2) {
            // 最大数を超えました。
            showAlertDialog(getString(R.string.error), getString(R.string.BMBlurManagerMessageMaxSelect));
        } else if (aToolItemIndex == -1) {
            // 未選択状態です。
            showAlertDialog(getString(R.string.error), getString(R.string.BMBlurManagerMessageNotSelect));
        } else if (aToolItemIndex == 1) {
            // 新しい選択肢を反映します。
            BlurSettings dst = brushModel;
            BlurSettings src = aView.state;
            dst.blurAdjustmentTool = src.blurAdjustmentTool;
            dst.blurOverpaintAdjustmentTool = src.blurOverpaintAdjustmentTool;
            dst.blurMakeMode = src.blurMakeMode;
            // The copy length is the destination array's length.
            ArrayUtils.copyInts(src.blurSelect, dst.blurSelect, dst.blurSelect.length);
            dst.recentBlurSelect.clear();
            dst.recentBlurSelect.addAll(src.recentBlurSelect);
            brushModel.saveSettings(this, ToolTypes.getSettingLabel(8));
            settings.saveSettings(this, ToolTypes.getSettingLabel(0));

            // 選択されたブラシ効果を設定します。
            final boolean bmChanged = (displayStyle != dst.blurMakeMode);
            displayStyle = dst.blurMakeMode;
            // 作成ツールを設定します。
            boolean opChanged = false;
            if (activeMode == 0) {
                opChanged = (currentTool != dst.blurAdjustmentTool);
                currentTool = dst.blurAdjustmentTool;
            } else if (activeMode == 1) {
                opChanged = (currentTool != dst.blurOverpaintAdjustmentTool);
                currentTool = dst.blurOverpaintAdjustmentTool;
            }

            // ***** ブラシがサポートする効果を設定します。 *****
            {
                // Element-wise array comparison. Thumbnails are rebuilt only when the selected
                // effect list differs in length or in any entry.
                boolean isSame = true;
                int[] src1 = filterStack.marks;
                int[] src2 = dst.blurSelect;
                if (src1.length == src2.length) {
                    for (int i = 0; i < src1.length; i++) {
                        if (src1[i] != src2[i]) {
                            isSame = false;
                            break;
                        }
                    }
                } else {
                    isSame = false;
                }
                if (!isSame) {
                    // 名称を設定します。
                    final String[] aStrings = ToolTypes.getBlurNames(this);
                    filterStack.loadMarks(dst.blurSelect);
                    baseView.applyPieceFilter(filterStack);
                    // トレーのサムネイルを作り直します。
                    PieceTrayView tray = baseView;
                    LayerStack aLayers = layers;
                    PieceTable aFilterParams = filterParams;
                    // Without a preview image the tray is left untouched and only the selection
                    // ids change.
                    if (tray.currentImage != null) {
                        tray.clearTiles();
                        // A single pixel buffer, working copy, layer stack and filter context are
                        // built once and shared by every thumbnail render in the loop below, so
                        // each call reuses them rather than allocating its own.
                        int[] pixels = new int[tray.currentImage.width * tray.currentImage.height];
                        ImageBuffer preview = tray.currentImage;
                        ImageBuffer work = new ImageBuffer();
                        work.copyFrom(tray.currentImage);
                        LayerStack scaledLayers = PieceRenderer.createStateAt(-1, aLayers, preview.width, preview.height);
                        CaptionFrameLayout firstCell = tray.tiles.get(0);
                        int labelWidth = tray.currentImage.width + 1;
                        // The label is one pixel wider than the preview and centered in the first
                        // cell: a 101 px cell with an 80 px preview gives width 81 and left (101 -
                        // 81) * 0.5 = 10. Every cell gets this offset, so all cells are taken to
                        // be as wide as the first.
                        int labelLeft = (int) ((ViewUtils.getEffectiveWidth(firstCell) - labelWidth) * 0.5F);
                        PieceResult filterContext = PieceResult.empty();
                        int totalWidth = 0;
                        int cellIndex = 0;
                        // Cells are consumed in the same order as effectIds, so cellIndex ends at
                        // the number of effects shown.
                        for (Integer effectId : tray.tileIndexes) {
                            int id = effectId;
                            CaptionFrameLayout cell = tray.tiles.get(cellIndex);
                            TextView label = cell.label;
                            label.setText(aStrings[id]);
                            ViewUtils.setLeftMarginAndWidth(label, labelLeft, labelWidth);
                            DrawGuardView imageView = (DrawGuardView) cell.content;
                            if (imageView != null) {
                                Bitmap bitmap = PieceRenderer.renderPiece(tray.getContext(), id, preview, scaledLayers,
                                        aFilterParams, pixels, work, filterContext);
                                tray.tileBitmaps.add(bitmap);
                                imageView.setImageBitmap(bitmap);
                            }
                            totalWidth += ViewUtils.getEffectiveWidth(cell);
                            ViewUtils.addViewSafely(tray.tileContainer, cell);
                            cellIndex++;
                        }
                        // 使われないセルを外します。
                        for (; cellIndex < tray.tiles.size(); cellIndex++) {
                            ViewUtils.removeFromParent(tray.tiles.get(cellIndex));
                        }
                        // contentWidth and the container width are the sum of the widths of the
                        // cells actually placed.
                        tray.selectedCount = totalWidth;
                        ViewUtils.setWidth(tray.tileContainer, totalWidth);
                        tray.layoutManagerCell();
                        tray.centerTileBoard();
                    }
                }
            }

            // 表示中の効果がブラシで使えなくなった場合。
            if (!jp.eltabex.android.util.BitFlags.testBit(dst.blurSelect, currentParams.firstValue)) {
                // 表示中のエフェクトを変更します。
                currentParams.firstValue = ToolTypes.findSupportedId(dst.blurSelect);
                // プレビューを再作成
                showProgress(false, getString(R.string.msg_processing));
                startBackgroundWork();
                pendingFlags |= 2;
            } else if (activeMode == 1) {
                if (bmChanged) {
                    // プレビューを再作成
                    startBackgroundWork();
                }
            }
            saveSettings(dst);
            // Layer data is prepared again only when the adjustment tool actually changed.
            if (opChanged) {
                prepareLayerData();
            }
            // トレーの表示位置を更新します。
            PieceTrayView aThumbBoard = baseView;
            int selectedIndex = aThumbBoard.indexOfTile(currentParams.firstValue);
            aThumbBoard.selectCell(selectedIndex, false);
            ViewUtils.scrollToView(aThumbBoard.scrollPanel, aThumbBoard.tileContainer, aThumbBoard.managerCell, false);
            // モデルを解放します。
            brushModel = null;
            slideBannerPanel(true);
        }
    }

    @Override
    /** @inheritDoc */
    public final void onItemSelected(OverlayMenu menu, int which) {
        switch (which) {
            case 1:
                showHint(menu);
                break;
            case 2:
                // Frames 1001 and 1003 end the guide and turn hints off for good. Any other frame
                // jumps to frame 1000 before the next hint is shown.
                if (this.frameIndex == 1001 || this.frameIndex == 1003) {
                    // ***** スキップしてマニュアル終了 *****
                    settings.hintShow = false;
                    settings.saveSettings(this, ToolTypes.getSettingLabel(0));
                    setOverlayView(this.renderer);
                } else {
                    this.frameIndex = 1000;
                }
                showHint(menu);
                break;
            case 3:
                // Skip is honored only on frame 1; it relabels the first button, disables the skip
                // button and continues from frame 100.
                if (this.frameIndex == 1) {
                    // ***** マニュアルスキップ機能 *****
                    TextView aNextButton = menu.button1;
                    TextView aSkipButton = menu.button3;
                    aNextButton.setText(getResources().getString(R.string.next));
                    ViewUtils.setInactive(aSkipButton, true);
                    this.frameIndex = 100;
                    showHint(menu);
                }
                break;
        }
    }

    @Override
    /** @inheritDoc */
    public final void onButtonClicked(ButtonPanel panel, int aButtonIndex) {
        // Callbacks that arrive after the overlay has been closed are ignored.
        if (sessionPanel == null) {
            return;
        }
        switch (aButtonIndex) {
            case -3:
                panel.setEnabled(true);
                break;
            case -2: {
                // ***** アラートの選択結果を取得 *****
                final int panelType = (Integer)panel.getTag();
                final int selectIndex = panel.selectedIndex;
                // ***** アラートを閉じる。 *****
                ViewUtils.removeFromParent(sessionPanel);
                // The listener is detached so the removed panel sends no further callbacks.
                sessionPanel.listener = null;
                sessionPanel = null;
                // ***** パネルに応じた操作を実行 *****
                if (panelType == 1) {
                    // On the session panel only the load button starts loading; remove and cancel
                    // just close it.
                    if (selectIndex == 0) {
                        startLoadImage();
                    }
                }
                if (backView != null) {
                    backView.setEnabled(true);
                }
                break;
            }
            default: {
                if (backView != null) {
                    backView.setEnabled(true);
                }
                final int panelType = (Integer)panel.getTag();
                if (panelType == 1) {
                    // The chosen index is stored on the panel and acted on only when the close
                    // animation reports -2.
                    panel.selectedIndex = aButtonIndex;
                    if (aButtonIndex == -1 || aButtonIndex == 0 || aButtonIndex == 2) {
                        // ***** アラートを閉じる。 *****
                        sessionPanel.setEnabled(false);
                        sessionPanel.animate(false);
                    } else if (aButtonIndex == 1) {
                        // ***** 削除ボタンの反応を無効化 *****
                        sessionPanel.setEnabled(false);
                        final String msgOK = getResources().getString(R.string.session_msg_remove);
                        final String msgTitle = getResources().getString(R.string.session_msg_remove_title);
                        final String msgRemove = getResources().getString(R.string.session_title_remove);
                        showConfirmDialog(msgTitle, msgOK, msgRemove, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface inDialog, int inWhich) {
                                    deleteTempFiles();
                                    renderer.resetBoard();
                                    deleteDataFiles();
                                    // ***** UIをクリア *****
                                    if (backView != null) {
                                        backView.resetItem(activeMode);
                                    }
                                    // ***** アラートを閉じる。 *****
                                    sessionPanel.setEnabled(false);
                                    sessionPanel.animate(false);
                                }
                            },
                            getResources().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface inDialog, int inWhich) {
                                    sessionPanel.setEnabled(true);
                                }
                            });
                    }
                }
                break;
            }
        }
    }

    @Override
    /** @inheritDoc */
    public final void onCellClick(ChoicePair aChoicePair, int aCellIndex) {
        // Only clicks from the menu panel are handled. Both modes act alike: cell 0 changes the
        // display mode and cell 1 toggles the gradient mode of the current source.
        if (aChoicePair == menuPanel) {
            final int param = 1;
            if (activeMode == 0) {
                if (aCellIndex == 0) {
                    updateDisplayMode();
                } else if (aCellIndex == 1) {
                    // モードを切り替えます。
                    int aHoverValue = (displayTransform.getFlag(ToolTypes.getGradientId(editParams.secondValue)) != 0x00000000) ? 0 : param;
                    displayTransform.setParam(aHoverValue, ToolTypes.getGradientId(editParams.secondValue));
                    updateSelectionMode(appMode, editParams.secondValue);
                    handleDialogResult(-1, false);
                }
            } else if (activeMode == 1) {
                if (aCellIndex == 0) {
                    updateDisplayMode();
                } else if (aCellIndex == 1) {
                    // モードを切り替えます。
                    int aHoverValue = (displayTransform.getFlag(ToolTypes.getGradientId(editParams.secondValue)) != 0x00000000) ? 0 : param;
                    displayTransform.setParam(aHoverValue, ToolTypes.getGradientId(editParams.secondValue));
                    updateSelectionMode(appMode, editParams.secondValue);
                    handleDialogResult(-1, false);
                }
            }
        }
    }

	@Override
	public final void onStateChanged(TransformView transform, boolean changed) {
		// Edit mode 1 edits the selected shape; any other mode edits the geometry of the current
		// effect.
		if (editMode != 1) {
			RectF bounds = transform.bounds;
			float angle = transform.rotation;
			EffectSet effectSet = displayTransform;
			int gradientId = ToolTypes.getGradientId(editParams.secondValue);
			// Maps the frame from screen coordinates into image coordinates
			float scale = 1f / renderer.getPieceScale(0) / imageSizer.scaleMedium;
			PointF origin = renderer.getPieceOffset();
			ZoomRect zoomRect;
			switch (gradientId) {
				case 3: {
					GlowParams glow = effectSet.oval;
					float left = (bounds.left - origin.x) * scale;
					float top = (bounds.top - origin.y) * scale;
					float right = (bounds.right - origin.x) * scale;
					float bottom = (bounds.bottom - origin.y) * scale;
					// The absolute value keeps both radii non-negative; the centre is the middle of
					// the edges, also for a frame dragged inside out.
					glow.radiusX = Math.abs(right - left) * 0.5f;
					glow.radiusY = Math.abs(bottom - top) * 0.5f;
					glow.centerX = (left + right) * 0.5f;
					glow.centerY = (top + bottom) * 0.5f;
					effectSet.oval.angle = angle;
					break;
				}
				case 4: {
					CircleEffect circle = effectSet.circle;
					float left = (bounds.left - origin.x) * scale;
					float top = (bounds.top - origin.y) * scale;
					float right = (bounds.right - origin.x) * scale;
					float bottom = (bounds.bottom - origin.y) * scale;
					// Only the horizontal extent sets the radius, and the centre Y is also derived
					// from it, so the frame's height has no effect on the circle.
					circle.radius = Math.abs(right - left) * 0.5f;
					circle.centerX = Math.min(left, right) + circle.radius;
					circle.centerY = Math.min(top, bottom) + circle.radius;
					effectSet.circle.angle = angle;
					break;
				}
				case 5:
					effectSet.rect.fromRect(bounds, scale, origin);
					zoomRect = effectSet.rect;
					zoomRect.angle = angle;
					break;
				case 6:
					effectSet.mask.fromRect(bounds, scale, origin);
					zoomRect = effectSet.mask;
					zoomRect.angle = angle;
					break;
				case 7:
					effectSet.tint.fromRect(bounds, scale, origin);
					zoomRect = effectSet.tint;
					zoomRect.angle = angle;
					break;
				case 8:
					effectSet.blur.fromRect(bounds, scale, origin);
					zoomRect = effectSet.blur;
					zoomRect.angle = angle;
					break;
				default:
					break;
			}
			// The effect path always reports through handleDialogResult; the shape path below
			// switches mode and refits only when the frame has not changed.
			handleDialogResult(-1, changed);

		} else {
			RectF bounds = transform.bounds;
			LayerStack effects = effectParams;
			int slot = editParams.firstValue;
			float scale = 1f / renderer.getPieceScale(0) / imageSizer.scaleMedium;
			PointF origin = renderer.getPieceOffset();

			switch (ToolTypes.getFieldKind(slot)) {
			case 1: {
				RectangleShape rect = effects.frameLayer;
				rect.fromRect(bounds, scale, origin);
				break;
			}
			case 3: {
				SquareShape square = effects.shadowLayer;
				square.fromRect(bounds, scale, origin);
				break;
			}
			case 2: {
				RectangleShape rect = effects.maskLayer;
				rect.fromRect(bounds, scale, origin);
				break;
			}
			case 4: {
				SquareShape square = effects.glowLayer;
				square.fromRect(bounds, scale, origin);
				break;
			}
			case 14:
			case 15:
			case 16: {
				CircleShape circle = (CircleShape) effects.getLayer(slot);
				float left = (bounds.left - origin.x) * scale;
				float top = (bounds.top - origin.y) * scale;
				float right = (bounds.right - origin.x) * scale;
				float bottom = (bounds.bottom - origin.y) * scale;
				circle.width = Math.abs(right - left) * 0.5f;
				circle.height = Math.abs(bottom - top) * 0.5f;
				circle.centerY = (left + right) * 0.5f;
				circle.radius = (top + bottom) * 0.5f;
				break;
			}
			case 17: {
				SpriteState sprite = (SpriteState) effects.getLayer(slot);
				float left = (bounds.left - origin.x) * scale;
				float top = (bounds.top - origin.y) * scale;
				float right = (bounds.right - origin.x) * scale;
				float bottom = (bounds.bottom - origin.y) * scale;
				sprite.scaleX = Math.abs(right - left) * 0.5f;
				sprite.scaleY = Math.abs(bottom - top) * 0.5f;
				sprite.x = (left + right) * 0.5f;
				sprite.y = (top + bottom) * 0.5f;
				break;
			}
			case 18: {
				ItemState item = (ItemState) effects.getLayer(slot);
				float left = (bounds.left - origin.x) * scale;
				float top = (bounds.top - origin.y) * scale;
				float right = (bounds.right - origin.x) * scale;
				float bottom = (bounds.bottom - origin.y) * scale;
				item.scaleX = Math.abs(right - left) * 0.5f;
				item.scaleY = Math.abs(bottom - top) * 0.5f;
				item.x = (left + right) * 0.5f;
				item.y = (top + bottom) * 0.5f;
				break;
			}
			default:
				break;
			}

			// The contrast square is drawn half the contrast range larger than the layer
			if (ToolTypes.getFieldKind(editParams.firstValue) == 2) {
				effectParams.maskLayer.width -=  ToolValues.getContrastRange() * 0.5f;
				effectParams.maskLayer.height -=  ToolValues.getContrastRange() * 0.5f;
			}

			switchMode(changed);
			if (!changed)layoutAndFit();
		}
	}

	@Override
	public final void onCellClick(PieceBoard source, int position) {
		// Bit 0 of lockFlags blocks every cell click.
		if ((lockFlags&1) != 0)return;

		if (source == bottomBar2){
			if (mode == 7){
				if (position == 0){
					waitThenReset();
				} else if (position == 1){
					setLayoutMode(position);
				} else if (position == 2){
					ToolTypes.getGradientId(editParams.secondValue);
					setLayoutMode(position);
				} else if (position == 3){
					waitAndFinish();
				}
			}
		} else if (source == bottomBar && position == 0){
			if (mode != 0)return;

			OverlayMenu ol = new OverlayMenu(this);
			ol.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
			ol.listener = this;
			int w = screenSize.x;
			int h = screenSize.y;
			int gap1 = AppConfig.getMarginSize();
			int gap2 = AppConfig.getMarginSize();
			int gap3 = AppConfig.dpToPx(40.0f);
			FrameLayout.LayoutParams cp = (FrameLayout.LayoutParams)ol.titleView.getLayoutParams();
			cp.leftMargin = (int)((w - cp.width) * 0.5f);
			// The hint panel is centred on screen and then raised by 40dp.
			cp.topMargin = (int)((h - cp.height) * 0.5f) - gap3;
			ViewUtils.setMargins(ol.titleView, cp.leftMargin, cp.topMargin);
			// All three buttons share this baseline, just above the panel's bottom edge: button1
			// right-aligned, button3 centred, button2 left-aligned.
			int baseY = cp.topMargin + cp.height - gap2;
			ViewGroup.MarginLayoutParams lp1 = (ViewGroup.MarginLayoutParams)ol.button1.getLayoutParams();
			ViewUtils.setMargins(ol.button1, cp.leftMargin + cp.width - (lp1.width + gap1), baseY - lp1.height);
			ViewGroup.MarginLayoutParams lp3 = (ViewGroup.MarginLayoutParams)ol.button3.getLayoutParams();
			ViewUtils.setMargins(ol.button3, (int)((w - lp3.width) * 0.5f), baseY - lp3.height);
			ViewGroup.MarginLayoutParams lp2 = (ViewGroup.MarginLayoutParams)ol.button2.getLayoutParams();
			ViewUtils.setMargins(ol.button2, cp.leftMargin + gap1, baseY - lp2.height);
			ol.setBackgroundColor(Color.TRANSPARENT);
			ViewUtils.addViewSafely(container, ol);
			hintOverlay = ol;

			// First page of the usage hints
			TextView titleLabel = ol.button1;
			TextView pageLabel = ol.button3;
			TextView skipButton = ol.button2;
			ViewUtils.setInactive(pageLabel, true);
			FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams)ol.titleView.getLayoutParams();
			// The highlight frame and mask both take the panel's own rectangle.
			ViewUtils.setMarginsAndSize(ol.leftHandle, frameParams.leftMargin, frameParams.topMargin, frameParams.width, frameParams.height);
			FrameLayout.LayoutParams maskParams = (FrameLayout.LayoutParams)ol.titleView.getLayoutParams();
			ViewUtils.setMarginsAndSize(ol.rightHandle, maskParams.leftMargin, maskParams.topMargin, maskParams.width, maskParams.height);
			frameIndex = 0;
			titleLabel.setText(getResources().getString(R.string.HintBokashiMaruPage));
			pageLabel.setText(getResources().getString(R.string.HintPage));
			ViewUtils.setInactive(pageLabel, false);
			skipButton.setText(getResources().getString(R.string.skip));
			ol.setTitle(getResources().getString(R.string.MainViewHintMainUsage00));
			// The page counter now points past the page just shown, so the next step shows page 1.
			frameIndex++;
		}
	}

	final void showProgress(boolean active, String message) {
		// Passing true dismisses a dialog that is showing; passing false shows one only if none is
		// showing, so repeated calls never stack dialogs.
		if (active) {
			ProgressDialog dialog = progressDialog;
			if (dialog != null) {
				dialog.dismiss();
				progressDialog = null;
				return;
			}
		} else
		if (progressDialog == null) {
			ProgressDialog pd;
			// The dialog style follows the current theme background.
			if (colorScheme.backgroundColor == Color.BLACK) {
				pd = new ProgressDialog(this, R.style.XPAProgressDialogStyle);
			} else {
				pd = new ProgressDialog(this, R.style.XPAProgressDialogWhiteStyle);
			}
			pd.setTitle(null);
			pd.setMessage(message);
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// The user cannot dismiss this dialog; only a later call with true removes it.
			pd.setCanceledOnTouchOutside(false);
			pd.setCancelable(false);
			pd.show();
			progressDialog = pd;
		}
	}

	@Override
	public final boolean allowMove(float x, float y) {
		if (mode == 3)return false;

		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)dragOverlay.getLayoutParams();
		// The overlay is centred on the touch point and raised by zoomScale so it sits above the
		// finger.
		ViewUtils.setMargins(dragOverlay, (int)(x - layoutParams.width * 0.5f), (int)(y - layoutParams.height * 0.5f - zoomScale));
		// A move is accepted only when historyIndex is non-zero, and accepting it sets
		// historyIndex to 2.
		if (historyIndex != 0) {
			historyIndex = 2;
			return true;
		} else {
			return false;
		}
	}

	@Override
	public final boolean onTouchAction(int action, float x, float y) {
		switch (action) {
		case 2: {
			if (mode == 3)break;
			// zoomScale is refreshed from penSizeState only for buffer offsets 0 and 1; other
			// offsets keep the previous value.
			if (bufferOffset == 0 || bufferOffset == 1)zoomScale = penSizeState.offset;
			// The overlay is placed directly after the renderer in the container's child order.
			ViewUtils.insertViewAfter(container, dragOverlay, renderer);
			ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)dragOverlay.getLayoutParams();
			ViewUtils.setMargins(dragOverlay, (int)(x - layoutParams.width * 0.5f), (int)(y - layoutParams.height * 0.5f - zoomScale));
			break;
		}
		case 3:
			ViewUtils.removeFromParent(dragOverlay);
			setControlsVisibility(0);
			break;
		case 4:
			switch (activeMode) {
			case 0:
				beginDrawing();
				break;
			case 1: {
				// usePos holds when nothing is busy and either of the low two bits of busyCount is
				// set.
				boolean usePos = !busy && (busyCount&0x3) != 0;
				int color = Color.RED;
				ShapeStyle ps;
				if (!usePos){
					beginDrawing();
					ps = dragOverlay.getShape();
					// Returning here leaves the overlay style untouched when its colour is already
					// in the wanted state.
					if (ps.strokeColor != Color.RED)return true;
					color = getAccentColor();
				} else {
					ps = dragOverlay.getShape();
					if (ps.strokeColor == Color.RED)return true;
				}
				ps.strokeColor = color;
				ps.fillColor = color;
				dragOverlay.invalidate();
				break;
			}
			default:
				break;
			}
			break;
		case 5:
			commitDrawing();
			break;
		case 6:
			if (mode == 3)endTouch();
			break;
		default:
			break;
		}

		// Every handled and unhandled action is reported as consumed.
		return true;
	}

	/**
	 * A long press in mode 3, where no stroke starts, hides the panels like a stroke does so the
	 * whole picture shows; touch up (action 3) brings them back.
	 */
	private void endTouch() {
		setControlsVisibility(4);
	}

	protected final Integer applyChanges() {
		Integer result = 0;
		try {
			int tool = this.activeMode;
			if (tool != 0) {
				if (tool == 1){
					copyEffectToOutput(currentParams.firstValue, getSourceBuffer(), cachedBitmap, layers, resolveSlot(currentParams.firstValue, this.mode), imageSizer.scaleMin, this.DEFAULT_SCALE, this.getScaleFactor(this.activeMode));
				}
			} else {
				int index = currentParams.firstValue;

				ImageBuffer buffer4 = this.pageBuffer;
				LayerStack stack = this.layers;
				PieceResult params = resolveSlot(currentParams.firstValue, this.mode);
				float ratio = imageSizer.scaleMin;
				float baseScale = this.DEFAULT_SCALE;
				float factor = this.getScaleFactor(this.activeMode);
				if (!busy) {
					ImageBuffer buffer = applyEffectToBuffer(index, buffer4, null, stack, params, 1.0f, ratio, baseScale, factor);
					buffer.scale = buffer4.scale;
					// The effect may take a while, so busy state and the selected index are
					// checked again here; if the selection changed meanwhile, the result is
					// neither shown nor cached.
					if (!busy && (busyCount&1) == 0 && index == currentParams.firstValue) {
						boolean update12;
						boolean update2;
						// In modes 3 and 7 the result takes the mask of the cached entry under key 6
						// when it already holds pixels, and the visible layers are left alone.
						if (this.mode != 3 && this.mode != 7) {
							update12 = true;
							update2 = true;
						} else {
							ImageBuffer previewBuffer = loadImageWithRetry(ToolTypes.getSaveLabel(6));
							if (previewBuffer.pixels == null) {
								update12 = true;
							} else {
								ImageOps.blendPixels(buffer.pixels, previewBuffer.pixels, buffer.width, buffer.height);
								update12 = false;
							}
							update2 = false;
						}

						if (update12) {
							updateAutoBlur(false, index, stack);
							ImageBuffer mainBf = renderer.getPiece(1).image;
							// The result takes the layer's mask (its alpha). A buffer of a different
							// size takes none; when update2 is set it is installed as a new layer
							// buffer instead.
							if (mainBf.getDataLength() == buffer.getDataLength()) {
								ImageOps.blendPixels(buffer.pixels, mainBf.pixels, buffer.width, buffer.height);
							}

							if (update2) {
								if (mainBf.getDataLength() != buffer.getDataLength()) {
									renderer.setPieceTextureScaled(1, buffer, buffer.scale);
									renderer.setPieceStatus(1, 1);
								} else {
									mainBf.copyFrom(buffer);
									renderer.setPieceStatus(1, 2);
								}
							}
						}
						BitmapUtils.saveEntry(this, ToolTypes.getSaveLabel(6), buffer);
					}
				}
			}
		} catch (Exception e) {
			// Any failure while rendering is reported only as -1; no partial update is undone.
			result = -1;
		}

		return result;
	}

	@Override
	public final void onSelect(int itemId) {
		// Reset is handled only in mode 4.
		if (this.mode != 4)return;
		float displayValue = ToolValues.computeDisplayValue(this.layers, this.currentParams.firstValue, -1, itemId);
		PieceTrayView panel = this.baseView;
		// Both indexes are range-checked because itemId comes from the panel callback and may fall
		// outside either list.
		if (itemId >= 0 && itemId < panel.slideViews.size()) {
			panel.slideViews.get(itemId).setValue(displayValue, true);
		}
		if (itemId >= 0 && itemId < panel.scrollSlides.size()) {
			panel.scrollSlides.get(itemId);
		}
		updateTileLabel(itemId, displayValue);
		setOverlayVisible(false);
		this.startBackgroundWork();

		// Bit 1 of pendingFlags records that a slider value was reset.
		this.pendingFlags |= 2;
	}

	@Override
	public final void onItemReleased(int itemId, float value) {
		// This reverses onCollapsed for mode 3: the panels it removed are re-inserted after the
		// overlay view and touch is re-enabled.
		if (mode == 3){
			showMessage(itemId, value);
			dirty = false;
			scheduleRefresh(itemId);
			setOverlayView(renderer);
			ViewUtils.insertViewAfter(container, bottomPanel, renderer);
			ViewUtils.insertViewAfter(container, editToolBar, renderer);
			renderer.setTouchEnabled(true);
		} else if (mode == 7){
			notifyProgress(itemId, value);
			// Settings that take effect immediately switch mode directly; the rest go through
			// handleDialogResult.
			if (ToolValues.isValidOption(ToolTypes.getGradientId(editParams.secondValue), itemId)){
				switchMode(false);
			} else {
				handleDialogResult(itemId, false);
			}
			ViewUtils.insertViewAfter(container, menuPanel, transformOverlay);
			setOverlayView(transformOverlay);
			ViewUtils.insertViewAfter(container, bottomBar2, transformOverlay);
			setControlsEnabled(true);
		}
	}

	@Override
	public final void onButtonEvent(int action, int param1) {
		// Action 0 is never blocked by bit 0 of lockFlags; all other actions are.
		if (action != 0 && (lockFlags&1) != 0)return;
		// While the back panel is open, every button event is consumed; only in mode 4 does it
		// also close the panel.
		if (this.backPanel != null) {
			if (this.mode == 4)
				toggleOverlay(true);
			return;
		}
		switch (action) {
		case 0:
			if (mode == 0) {
				showBackToTopDialog();
			} else {
				nextState = 2;
				dispatchState();
			}
			break;
		case 1:
			if (this.bufferOffset != 0) {
				this.switchTool(0);
				// The tool switch always happens, but the state is dispatched only in mode 3.
				if (this.mode != 3)return;
				this.dispatchState();
			}
			break;
		case 2:
			if (bufferOffset != 1) {
				switchTool(1);
				if (this.mode != 3)return;
				this.dispatchState();
			}
			break;
		case 3:
			if (mode == 0){
				enterCropMode();
			} else if (mode == 6){
				enterResizeMode();
			} else {
				nextState = 6;
				dispatchState();
			}
			break;
		case 4:
			if (param1 != 0){
				setPreviewVisible(false);
			} else {
				setPreviewVisible(true);
			}
			break;
		case 5:
			// Bit 1 of lockFlags additionally blocks action 5.
			if ((lockFlags&2) != 0)return;
			if (mode == 0){
				requestSavePermission();
			} else {
				nextState = 5;
				dispatchState();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public final void onCollapsed() {
		if (mode == 7){
			setControlsEnabled(false);
			ViewUtils.removeFromParent(menuPanel);
			ViewUtils.removeFromParent(bottomBar);
			ViewUtils.removeFromParent(bottomBar2);
		} else if (mode == 3) {
			ViewUtils.removeFromParent(bottomPanel);
			ViewUtils.removeFromParent(editToolBar);
			renderer.setTouchEnabled(false);
		}
	}

    @Override
    public final void onColorSelected(int index) {
        // Options 0 and 1 disable the confirm button before starting, so a second tap cannot start
        // the same step again.
        switch (index) {
            case 1:
                afterSaveMenu.setEnabled(false);
                proceedToNext();
                break;
            case 0:
                afterSaveMenu.setEnabled(false);
                animateBannerOut(true);
                break;
            case 2:
                // Closing runs onCloseConfirmed before finish. Cancel leaves everything as it is.
                showConfirmDialog(
                        getResources().getString(R.string.title_close_app),
                        getResources().getString(R.string.preview_msg_close_app),
                        getResources().getString(R.string.close),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface _dialog, int _which) {
                                cleanupAndClose();
                                finish();
                            }
                        },
                        getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface _dialog, int _which) {
                            }
                        });
                break;
        }
    }

    /**
     * "Back to top" on the after-save menu: the start screen is built behind the editor, the
     * editor and the preview slide off together, and restoreMainPanels then brings it forward.
     */
    private void proceedToNext() {
        showBlurEditor();
        SlideAnimation.playAnimations(300L, new PanelSlideAnimation(this, -screenSize.x));
    }

    /**
     * Runs before finish() when the user closes the app: the ads are destroyed, since onDestroy
     * does not do it.
     */
    private void cleanupAndClose() {
        releaseAds();
    }

    @Override
    public final void onValueChanged(int slider, float delta) {
        switch (slider) {
            case 0:
                // delta is a percentage of the slider range, e.g. delta 50 with maxProgress 200
                // gives progress 100. The label then shows round(100 / 200 * 100) = 50%. The float
                // cast keeps the label from using integer division.
                penSizeState.setProgress(MathUtils.round((0.01F * delta) * penSizeState.maxProgress));
                sizePanel.setSliderValueText(MathUtils.round(((float) penSizeState.progress / penSizeState.maxProgress) * 100.0F) + "%");
                renderer.needsRedraw = true;
                updateBrushParams();
                if (!ViewUtils.isAttached(dragOverlay)) {
                    ViewUtils.insertViewAfter(container, dragOverlay, renderer);
                }
                // Centres the overlay in the container and raises it by the current offset. With a
                // container 1080 wide and an overlay 200 wide, the left margin is 540 - 100 = 440.
                float x = ViewUtils.getEffectiveWidth(container) * 0.5F;
                float y = ViewUtils.getEffectiveHeight(container) * 0.5F;
                // The overlay's layout params must be MarginLayoutParams or this cast throws.
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) dragOverlay.getLayoutParams();
                ViewUtils.setMargins(dragOverlay, ((int) (x - (params.width * 0.5F))), ((int) ((y - (params.height * 0.5F)) - penSizeState.offset)));
                break;
            case 2:
                // Same percentage mapping as the first slider, applied to maxOffset. The preview
                // pair follows the new offset and is attached if it is not already in the
                // container.
                penSizeState.setOffset(MathUtils.round((0.01F * delta) * penSizeState.maxOffset));
                sizePanel.setSliderValueText(MathUtils.round(((float) penSizeState.offset / penSizeState.maxOffset) * 100.0F) + "%");
                if (previewPair != null) {
                    previewPair.setScrollOffset(penSizeState.offset);
                    if (!ViewUtils.isAttached(previewPair)) {
                        ViewUtils.insertViewAfter(container, previewPair, renderer);
                    }
                }
                break;
        }
    }

    @Override
    public final void onToolEvent(int tool, int value) {
        // Bit 1 of lockFlags blocks every tool event.
        if ((lockFlags & 1) != 0) {
            return;
        }
        switch (tool) {
            case 1:
                // Outside mode 0 the tool only queues state 7 through requestState. In mode 0 it
                // acts directly.
                if ((mode != 0)) {
                    nextState = 7;
                    dispatchState();
                } else {
                    beginProcessing();
                }
                break;
            case 4:
                // In mode 3 these slider tools call requestState without setting nextState, so the
                // previously queued state is used.
                if ((mode == 3)) {
                    dispatchState();
                } else if (value == 0) {
                    updateProgressTimer(true, false);
                } else if (value == 10000) {
                    updateProgressTimer(false, false);
                } else {
                    updateProgressTimer(false, true);
                }
                break;
            case 0:
                // In mode 4 this tool toggles the layer panel. In any other nonzero mode it queues
                // state 4, and in mode 0 it opens the editor.
                if ((mode != 0)) {
                    if ((mode != 4)) {
                        nextState = 4;
                        dispatchState();
                    } else {
                        animateBottomBar(false, !isBusy);
                    }
                } else {
                    initializeBoard(true);
                }
                break;
            case 3:
                if ((mode == 3)) {
                    dispatchState();
                } else if (value == 0) {
                    setTimerRunning(true, false);
                } else if (value == 10000) {
                    setTimerRunning(false, false);
                } else {
                    setTimerRunning(false, true);
                }
                break;
            case 2:
                // Modes 0 and 3 toggle the dialog view by whether it has a parent. Other modes
                // queue state 3.
                if ((mode != 0) && (mode != 3)) {
                    nextState = 3;
                    dispatchState();
                } else {
                    if ((dialogView.getParent() == null)) {
                        startRender2();
                    } else {
                        waitThenDone();
                    }
                }
                break;
        }
    }

    @Override
    public final void onGestureStart() {
        // Every floating panel is pulled off the screen while a gesture runs. Only edit mode 1
        // also collapses the panels.
        ViewUtils.removeFromParent(bottomBar);
        ViewUtils.removeFromParent(bottomBar2);
        ViewUtils.removeFromParent(menuPanel);
        ViewUtils.removeFromParent(bannerView);
        ViewUtils.removeFromParent(baseView);
        ViewUtils.removeFromParent(backPanel);
        ViewUtils.removeFromParent(dialogView);
        if (editMode != 1) {
            return;
        }
        updatePanels(false);
    }

    /**
     * Sets whether the list panel counts as open. With false, onGestureEnd brings back the bottom
     * bar and the tray or pager instead of the list, so the list is collapsed.
     */
    private void updatePanels(boolean opened) {
        bannerView.selected = opened;
        baseView.interacting = opened;
    }

    @Override
    public final void onSlotSelected(int slot) {
        switch (slot) {
            case 1:
                try {
                    RectF cropRect = cropPanelView.cropOverlay.getCropRect();
                    RectF imageRect = cropPanelView.cropOverlay.getBoundsRect();
                    // The crop counts as changed when any one edge differs from the image bounds.
                    // A crop left exactly on the full image leaves isLoaded false.
                    importInfo.isLoaded =
                            (cropRect.left != imageRect.left) ||
                                    (cropRect.top != imageRect.top) ||
                                    (cropRect.right != imageRect.right) ||
                                    (cropRect.bottom != imageRect.bottom);
                    importInfo.size.set(cropPanelView.maxSize.x, cropPanelView.maxSize.y);
                    RectF bounds = importInfo.bounds;
                    CropPanel cropPanel = cropPanelView;
                    RectF result = cropPanel.cropOverlay.getCropRect();
                    RectF boundsRect = cropPanel.cropOverlay.getBoundsRect();
                    // Crop edges are taken relative to the image's top-left corner in view space,
                    // then converted with the panel's imageScale. Left and right subtract the
                    // image left, top and bottom subtract the image top.
                    result.left = MathUtils.safeDivide(result.left - boundsRect.left, cropPanel.imageScale);
                    result.right = MathUtils.safeDivide(result.right - boundsRect.left, cropPanel.imageScale);
                    result.top = MathUtils.safeDivide(result.top - boundsRect.top, cropPanel.imageScale);
                    result.bottom = MathUtils.safeDivide(result.bottom - boundsRect.top, cropPanel.imageScale);
                    bounds.set(result);
                    // With resolution setting 2 only importInfo's bitmap reference is dropped.
                    // Otherwise the crop panel image is detached, with autoRecycle cleared first.
                    if ((settings.imageResolution == 2)) {
                        importInfo.bitmap = null;
                    } else {
                        cropPanelView.autoRecycle = false;
                        cropPanelView.setImage((Bitmap) null);
                    }
                    releaseCropPanel();
                    startImageImport();
                } catch (Exception _e) {
                    updateFadeOverlay(4);
                    resetAll();
                    if ((backView != null)) {
                        backView.resetItem(activeMode);
                        backView.layoutChildren(ViewUtils.getEffectiveWidth(container), ViewUtils.getEffectiveHeight(container));
                    }
                    showAlertDialog(getString(R.string.error), getString(R.string.msg_load_trim_unknown_error));
                    showProgress(true, null);
                    releaseCropPanel();
                    if (importInfo != null) {
                        importInfo.recycle();
                        importInfo = null;
                    }
                }
                break;
            case 2:
                closeCropPanel();
                break;
        }
    }

    @Override
    public final void onProgressChanged(int slider, float progress) {
        switch (slider) {
            case 0:
                // Same mapping and overlay placement as onValueChanged.
                penSizeState.setProgress(MathUtils.round((0.01F * progress) * penSizeState.maxProgress));
                sizePanel.setSliderValueText(MathUtils.round(((float) penSizeState.progress / penSizeState.maxProgress) * 100.0F) + "%");
                renderer.needsRedraw = true;
                updateBrushParams();
                if (!ViewUtils.isAttached(dragOverlay)) {
                    ViewUtils.insertViewAfter(container, dragOverlay, renderer);
                }
                float halfW = ViewUtils.getEffectiveWidth(container) * 0.5F;
                float halfH = ViewUtils.getEffectiveHeight(container) * 0.5F;
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) dragOverlay.getLayoutParams();
                ViewUtils.setMargins(dragOverlay, ((int) (halfW - (params.width * 0.5F))), ((int) ((halfH - (params.height * 0.5F)) - penSizeState.offset)));
                break;
            case 2:
                // Unlike onValueChanged, the preview pair is removed here rather than shown.
                penSizeState.setOffset(MathUtils.round((0.01F * progress) * penSizeState.maxOffset));
                sizePanel.setSliderValueText(MathUtils.round(((float) penSizeState.offset / penSizeState.maxOffset) * 100.0F) + "%");
                ViewUtils.removeFromParent(previewPair);
                break;
        }
    }

    @Override
    public final void onItemChosen(int item, int value) {
        switch (item) {
            case 3:
                refreshPreview();
                break;
            case 1:
                // Choosing item 1 stores the value as the pen size mode and forces a renderer
                // redraw.
                penSizeState.setMode(value);
                renderer.needsRedraw = true;
                break;
        }
    }

    @Override
    public final void onGestureEnd() {
        // Restores the panels removed in onGestureStart. An open back panel takes priority, then
        // an opened banner or base view, and otherwise the bottom bar plus the panel for appMode 1
        // or 2.
        setOverlayView(transformOverlay);
        if ((backPanel != null)) {
            ViewUtils.insertViewAfter(container, menuPanel, transformOverlay);
            ViewUtils.insertViewAfter(container, backPanel, transformOverlay);
        } else if ((bannerView.selected || baseView.interacting)) {
            ViewUtils.insertViewAfter(container, menuPanel, transformOverlay);
            ViewUtils.insertViewAfter(container, dialogView, transformOverlay);
        } else {
            ViewUtils.insertViewAfter(container, bottomBar2, transformOverlay);
            switch (appMode) {
                case 2:
                    ViewUtils.insertViewAfter(container, menuPanel, transformOverlay);
                    ViewUtils.insertViewAfter(container, bannerView, transformOverlay);
                    break;
                case 1:
                    ViewUtils.insertViewAfter(container, menuPanel, transformOverlay);
                    ViewUtils.insertViewAfter(container, baseView, transformOverlay);
                    break;
            }
        }
    }

    @Override
    public final void onScale(int handle, float amount) {
        if ((mode == 4)) {
            // item is null exactly when layer is null, so the equalsShape call never sees a null
            // layer.
            Shape layer = layers.getLayer(currentParams.firstValue);
            Shape item = null;
            if (layer != null) {
                item = layer.copy();
            }
            if ((item != null)) {
                updateTileLabel(handle, amount);
                // The layer is updated only when it still equals its copy after the tooltip is
                // shown.
                if (layer.equalsShape(item)) {
                    setOverlayVisible(true);
                }
            }
        }
    }

    @Override
    public final void onChoose(int action, int choice) {
        if ((mode == 7)) {
            switch (action) {
                case 1:
                    switchMode(false);
                    break;
                case 2:
                    // Field kind 17 holds a SpriteState and kind 18 an ItemState. The casts depend
                    // on that pairing, and any other kind leaves rotation as a no-op.
                    switch (ToolTypes.getFieldKind(editParams.firstValue)) {
                        case 17:
                            SpriteState item = ((SpriteState) effectParams.getLayer(editParams.firstValue));
                            // Rotation steps by 90 and is passed through normalizeAngle.
                            item.progress = MathUtils.normalizeAngle(item.progress + 90);
                            baseView.setTileBitmap(baseView.indexOfTile(editParams.firstValue), editParams.firstValue, effectParams, filterParams);
                            filterStack.markScratch(editParams.firstValue);
                            switchMode(false);
                            break;
                        case 18:
                            ItemState _item = ((ItemState) effectParams.getLayer(editParams.firstValue));
                            _item.weight = MathUtils.normalizeAngle(_item.weight + 90);
                            baseView.setTileBitmap(baseView.indexOfTile(editParams.firstValue), editParams.firstValue, effectParams, filterParams);
                            filterStack.markScratch(editParams.firstValue);
                            switchMode(false);
                            break;
                    }
                    break;
                case 0:
                    // Picking the already selected index does nothing.
                    if ((editParams.firstValue != choice)) {
                        editParams.firstValue = choice;
                        layoutAndFit();
                        changeMode(editParams.secondValue);
                        baseView.setSecondToolChecked(effectParams.isLayerVisible(editParams.firstValue));
                        baseView.setFirstToolChecked(effectParams.isLayerBlended(editParams.firstValue));
                        bannerView.setSecondHighlight(effectParams.isLayerVisible(editParams.firstValue));
                        bannerView.setFirstHighlight(effectParams.isLayerBlended(editParams.firstValue));
                        switchMode(false);
                    }
                    break;
                case 3:
                    if ((ToolTypes.getFieldKind(editParams.firstValue) == 17)) {
                        createOverlay(((SpriteState) effectParams.getLayer(editParams.firstValue)).kind);
                        animateMenu(false);
                    }
                    break;
            }
        } else if ((mode == 4)) {
            switch (action) {
                case 1:
                    break;
                case 2:
                    switch (ToolTypes.getFieldKind(currentParams.firstValue)) {
                        case 17:
                            SpriteState item = ((SpriteState) layers.getLayer(currentParams.firstValue));
                            item.progress = MathUtils.normalizeAngle(item.progress + 90);
                            // activeMode 0 only marks the layer dirty for a later redraw, while
                            // activeMode 1 redraws its tile at once.
                            switch (activeMode) {
                                case 0:
                                    filterStack.markScratch(currentParams.firstValue);
                                    break;
                                case 1:
                                    baseView.setTileBitmap(baseView.indexOfTile(currentParams.firstValue), currentParams.firstValue, layers, filterParams);
                                    break;
                            }
                            startBackgroundWork();
                            pendingFlags |= 2;
                            break;
                        case 18:
                            ItemState _item = ((ItemState) layers.getLayer(currentParams.firstValue));
                            _item.weight = MathUtils.normalizeAngle(_item.weight + 90);
                            switch (activeMode) {
                                case 0:
                                    filterStack.markScratch(currentParams.firstValue);
                                    break;
                                case 1:
                                    baseView.setTileBitmap(baseView.indexOfTile(currentParams.firstValue), currentParams.firstValue, layers, filterParams);
                                    break;
                            }
                            startBackgroundWork();
                            pendingFlags |= 2;
                            break;
                    }
                    break;
                case 0:
                    if ((currentParams.firstValue != choice)) {
                        // A pending dirty tile is redrawn for the old index before firstValue
                        // moves, so its change is not lost when the selection switches.
                        if (filterStack.isScratchMarked(currentParams.firstValue)) {
                            baseView.setTileBitmap(baseView.indexOfTile(currentParams.firstValue), currentParams.firstValue, layers, filterParams);
                            filterStack.unmarkScratch(currentParams.firstValue);
                        }
                        currentParams.firstValue = choice;
                        prepareLayerData();
                        showProgress(false, getString(R.string.msg_processing));
                        setOverlayVisible(false);
                        startBackgroundWork();
                        pendingFlags |= 2;
                    }
                    break;
                case 3:
                    if ((ToolTypes.getFieldKind(currentParams.firstValue) == 17)) {
                        createOverlay(((SpriteState) layers.getLayer(currentParams.firstValue)).kind);
                        toggleOverlay(false);
                    }
                    break;
                case 4:
                    // The manager view is built only once. While blurManagerView is set, further
                    // requests are ignored.
                    if ((null == blurManagerView)) {
                        BlurSettings value = new BlurSettings();
                        value.loadSettings(this, ToolTypes.getSettingLabel(8));
                        brushModel = value;
                        BlurManagerView view = new BlurManagerView(this);
                        brushModel.copyTo(view.state);
                        view.updateSelectedCount();
                        view.engine = layers;
                        view.session = filterParams;
                        view.imageInfo = baseView.currentImage;
                        view.selectTool(0);
                        view.listener = this;
                        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                        view.resize(screenSize.x, screenSize.y);
                        blurManagerView = view;
                        slideBannerPanel(false);
                    }
                    break;
            }
        }
    }

    @Override
    public final void onMove(int handle, float amount) {
        // Only mode 4 reacts. The header and footer added here are removed again in onClose.
        if ((mode != 4)) {
            return;
        }
        updateTileLabel(handle, amount);
        setOverlayVisible(false);
        startBackgroundWork();
        pendingFlags |= 2;
        ViewUtils.addViewSafely((ViewGroup) container, (View) bottomPanel);
        setOverlayView(renderer);
        ViewUtils.addViewSafely(container, editToolBar);
        setControlsEnabled(true);
    }

    @Override
    public final void onThumbnailClick(int kind, int action) {
        switch (action) {
            case 1:
                // Tapping a thumbnail in mode 4 or 7 opens the kind picker. Choosing a kind writes
                // it into the current SpriteState, so the selected field must be of kind 17.
                switch (mode) {
                    case 4:
                        toggleOverlay(true);
                        break;
                    case 7:
                        animateMenu(true);
                        break;
                }
                break;
            case 0:
                switch (mode) {
                    case 4:
                        ((SpriteState) layers.getLayer(currentParams.firstValue)).kind = kind;
                        switch (activeMode) {
                            case 0:
                                filterStack.markScratch(currentParams.firstValue);
                                break;
                            case 1:
                                baseView.setTileBitmap(baseView.indexOfTile(currentParams.firstValue), currentParams.firstValue, layers, filterParams);
                                break;
                        }
                        startBackgroundWork();
                        pendingFlags |= 2;
                        break;
                    case 7:
                        ((SpriteState) effectParams.getLayer(editParams.firstValue)).kind = kind;
                        baseView.setTileBitmap(baseView.indexOfTile(editParams.firstValue), editParams.firstValue, effectParams, filterParams);
                        filterStack.markScratch(editParams.firstValue);
                        switchMode(false);
                        break;
                }
                break;
        }
    }

    @Override
    public final boolean onMoveCommitted() {
        boolean handled = true;
        // Returns false, meaning not handled, in mode 3 or when historyIndex is 0. Otherwise the
        // piece status is set and a redraw forced.
        if ((mode != 3) && (historyIndex != 0)) {
            renderer.setPieceStatus(1, 2);
            renderer.forceRedraw();
        } else {
            handled = false;
        }
        return handled;
    }

    @Override
    public final void onClose() {
        // Undoes the view additions of onMove, and only in mode 4.
        if ((mode != 4)) {
            return;
        }
        setControlsEnabled(false);
        ViewUtils.removeFromParent(bottomPanel);
        ViewUtils.removeFromParent(bottomBar);
        ViewUtils.removeFromParent(editToolBar);
    }

    @Override
    public final void onPageAction(int item, int action) {
        boolean flag = false;
        switch (action) {
            case 3:
                if ((ToolTypes.getFieldKind(editParams.firstValue) == 17)) {
                    createOverlay(((SpriteState) effectParams.getLayer(editParams.firstValue)).kind);
                    animateMenu(false);
                }
                break;
            case 0:
                // Gradient ids 0 to 2 keep the current edit mode. Any other id switches app and
                // edit mode to 2, unless edit mode is already 2.
                if ((editMode != 2)) {
                    switch (ToolTypes.getGradientId(item)) {
                        case 1:
                        case 0:
                        case 2:
                            break;
                        default:
                            appMode = 2;
                            editMode = 2;
                            updateToolbar(2);
                            break;
                    }
                }
                changeMode(item);
                layoutAndFit();
                ViewUtils.setTopMargin(bannerView, getBottomOffset(bannerView));
                transformOverlay.showAfterDelay(500);
                break;
            case 1:
                switchMode(false);
                break;
            case 2:
                switch (ToolTypes.getFieldKind(editParams.firstValue)) {
                    case 17:
                        SpriteState sprite = ((SpriteState) effectParams.getLayer(editParams.firstValue));
                        sprite.progress = MathUtils.normalizeAngle(sprite.progress + 90);
                        baseView.setTileBitmap(baseView.indexOfTile(editParams.firstValue), editParams.firstValue, effectParams, filterParams);
                        filterStack.markScratch(editParams.firstValue);
                        flag = true;
                        break;
                    case 18:
                        ItemState item1 = ((ItemState) effectParams.getLayer(editParams.firstValue));
                        item1.weight = MathUtils.normalizeAngle(item1.weight + 90);
                        baseView.setTileBitmap(baseView.indexOfTile(editParams.firstValue), editParams.firstValue, effectParams, filterParams);
                        filterStack.markScratch(editParams.firstValue);
                        flag = true;
                        break;
                }
                // The item list is refreshed only after a kind 17 or 18 rotation actually
                // happened.
                if ((flag)) {
                    switchMode(false);
                }
                break;
        }
    }

    /**
     * Releases only when no permit is left, so calling this twice in a row adds just one permit,
     * never two.
     */
    final void releaseLoadSemaphore() {
        if (loadLock.availablePermits() == 0) {
            loadLock.release();
        }
    }

    /**
     * Handles the result of the image picker request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Becomes true only once a picked image has been handed to trimming; the controls are then
        // left as they are instead of being re-enabled below.
        boolean transfered = false;

        if (resultCode == RESULT_OK) {
            if (requestCode == 1001) {
                if (data != null) {
                    // When the result carries no Intent, any URI already held in imageUri is used
                    // instead.
                    imageUri = data.getData();
                }
                if (imageUri != null ) {
                    MediaScannerConnection.scanFile(this, new String[]{imageUri.getPath()}, new String[]{"image/*"}, null);
                    startTrimming(imageUri);
                    // Cleared after use so a later result without data cannot start trimming on
                    // the same image again.
                    imageUri = null;
                    transfered = true;
                } else {
                    // True marks an OK result that still yielded no URI; a cancelled or failed
                    // pick passes false below.
                    onImagePickFinished(true);
                }
            }

        } else {
            if (requestCode == 1001)
                onImagePickFinished(false);

        }
        // Only runs when no trim was started and the toolbar exists; the controls are enabled
        // exactly when the board reports a ready piece.
        if (bottomPanel!=null && !transfered)
            setControlsEnabled(renderer.hasLoadedImage());
    }

    /**
     * Called to initialize the activity and associated controls.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // displaySize is the usable area and realDisplaySize the full physical one; displaySize
        // later caps the root layout height when the navigation bar shows.
        Display screen = getWindowManager().getDefaultDisplay();
        screen.getSize(displaySize);
        screen.getRealSize(realDisplaySize);

        // The layout must be inflated before any findViewById call below.
        setContentView(R.layout.activity_main);

        AppBuffers.allocate();
        AppConfig.init(this);
        ToolTypes.initLabels(this);
        NativeCopy.initialize(0);
        // Keeps only the bit with value 8 and clears every other flag.
        errorFlags &= 8;

        int versionCode = AppConfig.getVersionCode(this);

        // The override applies only when saved settings exist and were written by a build older
        // than 13; fresh installs keep the defaults.
        if (settings.loadSettings(this, ToolTypes.getSettingLabel(0)) ) {
            if ( settings.versionCode < 13 ) {
                settings.imageResolution = 2;
            }
        }

        // The current version code is written back so later launches compare against this build
        // instead of the stored one.
        settings.versionCode = versionCode;
        settings.saveSettings(this, ToolTypes.getSettingLabel(0));

        BlurSettings settings3 = new BlurSettings();

        // Defaults are written only when nothing could be loaded, so existing blur settings are
        // never overwritten here.
        if( !settings3.loadSettings(this, ToolTypes.getSettingLabel(8)) )
            settings3.saveSettings(this, ToolTypes.getSettingLabel(8));

        filterStack.loadMarks(settings3.blurSelect);

        activeMode = settings3.editor;
        // Only editor pages 0 and 1 choose an adjustment tool; any other value leaves
        // currentTool unchanged.
        if (activeMode == 0) {
            currentTool = settings3.blurAdjustmentTool;
        } else if (activeMode == 1) {
            currentTool = settings3.blurOverpaintAdjustmentTool;

        }

        displayStyle = settings3.blurMakeMode;
        currentParams.firstValue = settings3.blurIndex;

        Point point = new Point();
        Display display;
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Falls back to the activity's own WindowManager when the system service is unavailable.
        if (windowManager != null) {
            display = windowManager.getDefaultDisplay();
        } else {
            display = getWindowManager().getDefaultDisplay();
        }
        display.getSize(point);

        screenSize.x = point.x;
        // Reserves 50 dp at the bottom; at 3 px per dp a 1920 px tall display gives 1920 - 150 =
        // 1770 px.
        screenSize.y = point.y - AppConfig.dpToPx(50.0f);

        brushTracker = new BrushTracker();
        penTracker = new PenTracker();
        lineTracker = new LineTracker();
        rectTracker = new RectTracker();

        toolbarLayout = (LinearLayout) findViewById(R.id.appMainBackView);
        container = (FrameLayout) findViewById(R.id.mainView);
        bannerContainer = (LinearLayout) findViewById(R.id.adLinearLayout);

        updateBannerHeight();

        requestConsent();

        container.setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        boolean hasLayoutChanges;

                        // Stretch the root layout while the navigation bar is hidden,
                        // otherwise keep it within the visible display height.
                        if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0) {
                            // -1 is MATCH_PARENT, so the root fills the space freed by the hidden
                            // navigation bar.
                            ViewUtils.setHeight(toolbarLayout, -1);
                        } else if (toolbarLayout.getHeight() > displaySize.y) {
                            ViewUtils.setHeight(toolbarLayout, displaySize.y);
                        }

                        // Relayout once the container has taken its new size.
                        hasLayoutChanges = new Handler(
                                Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Relayout only when the container size no longer matches
                                // screenSize, avoiding redundant passes.
                                if (screenSize.x != container.getWidth() || screenSize.y != container.getHeight()) {
                                    layoutViews();
                                }
                            }
                        }, 100);

                        // postDelayed returns false when the runnable could not be queued, so the
                        // same size check runs at once instead.
                        if (!hasLayoutChanges) {
                            if (screenSize.x != container.getWidth() || screenSize.y != container.getHeight()) {
                                layoutViews();
                            }
                        }
                    }
                }
                );

        PuzzleSurfaceView glSurfaceView = new PuzzleSurfaceView(this);
        // Frames are drawn only on request, not continuously.
        glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        glSurfaceView.setBackgroundColor(Color.TRANSPARENT);
        glSurfaceView.listener = this;
        glSurfaceView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        int[] layers =  {0, 2, 1};
        SceneRenderer renderer = glSurfaceView.renderer;
        // At most three entries are copied; a drawOrder of length 2 receives {0, 2}, and in a
        // longer one entries after the third keep their values.
        int layerCount = renderer.drawOrder.length;
        int copyCount = renderer.drawOrder.length > 3 ? 3 : layerCount;
        ArrayUtils.copyInts(layers, renderer.drawOrder, copyCount);
        this.renderer = glSurfaceView;
        glSurfaceView.board = strokeTracer;

        Sprite texture = this.renderer.getPiece(1);
        brushTracker.source = texture.image;
        // Bit 2 is cleared first so it ends up set exactly when a source image is present; the
        // same rule is repeated for each tracker.
        brushTracker.flags &= ~2;
        if (brushTracker.source != null)
            brushTracker.flags |= 2;
        penTracker.source = texture.image;
        penTracker.flags &= ~2;
        if (penTracker.source != null)
            penTracker.flags |= 2;
        lineTracker.source = texture.image;
        lineTracker.overlay = cachedBitmap;
        lineTracker.flags &= ~2;
        if (lineTracker.source != null)
            lineTracker.flags |= 2;
        rectTracker.source = texture.image;
        rectTracker.overlay = sourceCopy;
        rectTracker.flags &= ~2;
        if (rectTracker.source != null)
            rectTracker.flags |= 2;

        // The surface is added only after its listener, layer order and trackers are wired.
        ViewUtils.addViewSafely(container, this.renderer);

        deleteDataFiles();

        int toolBarHeight = AppConfig.getToolbarHeight();
        int panelHeight = AppConfig.getPanelHeight();
        AppConfig.getTabHeight();
        int buttonSize = AppConfig.getButtonSize();
        AppConfig.getIconSize();
        int buttonMargin = AppConfig.getButtonMargin();

        // Uses the reduced screenSize, so the frame excludes the reserved bottom strip.
        imageSizer.layoutFrame((float) screenSize.x, (float) screenSize.y);

        ViewUtils.setWidth(adView, screenSize.x);

        final int FLAG_BG = 16;
        final int FLAG_WEEK = 28;
        final int FLAG_STAR = 24000;
        final int FLAG_ROUNDRECT = 15;
        final int FLAG_PAINT = 17;

        // Each panel below is built only if its field is still null, then positioned by
        // getBottomOffset.
        if (this.bottomPanel == null) {
            int width2 = screenSize.x;

            ButtonToolBar button = new ButtonToolBar(this);
            button.listener = this;
            button.setBackgroundColor(Color.TRANSPARENT);
            button.setLayoutParams(ViewUtils.frameParams(0, 0, width2, toolBarHeight));
            button.layoutButtons(width2, buttonMargin, buttonMargin, buttonSize);
            bottomPanel = button;
            ViewUtils.setTopMargin(button, getBottomOffset(button));
        }

        if (bottomBar == null) {
            int width2 = screenSize.x;
            // Cells are square at 95% of the button size; a 120 px button gives 114 px cells.
            int width3 = (int) (buttonSize * 0.95f);

            PieceBoard surface = new PieceBoard(this);
            surface.listener = this;
            surface.setBackgroundColor(Color.TRANSPARENT);
            surface.setLayoutParams(ViewUtils.frameParams(0, 0, width2, width3));

            ShapeStyle[] styleList = new ShapeStyle[1];
            ShapeStyle week = new ShapeStyle();
            week.mode = 1;
            week.code = FLAG_WEEK;
            week.sizeRatio = 0.725f;
            week.strokeColor = Color.WHITE;
            week.fillColor = week.strokeColor;
            week.strokeRatio = AppConfig.getStrokeWidth();
            week.rotation = 0.0f;
            week.offsetX = 1.0f;
            week.style = 2;
            styleList[0] = week;
            // A single item with no label.
            surface.setCells(styleList, new String[]{null}, width3, width3, 0, 0);
            surface.colorize(colorScheme);
            bottomBar = surface;
            ViewUtils.setTopMargin(surface, getBottomOffset(surface));
        }

        if (editToolBar == null) {
            int width2 = screenSize.x;

            EditToolBar draw = new EditToolBar(this);
            draw.listener = this;
            draw.setBackgroundColor(Color.TRANSPARENT);
            draw.setLayoutParams(ViewUtils.frameParams(0, 0, width2, toolBarHeight));
            draw.layoutTools(width2, buttonMargin, buttonMargin, buttonSize);
            editToolBar = draw;
            draw.setOnTouchListener(this);
            ButtonToolBar toolBar = this.bottomPanel;
            ViewUtils.setTopMargin(toolBar, getBottomOffset(toolBar));
        }

        if (this.dialogView == null) {
            int width2 = screenSize.x;

            ListPanel view = new ListPanel(this);
            view.listener = this;
            view.setStyle(AppConfig.getThemeStyle());
            String close = getString(R.string.close);
            view.button.setText(close);
            view.setLayoutParams(ViewUtils.frameParams(0, 0, width2, panelHeight));
            view.setItemWidth(width2);
            this.dialogView = view;
            view.setOnTouchListener(this);
            ListPanel panel = this.dialogView;
            ViewUtils.setTopMargin(panel, getBottomOffset(panel));
        }

        // Takes the shorter side so the pen size scales the same in either orientation.
        penSizeState.configure((float) Math.min(screenSize.x, screenSize.y));

        if (this.baseView == null) {
            // Tray height stacks one button row, one slider and one label.
            int toolsHeight = AppConfig.getButtonSize() + AppConfig.getSliderHeight() + AppConfig.getLabelHeight();
            int widthPixels = screenSize.x;

            PieceTrayView pod = new PieceTrayView(this);
            pod.listener = this;
            pod.setBackgroundColor(AppConfig.getBackgroundColor());
            pod.applyColors(AppConfig.getThemeStyle(), AppConfig.getThemeAccentStyle());
            pod.setLayoutParams(ViewUtils.frameParams(0, 0, widthPixels, toolsHeight));
            baseView = pod;
            pod.applyPieceFilter(filterStack);
            PieceTrayView cart = this.baseView;
            ViewUtils.setTopMargin(cart, getBottomOffset(cart));
        }

        if (this.bannerView == null) {
            // Pager height is one label plus one button row.
            PagerPanel pager = ViewFactory.createPageView(this, screenSize.x,
                    AppConfig.getLabelHeight() + AppConfig.getButtonSize());
            this.bannerView = pager;
            ViewUtils.setTopMargin(pager, getBottomOffset(pager));
        }

        if (this.bottomBar2 == null) {
            int width2 = screenSize.x;

            PieceBoard surface = new PieceBoard(this);
            surface.listener = this;
            surface.setBackgroundColor(AppConfig.getBackgroundColor());
            surface.setLayoutParams(ViewUtils.frameParams(0, 0, width2, panelHeight));

            int lineWidth = AppConfig.getStrokeWidth();
            // The four arrays are parallel: style, label and cell width at the same index describe
            // one cell.
            ShapeStyle[] styleList = new ShapeStyle[4];
            String[] labelList = new String[4];
            int[] size4List = new int[4];

            ShapeStyle circle = new ShapeStyle();
            circle.mode = 1;
            circle.code = FLAG_BG;
            circle.sizeRatio = 0.65f;
            circle.strokeColor = -32897;
            circle.fillColor = circle.strokeColor;
            float line = lineWidth;
            circle.strokeRatio = line;
            circle.rotation = 0.0f;
            circle.offsetX = 0.5f;
            circle.style = 2;
            styleList[0] = circle;
            labelList[0] = null;
            size4List[0] = buttonSize;

            ShapeStyle star = new ShapeStyle();
            star.mode = 0;
            star.code = FLAG_STAR;
            star.sizeRatio = 0.85f;
            star.strokeColor = Color.WHITE;
            star.fillColor = star.strokeColor;
            star.strokeRatio = line;
            star.rotation = 180.0f;
            star.offsetX = 0.5f;
            star.style = 2;
            styleList[1] = star;
            labelList[1] = getString(R.string.tool_blur_detail_blur);
            // The two labelled cells are 1.75 times a button wide, e.g. 120 px gives 210 px;
            // wideSize is reused for the gradation cell.
            int wideSize = size4List[1] = (int) (buttonSize * 1.75f);

            ShapeStyle paint = new ShapeStyle();
            paint.mode = 1;
            paint.code = FLAG_PAINT;
            paint.sizeRatio = 0.85f;
            paint.strokeColor = Color.WHITE;
            paint.fillColor = paint.strokeColor;
            // This cell alone uses a fixed 4 dp stroke instead of the shared line width.
            paint.strokeRatio = AppConfig.dpToPx(4.0f);
            paint.rotation = 0.0f;
            paint.offsetX = 0.5f;
            paint.style = 0;
            styleList[2] = paint;
            labelList[2] = getString(R.string.tool_blur_detail_gradation);
            size4List[2] = wideSize;

            ShapeStyle round_rect = new ShapeStyle();
            round_rect.mode = 1;
            round_rect.code = FLAG_ROUNDRECT;
            round_rect.sizeRatio = 0.65f;
            round_rect.strokeColor = -16745729;
            round_rect.fillColor = round_rect.strokeColor;
            round_rect.strokeRatio = line;
            round_rect.rotation = 0.0f;
            round_rect.offsetX = 0.5f;
            round_rect.style = 2;
            styleList[3] = round_rect;
            labelList[3] = null;
            size4List[3] = buttonSize;

            surface.setCells(styleList, labelList, size4List, AppConfig.getItemSpacing(), 0, 0);
            surface.layoutCells(width2, buttonMargin, buttonMargin, buttonSize);
            this.bottomBar2 = surface;
            surface.setOnTouchListener(this);
            PieceBoard colors = this.bottomBar2;
            ViewUtils.setTopMargin(colors, getBottomOffset(colors));
        }

        if (this.menuPanel == null) {
            int width2 = screenSize.x;

            ChoicePair text = new ChoicePair(this);
            text.listener = this;
            text.setBackgroundColor(Color.TRANSPARENT);
            text.setLayoutParams(ViewUtils.frameParams(0, 0, width2, buttonSize));

            ImageItem[] items = new ImageItem[2];
            int[] dimension = new int[2];

            ImageItem face = new ImageItem();
            face.bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.reset);
            items[0] = face;
            dimension[0] = buttonSize;

            ImageItem faceColor = new ImageItem();
            faceColor.mode = 0;
            faceColor.code = FLAG_STAR;
            faceColor.sizeRatio = 0.85f;
            faceColor.strokeColor = Color.WHITE;
            faceColor.fillColor = faceColor.strokeColor;
            faceColor.strokeRatio = AppConfig.getStrokeWidth();
            faceColor.rotation = 180.0f;
            faceColor.offsetX = 0.5f;
            faceColor.style = 0;
            items[1] = faceColor;

            String[] labels = {null, null};
            dimension[1] = buttonSize;
            // Items sit in cells of 95% of the button size, matching the single-item board above.
            text.populate(items, labels, dimension, (int) (buttonSize * 0.95f));
            this.menuPanel = text;
            // The reset item starts shown; updateToolEnabled sets it for each field in mode 7.
            text.setCellEnabled(0, false);
            ChoicePair pair = this.menuPanel;
            ViewUtils.setTopMargin(pair, getBottomOffset(pair));
        }

        if (this.dragOverlay == null) {
            ShapeView view = new ShapeView(this);
            view.setBackgroundColor(Color.TRANSPARENT);
            view.setShape(new ShapeStyle());
            // Starts with zero size; it stays invisible until given real bounds.
            view.setLayoutParams(ViewUtils.frameParams(0, 0, 0, 0));
            view.setColorAndInvalidate(-12583105, false);
            dragOverlay = view;
        }

        if (this.previewPair == null) {
            int size3 = AppConfig.getDialogSize();
            // Centers the square dialog; a 1080 x 1770 area with a 600 px dialog gives left 240
            // and top 585.
            int left = (int) ((screenSize.x - size3) * 0.5f);
            int top = (int) ((screenSize.y - size3) * 0.5f);
            int backgroundColor = AppConfig.getBackgroundColor();

            PreviewPairLayout fr = new PreviewPairLayout(this);
            fr.setBackgroundColor(backgroundColor);
            fr.applyTheme(AppConfig.getThemeStyle());
            fr.layoutChildren(size3, size3);
            fr.setLayoutParams(ViewUtils.frameParams(left, top, size3, size3));
            this.previewPair = fr;

            ShapeStyle motion = new ShapeStyle(0, 26000, 0.8f, Color.WHITE, 0,
                    AppConfig.getStrokeWidth(), 0.0f, 0.0f, 0.0f, 2);
            this.previewPair.applyFilter(motion);
            this.previewPair.setScrollOffset(penSizeState.offset);
            this.previewPair.applyTheme(AppConfig.getThemeStyle());
            PreviewPairLayout panel = this.previewPair;
            ViewUtils.setTopMargin(panel, getBottomOffset(panel));
        }

        switchTool(bufferOffset);

        setActiveMode(activeMode, true);

        // Controls stay disabled until an image has been loaded into the board.
        setControlsEnabled(false);

        ViewFactory.applyColors(this, settings.toolColorBackgroundItem, settings.toolColorNormalItem, settings.toolColorSelectItem);

        Uri outputUri = null;

        // Any failure while reading EXTRA_STREAM leaves outputUri null rather than aborting
        // creation.
        try {
            Intent intent = getIntent();
            if (intent != null && intent.getExtras() != null) {
                Object streamExtra = intent.getExtras().get(Intent.EXTRA_STREAM);
                if (streamExtra != null) {
                    // The extra is converted through its string form, so both Uri and String
                    // extras are accepted.
                    outputUri = Uri.parse(streamExtra.toString());
                }
            }

        } catch (Exception e) {
            outputUri = null;
        }
        this.outputUri = outputUri;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed here. Overlays are checked from the topmost down, and the first
		// match handles the key.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: {
				if (settingView != null) {
					boolean ret = false;
					// Back is consumed whenever the content layout is attached, even when it is
					// disabled. The overlay is hidden only when it is detached.
					if (settingView.contentLayout.getParent() != null) {
						if (settingView.contentLayout.isEnabled())
							settingView.setExpanded(true);
						ret = true;
					}

					if (ret)
						return true;

					hideBoardOverlay(true);

					return true;

				} else if (sessionPanel != null) {
					if (sessionPanel.isEnabled()) {
						sessionPanel.setEnabled(false);
						sessionPanel.animate(false);
					}

					return true;

				} else if (ViewUtils.isAttached(cropPanelView)) {
					if (cropPanelView.isEnabled())
						closeCropPanel();
					
					return true;
					
				} else if (ViewUtils.isAttached(backView)) {
					// While backView is disabled, back does nothing.
					if (!backView.isEnabled())
						return true;

					final AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.XPAAlertDialogStyle)
					// タイトル
					.setTitle( getString( R.string.title_close_app ) )
					// メッセージ
					.setMessage( getString( R.string.msg_close_app ) )
					.setNegativeButton( getString( R.string.button_return_edit ),
						new DialogInterface.OnClickListener() {
							
							@Override
							public final void onClick(
									DialogInterface dialog, int which
									) {
							}
							
						} )
					.setPositiveButton( getString( R.string.button_close_app ),
						new DialogInterface.OnClickListener() {
							
							@Override
							public final void onClick(
									DialogInterface dialog, int which
									) {
								cleanupAndClose();
								finish();
							}
							
						} )
					.show();
					// Both dialog buttons play no click sound.
					alertDialog.getButton( DialogInterface.BUTTON_POSITIVE ).setSoundEffectsEnabled( false );
					alertDialog.getButton( DialogInterface.BUTTON_NEGATIVE ).setSoundEffectsEnabled( false );
					return true;
				}

				// A disabled editToolBar or bottomBar2 swallows back without action.
				if ( ViewUtils.isAttached( editToolBar ) && !editToolBar.isEnabled() )
					return true;

				if ( ViewUtils.isAttached( bottomBar2 ) && !bottomBar2.isEnabled() )
					return true;

				if (blurManagerView != null) {
					slideBannerPanel(true);
					
					return true;
				}

				if (afterSaveMenu != null && afterSaveMenu.isEnabled()) {
					if (afterSaveMenu.isEnabled()) {
						afterSaveMenu.setEnabled(false);
						
						animateBannerOut(true);
					}

					return true;
				}

				if (effectView != null && effectView.isEnabled()) {
					if (effectView.isEnabled()) {
						effectView.setEnabled(false);
						
						refreshPreview();
					}

					return true;
				}

				// backPanel reacts only in modes 4 and 7. In other modes the check falls through.
				if (backPanel != null && backPanel.isEnabled()) {
					if (mode == 4) {
						toggleOverlay(true);
						
						return true;
						
					} else if (mode == 7) {
						animateMenu(true);
						
						return true;
					}
				}

				if ( ViewUtils.isAttached( dialogView ) && dialogView.isEnabled() ) {
					if (mode == 3) {
						waitThenDone();
						
						return true;
						
					} else if (mode == 7) {
						animateListPanel(true);
						
						return true;
					}
				}

				// An attached bottomBar2 always consumes back, but resets only when it is enabled
				// in mode 7.
				if ( ViewUtils.isAttached( bottomBar2 ) ) {
					if ( bottomBar2.isEnabled() && mode == 7 )
						waitThenReset();
					
					return true;
				}

				if ( sizePanel != null && ViewUtils.isAttached( sizePanel ) && sizePanel.isEnabled() ) {
					enterResizeMode();
					
					return true;
				}

				// Outside mode 0, back requests state 2. In mode 0 it asks before returning to the
				// top.
				if (mode != 0) {
					nextState = 2;

					dispatchState();

				} else
					showBackToTopDialog();

				return true;
			}
			default:
				return super.onKeyDown(keyCode, event);
		}
	}
	/* (非 Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		isProcessing = true;
		
		if (adView != null) {
			adView.pause();
		}

		if (renderer != null) {
			// レンダラー一時停止
			renderer.onPause();
			
			if (renderer.hasLoadedImage()) {
				if ( renderer.dragging ) {
					renderer.dragging = false;
					
					// Waits at most 10 × 100 ms = 1 s on the calling thread for the renderer to
					// leave its gesture. An interrupt only skips to the next try.
					for (int i = 0; i < 10; i++) {
						try {
							Thread.sleep(100);

							if (!renderer.inGesture)
								break;
							
						} catch (InterruptedException e) {}
					}
					
					// The drawing is committed only if the gesture really ended. Otherwise the
					// stroke is dropped with the cleared drag flag.
					if (!renderer.inGesture)
						commitDrawing();
				}

				// State is persisted only in modes 0, 1, 4 and 6, and only when piece 0 has image
				// data.
				if (renderer.getPiece(0).image.pixels != null) {
					if (mode == 0
							|| mode == 1
							|| mode == 4
							|| mode == 6)
						persistState();
				}

				// Saved files and blur resources are released only when bit 8 is clear and layout
				// bit 2 is set.
				if ((errorFlags & 8) == 0) {
					if ((errorFlags & 2) != 0) {
						deleteFile(ToolTypes.getSaveLabel(1));
						deleteFile(ToolTypes.getSaveLabel(3));
						deleteFile(ToolTypes.getSaveLabel(4));

						RenderScriptBlur.release();
						
						canvasState.reset();
					}
				}

				// If the commit fails, the queue is reopened in the app storage directory so later
				// commits have a target.
				if (!commandQueue.commit(ToolTypes.getSettingLabel(5))) {
					commandQueue.open(AppConfig.getFilesPath(this)
							.getAbsolutePath(),
							ToolTypes.getSettingLabel(6),
							ToolTypes.getSettingLabel(7));
				}
			}
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1002: {
				// An empty result array, as after a cancelled request, does nothing. Only the
				// first permission's result is checked.
				if (grantResults != null && grantResults.length > 0) {
					// OK ボタンタップ
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						pickImage(true);
					
					} else {
						showPermissionDialog();
					}
				}
				
				break;
			}
			case 1003: {
				if (grantResults != null && grantResults.length > 0) {
					// OK ボタンタップ
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						pickImage(false);
					
					} else {
						showPermissionDialog();
					}
					
				}
				
				break;
			}
			case 1004: {
				if (grantResults != null && grantResults.length > 0) {
					// OK ボタンタップ
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						launchCamera();
						
					} else {
						showPermissionDialog();
					}
				}

				break;
			}
			case 1005: {
				if (grantResults != null && grantResults.length > 0) {
					// OK ボタンタップ
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						finishPendingWork();
						
					} else {
						showPermissionDialog();
					}
				}
				
				break;
			}
			case 1006: {
				if (grantResults != null && grantResults.length > 0) {
					// OK ボタンタップ
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						consumePendingUri();
						
					} else {
						showPermissionDialog();
					}
				}
				
				break;
			}
		}
	}
	@Override
	public void onRestart() {
		super.onRestart();
	}
	/* (非 Javadoc)
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState( savedInstanceState );
		
		imageUri = (Uri) savedInstanceState.get( "ss01" );
		// The keys and types here must match onSaveInstanceState. A missing int would fail when it
		// is unboxed.
		errorFlags = (Integer) savedInstanceState.get( "ss02" );
		pendingMode = (Integer) savedInstanceState.get( "ss03" );
		// Only bit 8 survives a restore. Clearing bit 2 makes the next onWindowFocusChanged run
		// the full layout again instead of the short size check.
		errorFlags &= 8;
	}
	/* (非 Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		isProcessing = false;
		
		switch ( adLoadCount ) {
		default:
			requestConsent();
			break;
		case 1:
			if (adView != null && interstitialAd != null) {
				adView.resume();
				// The banner is loaded only when the view's tag is not Boolean true and ads were
				// not yet enabled.
				if ((adView.getTag() == null || !(adView
						.getTag() instanceof Boolean) || !(Boolean) adView
						.getTag()) && !adsEnabled) {
					adsEnabled = true;
					
					loadBannerAd();
				}

				// The interstitial is reloaded only while firstRun is false, and setting it true
				// stops further reloads from here.
				if ( !interstitialAd.isLoading() && !firstRun ) {
					firstRun = true;
					loadInterstitialAd();
				}
			} else {
				releaseAds();

				setUpAds();
			}
			break;
		case 2:
			releaseAds();
			break;
		}

		try {
			// レンダラー一時停止復帰
			renderer.onResume();
			
			NativeCopy.initialize( 0 );
			// Configuration applies only for buffer offsets 0 and 1.
			if ( bufferOffset == 0 || bufferOffset == 1 )
				NativeCopy.setState( 1, 1 );

			if (renderer.hasLoadedImage()) {
				if ((errorFlags & 8) == 0 && (errorFlags & 2) != 0) {
					AppSettings settings3 = new AppSettings();
					
					boolean restore = settings3.loadSettings(this, ToolTypes.getSettingLabel(0));
					
					// 保存済み設定が読めない、または別の設定なら読み込み直す
					if (!restore || settings.sessionDateTime.compareTo( settings3.sessionDateTime ) != 0) {
						switch (mode) {
							case 3: {
								clearCaptureRefs();
								clearPreviewRefs();
								animateViewSwap(true, false);
								
								break;
							}
							case 4: {
								clearSelection();
								animateBottomBar(true, true);
								
								break;
							}
							case 5: {
								animatePanel(true, false, false);
								break;
							}
							case 7: {
								switch ( activeMode ) {
								case 0:
									clearDoubleBuffers();
									releasePages();
									switchPanels(true, false, false);
									break;
								case 1:
									clearTripleBuffers();
									releaseResultPages();
									switchPanels(true, false, false);
									break;
								}
								
								break;
							}
							default:
								break;
						}
						
						renderer.resetBoard();
						
						startLoadImage();
						
						// This early return skips the rest of onResume, including re-enabling
						// backView at the end.
						return;
					}

					canvasState.allocate(imageSizer.fitSizeMedium.x, imageSizer.fitSizeMedium.y, 4);
					
					startDecodeTask();
				}
				
				renderer.resetPieces();

				switch (mode) {
					case 3: {
						if (bufferA != null)
							renderBlur(false, true);
						
						renderer.forceRedraw();
						
						break;
					}
					case 7: {
						ImageBuffer work = applyEffectToBuffer(
								editParams.firstValue, bufferA, bufferB,
								effectParams, resolveSlot(editParams.firstValue, mode),
								imageSizer.scaleMin, 1.0f, 0.75f, 0.75f);
						// The new work buffer keeps bufferA's scale, so the texture below is drawn
						// at the same scale.
						work.scale = bufferA.scale;
						bufferB = work;
						float ratio = imageSizer.scaleMin;
						applyDrawingLayer(ToolTypes.getGradientId(editParams.secondValue), displayTransform, bufferB, bufferC, ratio);
						RenderScriptBlur.resizeBuffer(
								this.getApplicationContext(), baseImage,
								bufferB);
						
						renderer.setPieceTextureScaled(1, bufferB, bufferB.scale);
						
						break;
					}
					default: {
						renderer.setPieceStatus(0, 1);
						renderer.setPieceStatus(1, 1);
						renderer.forceRedraw();
						
						break;
					}
				}
				
				// These statuses are set for every mode after the mode-specific branch, so every
				// path ends with pieces 0, 2 and 1 at status 1 and a redraw.
				renderer.setPieceStatus(0, 1);
				renderer.setPieceStatus(2, 1);
				renderer.setPieceStatus(1, 1);
			
				renderer.forceRedraw();
				
			} else if (backView != null) {
				boolean enabled = loadSavedGame();

				backView.setItemSelected(activeMode, enabled);
			}
		} catch (Exception e) {
			if (renderer.hasLoadedImage()) {
				initGameView();	
			}
		}
		
		if (backView != null) {
			backView.setEnabled(true);
		}
	}
	/* (非 Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState( outState );
		
		// The keys must match those read in onRestoreInstanceState.
		outState.putParcelable( "ss01", imageUri );
		outState.putInt( "ss02", errorFlags );
		outState.putInt( "ss03", pendingMode );
	}
	/* (非 Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		deleteDataFiles();
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				break;
			}
			case MotionEvent.ACTION_UP: {
				// performClick is called only for views without a click listener. The return below
				// consumes every event.
				if (!v.hasOnClickListeners())
					v.performClick();
				
				break;
			}
		}
		
		return true;
	}
	@Override
	public void onUserLeaveHint() {
	}
	/* (非 Javadoc)
	 * @see android.app.Activity#onWindowFocusChanged(boolean)
	 */
	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		int flags = errorFlags;
		
		// Bit 2 means the full layout has already run. After that, only a delayed check 100 ms
		// later re-runs layoutViews, and only if the container size has changed.
		if ((flags & 2) != 0) {
			Handler handler = new Handler( Looper.getMainLooper() );
			
			// postDelayed returns false when the message could not be queued. In that case the
			// size check runs at once so a changed size is still laid out.
			if ( !handler.postDelayed( new Runnable() {
				@Override
				public final void run() {
					if (screenSize.x != container.getWidth()
							|| screenSize.y != container.getHeight()) {
						layoutViews();
					}
				}
			}, 100 )
					&& (screenSize.x != container.getWidth() || screenSize.y != container
							.getHeight())) {
				layoutViews();
			}
			
			return;
		}
		
		// Bit 2 is set before the layout work, so any later focus change takes the short path
		// above.
		errorFlags = flags | 2;
		
		isDirty = true;

		screenSize.x = container.getWidth(); // ルート要素の横幅
		screenSize.y = container.getHeight(); // ルート要素の高さ

		float ds = ViewUtils.nonZero(
				getResources().getDisplayMetrics().density);
		int toolBarHeight = AppConfig.getToolbarHeight();
		int barHeight = AppConfig.getBarHeight();
		AppConfig.getMarginSize();
		int buttonSize = AppConfig.getButtonSize();
		AppConfig.getSheetSize();
		int iconSize = AppConfig.getIconSize();

		imageSizer.layoutFrame((float) screenSize.x, (float) screenSize.y);

		ViewUtils.setWidth(adView, screenSize.x);

		// panelTop is half the icon size, e.g. icon 48 → 24.
		final int panelTop = (int) (iconSize * 0.5f);
		// paddingVal is 95% of the button size, truncated, e.g. 48 × 0.95 = 45.6 → 45.
		final int paddingVal = (int) (buttonSize * 0.95f);
		boolean done = false;

		bottomPanel.setLayoutParams( ViewUtils.frameParams( 0, panelTop, screenSize.x, toolBarHeight ) );
		bottomPanel.layoutButtons( screenSize.x, iconSize, iconSize, paddingVal );
		ViewUtils.setTopMargin(bottomPanel, getBottomOffset(bottomPanel));

		int boardTop = ViewUtils.getEffectiveHeight( editToolBar );
		int boardWidth = screenSize.x;
		bottomBar.setLayoutParams( ViewUtils.frameParams( 0, boardTop, boardWidth, paddingVal ) );
		bottomBar.layoutCells( boardWidth, boardWidth - paddingVal - iconSize, iconSize, paddingVal );
		ViewUtils.setTopMargin(bottomBar, getBottomOffset(bottomBar));

		editToolBar.setLayoutParams( ViewUtils.frameParams( 0, 0, screenSize.x, barHeight ) );
		editToolBar.layoutTools( screenSize.x, iconSize, iconSize, buttonSize );
		ViewUtils.setTopMargin(editToolBar, getBottomOffset(editToolBar));

		dialogView.setLayoutParams( ViewUtils.frameParams( 0, 0, screenSize.x, barHeight ) );
		dialogView.setItemWidth(screenSize.x);
		ViewUtils.setTopMargin(dialogView, getBottomOffset(dialogView));

		baseView.setLayoutParams( ViewUtils.frameParams( 0, 0, screenSize.x, ViewUtils.getEffectiveHeight( baseView ) ) );
		ViewUtils.setTopMargin(baseView, getBottomOffset(baseView));
		int trayWidth = screenSize.x;
		int trayHeight = screenSize.y;
		baseView.setToolPanelHeight(trayWidth);

		// The banner sits directly above both the bottom bar area and barHeight, e.g. 1920 − 150 −
		// 150 = 1620.
		int bannerTop = screenSize.y - barHeight - ViewUtils.getEffectiveHeight( bottomBar2 );
		int borderLength = screenSize.x;
		bannerView.setLayoutParams(
				ViewUtils.frameParams(
				0, bannerTop,
				borderLength, AppConfig.getBannerHeight() + AppConfig.getButtonSize()
				) );

		// The pager is centred only when the banner is wider than 9 units, e.g. width 1080 and
		// unit 100 → minWidth 900 → left margin (1080 − 900) × 0.5 = 90.
		int minWidth = AppConfig.getUnitWidth() * 9;
		
		// 幅に余裕があればページャーを中央に寄せる
		PieceBoard pagerBoard = bannerView.pager.list;
		if (borderLength > minWidth)
			ViewUtils.setLeftMargin(pagerBoard,
					(int) (((float) borderLength - minWidth) * 0.5f));

		// 右端から順にボタンを並べる
		int cellSize = AppConfig.getButtonSize();
		// Buttons sit right to left, one cell apart, e.g. width 1080 and cell 120 → right 960,
		// middle 840, left 720.
		int rightLeft = borderLength - cellSize;
		ViewUtils.setMargins(bannerView.thirdFrame, 0, 0);
		ViewUtils.setLeftMargin(bannerView.thirdFrame, rightLeft);
		int middleLeft = rightLeft - cellSize;
		ViewUtils.setMargins(bannerView.firstFrame, 0, 0);
		ViewUtils.setLeftMargin(bannerView.firstFrame, middleLeft);
		ViewUtils.setMargins(bannerView.secondFrame, 0, 0);
		ViewUtils.setLeftMargin(bannerView.secondFrame, middleLeft - cellSize);

		ViewUtils.setTopMargin(bannerView, getBottomOffset(bannerView));

		if (backPanel != null) {
			// The height is 100 density-independent pixels, e.g. density 3 → 300 px.
			ViewFactory.setViewBounds(backPanel, screenSize.x, (int) (ds * 100.0f));
			ViewUtils.setTopMargin(backPanel, getBottomOffset(backPanel));
		}

		// The bottom bar is pinned to the screen bottom, e.g. 1920 − 150 = 1770.
		int bottomTop = screenSize.y - barHeight;
		bottomBar2.setLayoutParams(
				ViewUtils.frameParams(
				0, bottomTop,
				screenSize.x, barHeight ) );
		bottomBar2.layoutCells( screenSize.x, iconSize, iconSize, buttonSize );
		ViewUtils.setTopMargin(bottomBar2, getBottomOffset(bottomBar2));

		menuPanel.setLayoutParams( ViewUtils.frameParams( 0, panelTop, screenSize.x, buttonSize ) );
		menuPanel.layoutCells( screenSize.x, iconSize, iconSize, buttonSize );
		ViewUtils.setTopMargin(menuPanel, getBottomOffset(menuPanel));

		/*
		 * 移動用のボード（タッチイベント取得用）を設定する
		 */
		dragOverlay.setLayoutParams(ViewUtils.frameParams(0, 0, 0, 0));

		int previewSize = AppConfig.getPreviewSize();
		// The preview is centred, e.g. (1080 − 600) × 0.5 = 240.
		int previewLeft = (int) ((screenSize.x - previewSize) * 0.5f);
		int previewTop = (int) ((screenSize.y - previewSize) * 0.5f);
		AppConfig.getPreviewInset();
		previewPair.layoutChildren( previewSize, previewSize );
		previewPair.setLayoutParams( ViewUtils.frameParams( previewLeft, previewTop, previewSize, previewSize ) );
		ViewUtils.setTopMargin(previewPair, getBottomOffset(previewPair));
		
		if (cropPanelView != null) {
			cropPanelView.layoutChildren(container.getWidth(),
					container.getHeight());
		}
		
		ViewUtils.addViewSafely( container, editToolBar );
		ViewUtils.addViewSafely( (ViewGroup) container, (View) bottomPanel );
		setOverlayView(renderer);
		
		penSizeState.setMode(3);
		
		if (!SaveStore.loadSummary(this, ToolTypes.getSettingLabel(1),
				penSizeState)) {
			penSizeState.reset();
			penSizeState.setMode(3);
			
			// With no stored summary, the base length is the shorter screen side.
			penSizeState.configure((float) Math.min(screenSize.x, screenSize.y));
		}
		
		switchTool(bufferOffset);
		
		// Whenever outputUri is set, done stays false, so the empty-image check below runs only
		// when there is no pending output URI. On M and later the URI is consumed from
		// onRequestPermissionsResult case 1006.
		if (outputUri != null) {
			boolean pending;
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				runWithStoragePermission(1006);
				pending = false;
			} else {
				consumePendingUri();
				pending = true;
			}

			if (pending)
				consumePendingUri();
			else
				done = true;
		} else {
			done = true;
		}

		if (done && (errorFlags & 8) == 0) {
			
			ImageBuffer imageBuffer = renderer.getPiece(1).image;
			
			// A zero width or height means piece 1 has no image yet.
			if ( imageBuffer.width == 0 || imageBuffer.height == 0 )
				initGameView();
		}
	}
}
