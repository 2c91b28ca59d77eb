package jp.eltabex.android.bokashimaru;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.google.ads.consent.ConsentStatus;
import java.lang.ref.WeakReference;

import jp.eltabex.android.AppConfig;
import jp.eltabex.android.board2.ConcentrationView;
import jp.eltabex.android.board2.FrameView;
import jp.eltabex.android.board2.PieceBoard;
import jp.eltabex.android.board2.PuzzleSlideView;
import jp.eltabex.android.board2.StepBar;
import jp.eltabex.android.board2.ToggleBar;
import jp.eltabex.android.board2.TransformView;
import jp.eltabex.android.board2.ViewUtils;
import jp.eltabex.android.cache.ImageCache;
import jp.eltabex.android.view.PuzzleSurfaceView;
import jp.eltabex.android.drawing.ImageBuffer;
import jp.eltabex.android.drawing.ShapeStyle;
import jp.eltabex.android.d.geometry.CircleEffect;
import jp.eltabex.android.d.geometry.EffectSet;
import jp.eltabex.android.d.geometry.GlowParams;
import jp.eltabex.android.d.geometry.ZoomRect;
import jp.eltabex.android.model.shape.CircleShape;
import jp.eltabex.android.model.shape.ItemState;
import jp.eltabex.android.model.shape.RectangleShape;
import jp.eltabex.android.image.shape.ShapeParams;
import jp.eltabex.android.model.shape.SpriteState;
import jp.eltabex.android.model.shape.SquareShape;
import jp.eltabex.android.crop.CropPanel;
import jp.eltabex.android.crop.EditorPanel;
import jp.eltabex.android.crop.OverlayMenu;
import jp.eltabex.android.overlay.OverlayPopup;
import jp.eltabex.android.pixel.Pixels;
import jp.eltabex.android.settings.AppSettings;
import jp.eltabex.android.settings.EffectMenu;
import jp.eltabex.android.settings.ToolTypes;
import jp.eltabex.android.settings.ImageSizer;
import jp.eltabex.android.settings.IntPair;
import jp.eltabex.android.settings.LayerStack;
import jp.eltabex.android.settings.ShapeMenu;
import jp.eltabex.android.settings.ToolMenu;
import jp.eltabex.android.settings.ToolValues;
import jp.eltabex.android.settings.ViewFactory;
import jp.eltabex.android.settings.BlurManagerView;
import jp.eltabex.android.settings.panel.ColorPanel;
import jp.eltabex.android.settings.panel.ModePanel;
import jp.eltabex.android.settings.panel.SliderPanel;

public class MainActivity extends Activity implements View.OnTouchListener,
	AppSettings.Listener, BlurManagerView.Listener, SliderPanel.Listener, ColorPanel.Listener, ModePanel.Listener,
	ShapeMenu.Listener, EffectMenu.Listener, ToolMenu.Listener, PuzzleSurfaceView.TouchListener,
	OverlayMenu.ItemListener, CropPanel.Listener, EditorPanel.PanelListener,
	ConcentrationView.Listener, FrameView.Listener, PuzzleSlideView.Listener, ToggleBar.Listener,
	StepBar.Listener, TransformView.TransformListener, PieceBoard.CellClickListener {
	PuzzleSurfaceView renderer;
	private ConsentStatus consentStatus = ConsentStatus.PERSONALIZED;
	private boolean firstRun = true;
	private boolean started = false;
	private int editMode = 2;
	private final ImageSizer settings2 = new ImageSizer();
	private OverlayPopup popupView = null;
	private boolean dirty = false;
	private int lockFlags = 0;
	private final LayerStack effectParams = new LayerStack();
	private final EffectSet displayTransform = new EffectSet();
	private final IntPair imageInfo = new IntPair();
	private int activeMode = 0;

	/**
	 * The background tasks hold the activity only weakly so a running task does not keep a
	 * destroyed activity alive; if it has been collected, the work is skipped and the completion
	 * callback is not called.
	 */
	static final class PrepareTask extends AsyncTask {
		private WeakReference<MainActivity> activityRef = null;

		PrepareTask(MainActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			WeakReference<MainActivity> ref = activityRef;
			if (ref != null) {
				MainActivity activity = ref.get();
				if (activity != null) {
					return activity.prepareInBackground();
				}
			}
			return -1;
		}

		@Override
		protected final void onPostExecute(Object result) {
			WeakReference<MainActivity> ref = activityRef;
			if (ref != null) {
				MainActivity activity = ref.get();
				if (activity != null) {
					activity.onPrepared();
				}
			}
		}
	}

	static final class RestoreTask extends AsyncTask {
		private WeakReference<MainActivity> activityRef = null;

		RestoreTask(MainActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			WeakReference<MainActivity> ref = activityRef;
			if (ref != null) {
				MainActivity activity = ref.get();
				if (activity != null) {
					return activity.restoreInBackground();
				}
			}
			return -1;
		}

		@Override
		protected final void onPostExecute(Object result) {
			WeakReference<MainActivity> ref = activityRef;
			if (ref != null) {
				MainActivity activity = ref.get();
				if (activity != null) {
					activity.onRestored();
				}
			}
		}
	}

	static final class SaveTask extends AsyncTask {
		private WeakReference<MainActivity> activityRef = null;

		SaveTask(MainActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			WeakReference<MainActivity> ref = activityRef;
			if (ref != null) {
				MainActivity activity = ref.get();
				if (activity != null) {
					return activity.saveInBackground();
				}
			}
			return -1;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The result must be an Integer; the -1 fallback returned when the activity is gone is
			// autoboxed to one.
			Integer code = (Integer) result;
			WeakReference<MainActivity> ref = activityRef;
			if (ref != null) {
				MainActivity activity = ref.get();
				if (activity != null) {
					activity.onSaved(code);
				}
			}
		}
	}

	static final class BlurTask extends AsyncTask {
		private WeakReference<MainActivity> activityRef = null;

		BlurTask(MainActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			WeakReference<MainActivity> ref = activityRef;
			if (ref != null) {
				MainActivity activity = ref.get();
				if (activity != null) {
					return activity.blurInBackground();
				}
			}
			return -1;
		}

		@Override
		protected final void onPostExecute(Object result) {
			WeakReference<MainActivity> ref = activityRef;
			if (ref != null) {
				MainActivity activity = ref.get();
				if (activity != null) {
					activity.onBlurFinished();
				}
			}
		}
	}

	static final class ApplyTask extends AsyncTask {
		private WeakReference<MainActivity> activityRef = null;

		ApplyTask(MainActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			WeakReference<MainActivity> ref = activityRef;
			if (ref != null) {
				MainActivity activity = ref.get();
				if (activity != null) {
					return activity.applyInBackground();
				}
			}
			return -1;
		}

		@Override
		protected final void onPostExecute(Object result) {
			WeakReference<MainActivity> ref = activityRef;
			if (ref != null) {
				MainActivity activity = ref.get();
				if (activity != null) {
					activity.onApplied();
				}
			}
		}
	}

	static final class ExportTask extends AsyncTask {
		private WeakReference<MainActivity> activityRef = null;

		ExportTask(MainActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			WeakReference<MainActivity> ref = activityRef;
			if (ref != null) {
				MainActivity activity = ref.get();
				if (activity != null) {
					return activity.exportInBackground();
				}
			}
			return -1;
		}

		@Override
		protected final void onPostExecute(Object result) {
			Integer code = (Integer) result;
			WeakReference<MainActivity> ref = activityRef;
			if (ref != null) {
				MainActivity activity = ref.get();
				if (activity != null) {
					activity.onExported(code);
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
			float angle = transform.angle;
			EffectSet effectSet = displayTransform;
			int gradientId = ToolTypes.effectType(imageInfo.second);
			// Maps the frame from screen coordinates into image coordinates
			float scale = 1f / renderer.getScale(0) / settings2.scale;
			PointF origin = renderer.getOffset();
			ZoomRect zoomRect;
			switch (gradientId) {
				case 3: {
					GlowParams glow = effectSet.glow;
					float left = (bounds.left - origin.x) * scale;
					float top = (bounds.top - origin.y) * scale;
					float right = (bounds.right - origin.x) * scale;
					float bottom = (bounds.bottom - origin.y) * scale;
					// The absolute value keeps both radii non-negative; the centre is then the
					// left/top edge plus half the extent.
					glow.radiusX = Math.abs(right - left) * 0.5f;
					glow.radiusY = Math.abs(bottom - top) * 0.5f;
					glow.centerX = left + glow.radiusX;
					glow.centerY = top + glow.radiusY;
					effectSet.glow.angle = angle;
					break;
				}
				case 4: {
					CircleEffect circle = effectSet.circle;
					float left = (bounds.left - origin.x) * scale;
					float top = (bounds.top - origin.y) * scale;
					// Only the horizontal extent sets the radius, and the centre Y is also derived
					// from it, so the frame's height has no effect on the circle.
					circle.radius = Math.abs(((bounds.right - origin.x) * scale) - left) * 0.5f;
					circle.centerX = left + circle.radius;
					circle.centerY = top + circle.radius;
					effectSet.circle.angle = angle;
					break;
				}
				case 5:
					effectSet.linearZoom.setBounds(bounds, scale, origin);
					zoomRect = effectSet.linearZoom;
					zoomRect.angle = angle;
					break;
				case 6:
					effectSet.mirrorZoom.setBounds(bounds, scale, origin);
					zoomRect = effectSet.mirrorZoom;
					zoomRect.angle = angle;
					break;
				case 7:
					effectSet.radialZoom.setBounds(bounds, scale, origin);
					zoomRect = effectSet.radialZoom;
					zoomRect.angle = angle;
					break;
				case 8:
					effectSet.tiltZoom.setBounds(bounds, scale, origin);
					zoomRect = effectSet.tiltZoom;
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
			int slot = imageInfo.first;
			float scale = 1f / renderer.getScale(0) / settings2.scale;
			PointF origin = renderer.getOffset();

			switch (ToolTypes.shapeType(slot)) {
			case 1: {
				RectangleShape rect = effects.rectShape;
				rect.setBounds(bounds, scale, origin);
				break;
			}
			case 3: {
				SquareShape square = effects.squareShape;
				square.setBounds(bounds, scale, origin);
				break;
			}
			case 2: {
				RectangleShape rect = effects.strokeRect;
				rect.setBounds(bounds, scale, origin);
				break;
			}
			case 4: {
				SquareShape square = effects.polygonShape;
				square.setBounds(bounds, scale, origin);
				break;
			}
			case 14:
			case 15:
			case 16: {
				CircleShape circle = (CircleShape) effects.get(slot);
				float left = (bounds.left - origin.x) * scale;
				float top = (bounds.top - origin.y) * scale;
				float right = (bounds.right - origin.x) * scale;
				float bottom = (bounds.bottom - origin.y) * scale;
				circle.radiusX = Math.abs(right - left) * 0.5f;
				circle.radiusY = Math.abs(bottom - top) * 0.5f;
				circle.centerX = left + circle.radiusX;
				circle.centerY = top + circle.radiusY;
				break;
			}
			case 17: {
				SpriteState sprite = (SpriteState) effects.get(slot);
				float left = (bounds.left - origin.x) * scale;
				float top = (bounds.top - origin.y) * scale;
				float right = (bounds.right - origin.x) * scale;
				float bottom = (bounds.bottom - origin.y) * scale;
				sprite.radiusX = Math.abs(right - left) * 0.5f;
				sprite.radiusY = Math.abs(bottom - top) * 0.5f;
				sprite.centerX = left + sprite.radiusX;
				sprite.centerY = top + sprite.radiusY;
				break;
			}
			case 18: {
				ItemState item = (ItemState) effects.get(slot);
				float left = (bounds.left - origin.x) * scale;
				float top = (bounds.top - origin.y) * scale;
				float right = (bounds.right - origin.x) * scale;
				float bottom = (bounds.bottom - origin.y) * scale;
				item.radiusX = Math.abs(right - left) * 0.5f;
				item.radiusY = Math.abs(bottom - top) * 0.5f;
				item.centerX = left + item.radiusX;
				item.centerY = top + item.radiusY;
				break;
			}
			default:
				break;
			}

			// Stroked rectangles are offset by half the stroke width
			if (ToolTypes.shapeType(imageInfo.first) == 2) {
				effectParams.strokeRect.left -=  ToolValues.strokeWidth() * 0.5f;
				effectParams.strokeRect.top -=  ToolValues.strokeWidth() * 0.5f;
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
					ToolTypes.effectType(imageInfo.second);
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
			cropMatrix = ol;

			// First page of the usage hints
			TextView titleLabel = ol.button1;
			TextView pageLabel = ol.button3;
			TextView skipButton = ol.button2;
			ViewUtils.setHighlighted(pageLabel, true);
			FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams)ol.titleView.getLayoutParams();
			// The highlight frame and mask both take the panel's own rectangle.
			ViewUtils.setFrame(ol.highlightFrame, frameParams.leftMargin, frameParams.topMargin, frameParams.width, frameParams.height);
			FrameLayout.LayoutParams maskParams = (FrameLayout.LayoutParams)ol.titleView.getLayoutParams();
			ViewUtils.setFrame(ol.highlightMask, maskParams.leftMargin, maskParams.topMargin, maskParams.width, maskParams.height);
			hintPage = 0;
			titleLabel.setText(getResources().getString(R.string.HintBokashiMaruPage));
			pageLabel.setText(getResources().getString(R.string.HintPage));
			ViewUtils.setHighlighted(pageLabel, false);
			skipButton.setText(getResources().getString(R.string.skip));
			ol.setMessage(getResources().getString(R.string.MainViewHintMainUsage00));
			// The page counter now points past the page just shown, so the next step shows page 1.
			hintPage++;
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
			new ViewFactory();
			ProgressDialog pd;
			// The dialog style follows the current theme background.
			if (themeColors.backgroundColor == Color.BLACK) {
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
			// zoomScale is refreshed from the palette only for buffer offsets 0 and 1; other
			// offsets keep the previous value.
			if (bufferOffset == 0 || bufferOffset == 1)zoomScale = paletteModel.current;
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
					ps = dragOverlay.getStyle();
					// Returning here leaves the overlay style untouched when its colour is already
					// in the wanted state.
					if (ps.strokeColor != Color.RED)return true;
					color = currentColor();
				} else {
					ps = dragOverlay.getStyle();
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

	protected final Integer renderPreview() {
		Integer result = 0;
		try {
			int tool = this.activeMode;
			if (tool != 0) {
				if (tool == 1){
					renderEffect(currentParams.index, getCurrentBuffer(), cachedBitmap, layers, resolveSlot(currentParams.index, this.mode), settings2.ratio, this.DEFAULT_SCALE, this.getScaleFactor(this.activeMode));
				}
			} else {
				int index = currentParams.index;

				ImageBuffer buffer4 = this.pageTwelve;
				LayerStack stack = this.layers;
				ShapeParams params = resolveSlot(currentParams.index, this.mode);
				float ratio = settings2.ratio;
				float baseScale = this.DEFAULT_SCALE;
				float factor = this.getScaleFactor(this.activeMode);
				if (!busy) {
					ImageBuffer buffer = applyEffectToBuffer(index, buffer4, null, stack, params, 1.0f, ratio, baseScale, factor);
					buffer.tag = buffer4.tag;
					// The effect may take a while, so busy state and the selected index are
					// checked again here; if the selection changed meanwhile, the result is
					// neither shown nor cached.
					if (!busy && (busyCount&1) == 0 && index == currentParams.index) {
						boolean update12;
						boolean update2;
						// In modes 3 and 7 the result goes into the cached entry under key 6 when
						// it already holds pixels, and the visible layers are left alone.
						if (this.mode != 3 && this.mode != 7) {
							update12 = true;
							update2 = true;
						} else {
							ImageBuffer previewBuffer = loadEntry(ToolTypes.key(6));
							if (previewBuffer.pixels == null) {
								update12 = true;
							} else {
								Pixels.copyPixels(buffer.pixels, previewBuffer.pixels, buffer.width, buffer.height);
								update12 = false;
							}
							update2 = false;
						}

						if (update12) {
							updateLayers(false, index, stack);
							ImageBuffer mainBf = renderer.getLayer(1).buffer;
							// A buffer of a different size is not copied here; when update2 is set
							// it is installed as a new layer buffer instead.
							if (mainBf.size() == buffer.size()) {
								Pixels.copyPixels(buffer.pixels, mainBf.pixels, buffer.width, buffer.height);
							}

							if (update2) {
								if (mainBf.size() != buffer.size()) {
									renderer.setLayerBuffer(1, buffer, buffer.tag);
									renderer.setLayerState(1, 1);
								} else {
									mainBf.copyFrom(buffer);
									renderer.setLayerState(1, 2);
								}
							}
						}
						ImageCache.put(this, ToolTypes.key(6), buffer);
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
	public final void onSliderReset(int itemId) {
		// Reset is handled only in mode 4.
		if (this.mode != 4)return;
		new ToolValues();
		float displayValue = ToolValues.computeDisplayValue(this.layers, this.currentParams.index, -1, itemId);
		SliderPanel panel = this.baseView;
		// Both indexes are range-checked because itemId comes from the panel callback and may fall
		// outside either list.
		if (itemId >= 0 && itemId < panel.sliders.size()) {
			panel.sliders.get(itemId).setValue(displayValue, true);
		}
		if (itemId >= 0 && itemId < panel.labels.size()) {
			panel.labels.get(itemId);
		}
		showTooltip(itemId, displayValue);
		setOverlayVisible(false);
		this.startBackgroundWork();

		// Bit 1 of changeFlags records that a slider value was reset.
		this.changeFlags |= 2;
	}

	@Override
	public final void onItemReleased(int itemId, float value) {
		// This reverses onCollapsed for mode 3: the panels it removed are re-inserted after the
		// overlay view and touch is re-enabled.
		if (mode == 3){
			showMessage(itemId, value);
			dirty = false;
			scheduleRefresh(itemId);
			setOverlayView(overlayView);
			ViewUtils.insertViewAfter(container, bottomPanel, overlayView);
			ViewUtils.insertViewAfter(container, drawView, overlayView);
			renderer.setTouchEnabled(true);
		} else if (mode == 7){
			notifyProgress(itemId, value);
			new ToolValues();
			// Settings that take effect immediately switch mode directly; the rest go through
			// handleDialogResult.
			if (ToolValues.isImmediate(ToolTypes.effectType(imageInfo.second), itemId)){
				switchMode(false);
			} else {
				handleDialogResult(itemId, false);
			}
			ViewUtils.insertViewAfter(container, menuPanel, editFrame);
			setOverlayView(editFrame);
			ViewUtils.insertViewAfter(container, bottomBar2, editFrame);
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
				dismissBackPanel(true);
			return;
		}
		switch (action) {
		case 0:
			if (mode == 0) {
				showBackToTopDialog();
			} else {
				pendingAction = 2;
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
				openExportMode();
			} else if (mode == 6){
				closeExportMode();
			} else {
				pendingAction = 6;
				dispatchState();
			}
			break;
		case 4:
			if (param1 != 0){
				setBackgroundVisible(false);
			} else {
				setBackgroundVisible(true);
			}
			break;
		case 5:
			// Bit 1 of lockFlags additionally blocks action 5.
			if ((lockFlags&2) != 0)return;
			if (mode == 0){
				openFileBrowser();
			} else {
				pendingAction = 5;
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
			ViewUtils.removeFromParent(drawView);
			renderer.setTouchEnabled(false);
		}
	}
}
