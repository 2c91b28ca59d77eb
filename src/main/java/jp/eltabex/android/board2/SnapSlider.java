/*
 * A horizontally scrolling colour picker. The inner Track draws a row of swatches inside a
 * TouchScrollView, and a ShapeView indicator is laid over it so that whichever swatch scrolls
 * under it becomes the selection. Scroll callbacks turn the scroll position into a swatch index
 * and pass it to the OnSelectListener. When scrolling settles, or the track is tapped, the view
 * snaps so the chosen swatch is centred, and a 100 ms delayed task clears the scrolling state.
 * Track.offset, itemSize and the item count are shared by layout, hit-testing and drawing. Until
 * setColors supplies colours the count is zero, so every index is rejected.
 */
package jp.eltabex.android.board2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import jp.eltabex.android.AppConfig;
import jp.eltabex.android.drawing.ColorAlpha;
import jp.eltabex.android.drawing.IconDrawer;
import jp.eltabex.android.drawing.RectUtil;
import jp.eltabex.android.drawing.ShapeStyle;
import jp.eltabex.android.d.geometry.PatternRenderer;
import jp.eltabex.android.d.geometry.ShaderParams;
import jp.eltabex.android.util.MathUtils;

public final class SnapSlider extends FrameLayout
implements View.OnTouchListener, TouchScrollView.ScrollListener {

	public OnSelectListener listener = null;
	private TouchScrollView scrollView = null;
	private FrameLayout content = null;
	private Track track = null;
	private ShapeView indicator = null;
	private ColorScheme config = new ColorScheme();

	/**
	 * Set to true only by user-driven scroll callbacks and cleared by the delayed task from
	 * schedulePending.
	 */
	private boolean scrolling = false;
	private boolean ready = true;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * At most one task is posted from the shown callers, because each schedulePending call is
	 * preceded by cancelPending.
	 */
	private Runnable pendingTask = null;
	/**
	 * Stays -1 until an index is stored by notifySelected or setSelectedIndex.
	 */
	private int selectedIndex = -1;
	private boolean fixed = true;

public SnapSlider (final Context context) {
	super(context);
	// One cell size sets the height of the scroll view, content and indicator, and also the width
	// of each swatch.
	final int cellSize = AppConfig.getCellSize();
	scrollView = new TouchScrollView(context);
	scrollView.setHorizontalScrollBarEnabled(false);
	scrollView.listener = this;
	content = new FrameLayout(context);
	track = new Track(context);
	track.setOnTouchListener(this);
	track.itemSize = cellSize;
	ViewUtils.addViewSafely(content, track);
	scrollView.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, cellSize));
	addView(scrollView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, cellSize));
	// The indicator starts with the same shape values that the default branch of the switch below
	// reassigns.
	final ShapeStyle thumb = new ShapeStyle(0, 26000, 0.9f, config.accentColor,
			config.accentColor, AppConfig.getPrimaryColor(), 0f, 0f, 0f, 2);
	indicator = new ShapeView(context);
	indicator.setShape(thumb);
	indicator.setBackgroundColor(Color.TRANSPARENT);
	indicator.setLayoutParams(new FrameLayout.LayoutParams(cellSize, cellSize));
	ViewUtils.setEnabledState(indicator, false);
	ViewUtils.addViewSafely(this, indicator);
	// Track.shape is forced to 0 here, so the switch takes its default branch. Each case gives the
	// indicator an outline that matches one of Track.onDraw's swatch shapes: 1 is a square, 2 is
	// IconDrawer's curve rect, and anything else is a circle.
	track.shape = 0;
	final ShapeStyle shownShape = indicator.getShape();
	shownShape.mode = 0;
	switch (track.shape) {
	case 1:
		shownShape.code = 4;
		shownShape.rotation = 45f;
		shownShape.sizeRatio = 1f;
		break;
	case 2:
		shownShape.code = 27001;
		shownShape.rotation = 0f;
		shownShape.sizeRatio = 0.85f;
		shownShape.offsetX = 0.1f;
		break;
	default:
		shownShape.code = 26000;
		shownShape.rotation = 0f;
		shownShape.sizeRatio = 0.9f;
		break;
	}
	indicator.invalidate();
}

// 指定インデックスの位置へスクロールする
private void scrollToIndex (final int index, final boolean smooth) {
	// Out-of-range indices are ignored, and so is every index while no colours are set (item count
	// 0).
	if (index < 0 || index >= track.getItemCount()) return;
	final float itemSize = track.itemSize;
	// Centre of swatch index in track coordinates. For example, offset 80, itemSize 40 and index 2
	// give 80 + 20 + 80 = 180, and the scroll view is asked to bring that x to its centre.
	final float center = (track.offset + itemSize * 0.5f) + itemSize * index;
	ViewUtils.scrollToCenter(scrollView, content, center, smooth, 250);
	if (!fixed) {
		final int margin = (int)(track.offset + itemSize * index);
		ViewUtils.setLeftMargin(indicator, margin);
	}
}

/**
 * Removing the callback before dropping the reference keeps an earlier task from firing after a
 * newer one is scheduled.
 */
private void cancelPending () {
	if (pendingTask != null) {
		handler.removeCallbacks(pendingTask);
		pendingTask = null;
	}
}

// 少し待ってからスクロール中の状態を解除する
private void schedulePending () {
	// When it runs, the task ends the scrolling state (calling onIdle only if scrolling was set),
	// marks the view ready and forgets itself.
	pendingTask = new Runnable() {
		@Override public final void run () {
			if (scrolling) {
				scrolling = false;
				onIdle();
			}
			ready = true;
			pendingTask = null;
		}
	};
	// postDelayed returns false when the message could not be queued. In that case the same reset
	// is applied at once, except that onIdle is not called.
	if (!handler.postDelayed(pendingTask, 100)) {
		if (scrolling) {
			scrolling = false;
		}
		ready = true;
		pendingTask = null;
	}
}

static void onIdle () {
}

private void notifySelected (final int index) {
	// Invalid indices are dropped without touching selectedIndex. Valid ones reach the listener
	// every time, even if the index equals the current selection.
	if (index < 0 || index >= track.getItemCount()) return;
	selectedIndex = index;
	if (listener != null) {
		listener.onSelected(this, index);
	}
}

private int indexAt (final int scrollX) {
	// The offset is subtracted and the result rounded to the nearest whole swatch. For example,
	// scrollX 175, offset 80 and itemSize 40 give (175 - 80) / 40 = 2.375, which rounds to 2.
	final float relative = (scrollX - track.offset) / (float)track.itemSize;
	return MathUtils.round(relative);
}

/**
 * Snaps with animation and then notifies, so the listener hears the index the view is moving to.
 */
private void selectAt (final int scrollX) {
	final int index = indexAt(scrollX);
	scrollToIndex(index, true);
	notifySelected(index);
}

/**
 * The track is sized so the first swatch sits centred in a marginSize-wide window and the scroll
 * range is exactly (count - 1) cells. For example, cellSize 40, 5 colours and marginSize 200 give
 * a width of 160 + 200 = 360 and an offset of (200 - 40) / 2 = 80.
 */
public final void setSize (final int marginSize) {
	fixed = true;
	final int cellSize = AppConfig.getCellSize();
	final int colorCount = track.getItemCount();
	if (colorCount > 0) {
		FrameLayout.LayoutParams lp;
		float offsetX;
		if (fixed) {
			scrollView.listener = this;
			lp = new FrameLayout.LayoutParams(cellSize * (colorCount - 1) + marginSize, cellSize);
			offsetX = (marginSize - cellSize) * 0.5f;
		} else {
			scrollView.listener = null;
			lp = new FrameLayout.LayoutParams(cellSize * colorCount < marginSize ? marginSize : cellSize * colorCount, cellSize);
			offsetX = cellSize * colorCount < marginSize ? (marginSize - cellSize * colorCount) * 0.5f : 0f;
		}
		track.setLayoutParams(lp);
		track.offset = offsetX;
	}
	// The indicator is placed at the rounded offset, which is where swatch 0 lies, so whatever
	// swatch is scrolled there appears under it.
	indicator.setLayoutParams(ViewUtils.frameParams((int)(track.offset + 0.5f), 0, cellSize, cellSize));
}

/**
 * Same layout rule as setSize, based on this view's effective width. With a width of 300, itemSize
 * 40 and 5 colours, the track is 460 wide and the offset is 130. That leaves 160 px of scroll, one
 * itemSize per step from swatch 0 to swatch 4.
 */
public final void setColors (final int[] colorValues) {
	track.setColorArray(colorValues);
	final int effectiveWidth = ViewUtils.getEffectiveWidth(this);
	track.setLayoutParams(new FrameLayout.LayoutParams((int)(effectiveWidth + track.itemSize * (colorValues.length - 1)), (int)track.itemSize));
	track.offset = (effectiveWidth - track.itemSize) * 0.5f;
	track.invalidate();
}

// 外部から選択カラーを設定（インデックス）
public final void setSelectedIndex (final int index) {
	// Stores the index without a range check and jumps there without animation. notifySelected is
	// not called here.
	selectedIndex = index;
	scrollToIndex(index, false);
}

@Override
public final void onScrolled (final int scrollX, final boolean byUser) {
	if (byUser) {
		if (!scrolling) {
			scrolling = true;
		}
	}
	// The offset added here is subtracted again in indexAt, so the index is round((scrollX + 0.5)
	// / itemSize). Scroll position n * itemSize therefore maps to swatch n.
	final float absolute = scrollX + track.offset + 0.5f;
	notifySelected(indexAt((int)absolute));
}

@Override
public final void onSettled (final int scrollX) {
	final float absolute = scrollX + track.offset + 0.5f;
	// Snapping is followed by restarting the 100 ms timer, so the state resets only after the last
	// settle in a quick series.
	selectAt((int)absolute);
	cancelPending();
	schedulePending();
}

@Override
public final boolean onTouch (final View view, final MotionEvent event) {
	// Only the finger lift counts as a tap; down and move events fall through.
	if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
		if (track == view) {
					final float centerX = event.getX(0);
					if (!fixed) {
						final float snapped = centerX - track.itemSize * 0.5f;
						selectAt((int)snapped);
						final int tappedIndex = indexAt((int)(centerX - track.itemSize * 0.5f));
						if (tappedIndex >= 0 && tappedIndex < track.getItemCount()) {
							final int left = (int)(track.offset + track.itemSize * tappedIndex);
							ViewUtils.setLeftMargin(indicator, left);
						}
					} else {
						// The x of the lift is in track coordinates, and half a cell is subtracted
						// before indexAt removes the offset. With offset 80 and itemSize 40, a
						// lift at x 175 gives (155 - 80) / 40 = 1.875, which rounds to 2, the
						// swatch spanning 160 to 200.
						selectAt((int)(centerX - track.itemSize * 0.5f));
						cancelPending();
						schedulePending();
					}
		}
	}
	// Every touch event on the track is reported as consumed.
	return true;
}

public interface OnSelectListener {
	void onSelected(SnapSlider slider, int index);
}

/**
 * Draws one swatch per colour, side by side from offset, each in an itemSize-wide cell. Swatches
 * come either from a flat colour array or from colour groups with gradient and pattern fills.
 */
public final class Track extends View {
	public int shape = 1;
	float itemSize = 40f;
	public float offset = 0f;
	private boolean hidden = false;
	private int[] colors = null;
	private int[][] colorGroups = null;
	/**
	 * Two-colour ramp used when a group's style has flag bit 1 set; the first entry doubles as a
	 * marker value in the pattern cases.
	 */
	private int[] fadeColors = {0x01FFFFFF, 0xFFFFFFFF};
	/**
	 * Scratch pair whose second entry is overwritten with a single-colour group's colour, giving
	 * the pattern code at least two entries.
	 */
	private int[] plainColors = {0xFFFFFFFF, 0xFFFFFFFF};
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint shaderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path fillPath = new Path();
	private final Path strokePath = new Path();
	private final Path hatchPath = new Path();
	private final RectF bounds = new RectF();
	private LinearGradient[] gradients = null;
	private final PatternRenderer renderer = new PatternRenderer();
	public int[] types = null;
	public ShaderParams[] styles = null;
	public int defaultType = 0;
	public ShaderParams defaultStyle = new ShaderParams();
		public Track (final Context context) {
			super(context);
		}

	/**
	 * Flat colours take precedence over groups; with neither set the count is 0.
	 */
	public final int getItemCount () {
		if (SnapSlider.this.track.colors != null) return colors.length;
		if (SnapSlider.this.track.colorGroups != null) return SnapSlider.this.track.colorGroups.length;
		return 0;
	}

	/**
	 * Clearing the groups and gradients leaves the flat array as the only source for both the
	 * count and drawing.
	 */
	public final void setColorArray (final int[] colorValues) {
		colors = colorValues;
		colorGroups = null;
		gradients = null;
	}

				@Override
				public final void onDraw (final Canvas canvas) {
					if (hidden) return;
					canvas.drawColor(Color.TRANSPARENT);
					final LinearGradient[] grads = gradients;
					fillPath.reset();
					strokePath.reset();
					hatchPath.reset();
					final Paint fillP = fillPaint;
					final Paint strokeP = strokePaint;
					final Paint texP = shaderPaint;
					final RectF rect = bounds;
					final int[] fadePair = fadeColors;
					final int[] patColors = plainColors;
					final float ciSize = itemSize;
					// For itemSize 40, ciR is 30, the shape radius iconSize is 15 and the stroke
					// width is (int)(0.75 + 0.5) = 1.
					final float ciR = ciSize * 0.75f;
					fillP.setColor(0xFFFFFFFF);
					fillP.setStyle(Paint.Style.FILL);
					fillP.setAntiAlias(true);
					strokeP.setColor(0xFF000000);
					strokeP.setStrokeWidth((int)(ciR * 0.025f + 0.5f));
					strokeP.setStyle(Paint.Style.STROKE);
					strokeP.setAntiAlias(true);
					// Diagonal of a ciR square: about 42.4 for ciR 30. It is used as the side of
					// the hatch area.
					final float ciW = (float)MathUtils.distance(0, 0, ciR, ciR);
					rect.set(0, 0, ciSize + 0, ciSize + 0);
					final float iconSize = ciR * 0.5f;
					switch (shape) {
					case 1: {
						final float iconR = iconSize * 0.9f;
						final float ci_cx = rect.centerX();
						final float ci_cy = rect.centerY();
						rect.set(ci_cx - iconR, ci_cy - iconR, ci_cx + iconR, ci_cy + iconR);
						fillPath.addRect(rect, Path.Direction.CW);
						strokePath.addRect(rect, Path.Direction.CW);
						// The hatch square is larger than the swatch, so a shader rotated about
						// the centre still covers the whole clipped swatch.
						RectF hr = RectUtil.createRect(rect.centerX() - (ciW * 0.5f), rect.centerY() - (ciW * 0.5f), ciW, ciW);
						hatchPath.addRect(hr, Path.Direction.CW);
						break; }
					case 2: {
						final float iconR = iconSize * 0.9f;
						final float ci_cx = rect.centerX();
						final float ci_cy = rect.centerY();
						rect.set(ci_cx - iconR, ci_cy - iconR, ci_cx + iconR, ci_cy + iconR);
					{
						IconDrawer.addCurveRect(fillPath, rect, 0.1f);
						IconDrawer.addCurveRect(strokePath, rect, 0.1f); }
						RectF hr = RectUtil.createRect(rect.centerX() - (ciW * 0.5f), rect.centerY() - (ciW * 0.5f), ciW, ciW);
						IconDrawer.addCurveRect(hatchPath, hr, 0.1f);
						break; }
					default: {
						// A circle is unchanged by rotation about its centre, so the hatch path
						// can simply repeat it.
						fillPath.addCircle(rect.centerX(), rect.centerY(), iconSize, Path.Direction.CW);
						strokePath.addCircle(rect.centerX(), rect.centerY(), iconSize, Path.Direction.CW);
						hatchPath.addCircle(rect.centerX(), rect.centerY(), iconSize, Path.Direction.CW);
					}
					}
		if (colors != null) {
			// The offset is applied once; each swatch then shifts the canvas by one cell.
			canvas.translate(offset, 0);
			final int[] itemColors = colors;
			for (int i = 0, n = itemColors.length; i < n; i++) {
					fillP.setColor(itemColors[i]);
					canvas.drawPath(fillPath, fillP);
					canvas.drawPath(strokePath, strokeP);
					canvas.translate(ciSize, 0);
			}
		} else if (colorGroups != null && grads != null) {
			final int groupCount = colorGroups.length;
			canvas.translate(offset, 0);
			for (int i = 0; i < groupCount; i++) {
				if (colorGroups[i].length != 0) {

				ShaderParams ep = defaultStyle;
				int effectType = defaultType;
				// The per-group style is used only when both arrays exist and i is inside styles.
				// The type falls back to defaultType when types is shorter.
				if (styles != null && types != null && i < styles.length) {
					ep = styles[i];
					if (i < types.length) effectType = types[i];
				}

				// A single colour with type 0 is filled flat; every other group is clipped to the
				// swatch and painted with shaders and patterns.
				if (colorGroups[i].length == 1 && effectType == 0) {
					fillP.setColor(colorGroups[i][0]);
					canvas.drawPath(fillPath, fillP);
				} else {
					// The matching restore undoes this clip and any rotation that the pattern
					// cases apply.
					canvas.save();
					canvas.clipPath(fillPath);

					final int savedFlags = ep.flags;
					// Bit 1 is cleared on the shared style while the renderers read it and
					// restored after drawing. Its saved value decides whether the fade pair
					// replaces the group's colours.
					ep.flags &= ~1;
					int[] rawColors;
					if (effectType == 1) {
						drawShaded(canvas, hatchPath, texP, rect, ep.angle, grads[i]);
					} else {
						rawColors = colorGroups[i];
						drawShaded(canvas, hatchPath, texP, rect, ep.angle, grads[i]);
						if ((savedFlags & 1) != 0) {
							rawColors = fadePair;
						} else if (rawColors.length == 1) {
							patColors[1] = colorGroups[i][0];
							rawColors = patColors;
						}
						final PatternRenderer pat = renderer;
						final int w = (int)rect.width();
						final int h = (int)rect.height();
						final float cx = rect.centerX();
						final float cy = rect.centerY();
						final float pa = ep.angle;
						final boolean paintOk = true;

						switch (effectType) {
						case 1: {
							pat.drawGradient(canvas, pat.paint, rawColors, cx, cy, pa, w, h);
							break;
						}
						case 2: {
							pat.drawStripes(canvas, cx, cy, rect, rawColors, pa, ep, paintOk);
							break;
						}
						case 4: {
							final ShaderParams sp = pat.strokeStyle;
							sp.copyFrom(ep);
							// The style size is turned into a cell size by dividing the hatch side
							// ciW by it.
							sp.size = MathUtils.safeDivide(ciW, sp.size);
							pat.drawStripes(canvas, cx, cy, rect, rawColors, pa, sp, paintOk);
							break;
						}
						case 5: {
							final ShaderParams sp = pat.strokeStyle;
							sp.copyFrom(ep);
							sp.size = MathUtils.safeDivide(ciW, sp.size);
					final int n = rawColors.length;
					float w2 = rect.width();
					pat.bounds.set(rect);
					pat.center.set(rect.left + rect.width() * 0.5f, rect.top + rect.height() * 0.5f);
					final PointF ppos = pat.center;
					RectF sb = pat.bounds;
					if (paintOk) {
						// The covered square has the rect's diagonal as its side, so lines drawn
						// after rotating by pa still reach every corner of the swatch.
						w2 = (float)MathUtils.distance(0, 0, rect.width(), rect.height());
						sb = RectUtil.createRect(ppos.x - w2 * 0.5f, ppos.y - w2 * 0.5f, w2, w2);
					}
					if (n > 0) {
						final float gridStep = sp.size;
						final RectF gr = RectUtil.createRect(ppos.x - gridStep * 0.5f, ppos.y - gridStep * 0.5f, w2, gridStep);
						final float ex2 = sb.left + sb.width();
						final float ey2 = sb.top + sb.height();
						final int nc = n;
						final float colsBefore = (float)Math.ceil((gr.left - sb.left) / gridStep);
						final float rowsBefore = (float)Math.ceil((gr.top - sb.top) / gridStep);
						// The grid origin moves back past the covered area by a whole multiple of
						// the colour count, so the colour cycle keeps its phase at the centre. For
						// example, colsBefore 5 and 3 colours give 5 + (3 - 2) = 6 steps.
						gr.left -= (colsBefore + (nc - (int)colsBefore % nc)) * gridStep;
						gr.top -= (rowsBefore + (nc - (int)rowsBefore % nc)) * gridStep;
							// When drawFill reports true, the line colours collapse to a pair of
							// the first colour. The fade marker colour maps to plain white
							// instead.
							if (renderer.drawFill(canvas, pat.paint, cx, cy, rect, rawColors, pa, sp)) {
							if (rawColors[0] == 0x01FFFFFF) {
								pat.pair[1] = 0xFFFFFFFF;
								pat.pair[0] = 0xFFFFFFFF;
							} else {
								pat.pair[0] = pat.pair[1] = rawColors[0];
							}
							rawColors = pat.pair;
						}
						if (sp.ratio > 0f) {
							if (pa != 0f) canvas.rotate(pa, cx, cy);
							pat.paint.setStrokeWidth(sp.size);
							pat.paint.setStyle(Paint.Style.STROKE);
							final int colorCount = rawColors.length;
							final int mCols = colorCount - 1;
							// Each of colorCount - 1 line sets repeats every mCols tiles and is
							// offset by its own tile. For example, 3 colours, size 10 and ratio
							// 0.5 give tileW 5 and step 10, with lines at phases 0 and 5.
							final float tileW = sp.size * sp.ratio;
							final float step = (float)mCols * tileW;
							if (!(step <= 0f)) {
								for (int line = 0, colorIndex = 0; line < mCols && ++colorIndex < colorCount; line++) {
									// Line colours start at rawColors[1] and are drawn at half
									// alpha, horizontals first, then verticals.
									pat.paint.setColor(ColorAlpha.scaleAlpha(rawColors[colorIndex], 0.5f));
									final float ph = (float)line * tileW;
									for (float y = gr.top + ph; y < ey2; y += step) {
										pat.path.moveTo(gr.left, y);
										pat.path.lineTo(ex2, y);
									}
									canvas.drawPath(pat.path, pat.paint);
									pat.path.reset();
									for (float x = gr.left + ph; x < ex2; x += step) {
										pat.path.moveTo(x, gr.top);
										pat.path.lineTo(x, ey2);
									}
									canvas.drawPath(pat.path, pat.paint);
									pat.path.reset();
								}
							}
						}
					}
						break; }
						case 6: {
							final ShaderParams sp = pat.strokeStyle;
							sp.copyFrom(ep);
							sp.size = MathUtils.safeDivide(ciW, sp.size);
					final int n = rawColors.length;
					pat.bounds.set(rect);
					pat.center.set(rect.left + rect.width() * 0.5f, rect.top + rect.height() * 0.5f);
					final PointF ppos = pat.center;
					RectF sb = pat.bounds;
					if (paintOk) {
						final float selLen = (float)MathUtils.distance(0, 0, rect.width(), rect.height());
						sb = RectUtil.createRect(ppos.x - selLen * 0.5f, ppos.y - selLen * 0.5f, selLen, selLen);
					}
					if (n > 0) {
						final float gridStep = sp.size;
						final RectF gr = RectUtil.createRect(ppos.x - gridStep * 0.5f, ppos.y - gridStep * 0.5f, gridStep, gridStep);
						final float ex2 = sb.left + sb.width();
						final float ey2 = sb.top + sb.height();
						final int nc = n;
						final float colsBefore = (float)Math.ceil((gr.left - sb.left) / gridStep);
						final float rowsBefore = (float)Math.ceil((gr.top - sb.top) / gridStep);
						gr.left -= (colsBefore + (nc - (int)colsBefore % nc)) * gridStep;
						gr.top -= (rowsBefore + (nc - (int)rowsBefore % nc)) * gridStep;
						final float s = sp.size;
						// Inset that centres a dot of diameter ratio * s in a cell of side s. For
						// example, s 10 and ratio 0.6 give radius 3 and inset 2, so 2 + 6 + 2 =
						// 10.
						final float r = (1f - sp.ratio) * 0.5f * s;
						final float x = gr.left + r;
						float y = gr.top + r;
						final Paint p = pat.paint;
						final float radius = sp.ratio * s * 0.5f;
							if (renderer.drawFill(canvas, p, cx, cy, rect, rawColors, pa, sp)) {
							if (rawColors[0] == 0x01FFFFFF) {
								pat.pair[1] = 0xFFFFFFFF;
								pat.pair[0] = 0xFFFFFFFF;
							} else {
								pat.pair[0] = pat.pair[1] = rawColors[0];
							}
							rawColors = pat.pair;
						}
						if (sp.ratio > 0f) {
							if (pa != 0f) canvas.rotate(pa, cx, cy);
							pat.paint.setStyle(Paint.Style.FILL);
							// The style mode picks the stamp layout: 2 and 4 use column layouts, 3
							// and the default use diagonal ones, and 5 draws a lattice.
							switch (sp.mode) {
							default: {
								pat.drawDiagonal(canvas, pat.paint, rawColors, rawColors.length, x, y, ex2, ey2, new PatternRenderer.DefaultStamp(pat, s, radius));
								break; }
							case 4: {
								pat.drawColumns(canvas, pat.paint, rawColors, 1, rawColors.length, x, y, ex2, ey2, new PatternRenderer.OffsetColumnStamp(pat, s, radius));
								break; }
							case 2: {
								pat.drawColumns(canvas, pat.paint, rawColors, 0, rawColors.length, x, y, ex2, ey2, new PatternRenderer.ColumnStamp(pat, s, radius));
								break; }
							case 3: {
								pat.drawDiagonal(canvas, pat.paint, rawColors, rawColors.length, x, y, ex2, ey2, new PatternRenderer.DiagonalStamp(pat, s, radius));
								break; }
						case 5: {
							pat.paint.setStyle(Paint.Style.STROKE);
							pat.paint.setStrokeWidth(strokeP.getStrokeWidth());
							final int colorCount = rawColors.length;
							final PatternRenderer.Stamp mot = new PatternRenderer.LatticeStamp(pat, s, radius);
							// Grid spacing comes from the stamp width; a width of zero or less
							// skips the lattice entirely.
							final float dH = mot.getWidth();
							if (dH <= 0f) break;
							final float dV = dH * 1.0f;
							if (dV <= 0f) break;
							final float off = dH * 0.0f;
							// 白い格子線を描く
							for (float ly = y + off; ly < ey2; ly += dV) {
								pat.path.moveTo(x, ly);
								pat.path.lineTo(ex2, ly);
							}
							for (float lx = off + x; lx < ex2; lx += dV) {
								pat.path.moveTo(lx, y);
								pat.path.lineTo(lx, ey2);
							}
							p.setColor(0xFFFFFFFF);
							canvas.drawPath(pat.path, p);
							pat.path.reset();
							// カラーごとに、間隔表に従ってモチーフを並べて塗る
							p.setStyle(Paint.Style.FILL);
							final float rx = mot.getRadius();
							final float ry = rx;
							// The table works as a countdown. Each cell decrements it, and when it
							// drops below zero a motif is stamped and the next entry is loaded,
							// wrapping to the start. An entry k leaves k empty cells before the
							// next stamp.
							int table = pat.table[0];
							int numMot = 0;
							// The first pass paints white and later passes use rawColors[1]
							// onward. The table countdown carries over between passes, so each
							// colour lands on different cells.
							final int[] meaCols = new int[colorCount + 1];
							meaCols[0] = 0xFFFFFFFF;
							System.arraycopy(rawColors, 1, meaCols, 1, rawColors.length - 1);
							for (int ci = 0, cycle = 0; cycle < colorCount + 1 && ci < colorCount; ci++, cycle++) {
								for (float ty = y + ry; ty < ey2; ty += dV) {
									for (float tx = x; tx < ex2; tx += dH) {
										if (table < 0) {
											mot.stamp(pat.path, tx - rx, ty);
											table = pat.table[numMot++];
											if (numMot >= pat.table.length) numMot = 0;
										}
										table--;
									}
								}
								p.setColor(meaCols[ci]);
								canvas.drawPath(pat.path, p);
								pat.path.reset();
							}
							break; }
						}
						}
					}
						break; }
						}
					}
					// The caller's style flags are put back before the clip is restored, so the
					// next group and the next frame see the original value.
					ep.flags = savedFlags;
					canvas.restore();
				}
				} else {
					canvas.drawPath(fillPath, fillP);
				}
					// Every swatch gets the outline stroke, then the canvas moves one itemSize to
					// the next cell.
					canvas.drawPath(strokePath, strokeP);
					canvas.translate(itemSize, 0);
			}
		}
		// The paths are cleared so no outline carries over into the next frame's build.
		fillPath.reset();
		strokePath.reset();
		hatchPath.reset();
	}

	@Override
	public final boolean performClick () {
		return super.performClick();
	}

	/**
	 * Fills the path with the gradient rotated by angle about the rect's centre. The shader is
	 * removed and the canvas restored, so later draws keep neither the rotation nor the gradient.
	 */
	private static void drawShaded (final Canvas canvas, final Path path, final Paint paint,
			final RectF rect, final float angle, final LinearGradient grad) {
		canvas.save();
		paint.setShader(grad);
		if (angle != 0) {
			canvas.rotate(angle, rect.centerX(), rect.centerY());
		}
		canvas.drawPath(path, paint);
		paint.setShader(null);
		canvas.restore();
	}
}
}
