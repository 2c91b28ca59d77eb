package jp.eltabex.android.bokashimaru;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicResize;
import android.view.View;
import java.lang.ref.WeakReference;

import jp.eltabex.android.board2.ActionPanel;
import jp.eltabex.android.board2.ButtonPanel;
import jp.eltabex.android.board2.GridPanel;
import jp.eltabex.android.board2.ItemSet;
import jp.eltabex.android.board2.ListPanel;
import jp.eltabex.android.board2.PieceBoard;
import jp.eltabex.android.board2.SelectionPanel;
import jp.eltabex.android.board2.TransformView;
import jp.eltabex.android.board2.ViewUtils;
import jp.eltabex.android.crop.CropPanel;
import jp.eltabex.android.crop.EditorPanel;
import jp.eltabex.android.crop.ImageInfo;
import jp.eltabex.android.crop.OverlayMenu;
import jp.eltabex.android.drawing.ImageBuffer;
import jp.eltabex.android.drawing.RenderScriptBlur;
import jp.eltabex.android.d.geometry.EffectDrawer;
import jp.eltabex.android.d.geometry.EffectSet;
import jp.eltabex.android.model.shape.PieceResult;
import jp.eltabex.android.imaging.ImageOps;
import jp.eltabex.android.jni.NativeCopy;
import jp.eltabex.android.settings.BlurManagerView;
import jp.eltabex.android.settings.ButtonToolBar;
import jp.eltabex.android.settings.EditToolBar;
import jp.eltabex.android.settings.EffectRenderer;
import jp.eltabex.android.settings.EffectTables;
import jp.eltabex.android.settings.ImageSizer;
import jp.eltabex.android.settings.IntPair;
import jp.eltabex.android.settings.LayerStack;
import jp.eltabex.android.settings.SettingController;
import jp.eltabex.android.settings.ToolValues;
import jp.eltabex.android.settings.Transform;
import jp.eltabex.android.board.BlurEditorPanel;
import jp.eltabex.android.board.PagerPanel;
import jp.eltabex.android.board.PieceTrayView;
import jp.eltabex.android.board.ThumbnailPanel;
import jp.eltabex.android.draw.tool.RectTracker;
import jp.eltabex.android.util.ThreadUtils;
import jp.eltabex.android.view.PuzzleSurfaceView;

public class MainActivity extends Activity implements View.OnTouchListener, SettingController.OnSettingChangeListener, PagerPanel.PagerListener, PieceTrayView.Listener, BlurEditorPanel.OnTabSelectedListener, ThumbnailPanel.OnThumbnailClickListener, BlurManagerView.Listener, EditToolBar.ToolListener, ButtonToolBar.ButtonListener, PuzzleSurfaceView.TouchListener, OverlayMenu.ItemListener, CropPanel.Listener, EditorPanel.PanelListener, ButtonPanel.ButtonListener, SelectionPanel.SelectListener, ActionPanel.ActionListener, ListPanel.ItemListener, GridPanel.CellClickListener, TransformView.TransformListener, PieceBoard.CellClickListener {

	PuzzleSurfaceView renderer;

	private boolean firstRun = true;
	private boolean busy2 = false;
	private final ImageSizer settings2 = new ImageSizer();
	private ImageInfo popupView = null;
	/** Bit flags of background work in progress; bit 2 is set while the resize task runs */
	private int pendingFlags2 = 0;
	private boolean dirty = false;
	private boolean dirty2 = false;
	/** Set when the effect has to be recomputed after the current result is shown */
	private boolean isDirty = false;
	private int pendingFlags = 0;
	/** Current display/edit mode */
	int mode = 0;
	private final LayerStack layers = new LayerStack();
	private final LayerStack effectParams = new LayerStack();
	private final PieceResult pieceResult = null;
	private final EffectSet boardState = new EffectSet();
	private final EffectSet displayTransform = new EffectSet();
	private PieceTrayView baseView = null;
	private PagerPanel bannerView = null;
	private ListPanel dialogView = null;
	private int bufferOffset = 0;
	private final IntPair currentParams = new IntPair();
	private final IntPair imageInfo = new IntPair();
	private int historyIndex = 0;
	private boolean hasChanges = false;
	private RectTracker effectFour = null;
	private int activeMode = 0;
	private ImageBuffer outputBitmap = null;
	private ImageBuffer bufferG = null;
	private ImageBuffer pageTwelve = null;
	private final ImageBuffer cachedBitmap = new ImageBuffer();
	private int selectedIndex = -1;

	/**
	 * Each task holds the activity only through a WeakReference, so a task still running never
	 * keeps a finished activity alive. If the activity is collected, doInBackground returns -1 and
	 * onPostExecute does nothing.
	 */
	static final class ProcessTask extends AsyncTask<Void, Void, Integer> {
		private WeakReference<MainActivity> activityRef = null;

		ProcessTask(MainActivity activity) {
			activityRef = new WeakReference<MainActivity>(activity);
		}

		@Override
		protected final Integer doInBackground(Void... params) {
			if (activityRef != null) {
				MainActivity activity = activityRef.get();
				if (activity != null) {
					// Runs runFinalize off the main thread. runFinalize clears bit 2 of
					// pendingFlags2 in its finally block, whatever the outcome.
					return activity.runFinalize();
				}
			}
			return -1;
		}

		@Override
		protected final void onPostExecute(Integer result) {
			if (activityRef != null) {
				MainActivity activity = activityRef.get();
				if (activity != null) {
					activity.renderer.forceRedraw();
					activity.renderer.scheduleRedraw();
				}
			}
		}
	}

	static final class LoadTask extends AsyncTask<Void, Void, Integer> {
		private WeakReference<MainActivity> activityRef = null;

		LoadTask(MainActivity activity) {
			activityRef = new WeakReference<MainActivity>(activity);
		}

		@Override
		protected final Integer doInBackground(Void... params) {
			if (activityRef != null) {
				MainActivity activity = activityRef.get();
				if (activity != null) {
					return activity.runCrop();
				}
			}
			return -1;
		}

		@Override
		protected final void onPostExecute(Integer result) {
			if (activityRef != null) {
				MainActivity activity = activityRef.get();
				if (activity != null) {
					activity.redrawCanvas(true);
				}
			}
		}
	}

	static final class ApplyTask2 extends AsyncTask<Void, Void, Integer> {
		private WeakReference<MainActivity> activityRef = null;

		ApplyTask2(MainActivity activity) {
			activityRef = new WeakReference<MainActivity>(activity);
		}

		@Override
		protected final Integer doInBackground(Void... params) {
			if (activityRef != null) {
				MainActivity activity = activityRef.get();
				if (activity != null) {
					return activity.resizeInBackground();
				}
			}
			return -1;
		}

		@Override
		protected final void onPostExecute(Integer result) {
			if (activityRef != null) {
				MainActivity activity = activityRef.get();
				if (activity != null) {
					MainActivity.handleResizeResult(activity, result);
				}
			}
		}
	}

	static final class ApplyTask extends AsyncTask<Void, Void, Integer> {
		private WeakReference<MainActivity> activityRef = null;

		ApplyTask(MainActivity activity) {
			activityRef = new WeakReference<MainActivity>(activity);
		}

		@Override
		protected final Integer doInBackground(Void... params) {
			if (activityRef != null) {
				MainActivity activity = activityRef.get();
				if (activity != null) {
					return activity.runApply();
				}
			}
			return -1;
		}

		@Override
		protected final void onPostExecute(Integer result) {
			if (activityRef != null) {
				MainActivity activity = activityRef.get();
				if (activity != null) {
					activity.onApplyDone();
				}
			}
		}
	}

	static final class PrepareTask extends AsyncTask<Void, Void, Integer> {
		private WeakReference<MainActivity> activityRef = null;

		PrepareTask(MainActivity activity) {
			activityRef = new WeakReference<MainActivity>(activity);
		}

		@Override
		protected final Integer doInBackground(Void... params) {
			if (activityRef != null) {
				MainActivity activity = activityRef.get();
				if (activity != null) {
					return activity.runBlur();
				}
			}
			return -1;
		}

		@Override
		protected final void onPostExecute(Integer result) {
			if (activityRef != null) {
				MainActivity activity = activityRef.get();
				if (activity != null) {
					activity.onBlurDone();
				}
			}
		}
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
			boolean changed = effectParams.hasLayerChanged(layers, currentParams.firstValue);
			if (currentParams.firstValue != imageInfo.firstValue) changed = true;
			isDirty = changed;
			currentParams.firstValue = imageInfo.firstValue;
			effectParams.copyFrom(layers);
			currentParams.secondValue = imageInfo.secondValue;
			displayTransform.copyFrom(boardState);
			// Rebuild the output only when the parameters have changed
			if (changed) {
				// A fresh buffer is allocated at the pageTwelve size, so the buffer shown before
				// is not written into.
				outputBitmap = new ImageBuffer();
				outputBitmap.allocate(pageTwelve.width, pageTwelve.height, 4);
				ImageBuffer texB = getPageBuffer();
				RenderScriptBlur.resizeBuffer(context, outputBitmap, texB);
			} else {
				// With no change, the effect is drawn straight into the former bufferG buffer, not
				// into a copy.
				outputBitmap = bufferG;
			}
			int effectId = EffectTables.getGradientId(currentParams.secondValue);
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
			if (EffectTables.getGradientId(currentParams.secondValue) != 2) {
				float scale = boardState.getParam(EffectTables.getGradientId(currentParams.secondValue));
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
			renderer.setPieceTextureScaled(1, outputBitmap, settings2.scaleMedium);
		}
		pendingFlags |= 2;
		renderer.setPieceStatus(1, 1);
		renderer.setSecondaryLayer(1f);
		{
			PointF offset = new PointF();
			renderer.getPieceOffset(offset);
			renderer.centerPiece(offset.x, offset.y);
		}
		renderer.forceRedraw();
		clearTempLayers();
		persistState();
		prepareLayerData();
		animateSwitch(true, true, true);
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
			renderer.getPieceOffset(settings2.touchCenter);
			settings2.touchScale = renderer.getPieceScale(0);
			mode = 7;
			updateMode();
			dialogView.showButton = true;
			setOverlayView(renderer);
			// These copies run in the opposite direction to the worker, which copies layers into
			// effectParams. The edit state starts from the last applied values.
			layers.copyFrom(effectParams);
			imageInfo.firstValue = currentParams.firstValue;
			imageInfo.secondValue = currentParams.secondValue;
			// boardState takes the previous transform before outline and stroke are reset to 1.
			// This keeps the earlier values for the edit.
			boardState.copyFrom(displayTransform);
			displayTransform.outline.first = 1f;
			displayTransform.outline.second = 1f;
			displayTransform.stroke.first = 1f;
			displayTransform.stroke.second = 1f;
			switch (activeMode) {
			case 0:
				setupBuffers();
				bannerView.setPagerSwipe(false);
				break;
			case 1:
				setupDrawBuffers();
				bannerView.setPagerSwipe(true);
				break;
			default:
				break;
			}
			bannerView.setCurrentPage(imageInfo.secondValue);
			setupCanvasView();
			// In mode 1, piece 2 receives its own copy of the page buffer as a fixed underlay.
			if (activeMode == 1) {
				ImageBuffer bmp = new ImageBuffer();
				bmp.copyFrom(getPageBuffer());
				renderer.setPieceLayer(2, 0, 1f);
				renderer.setPieceSelected(2, false);
				renderer.setPieceTextureScaled(2, bmp, settings2.scaleMedium);
				renderer.setPieceStatus(2, 1);
			}
			layoutAndFit();
			applyGradientType(imageInfo.secondValue);
			switchMode(false);
			baseView.setSecondToolChecked(effectParams.isLayerVisible(imageInfo.firstValue));
			baseView.setFirstToolChecked(effectParams.isLayerBlended(imageInfo.firstValue));
			bannerView.setSecondHighlight(effectParams.isLayerVisible(imageInfo.firstValue));
			bannerView.setFirstHighlight(effectParams.isLayerBlended(imageInfo.firstValue));
		} catch (Exception e) {
			handleError();
			return;
		}
		animateSwitch(false, true, true);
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
		outputBitmap = loadImageWithRetry(EffectTables.getSaveLabel(6));
		updateAutoBlur(false, imageInfo.firstValue, layers);
		switch (activeMode) {
		default:
			break;
		case 0:
			clearBuffers();
			onBlurDone();
			break;
		case 1:
			clearDrawBuffers();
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
	 * Like runBlur, but when sourceMode is 1 it always sets isDirty, so another pass always
	 * follows this one.
	 */
	private Integer runApply() {
		try {
			Context context = getApplicationContext();
			boolean changed = effectParams.hasLayerChanged(layers, currentParams.firstValue);
			if (currentParams.firstValue != imageInfo.firstValue) changed = true;
			if (sourceMode != 1) {
				isDirty = changed;
			} else {
				isDirty = true;
			}
			currentParams.firstValue = imageInfo.firstValue;
			effectParams.copyFrom(layers);
			currentParams.secondValue = imageInfo.secondValue;
			displayTransform.copyFrom(boardState);
			// Rebuild the output only when the parameters have changed, otherwise start from the cache
			if (changed) {
				ImageBuffer bmp2 = null;
				outputBitmap = new ImageBuffer();
				outputBitmap.allocate(pageTwelve.width, pageTwelve.height, 4);
				int slotA = currentParams.firstValue;
				// sourceMode 1 reads from bufferG, and any other value reads from matrixTwo.
				bmp2 = (sourceMode == 1) ? bufferG : this.matrixTwo;
				copyEffectToOutput(slotA, bmp2, outputBitmap, layers,
						resolveSlot(currentParams.firstValue, mode),
						settings2.scaleMin, effectStrength, getScaleFactor(activeMode));
			} else {
				outputBitmap = new ImageBuffer();
				outputBitmap.allocate(pageTwelve.width, pageTwelve.height, 4);
				// cachedBitmap is copied into a new buffer, so drawing the effect never alters the
				// cache.
				outputBitmap.copyFrom(cachedBitmap);
			}
			int effectId = EffectTables.getGradientId(currentParams.secondValue);
			ImageBuffer boardBuffer = null;
			if (effectId == 0 || effectId == 1) {
				boardBuffer = new ImageBuffer();
				boardBuffer.allocate(bufferG.width, bufferG.height, 1);
				ImageOps.extractChannel(boardBuffer.pixels, bufferG.pixels, boardBuffer.width, boardBuffer.height);
			}
			EffectDrawer.drawEffect(context, effectId, displayTransform, outputBitmap, boardBuffer, 1f);
			if (EffectTables.getGradientId(currentParams.secondValue) != 2) {
				float scale = boardState.getParam(EffectTables.getGradientId(currentParams.secondValue));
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
			renderer.setPieceTextureScaled(1, outputBitmap, settings2.scaleMedium);
		}
		pendingFlags |= 2;
		renderer.setPieceStatus(1, 1);
		renderer.setSecondaryLayer(1f);
		{
			PointF offset = new PointF();
			renderer.getPieceOffset(offset);
			renderer.centerPiece(offset.x, offset.y);
		}
		renderer.forceRedraw();
		clearPreviewRefs();
		persistState();
		animateSwitch(true, true, true);
		if (isDirty) {
			isDirty = false;
			startBackgroundWork();
		}
		showProgress(true, null);
	}

	/**
	 * Any displayStyle other than 1 or 2 falls back to 1. editMode is then set to the same value.
	 */
	private void updateMode() {
		if (displayStyle != 1 &&
			displayStyle != 2) {
			displayStyle = 1;
		}
		changeMode(editMode = displayStyle);
	}

	/**
	 * Returns the height the list panel was sized to. Each bar and tool is enabled or shown only
	 * when its layer flag is off.
	 */
	private int layoutAndFit() {
		new ToolValues();
		ItemSet itemSet = ToolValues.buildToolItems(this, imageInfo.firstValue, effectParams,
			EffectTables.getGradientId(imageInfo.secondValue), displayTransform, blurRadius);
		int h = dialogView.bind(itemSet.count, itemSet.items, itemSet.labels, itemSet.hints);
		ViewUtils.setHeight(dialogView, h);
		bannerView.setSecondEnabled(! effectParams.isLayerVisible(imageInfo.firstValue));
		bannerView.setFirstEnabled(! effectParams.isLayerBlended(imageInfo.firstValue));
		baseView.setSecondToolShown(! effectParams.isLayerVisible(imageInfo.firstValue));
		baseView.setFirstToolShown(! effectParams.isLayerBlended(imageInfo.firstValue));
		return h;
	}

	private void startRender2() {
		setControlsEnabled(false);
		renderer.dragMode = false;
		persistState();
		try {
			bufferG = null;
			mode = 3;
			drawView.setColors(2, colorScheme.accentColor, colorScheme.accentColor);
			setOverlayView(renderer);
			gameState.copyFrom(bitmapCache);
			layers.copyFrom(effectParams);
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
		bufferG = loadImageWithRetry(EffectTables.getSaveLabel(6));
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
			(bufferA = loadImageWithRetry(EffectTables.getSaveLabel(3))).scale = settings2.scaleGrid;
			(bufferD = loadImageWithRetry(EffectTables.getSaveLabel(4))).scale = settings2.scaleSmall;
			ImageBuffer pieceImage = renderer.getPiece(1).image;
			ImageBuffer offsetImage = new ImageBuffer();
			offsetImage.copyFrom(pieceImage);
			pageEleven = settings2.toSnapshot();
			bufferB = settings2.toLargeSnapshot();
			ImageBuffer vres = settings2.toSmallSnapshot();
			baseImage = vres;
			ImageBuffer vg = pageEleven;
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
			refreshPieces(false, true);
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
		if (Transform.isDifferent(bitmapCache, gameState) ||
			bitmapCache.rotation != gameState.rotation) {
			changed = true;
		}
		if (changed) {
			showProgress(false, getString(jp.eltabex.android.bokashimaru.R.string.msg_processing));
			bitmapCache.copyFrom(gameState);
			effectParams.copyFrom(layers);
			new LoadTask(this).execute(null, null, null);
			return;
		}
		isDirty = false;
		outputBitmap = loadImageWithRetry(EffectTables.getSaveLabel(6));
		// A positive rotation puts piece 0 in layer mode 2 with the rotation as its value. Zero or
		// a negative rotation resets it to mode 0 at 1.
		if (bitmapCache.rotation > 0f) {
			renderer.setPieceLayer(0, 2, bitmapCache.rotation);
		} else {
			renderer.setPieceLayer(0, 0, 1f);
		}
		redrawCanvas(false);
	}

	private Integer runCrop() {
		try {
			Context context = getApplicationContext();
			ImageBuffer input = loadImageWithRetry(EffectTables.getSaveLabel(1));
			int ex = bitmapCache.getFlags();
			// Always set, so a follow-up pass runs after every crop.
			isDirty = true;
			EffectRenderer.applyEffectWithBlur(context,
				input, null, ex, bitmapCache,
				currentParams.firstValue, layers,
				resolveSlot(currentParams.firstValue, mode),
				null, pageEleven, 1f,
				settings2.scaleMin, effectStrength,
				getScaleFactor(activeMode),
				settings2.fitSizeSmall.x, settings2.fitSizeSmall.y,
				activeMode);
			pageTwo = input;
			outputBitmap = new ImageBuffer();
			outputBitmap.allocate(pageTwelve.width, pageTwelve.height, 4);
			ImageBuffer texC = getPageBuffer();
			RenderScriptBlur.resizeBuffer(context, outputBitmap, texC);
			ImageOps.applyMask(outputBitmap.pixels, pageEleven.pixels, pageEleven.width, outputBitmap.height);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}

	private void finishLoad() {
		ViewUtils.removeFromParent(dialogView);
		mode = 0;
		drawView.setColors(2, colorScheme.baseColor, colorScheme.baseColor);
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
			refreshPieces(dirty, false);
		} catch (Exception e) {
			return -1;
		} finally {
			releaseReadPermit();
			pendingFlags2 &= ~2;
		}
		return 0;
	}

	/**
	 * editMode 1 loads layer values into settingsC. Any other value loads effect values into
	 * effectSettings and clears the tool selection.
	 */
	private void updateDisplayMode() {
		if (editMode != 1) {
			new ToolValues();
			ToolValues.applyEffectValues(EffectTables.getGradientId(imageInfo.secondValue), displayTransform, effectSettings);
			applyPreview();
			selectTool(-1, false);
			return;
		}
		new ToolValues();
		ToolValues.applyLayerValues(imageInfo.firstValue, effectParams, settingsC);
		refreshLayerTools(true);
		switchMode(false);
	}

	private void prepareLayout() {
		new ToolValues();
		ItemSet itemSet = ToolValues.buildTransformItems(this, gameState);
		// The transform list always binds six rows, whatever the item set holds.
		int h = this.dialogView.bind(6, itemSet.items, itemSet.labels, itemSet.hints);
		ViewUtils.setHeight(this.dialogView, h);
		ListPanel dialogView = this.dialogView;
		ViewUtils.setTopMargin(dialogView, getBottomOffset(dialogView));
	}

}
