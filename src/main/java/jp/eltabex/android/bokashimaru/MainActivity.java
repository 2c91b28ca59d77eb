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
import jp.eltabex.android.model.shape.BitFlags;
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
import jp.eltabex.android.settings.EffectTables;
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

/*
 * Main editing screen. Long-running image work is done by the nested
 * AsyncTasks, which hold the activity only through a weak reference.
 */
public class MainActivity extends Activity implements View.OnTouchListener, AppSettingView.OnSettingChangeListener, PagerPanel.PagerListener, PieceTrayView.Listener, BlurEditorPanel.OnTabSelectedListener, ThumbnailPanel.OnThumbnailClickListener, BlurManagerView.Listener, EditToolBar.ToolListener, ButtonToolBar.ButtonListener, PuzzleSurfaceView.TouchListener, OverlayMenu.ItemListener, CropPanel.Listener, EditorPanel.PanelListener, ButtonPanel.ButtonListener, ColorSwatchBar.SelectListener, ActionPanel.ActionListener, ListPanel.ListListener, ChoicePair.CellListener, TransformView.TransformListener, PieceBoard.CellClickListener {
    private static float DEFAULT_SCALE = 0.5f;

    PuzzleSurfaceView renderer;

    private AdView adView = null;

    private InterstitialAd interstitialAd = null;

    private ConsentStatus consentStatus = ConsentStatus.PERSONALIZED;

    private boolean adsEnabled = true;
    private boolean firstRun = true;
    private int adLoadCount = 0;
    private ConsentForm consentForm = null;
    private boolean busy2 = false;
    private int appMode = 2;
    private int editMode = 2;
    private final Point screenSize = new Point(0, 0);
    private final Point displaySize = new Point();
    private final Point realDisplaySize = new Point();
    private final AppSettings settings = new AppSettings();
    private final ImageSizer settings2 = new ImageSizer();
    private boolean touchEnabled = true;
    private ImageInfo popupView = null;
    private int pendingFlags2 = 0;
    private boolean dirty = false;
    private boolean dirty2 = false;
    private boolean isDirty = false;
    /**
     * Each of these semaphores starts with a single permit, so each admits one holder at a time.
     */
    private final Semaphore permitLock = new Semaphore(1);
    private final Semaphore loadLock = new Semaphore(1);
    private final Semaphore busyLock = new Semaphore(1);
    private final Semaphore dataPermit = new Semaphore(1);
    private int pendingFlags = 0;
    private int lockFlags = 0;
    private final FileHistory commandQueue = new FileHistory();
    private Timer timer = null;
    private final Handler mainHandler = new Handler();
    int mode = 0;
    /**
     * dispatchPendingAction consumes this value, and 0 is not a no-op: it runs
     * initializeBoard(false).
     */
    private int nextState = 0;
    private final Transform bitmapCache = new Transform();
    private final Transform gameState = new Transform();
    private final LayerStack layers = new LayerStack();
    private final LayerStack effectParams = new LayerStack();
    private final LayerStack settingsC = new LayerStack();
    private final PieceTable filterParams = new PieceTable();
    private final PieceResult currentPiece = null;
    private final PieceResult previousPiece = null;
    private final BitFlags filterStack = new BitFlags();
    private float blurRadius = 0.0f;
    private final EffectSet boardState = new EffectSet();
    private final EffectSet displayTransform = new EffectSet();
    private final EffectSet sliderThree = new EffectSet();
    private Uri imageUri = null;
    private Uri outputUri = null;
    private int errorFlags = 0;
    private int pendingMode = 0;
    private LinearLayout toolbarLayout = null;
    FrameLayout container = null;
    private LinearLayout bannerContainer = null;
    ButtonToolBar bottomPanel = null;
    EditToolBar drawView = null;
    PieceBoard bottomBar = null;
    private PieceTrayView baseView = null;
    private PagerPanel bannerView = null;
    private PieceBoard bottomBar2 = null;
    private ChoicePair menuPanel = null;
    private ListPanel dialogView = null;
    private TransformView adHelper = null;
    ActionPanel effectView = null;
    ColorSwatchBar confirmButton = null;
    private EditorPanel cropView = null;
    BlurEditorPanel backView = null;
    private PreviewPairLayout colorPickerView = null;
    private ShapeView dragOverlay = null;
    private View anchorView = null;
    private ButtonPanel dialogOverlay = null;
    private ThumbnailPanel backPanel = null;
    private CropPanel canvasView = null;
    private boolean isProcessing = false;
    Bitmap previewBitmap = null;
    private ColorScheme colorScheme = new ColorScheme();
    private int bufferOffset = 0;
    private final IntPair currentParams = new IntPair();
    private final IntPair imageInfo = new IntPair();
    private int historyIndex = 0;
    private boolean hasChanges = false;
    private final LineTracer tileCache = new LineTracer();
    private BrushTracker effectOne = null;
    private PenTracker effectTwo = null;
    private LineTracker effectThree = null;
    private RectTracker effectFour = null;
    private int activeMode = 0;
    private int displayStyle = 1;
    private final SliderState paletteModel = new SliderState();
    private float zoomScale = 0.0f;
    private ProgressDialog progressDialog = null;
    private boolean isBusy = false;
    private int errorCode = 0;
    private ImageBuffer pageOne = null;
    private ImageBuffer pageTwo = null;
    private ImageBuffer outputBitmap = null;
    private ImageBuffer bufferA = null;
    private ImageBuffer bufferB = null;
    private ImageBuffer bufferC = null;
    private ImageBuffer bufferD = null;
    private ImageBuffer baseImage = null;
    private ImageBuffer bufferF = null;
    /**
     * finishPendingWork polls this every 100 ms and does not save or finish until it reads 0.
     */
    int busyCount = 0;
    private ImageBuffer bufferG = null;
    private ImageBuffer pageEleven = null;
    private ImageBuffer pageTwelve = null;
    private final ImageBuffer cachedBitmap = new ImageBuffer();
    private final ImageBuffer matrixTwo = new ImageBuffer();
    private final ImageBuffer canvasState = new ImageBuffer();
    private int frameIndex = 0;
    private OverlayMenu cropMatrix = null;
    private AppSettingView editorView = null;
    private int selectedIndex = -1;
    private int lastSlotTwo = -1;
    private int lastSlotThree = -1;
    private BlurManagerView dialogHolder = null;
    private BlurSettings brushModel = null;
    boolean busy = false;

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
				MainActivity.this.setupPageView();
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
			String saveLabel = EffectTables.getSaveLabel(0);
			String saveLabel2 = EffectTables.getSaveLabel(5);
			int flags = bitmapCache.getFlags();
			String saveLabel3 = EffectTables.getSaveLabel(6);
			if (!hasEditableValue(currentParams.firstValue, layers)) {
				saveLabel3 = null;
			}
			Transform transform = bitmapCache;
			ImageBuffer imageBuffer = BitmapUtils.loadEntry(this, saveLabel);
			// Fallback: if the first entry is missing, the entry for label 5 is used with flags
			// reset to 0, so the cached transform flags are not applied to it. If neither loads,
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

	/**
	 * Runs runFinalize off the main thread. Like the other tasks here, it returns -1 without doing
	 * any work if the activity has been collected, and skips its completion step in that case.
	 */
	static final class ProcessTask extends AsyncTask<Void, Void, Integer> {
		private WeakReference<MainActivity> activityRef = null;

		ProcessTask(MainActivity mainActivity) {
			activityRef = new WeakReference<>(mainActivity);
		}

		@Override
		protected final Integer doInBackground(Void[] params) {
			WeakReference<MainActivity> activityRef = this.activityRef;
			if (activityRef != null) {
				MainActivity ref = activityRef.get();
				if (ref != null) {
					return ref.runFinalize();
				}
			}
			return -1;
		}

		@Override
		protected final void onPostExecute(Integer num) {
			WeakReference<MainActivity> activityRef = this.activityRef;
			if (activityRef != null) {
				MainActivity ref = activityRef.get();
				if (ref != null) {
					MainActivity.access$4400(ref);
				}
			}
		}
	}

	private void refreshPreview() {
		// Controls stay disabled while both slots are reloaded synchronously. The follow-up step
		// runs 200 ms later on the main looper.
		setControlsEnabled(false);
		resetSlots();
		if (new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public final void run() {
				MainActivity.access$12500(MainActivity.this);
			}
		}, 200L)) {
			return;
		}
		// Reached only when the delayed post is refused, so the panel animation then runs at once
		// instead of the follow-up step.
		animatePanel(true, true, true);
	}

	/**
	 * Runs runCrop in the background; its completion step runs only if the activity is still
	 * reachable.
	 */
	static final class LoadTask extends AsyncTask<Void, Void, Integer> {
		private WeakReference<MainActivity> activityRef = null;

		LoadTask(MainActivity mainActivity) {
			activityRef = new WeakReference<>(mainActivity);
		}

		@Override
		protected final Integer doInBackground(Void[] params) {
			WeakReference<MainActivity> activityRef = this.activityRef;
			if (activityRef != null) {
				MainActivity ref = activityRef.get();
				if (ref != null) {
					return ref.runCrop();
				}
			}
			return -1;
		}

		@Override
		protected final void onPostExecute(Integer num) {
			WeakReference<MainActivity> activityRef = this.activityRef;
			if (activityRef != null) {
				MainActivity ref = activityRef.get();
				if (ref != null) {
					MainActivity.access$3900(ref);
				}
			}
		}
	}

	/**
	 * Runs resizeInBackground and passes its result code on to the completion step.
	 */
	static final class ApplyTask2 extends AsyncTask<Void, Void, Integer> {
		private WeakReference<MainActivity> activityRef = null;

		ApplyTask2(MainActivity mainActivity) {
			activityRef = new WeakReference<>(mainActivity);
		}

		@Override
		protected final Integer doInBackground(Void[] params) {
			WeakReference<MainActivity> activityRef = this.activityRef;
			if (activityRef != null) {
				MainActivity ref = activityRef.get();
				if (ref != null) {
					return ref.resizeInBackground();
				}
			}
			return -1;
		}

		@Override
		protected final void onPostExecute(Integer num) {
			Integer num2 = num;
			WeakReference<MainActivity> activityRef = this.activityRef;
			if (activityRef != null) {
				MainActivity ref = activityRef.get();
				if (ref != null) {
					MainActivity.access$10700(ref, num2);
				}
			}
		}
	}

	/**
	 * Runs runApply; onApplyDone ignores the result code.
	 */
	static final class ApplyTask extends AsyncTask<Void, Void, Integer> {
		private WeakReference<MainActivity> activityRef = null;

		ApplyTask(MainActivity mainActivity) {
			activityRef = new WeakReference<>(mainActivity);
		}

		@Override
		protected final Integer doInBackground(Void[] params) {
			WeakReference<MainActivity> activityRef = this.activityRef;
			if (activityRef != null) {
				MainActivity ref = activityRef.get();
				if (ref != null) {
					return ref.runApply();
				}
			}
			return -1;
		}

		@Override
		protected final void onPostExecute(Integer num) {
			WeakReference<MainActivity> activityRef = this.activityRef;
			if (activityRef != null) {
				MainActivity ref = activityRef.get();
				if (ref != null) {
					ref.onApplyDone();
				}
			}
		}
	}

	/**
	 * Runs runBlur; onBlurDone ignores the result code.
	 */
	static final class PrepareTask extends AsyncTask<Void, Void, Integer> {
		private WeakReference<MainActivity> activityRef = null;

		PrepareTask(MainActivity mainActivity) {
			activityRef = new WeakReference<>(mainActivity);
		}

		@Override
		protected final Integer doInBackground(Void[] params) {
			WeakReference<MainActivity> activityRef = this.activityRef;
			if (activityRef != null) {
				MainActivity ref = activityRef.get();
				if (ref != null) {
					return ref.runBlur();
				}
			}
			return -1;
		}

		@Override
		protected final void onPostExecute(Integer num) {
			WeakReference<MainActivity> activityRef = this.activityRef;
			if (activityRef != null) {
				MainActivity ref = activityRef.get();
				if (ref != null) {
					ref.onBlurDone();
				}
			}
		}
	}

	/**
	 * Runs checkReady and passes its result code on to the completion step.
	 */
	static final class QueryTask extends AsyncTask<Void, Void, Integer> {
		private WeakReference<MainActivity> activityRef = null;

		QueryTask(MainActivity mainActivity) {
			activityRef = new WeakReference<>(mainActivity);
		}

		@Override
		protected final Integer doInBackground(Void[] params) {
			WeakReference<MainActivity> activityRef = this.activityRef;
			if (activityRef != null) {
				MainActivity ref = activityRef.get();
				if (ref != null) {
					return ref.checkReady();
				}
			}
			return -1;
		}

		@Override
		protected final void onPostExecute(Integer num) {
			Integer num2 = num;
			WeakReference<MainActivity> activityRef = this.activityRef;
			if (activityRef != null) {
				MainActivity ref = activityRef.get();
				if (ref != null) {
					MainActivity.access$10500(ref, num2);
				}
			}
		}
	}

	// Reloads both saved images into the renderer's pieces, keeping each piece's scale.
	private void resetSlots() {
		String saveLabel = EffectTables.getSaveLabel(5);
		ImageBuffer loadImageWithRetry = loadImageWithRetry(saveLabel);
		Sprite piece = renderer.getPiece(0);
		// The scale is copied onto the freshly loaded buffer before copyShallow, because
		// copyShallow overwrites the piece's image fields with the loaded buffer's.
		loadImageWithRetry.scale = piece.image.scale;
		piece.image.copyShallow(loadImageWithRetry);
		String saveLabel2 = EffectTables.getSaveLabel(6);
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
}
