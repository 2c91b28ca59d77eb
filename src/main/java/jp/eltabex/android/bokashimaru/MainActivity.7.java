package jp.eltabex.android.bokashimaru;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import jp.eltabex.android.AppConfig;
import jp.eltabex.android.AppUtils;
import jp.eltabex.android.board2.ActionPanel;
import jp.eltabex.android.board2.ButtonPanel;
import jp.eltabex.android.board2.ChoicePair;
import jp.eltabex.android.board2.ColorSwatchBar;
import jp.eltabex.android.board2.ListPanel;
import jp.eltabex.android.board2.PieceBoard;
import jp.eltabex.android.board2.ShapeView;
import jp.eltabex.android.board2.TransformView;
import jp.eltabex.android.board2.ViewUtils;
import jp.eltabex.android.crop.CropPanel;
import jp.eltabex.android.crop.EditorPanel;
import jp.eltabex.android.crop.ImageInfo;
import jp.eltabex.android.crop.OverlayMenu;
import jp.eltabex.android.drawing.ImageBuffer;
import jp.eltabex.android.drawing.RenderScriptBlur;
import jp.eltabex.android.model.shape.PieceResult;
import jp.eltabex.android.imaging.ImageOps;
import jp.eltabex.android.settings.AppSettingView;
import jp.eltabex.android.settings.AppSettings;
import jp.eltabex.android.settings.BlurManagerView;
import jp.eltabex.android.settings.BlurSettings;
import jp.eltabex.android.settings.ButtonToolBar;
import jp.eltabex.android.settings.EditToolBar;
import jp.eltabex.android.settings.ToolTypes;
import jp.eltabex.android.settings.ImageSizer;
import jp.eltabex.android.settings.LayerStack;
import jp.eltabex.android.board.BlurEditorPanel;
import jp.eltabex.android.board.PagerPanel;
import jp.eltabex.android.board.PieceTrayView;
import jp.eltabex.android.board.ThumbnailPanel;
import jp.eltabex.android.util.BitmapUtils;
import jp.eltabex.android.util.MathUtils;
import jp.eltabex.android.util.ThreadUtils;
import jp.eltabex.android.util.UriResolver;
import jp.eltabex.android.view.PuzzleSurfaceView;
import jp.eltabex.android.view.SceneRenderer;

public class MainActivity extends Activity implements View.OnTouchListener, AppSettingView.OnSettingChangeListener, PagerPanel.PagerListener, PieceTrayView.Listener, BlurEditorPanel.OnTabSelectedListener, ThumbnailPanel.OnThumbnailClickListener, BlurManagerView.Listener, EditToolBar.ToolListener, ButtonToolBar.ButtonListener, PuzzleSurfaceView.TouchListener, OverlayMenu.ItemListener, CropPanel.Listener, EditorPanel.PanelListener, ButtonPanel.ButtonListener, ColorSwatchBar.SelectListener, ActionPanel.ActionListener, ListPanel.Listener, ChoicePair.Listener, TransformView.TransformListener, PieceBoard.CellClickListener {
	/**
	 * Holds the activity only through a WeakReference, so a running task does not keep a finished
	 * activity in memory. All six task classes follow this pattern: with no activity, the
	 * background step returns -1 and the post step does nothing.
	 */
	static final class ProcessTask extends AsyncTask<Void, Integer, Integer>
	{
		private WeakReference<MainActivity> mainRef = null;
		ProcessTask(MainActivity ma1)
		{
			this.mainRef = new WeakReference<MainActivity>(ma1);
		}
		@Override
		protected final Integer doInBackground(Void... params)
		{
			MainActivity ma1 = null;
			if (this.mainRef != null)
			{
				ma1 = this.mainRef.get();
				if (ma1 != null)
				{
					return ma1.runFinalize();
				}
			}
			return new Integer(-1);
		}
		@Override
		protected final void onPostExecute(Integer result)
		{
			MainActivity ma1 = null;
			if (this.mainRef != null)
			{
				ma1 = this.mainRef.get();
				if (ma1 != null)
				{
					MainActivity.onFinalizeDone(ma1);
				}
			}
		}
	}
	static final class LoadTask extends AsyncTask<Void, Integer, Integer>
	{
		private WeakReference<MainActivity> mainRef = null;
		LoadTask(MainActivity ma1)
		{
			this.mainRef = new WeakReference<MainActivity>(ma1);
		}
		@Override
		protected final Integer doInBackground(Void... params)
		{
			MainActivity ma1 = null;
			if (this.mainRef != null)
			{
				ma1 = this.mainRef.get();
				if (ma1 != null)
				{
					return ma1.runCrop();
				}
			}
			return new Integer(-1);
		}
		@Override
		protected final void onPostExecute(Integer result)
		{
			MainActivity ma1 = null;
			if (this.mainRef != null)
			{
				ma1 = this.mainRef.get();
				if (ma1 != null)
				{
					MainActivity.onCropDone(ma1);
				}
			}
		}
	}
	static final class ApplyTask2 extends AsyncTask<Void, Integer, Integer>
	{
		private WeakReference<MainActivity> mainRef = null;
		ApplyTask2(MainActivity ma1)
		{
			this.mainRef = new WeakReference<MainActivity>(ma1);
		}
		@Override
		protected final Integer doInBackground(Void... params)
		{
			MainActivity ma1 = null;
			if (this.mainRef != null)
			{
				ma1 = this.mainRef.get();
				if (ma1 != null)
				{
					return ma1.resizeInBackground();
				}
			}
			return new Integer(-1);
		}
		@Override
		protected final void onPostExecute(Integer result)
		{
			Integer i1 = null;
			MainActivity ma1 = null;
			i1 = result;
			if (this.mainRef != null)
			{
				ma1 = this.mainRef.get();
				if (ma1 != null)
				{
					MainActivity.onResizeDone(ma1, i1);
				}
			}
		}
	}
	static final class ApplyTask extends AsyncTask<Void, Integer, Integer>
	{
		private WeakReference<MainActivity> mainRef = null;
		ApplyTask(MainActivity ma1)
		{
			this.mainRef = new WeakReference<MainActivity>(ma1);
		}
		@Override
		protected final Integer doInBackground(Void... params)
		{
			MainActivity ma1 = null;
			if (this.mainRef != null)
			{
				ma1 = this.mainRef.get();
				if (ma1 != null)
				{
					return ma1.runApply();
				}
			}
			return new Integer(-1);
		}
		@Override
		protected final void onPostExecute(Integer result)
		{
			MainActivity ma1 = null;
			if (this.mainRef != null)
			{
				ma1 = this.mainRef.get();
				if (ma1 != null)
				{
					ma1.onApplyDone();
				}
			}
		}
	}
	static final class PrepareTask extends AsyncTask<Void, Integer, Integer>
	{
		private WeakReference<MainActivity> mainRef = null;
		PrepareTask(MainActivity ma1)
		{
			this.mainRef = new WeakReference<MainActivity>(ma1);
		}
		@Override
		protected final Integer doInBackground(Void... params)
		{
			MainActivity ma1 = null;
			if (this.mainRef != null)
			{
				ma1 = this.mainRef.get();
				if (ma1 != null)
				{
					return ma1.runBlur();
				}
			}
			return new Integer(-1);
		}
		@Override
		protected final void onPostExecute(Integer result)
		{
			MainActivity ma1 = null;
			if (this.mainRef != null)
			{
				ma1 = this.mainRef.get();
				if (ma1 != null)
				{
					ma1.onBlurDone();
				}
			}
		}
	}
	static final class QueryTask extends AsyncTask<Void, Integer, Integer>
	{
		private WeakReference<MainActivity> mainRef = null;
		QueryTask(MainActivity ma1)
		{
			this.mainRef = new WeakReference<MainActivity>(ma1);
		}
		@Override
		protected final Integer doInBackground(Void... params)
		{
			MainActivity ma1 = null;
			if (this.mainRef != null)
			{
				ma1 = this.mainRef.get();
				if (ma1 != null)
				{
					return ma1.checkReady();
				}
			}
			return new Integer(-1);
		}
		@Override
		protected final void onPostExecute(Integer result)
		{
			Integer i1 = null;
			MainActivity ma1 = null;
			i1 = result;
			if (this.mainRef != null)
			{
				ma1 = this.mainRef.get();
				if (ma1 != null)
				{
					MainActivity.onCheckReadyDone(ma1, i1);
				}
			}
		}
	}
	PuzzleSurfaceView renderer;
	private boolean firstRun = true;
	private boolean busy2 = false;
	private final Point screenSize = new Point(0, 0);
	private final AppSettings settings = new AppSettings();
	private ImageInfo popupView = null;
	private int pendingFlags2 = 0;
	private boolean dirty = false;
	int mode = 0;
	private int pendingMode = 0;
	FrameLayout container = null;
	ButtonToolBar bottomPanel = null;
	EditToolBar drawView = null;
	private PieceTrayView baseView = null;
	private PagerPanel bannerView = null;
	BlurEditorPanel backView = null;
	private ShapeView dragOverlay = null;
	private View anchorView = null;
	private int activeMode = 0;
	/**
	 * With backView open, the panel's selected tab is applied with force, the panel is removed,
	 * and the tray, pager and toolbars are laid out again. drawView and bottomPanel are added back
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
			ViewUtils.setTopMargin(this.drawView, getBottomOffset(this.drawView));
			ViewUtils.addViewSafely(container, this.drawView);
			ViewUtils.addViewSafely((ViewGroup) container, (View) this.bottomPanel);
			return;
		}
		setActiveMode(this.pendingMode, false);
	}
	private void restoreState()
	{
		this.currentParams.reset();
		this.bitmapCache.reset();
		resetAll();
		initGameView();
		if (this.backView != null)
		{
			((BlurEditorPanel) this.backView).resetItem(this.activeMode);
			((BlurEditorPanel) this.backView).layoutChildren(ViewUtils.getEffectiveWidth(container), ViewUtils.getEffectiveHeight(container));
		}
		this.renderer.forceRedraw();
	}
	private void restoreStateWithError()
	{
		this.currentParams.reset();
		this.bitmapCache.reset();
		resetAll();
		initGameView();
		if (this.backView != null)
		{
			((BlurEditorPanel) this.backView).resetItem(this.activeMode);
			((BlurEditorPanel) this.backView).layoutChildren(ViewUtils.getEffectiveWidth(container), ViewUtils.getEffectiveHeight(container));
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
	 * Returns 0 when popupView.bitmap was set. Returns -4 when no readable file path could be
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
				new UriResolver();
				new BitmapUtils();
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
					popupView.sampleSize = BitmapUtils.readExifOrientation(filePath);
					popupView.cropY = popupView.sampleSize;
					sizer.fitToSize(AppUtils.getTotalMemory(), SceneRenderer.getMaxTextureSize(), settings.imageResolution);
					BitmapFactory.Options opts = new BitmapFactory.Options();
					// Bounds-only decode: fills outWidth/outHeight without allocating pixels, so
					// the sample size can be chosen before the real decode.
					opts.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(filePath, opts);
					popupView.rotation = opts.outWidth;
					popupView.cropX = opts.outHeight;
					float maxDim = popupView.maxSize;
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
						if (scale != 1.0F || popupView.sampleSize != 1)
						{
							Bitmap rotated = BitmapUtils.rotateBitmap(bitmap, popupView.sampleSize, scale);
							if (rotated != bitmap)
							{
								BitmapUtils.recycleBitmap(bitmap);
							}
							bitmap = rotated;
						}
						sizer.fitToSize(bitmap.getWidth(), bitmap.getHeight(), SceneRenderer.getMaxTextureSize());
						canvasView.maxSize.x = sizer.fitSizeLarge.x;
						canvasView.maxSize.y = sizer.fitSizeLarge.y;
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
					popupView.bitmap = bitmap;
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
		ImageBuffer pieceBuf = this.renderer.getPiece(1).buffer;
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
			BlurSettings blurPrefs = new BlurSettings();
			blurPrefs.loadSettings(this, ToolTypes.getSettingLabel(8));
			if (this.activeMode == 0)
			{
				brushStyle = blurPrefs.blurAdjustmentTool;
				int i5 = AppConfig.getBarHeight();
				int i4 = AppConfig.getButtonSize();
				this.drawView.layoutMode = 0;
				// layoutMode is rebuilt from zero each time. Tab 0 may add bit 4 (customize bit
				// 131072). Both tabs may add bit 2 (customize bit 65536). Both always set bits 1,
				// 8 and 16.
				if ((settings.customize & 131072) != 0)
				{
					drawView.layoutMode |= 4;
				}
				if ((settings.customize & 65536) != 0)
				{
					drawView.layoutMode |= 2;
				}
				drawView.layoutMode |= 1;
				drawView.layoutMode |= 8;
				drawView.layoutMode |= 16;
				drawView.layoutTools(screenSize.x, i4, i4, i5);
				baseView.enterToolMode();
				// The chosen tool setting from the stored blur preferences ends up in errorCode.
				errorCode = brushStyle;
				return;
			}
			if (this.activeMode == 1)
			{
				brushStyle = blurPrefs.blurOverpaintAdjustmentTool;
				int i5 = AppConfig.getBarHeight();
				int i4 = AppConfig.getButtonSize();
				this.drawView.layoutMode = 0;
				if ((settings.customize & 65536) != 0)
				{
					drawView.layoutMode |= 2;
				}
				drawView.layoutMode |= 1;
				drawView.layoutMode |= 8;
				drawView.layoutMode |= 16;
				drawView.layoutTools(screenSize.x, i4, i4, i5);
				baseView.enterToolMode();
				errorCode = brushStyle;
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
			activity.baseView.setSourceBitmap(bitmap, activity.layers, activity.shapeData, ToolTypes.getDisplayOption(activity));
			return;
		}
		activity.showProgress(true, null);
		activity.setPanelState(4);
		activity.showAlertDialog(activity.getString(R.string.error), activity.getString(R.string.msg_load_bitmap_unknown_error));
		activity.restoreState();
	}
	static void onRenderTaskDone(MainActivity activity, Integer result)
	{
		// Textures are reloaded only on result 0. The progress call runs in every case.
		if (result.intValue() == 0)
		{
			activity.renderer.reloadTextures();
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
		if (source.width != this.settings2.fitSizeSmall.x || source.height != this.settings2.fitSizeSmall.y)
		{
			ImageBuffer resized = new ImageBuffer();
			resized.allocate(this.settings2.fitSizeSmall.x, this.settings2.fitSizeSmall.y, 4);
			RenderScriptBlur.resizeBuffer(this, resized, source);
			source = resized;
		}
		this.matrixTwo.copyFrom(source);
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
				this.pageOne = previewBuf;
				this.pageOne.scale = 1.0F;
				this.renderer.setPieceTextureScaled(2, this.pageOne, this.pageOne.scale);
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
		else if (this.pageOne != null)
		{
			this.pageOne = null;
			// Mode 3 needs the full piece refresh and a forced redraw. Other modes restore the
			// default layer and only request a redraw.
			if (this.mode != 3)
			{
				this.renderer.setPieceSelected(0, false);
				this.updateAutoBlur(false, this.currentParams.firstValue, this.layers);
				this.renderer.setPieceSelected(2, true);
				this.applyDefaultLayer();
				this.renderer.setPieceLayer(2, 0, 1.0F);
				this.renderer.requestRedraw();
			}
			else
			{
				this.renderer.setPieceSelected(0, true);
				this.updateAutoBlur(false, this.currentParams.firstValue, this.layers);
				this.renderer.setPieceSelected(2, false);
				this.refreshPieces(false, true);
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
			Timer timer = this.progressTimer;
			if (timer != null)
			{
				timer.cancel();
				this.progressTimer = null;
			}
			this.finishProgress();
			return;
		}
		if (start)
		{
			// Refresh the progress every 100ms on the UI thread while the timer runs
			(this.progressTimer = new Timer()).schedule(new TimerTask()
			{
				@Override
				public final void run()
				{
					MainActivity.this.uiHandler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							if (MainActivity.this.progressTimer != null)
							{
								MainActivity.this.refreshProgress();
							}
						}
					});
				}
			}, 0L, 100L);
			return;
		}
		// A normal stop does one last refresh, then finishes only if something was counted.
		this.refreshProgress();
		Timer timer = this.progressTimer;
		if (timer != null)
		{
			timer.cancel();
			this.progressTimer = null;
		}
		if (this.progressState.count > 0)
		{
			this.finishProgress();
		}
	}
}
