/*
 * Draws one shape or icon into an Android view, driven by a ShapeStyle stored as the settings of
 * an IconDrawer. Setters write colors, style and the whole style object into those settings, and
 * onDraw reads them back on each frame. The frame first turns the style's size ratio into a bounds
 * rectangle in view pixels, picks colors (or the disabled color), prepares two reusable paints and
 * applies the combined rotation. It then switches on the style's mode and shape code, either
 * building paths itself, calling IconDrawer helpers, or rendering into an offscreen bitmap that is
 * then copied onto the view. Any exception thrown while drawing is caught and dropped, so a
 * failing shape leaves a partly drawn frame instead of ending the draw pass with an error.
 */
package jp.eltabex.android.board2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import jp.eltabex.android.AppConfig;
import jp.eltabex.android.drawing.ColorAlpha;
import jp.eltabex.android.drawing.IconDrawer;
import jp.eltabex.android.drawing.RectUtil;
import jp.eltabex.android.drawing.ShapeStyle;
import jp.eltabex.android.shape.NativePath;
import jp.eltabex.android.util.BitmapUtils;

/**
 * Holds no shape data of its own: the style lives in renderer.settings, and the fields below are
 * scratch objects reused on every onDraw so a frame allocates little outside the icon cases.
 */
public final class ShapeView extends View {

	// 図形の描画のためのクラス.
	protected IconDrawer renderer = null;
	/**
	 * When false, onDraw draws both stroke and fill in AppConfig.getDisabledColor(); changing it
	 * does not invalidate, so it shows on the next redraw.
	 */
	protected boolean enabled = true;
	/**
	 * Scratch center point, only filled for the 29000-range codes of mode 0.
	 */
	protected final PointF center = new PointF();
	/**
	 * Shape rectangle in view pixels, recomputed at the start of each onDraw from sizeRatio; codes
	 * 23 and 1023 overwrite it with a smaller rectangle.
	 */
	protected final RectF bounds = new RectF();
	/**
	 * Shared scratch rectangle: drawRotatedShape sets it to the full view, and codes 33 and 34 use
	 * it for the small triangular mark.
	 */
	protected final RectF scratchRect = new RectF();
	protected final Paint strokePaint = new Paint( Paint.ANTI_ALIAS_FLAG );
	protected final Paint fillPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
	/**
	 * Shared path, reset before and after drawing in onDraw; any case that appends to it depends
	 * on that reset having happened.
	 */
	protected final Path path = new Path();
	/**
	 * Dash pattern and effect exist only while the current style is 3 (dashed); otherwise both are
	 * null.
	 */
	protected float[] dashIntervals = null;
	protected DashPathEffect dashEffect = null;

	/**
	 * The IconDrawer created here owns the settings; until setShape is called onDraw only draws if
	 * those settings are non-null and their mode is not -1.
	 */
	public ShapeView( final Context context ) {
		super( context );
		this.renderer = new IconDrawer();
	}

	/**
	 * Draws the given path with the view's rotation undone, then draws the pattern shape under
	 * that rotation; it works both on the view canvas (already rotated by ang) and on a fresh
	 * bitmap canvas that is later drawn onto the rotated view, because in both cases the net
	 * rotation is zero for the path and ang for the pattern.
	 */
	private void drawRotatedShape(
			final Canvas canvas,
			final int width, final int height,
			final Path path,
			final float ang, final RectF bounds,
			final Paint paint,
			final int strokeColor,
			final int fillColor,
			final boolean isHW){
		// A zero or negative size means nothing can be drawn, so neither rotation is applied.
		if(( width <= 0 ) || ( height <= 0 ) ){
			return;
		}
		if( ang != 0.0f ){
			canvas.rotate( -ang, bounds.centerX(), bounds.centerY() );
		}

		// Reuses the shared scratch rectangle as the full width by height area.
		scratchRect.set(0, 0, width, height);

		canvas.drawPath( path, paint );
		// After the path is drawn the paint is switched to the fill color and the shared path is
		// cleared, so later drawing with this paint or path starts from that state.
		paint.setColor( fillColor );
		path.reset();
		// Restores the rotation removed above; the two rotate calls must stay paired or the
		// pattern and anything drawn after it would be misaligned.
		if( ang != 0.0f ){
			canvas.rotate( ang, bounds.centerX(), bounds.centerY() );
		}
		IconDrawer.drawPatternShape( canvas, bounds, strokeColor, fillColor, isHW);
	}

	/**
	 * Rebuilds the dash state from the style: style 3 gets 2-pixel dashes with 2-pixel gaps
	 * starting at phase 0, any other style clears both fields so onDraw draws solid lines.
	 */
	private void updateDashEffect( final ShapeStyle shape ) {
		// スタイル3は破線.
		if( shape.style == 3 ){
			dashIntervals = new float[]{ 2.0f, 2.0f };
			dashEffect = new DashPathEffect( dashIntervals, 0 );
		}else{
			dashIntervals = null;
			dashEffect = null;
		}
	}

	/**
	 * Writes the style field (fill, stroke, dashed and so on), not the mode, and does not redraw;
	 * the dash effect is not rebuilt here, which onDraw covers for style 3 by creating it lazily.
	 */
	public final void setMode( final int mode ) {
		renderer.settings.style = mode;
	}

	/**
	 * Sets both colors on the current settings and redraws; this requires settings to be non-null.
	 */
	public final void setColors( final int strokeColor, final int fillColor ) {
		renderer.settings.strokeColor = strokeColor;
		renderer.settings.fillColor = fillColor;
		invalidate();
	}

	/**
	 * Uses one color for stroke and fill; the flag lets callers batch several changes and
	 * invalidate once.
	 */
	public final void setColorAndInvalidate( final int color, final boolean invalidate ) {
		renderer.settings.strokeColor = color;
		renderer.settings.fillColor = color;
		if( invalidate ){
			invalidate();
		}
	}

	/**
	 * Stores the given object itself as the settings, so later changes to it by the caller show up
	 * on the next draw; the dash effect is rebuilt right away to match its style.
	 */
	public final void setShape( final ShapeStyle shape ) {
		renderer.settings = shape;
		updateDashEffect( renderer.settings );
	}

	public final void setActive( final boolean active ) {
		enabled = active;
	}

	public final boolean isActive(){
		return enabled;
	}

	@Override
	public final boolean performClick(){
		return super.performClick();
	}

	/**
	 * Returns the live settings object, not a copy, so edits to it change what is drawn next.
	 */
	public final ShapeStyle getShape() {
		return renderer.settings;
	}

	/**
	 * Each frame runs size check, style check, bounds, colors, paint setup and rotation, then the
	 * mode switch; all of it sits in one try block so an exception anywhere abandons the rest of
	 * the frame silently.
	 */
	@Override
	public final void onDraw( final Canvas canvas ) {
		try{
			final int w = getWidth();
			final int h = getHeight();
			if( ( w <= 0 ) || ( h <= 0 ) ){
				return;
			}
			final ShapeStyle shape = renderer.settings;
			// Mode -1 means draw nothing; the canvas is not cleared in that case either.
			if( ( shape == null ) || ( shape.mode == -1 ) ){
				return;
			}
			// 描画をクリンアップ.
			canvas.drawColor( Color.TRANSPARENT );
			path.reset();

			// サイズの相対値から絶対値に変換.
			final float offset = 1.0f - shape.sizeRatio;
			// With sizeRatio 0.8 on a 100 by 50 view, offset is 0.2 and bounds become left 20, top
			// 10, right 80, bottom 40, a rectangle centered in the view; a ratio of 0.5 gives an
			// empty rectangle and a smaller one makes left exceed right.
			bounds.set( w * offset, offset * h, w * shape.sizeRatio, shape.sizeRatio * h );

			// 色の指定.
			int strokeColor = shape.strokeColor;
			int fillColor = shape.fillColor;
			// A disabled view draws stroke and fill in the same color, so fill-versus-outline
			// detail disappears.
			if( !enabled ){
				strokeColor = AppConfig.getDisabledColor();
				fillColor = strokeColor;
			}

			// 描画の準備.
			final Paint strokePaint = this.strokePaint;
			strokePaint.setColor( strokeColor );
			strokePaint.setStyle( Paint.Style.STROKE );
			// strokeRatio is applied directly as the stroke width in pixels, not scaled by the
			// view size.
			strokePaint.setStrokeWidth( shape.strokeRatio );
			strokePaint.setAntiAlias( true );
			// Both paints are fields reused across frames, and style 3 sets a path effect and code
			// 1023 sets a shader on them, so both are cleared here before each frame.
			strokePaint.setPathEffect( null );
			final Paint fillPaint = this.fillPaint;
			fillPaint.setShader( null );
			fillPaint.setColor( fillColor );
			fillPaint.setStyle( Paint.Style.FILL );
			fillPaint.setAntiAlias( true);

			// The base rotation plus its offset turn everything drawn below around the center of
			// bounds; code 30 undoes it for its path and codes 23 and 1023 undo the offset part.
			final float totalRotation = shape.rotation + shape.rotationOffset;
			if( totalRotation != 0.0f ){
				canvas.rotate( totalRotation, bounds.centerX(), bounds.centerY() );
			}

			switch( shape.mode ){
			case 0:
				// Codes 29000 to 29999 select a stroked shape by index from 29000, for example
				// code 29007 draws index 7, with half the bounds width and height as radii and
				// only the fill color; the shared path is not used.
				if( ( 29000 <= shape.code ) && ( shape.code < 30000 ) ){
					final PointF center = this.center;
					center.set( bounds.centerX(), bounds.centerY() );
					IconDrawer.drawStrokedShape(
							canvas,
							center, bounds.width() * 0.5f, 0.5f * bounds.height(),
							0.0f,
							shape.code - 29000, fillColor );
					return;
				}
				renderer.addShapePath( path, bounds );
				// Style 0 fills, 1 fills then outlines on top, 2 only outlines, 3 draws a dashed
				// outline; any other style draws nothing for this path.
				switch( shape.style ){
				case 0:
					canvas.drawPath( path, fillPaint );
					break;
				case 1:
					canvas.drawPath( path, fillPaint );
					canvas.drawPath( path, strokePaint );
					break;
				case 2:
					canvas.drawPath( path, strokePaint );
					break;
				case 3:
					// The dash effect is rebuilt here when missing, which covers a style set to 3
					// through setMode or a direct edit of the settings.
					if( dashEffect == null ){
						updateDashEffect( renderer.settings );
					}
					strokePaint.setPathEffect( dashEffect );
					canvas.drawPath( path, strokePaint );
					break;
				}
				// A non-zero result means the path is stroked again with a width of twice that
				// value, for example 3.0 gives a 6-pixel stroke; after style 3 the dash effect is
				// still on the paint, so this stroke is dashed as well.
				final float radius = renderer.addCircleAndStrokeWidth( path, bounds );
				if( radius != 0.0f ){
					strokePaint.setColor( strokeColor );
					strokePaint.setStyle( Paint.Style.STROKE );
					strokePaint.setStrokeWidth( radius * 2.0f );
					canvas.drawPath( path, strokePaint );
				}
				return;
			// Mode 1 draws a fixed icon chosen by the shape code; codes with no case draw nothing.
			case 1: {
				final int code = shape.code;
				switch( code ){
				case 0:
					renderer.drawToggleShape( canvas, bounds, strokeColor, fillColor, true );
					return;
				case 1:
					// Code 1 adds a curved oval centered in bounds with half the width and height
					// as radii and only fills it.
					IconDrawer.addCurvedOval( path, bounds.centerX(), bounds.centerY(), bounds.width() * 0.5f, bounds.height() * 0.5f, 0, 0.5f );
					canvas.drawPath( path, fillPaint );
					return;
				case 2:
					renderer.drawRotatedShape( canvas, bounds, strokeColor, fillColor );
					break;
				case 3:
					renderer.drawRotatedFill( canvas, bounds, strokeColor, fillColor );
					break;
				case 4:{
					// Code 4 builds two rounded rectangles and a ring from width units of
					// bounds.width() / 40, with corners of 3 units; for a 40 by 60 bounds the unit
					// is 1 and the corner 3.
					final Paint outline = new Paint( Paint.ANTI_ALIAS_FLAG );
					outline.setColor( strokeColor );
					outline.setStyle( Paint.Style.STROKE );
					outline.setStrokeWidth( shape.strokeRatio );
					outline.setAntiAlias( true );
					final Paint body = new Paint( Paint.ANTI_ALIAS_FLAG );
					body.setColor( fillColor );
					body.setStyle( Paint.Style.FILL );
					body.setAntiAlias( true );
					// Style 2 swaps the colors so the body takes the stroke color and the inner
					// panels the fill color.
					if( shape.style == 2 ){
						outline.setColor( fillColor );
						body.setColor( strokeColor );
					}
					final float boundsWidth = bounds.width();
					final float boundsHeight = bounds.height();
					final float unit = boundsWidth / 40.0f;
					final float corner = 3.0f * unit;
					final RectF lower = new RectF();
					lower.right = boundsWidth * 1.0f * 1.0f;
					// The lower rectangle is as wide as bounds and its height is the width divided
					// by 1.414, so 40 wide gives about 28.3 high, and it is centered horizontally.
					lower.bottom = lower.width() / 1.414f;
					lower.left = bounds.left + ( boundsWidth - lower.width() ) * 0.5f;
					final float lowerTop = bounds.top + boundsHeight - lower.height();
					// The margin reduces to (height - width * 0.875) / 2; for 40 by 60 that is (60
					// - 35) / 2 = 12.5, which sets the upper rectangle's top and lifts the lower
					// rectangle above the bottom edge.
					final float margin = boundsHeight * ( ( boundsHeight - boundsWidth * 0.89285713f * 0.98f * 1.0f ) * 0.5f / boundsHeight );
					lower.top = lowerTop - margin;
					lower.right += lower.left;
					lower.bottom += lower.top;
					final RectF upper = new RectF();
					// The upper rectangle is about 71 percent of the lower one's width and 89
					// percent of its height, for example about 28.6 by 25.3 when the lower one is
					// 40 by 28.3, centered horizontally.
					upper.right = lower.width() * 0.89285713f * 0.8f;
					upper.bottom = lower.height() * 0.89285713f;
					upper.left = bounds.left + ( boundsWidth - upper.width() ) * 0.5f;
					upper.top = bounds.top + margin;
					upper.right += upper.left;
					upper.bottom += upper.top;
					final PointF mid = new PointF();
					mid.x = lower.centerX();
					mid.y = lower.centerY();
					// The ring radius is half the lower rectangle's height, centered on it, so it
					// reaches that rectangle's top and bottom edges.
					final float circleRadius = lower.height() * 0.5f;
					canvas.drawRoundRect( upper, corner, corner, body );
					canvas.drawRoundRect( lower, corner, corner, body );
					if( shape.style == 0 ){
						// Style 0 draws one ring whose width is 1.5 times about 10.7 percent of
						// the radius, for radius 14.1 about 2.3 pixels, shrunk inward by that
						// width and raised by half of it, then leaves the case.
						final float ringWidth = ( circleRadius - circleRadius * 0.89285713f ) * 1.5f;
						final Paint ring = new Paint( Paint.ANTI_ALIAS_FLAG );
						ring.setColor( strokeColor );
						ring.setStyle( Paint.Style.STROKE );
						ring.setStrokeWidth( ringWidth );
						ring.setAntiAlias( true );
						canvas.drawCircle( mid.x, mid.y - 0.5f * ringWidth, circleRadius - ringWidth * 1.0f, ring );
						break;
					}
					// Other styles shrink both rectangles by 2 units on each side and fill them
					// again with the inner color, leaving a 2-unit frame, then draw the ring with
					// radius reduced by 4 units.
					final float inset = unit * 2.0f;
					final Paint ring = new Paint( Paint.ANTI_ALIAS_FLAG );
					ring.setColor( strokeColor );
					ring.setStyle( Paint.Style.STROKE );
					ring.setStrokeWidth( inset );
					ring.setAntiAlias( true );
					final Paint inner = new Paint( Paint.ANTI_ALIAS_FLAG );
					inner.setColor( fillColor );
					inner.setStyle( Paint.Style.FILL );
					inner.setStrokeWidth( inset );
					inner.setAntiAlias( true );
					upper.left += inset;
					upper.top += inset;
					upper.right -= inset;
					upper.bottom -= inset;
					lower.left += inset;
					lower.top += inset;
					lower.right -= inset;
					lower.bottom -= inset;
					canvas.drawRoundRect( upper, corner, corner, inner );
					canvas.drawRoundRect( lower, corner, corner, inner );
					canvas.drawCircle( mid.x, mid.y - 0.5f * inset, circleRadius - inset * 2.0f, ring );
					}break;
				case 5:{
					final Paint outline = new Paint( Paint.ANTI_ALIAS_FLAG );
					outline.setColor( strokeColor );
					outline.setStyle( Paint.Style.STROKE );
					outline.setStrokeWidth( shape.strokeRatio );
					outline.setAntiAlias( true );
					final Paint body = new Paint( Paint.ANTI_ALIAS_FLAG );
					body.setColor( fillColor );
					body.setStyle( Paint.Style.FILL );
					body.setAntiAlias( true );
					// Code 5's line width is three twentieths of the bounds width, 15 pixels for a
					// 100-pixel bounds, instead of strokeRatio.
					final float lineWidth = bounds.width() / 20.0f * 3.0f;
					final Paint pen = new Paint( Paint.ANTI_ALIAS_FLAG );
					pen.setColor( strokeColor );
					pen.setStyle( Paint.Style.STROKE );
					pen.setStrokeWidth( lineWidth );
					pen.setAntiAlias( true );
					final Paint bgPen = new Paint( Paint.ANTI_ALIAS_FLAG );
					bgPen.setColor( fillColor );
					bgPen.setStyle( Paint.Style.FILL );
					bgPen.setAntiAlias( true );
					// The arrays and the one-element n are handed to NativePath.j with the shape
					// code and the bounds, and n[0] afterwards goes to drawPathSegments as the
					// count, so it must not exceed the 50 slots allocated here.
					float x[] = new float[ 50 ], y[] = new float[ 50 ];
					int tp[] = new int[ 50 ], idx[] = new int[ 50 ];
					int n[] = new int[ 1 ];
					NativePath.j( x, y, tp, idx, n,
						5,
						bounds.left, bounds.top, bounds.right, bounds.bottom, 0.0f );
					IconDrawer.drawPathSegments( canvas, x, y, tp, idx, n[ 0 ], pen, bgPen, 0, false );
					}break;
				case 6:{
					final Paint pen = new Paint( Paint.ANTI_ALIAS_FLAG );
					pen.setColor( strokeColor );
					pen.setStyle( Paint.Style.STROKE );
					pen.setStrokeWidth( shape.strokeRatio );
					pen.setAntiAlias( true );
					final Paint bgPen = new Paint( Paint.ANTI_ALIAS_FLAG );
					// The fill for codes 6, 11, 12 and 13 passes the fill color through
					// ColorAlpha.withAlpha with 0.667.
					bgPen.setColor( ColorAlpha.withAlpha( fillColor, 0.667f ) );
					bgPen.setStyle( Paint.Style.FILL );
					bgPen.setAntiAlias( true );
					float x[] = new float[ 50 ], y[] = new float[ 50 ];
					int tp[] = new int[ 50 ], idx[] = new int[ 50 ];
					int n[] = new int[ 1 ];
					NativePath.j( x, y, tp, idx, n,
						6,
						bounds.left, bounds.top, bounds.right, bounds.bottom, 0.0f );
					IconDrawer.drawPathSegments( canvas, x, y, tp, idx, n[ 0 ], pen, bgPen, 0, false );
					}break;
				case 7:
					// Codes 7 and 8 receive the full view size besides bounds and only the fill
					// color.
					IconDrawer.drawCachedBitmapShape( canvas, w, h, bounds, fillColor );
					break;
				case 8:
					IconDrawer.drawCachedBitmapShapeVariant( canvas, w, h, bounds, fillColor );
					break;
				case 9:{
					final Paint pen = new Paint( Paint.ANTI_ALIAS_FLAG );
					pen.setColor( strokeColor );
					pen.setStyle( Paint.Style.STROKE );
					pen.setStrokeWidth( shape.strokeRatio );
					pen.setAntiAlias( true );
					float x[] = new float[ 50 ], y[] = new float[ 50 ];
					int tp[] = new int[ 50 ], idx[] = new int[ 50 ];
					int n[] = new int[ 1 ];
					NativePath.j( x, y, tp, idx, n,
						9,
						bounds.left, bounds.top, bounds.right, bounds.bottom, 0.0f );
					// Codes 9, 15, 16, 18, 19 and 26 pass the same stroke paint for both paint
					// arguments, so they draw with no separate fill paint.
					IconDrawer.drawPathSegments( canvas, x, y, tp, idx, n[ 0 ], pen, pen, 0, false );
					}break;
				case 10:{
					final Paint pen = new Paint( Paint.ANTI_ALIAS_FLAG );
					pen.setColor( strokeColor );
					pen.setStyle( Paint.Style.STROKE );
					pen.setStrokeWidth( shape.strokeRatio );
					pen.setAntiAlias( true );
					final Paint bgPen = new Paint( Paint.ANTI_ALIAS_FLAG );
					bgPen.setColor( fillColor );
					bgPen.setStyle( Paint.Style.FILL );
					bgPen.setAntiAlias( true );
					float x[] = new float[ 50 ], y[] = new float[ 50 ];
					int tp[] = new int[ 50 ], idx[] = new int[ 50 ];
					int n[] = new int[ 1 ];
					NativePath.j( x, y, tp, idx, n,
						10,
						bounds.left, bounds.top, bounds.right, bounds.bottom, 0.0f );
					IconDrawer.drawPathSegments( canvas, x, y, tp, idx, n[ 0 ], pen, bgPen, 0, false );
					}break;
				case 11:{
					final Paint pen = new Paint( Paint.ANTI_ALIAS_FLAG );
					final float stroke = shape.strokeRatio;
					pen.setColor( strokeColor );
					pen.setStyle( Paint.Style.STROKE );
					pen.setStrokeWidth( stroke );
					pen.setAntiAlias( true );
					final Paint bgPen = new Paint( Paint.ANTI_ALIAS_FLAG );
					bgPen.setColor( ColorAlpha.withAlpha( fillColor, 0.667f ) );
					bgPen.setStyle( Paint.Style.FILL );
					bgPen.setAntiAlias( true );
					float x[] = new float[ 50 ], y[] = new float[ 50 ];
					int tp[] = new int[ 50 ], idx[] = new int[ 50 ];
					int n[] = new int[ 1 ];
					NativePath.j( x, y, tp, idx, n,
						11,
						bounds.left, bounds.top, bounds.right, bounds.bottom, 0.0f );
					IconDrawer.drawPathSegments( canvas, x, y, tp, idx, n[ 0 ], pen, bgPen, 0, false );
					}break;
				case 12:{
					final Paint pen = new Paint( Paint.ANTI_ALIAS_FLAG );
					final float stroke = shape.strokeRatio;
					pen.setColor( strokeColor );
					pen.setStyle( Paint.Style.STROKE );
					pen.setStrokeWidth( stroke );
					pen.setAntiAlias( true );
					final Paint bgPen = new Paint( Paint.ANTI_ALIAS_FLAG );
					bgPen.setColor( ColorAlpha.withAlpha( fillColor, 0.667f ) );
					bgPen.setStyle( Paint.Style.FILL );
					bgPen.setAntiAlias( true );
					float x[] = new float[ 50 ], y[] = new float[ 50 ];
					int tp[] = new int[ 50 ], idx[] = new int[ 50 ];
					int n[] = new int[ 1 ];
					NativePath.j( x, y, tp, idx, n,
						12,
						bounds.left, bounds.top, bounds.right, bounds.bottom, 0.0f );
					IconDrawer.drawPathSegments( canvas, x, y, tp, idx, n[ 0 ], pen, bgPen, 0, false );
					}break;
				case 13:{
					final Paint pen = new Paint( Paint.ANTI_ALIAS_FLAG );
					final float stroke = shape.strokeRatio;
					pen.setColor( strokeColor );
					pen.setStyle( Paint.Style.STROKE );
					pen.setStrokeWidth( stroke );
					pen.setAntiAlias( true );
					final Paint bgPen = new Paint( Paint.ANTI_ALIAS_FLAG );
					bgPen.setColor( ColorAlpha.withAlpha( fillColor, 0.667f ) );
					bgPen.setStyle( Paint.Style.FILL );
					bgPen.setAntiAlias( true );
					float x[] = new float[ 50 ], y[] = new float[ 50 ];
					int tp[] = new int[ 50 ], idx[] = new int[ 50 ];
					int n[] = new int[ 1 ];
					NativePath.j( x, y, tp, idx, n,
						13,
						bounds.left, bounds.top, bounds.right, bounds.bottom, 0.0f );
					IconDrawer.drawPathSegments( canvas, x, y, tp, idx, n[ 0 ], pen, bgPen, 0, false );
					}break;
				case 14:
					// Codes 14 and 20 call the same badge drawing and differ only in the final
					// flag.
					IconDrawer.drawBadgeShape( canvas, bounds, strokeColor, fillColor, true );
					break;
				case 15:{
					final Paint pen = new Paint( Paint.ANTI_ALIAS_FLAG );
					pen.setColor( strokeColor );
					pen.setStyle( Paint.Style.STROKE );
					pen.setStrokeWidth( shape.strokeRatio );
					pen.setAntiAlias( true );
					float x[] = new float[ 50 ], y[] = new float[ 50 ];
					int tp[] = new int[ 50 ], idx[] = new int[ 50 ];
					int n[] = new int[ 1 ];
					NativePath.j( x, y, tp, idx, n,
						15,
						bounds.left, bounds.top, bounds.right, bounds.bottom, 0.0f );
					IconDrawer.drawPathSegments( canvas, x, y, tp, idx, n[ 0 ], pen, pen, 0, false );
					}break;
				case 16:{
					final Paint pen = new Paint( Paint.ANTI_ALIAS_FLAG );
					pen.setColor( strokeColor );
					pen.setStyle( Paint.Style.STROKE );
					pen.setStrokeWidth( shape.strokeRatio );
					pen.setAntiAlias( true );
					float x[] = new float[ 50 ], y[] = new float[ 50 ];
					int tp[] = new int[ 50 ], idx[] = new int[ 50 ];
					int n[] = new int[ 1 ];
					NativePath.j( x, y, tp, idx, n,
						16,
						bounds.left, bounds.top, bounds.right, bounds.bottom, 0.0f );
					IconDrawer.drawPathSegments( canvas, x, y, tp, idx, n[ 0 ], pen, pen, 0, false );
					}break;
				case 17:
					IconDrawer.drawRingIcon( canvas, bounds, strokeColor );
					break;
				case 18:{
					final Paint pen = new Paint( Paint.ANTI_ALIAS_FLAG );
					pen.setColor( strokeColor );
					pen.setStyle( Paint.Style.STROKE );
					pen.setStrokeWidth( shape.strokeRatio );
					pen.setAntiAlias( true );
					float x[] = new float[ 50 ], y[] = new float[ 50 ];
					int tp[] = new int[ 50 ], idx[] = new int[ 50 ];
					int n[] = new int[ 1 ];
					NativePath.j( x, y, tp, idx, n,
						18,
						bounds.left, bounds.top, bounds.right, bounds.bottom, 0.0f );
					IconDrawer.drawPathSegments( canvas, x, y, tp, idx, n[ 0 ], pen, pen, 0, false );
					}break;
				case 19:{
					final Paint pen = new Paint( Paint.ANTI_ALIAS_FLAG );
					pen.setColor( strokeColor );
					pen.setStyle( Paint.Style.STROKE );
					pen.setStrokeWidth( shape.strokeRatio );
					pen.setAntiAlias( true );
					float x[] = new float[ 50 ], y[] = new float[ 50 ];
					int tp[] = new int[ 50 ], idx[] = new int[ 50 ];
					int n[] = new int[ 1 ];
					NativePath.j( x, y, tp, idx, n,
						19,
						bounds.left, bounds.top, bounds.right, bounds.bottom, 0.0f );
					IconDrawer.drawPathSegments( canvas, x, y, tp, idx, n[ 0 ], pen, pen, 0, false );
					}break;
				case 20:
					IconDrawer.drawBadgeShape( canvas, bounds, strokeColor, fillColor, false );
					break;
				case 21:
					renderer.drawFourSquares( canvas, bounds, strokeColor, fillColor );
					break;
				case 22:{
					final Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG );
					paint.setColor( fillColor );
					paint.setStyle( Paint.Style.FILL );
					paint.setAntiAlias( true );
					// Code 22 places three pieces centered in the top-right, bottom-left and
					// bottom-right quarters of bounds and a circle in the top-left quarter.
					final RectF area = new RectF( bounds );
					float size;
					// Style 0 fills the pieces; other styles outline them and shrink the size by
					// two stroke widths so the outline stays inside, for example width 100 with
					// stroke 4 gives size 55 - 8 = 47 instead of 55.
					if( shape.style == 0 ){
						paint.setStyle( Paint.Style.FILL );
						size = area.width() * 0.55f;
					}else{
						paint.setStyle( Paint.Style.STROKE );
						paint.setStrokeWidth( shape.strokeRatio );
						size = area.width() * 0.55f - shape.strokeRatio * 2.0f;
					}
					final Path piece = new Path();
					// The circle radius is 0.45 of the size, 24.75 pixels for size 55.
					canvas.drawCircle( bounds.left + area.width() * 0.25f,
							bounds.top + area.height() * 0.25f,
							0.45f * size, paint );
					final float x1 = bounds.left + area.width() * 0.25f;
					final float y1 = bounds.top + area.height() * 0.75f;
					final float half = size * 0.5f;
					IconDrawer.addCurvedPolygon( piece, new RectF( x1 - half, y1 - half, x1 + half, y1 + half ), 1001, 0.0f );
					// Each piece is drawn under a rotation about its own center that is undone
					// immediately after, so the next piece is not affected; the piece path is
					// reset between pieces.
					canvas.rotate( 180.0f, x1, y1 );
					canvas.drawPath( piece, paint );
					canvas.rotate( -180.0f, x1, y1 );
					piece.reset();
					final float x2 = bounds.left + area.width() * 0.75f;
					final float y2 = bounds.top + area.height() * 0.25f;
					IconDrawer.addSmoothPolygon( piece, new RectF( x2 - half, y2 - half, x2 + half, y2 + half ), 5, 0.25f, 0.0f );
					canvas.rotate( -90.0f, x2, y2 );
					canvas.drawPath( piece, paint );
					canvas.rotate( 90.0f, x2, y2 );
					piece.reset();
					final float x3 = bounds.left + area.width() * 0.75f;
					final float y3 = bounds.top + area.height() * 0.75f;
					IconDrawer.addPolygonOutline( piece, new RectF( x3 - half, y3 - half, x3 + half, half + y3 ), 0.7f, 0.5f );
					canvas.rotate( 135.0f, x3, y3 );
					canvas.drawPath( piece, paint );
					canvas.rotate( -135.0f, x3, y3 );
					piece.reset();
					}break;
				case 23:	// fall through
				case 1023:{
					// Removing rotationOffset leaves only the base rotation active for this
					// rectangle.
					if( shape.rotationOffset != 0.0f ){
						canvas.rotate( -shape.rotationOffset, bounds.centerX(), bounds.centerY() );
					}
					// The rectangle uses 0.9 of sizeRatio, so 0.8 becomes 0.72 and a 100-pixel
					// wide view gives left 28 and right 72; this overwrites the shared bounds
					// field.
					final float innerRatio = shape.sizeRatio * 0.9f;
					final float innerOffset = 1.0f - innerRatio;
					bounds.set( w * innerOffset, h * innerOffset, w * innerRatio, innerRatio * h );
					// A white fill would make the white-to-fill gradient invisible, so white is
					// replaced by dark gray for its far end.
					final int col = ( fillColor == Color.WHITE ? Color.DKGRAY : fillColor );
					if( code == 1023 ){
						// Code 1023 shades the fill with a horizontal gradient from white at x 0
						// to the chosen color at the rectangle's right edge, clamped beyond that;
						// the shader is cleared again at the start of the next frame.
						fillPaint.setShader( new LinearGradient( 0, bounds.centerY(), bounds.right, bounds.centerY(), Color.WHITE, col, Shader.TileMode.CLAMP ) );
					}
					canvas.drawRect( bounds, fillPaint );
					canvas.drawRect( bounds, strokePaint );
					}return;
				case 24:
					IconDrawer.drawFanIcon( canvas, bounds, fillColor );
					break;
				case 25:{
					final Paint pen = new Paint( Paint.ANTI_ALIAS_FLAG );
					final Paint bgPen = new Paint( Paint.ANTI_ALIAS_FLAG );
					pen.setColor( strokeColor );
					pen.setStrokeWidth( shape.strokeRatio );
					pen.setStyle( Paint.Style.STROKE );
					pen.setAntiAlias( true );
					bgPen.setColor( fillColor );
					bgPen.setStyle( Paint.Style.FILL );
					bgPen.setAntiAlias( true );
					float x[] = new float[ 50 ], y[] = new float[ 50 ];
					int tp[] = new int[ 50 ], idx[] = new int[ 50 ];
					int n[] = new int[ 1 ];
					NativePath.j( x, y, tp, idx, n,
						25,
						bounds.left, bounds.top, bounds.right, bounds.bottom, 0.0f );
					IconDrawer.drawPathSegments( canvas, x, y, tp, idx, n[ 0 ], pen, bgPen, 0, false );
					}break;
				case 26:{
					final Paint pen = new Paint( Paint.ANTI_ALIAS_FLAG );
					pen.setColor( strokeColor );
					pen.setStrokeWidth( shape.strokeRatio );
					pen.setStyle( Paint.Style.STROKE );
					pen.setAntiAlias( true );
					float x[] = new float[ 50 ], y[] = new float[ 50 ];
					int tp[] = new int[ 50 ], idx[] = new int[ 50 ];
					int n[] = new int[ 1 ];
					NativePath.j( x, y, tp, idx, n,
						26,
						bounds.left, bounds.top, bounds.right, bounds.bottom, 0.0f );
					IconDrawer.drawPathSegments( canvas, x, y, tp, idx, n[ 0 ], pen, pen, 0, false );
					}break;
				case 27:
					IconDrawer.drawPetals( canvas, bounds, fillColor );
					break;
				case 28:{
					final String text = "?";
					// The text size equals the bounds width; the x position centers the measured
					// width, and subtracting half of descent plus ascent (ascent is negative)
					// centers the glyph vertically on the middle of bounds.
					fillPaint.setTextSize( bounds.width() );
					final float textWidth = fillPaint.measureText( text );
					canvas.drawText( text,
							(int)( bounds.centerX() - textWidth * 0.5f ),
							(int)( bounds.top + bounds.height() * 0.5f - ( fillPaint.descent() + fillPaint.ascent() ) * 0.5f ),
							fillPaint );
					// The surrounding circle has a radius of 0.625 of the bounds width, so it
					// reaches beyond bounds.
					canvas.drawCircle( bounds.centerX(), bounds.centerY(), bounds.width() * 0.625f, strokePaint );
					}break;
				case 29:
					renderer.drawRotatedWithDots( canvas, bounds, strokeColor, fillColor );
					break;
				case 30:{
					Bitmap bitmap = null;
					try{
						// Code 30 draws into an ARGB_8888 bitmap the size of the view and copies
						// it at the origin; when no bitmap is returned it draws straight onto the
						// view canvas instead.
						bitmap = BitmapUtils.createBitmap( w, h, Bitmap.Config.ARGB_8888 );
						if( bitmap == null ){
							drawRotatedShape( canvas, w, h, path, totalRotation, bounds, fillPaint, strokeColor, fillColor, false );
						}else{
							drawRotatedShape( new Canvas( bitmap ), w, h, path, totalRotation, bounds, fillPaint, strokeColor, fillColor, true );
							canvas.drawBitmap( bitmap, 0, 0, null );
						}
					}catch( final Exception ex ){
						// 描画中の例外は無視する.
					}finally{
						// The finally block releases the bitmap on every path, including after a
						// caught exception.
						BitmapUtils.recycleBitmap( bitmap );
					}
					}break;
				case 31:
					renderer.drawBoxIcon( canvas, bounds, true, strokeColor );
					break;
				case 32:
					renderer.drawBoxIcon( canvas, bounds, false, strokeColor );
					break;
				case 33:{
					renderer.drawRotatedShape( canvas, bounds, strokeColor, fillColor );
					// Codes 33 and 34 add a small triangle left of bounds: for bounds from 0 to
					// 100 the mark square is 20 by 20 at left -17.5 and top 25, giving points
					// (2.5, 25), (2.5, 65) and (-17.5, 45), a triangle pointing left.
					final RectF mark = this.scratchRect;
					mark.set( bounds.left - bounds.width() * 0.175f,
							bounds.top + bounds.height() * 0.25f,
							bounds.left - bounds.width() * 0.175f + bounds.width() * 0.2f,
							bounds.top + bounds.height() * 0.25f + bounds.height() * 0.2f );
					path.moveTo( mark.left + mark.width(), mark.top );
					path.lineTo( mark.left + mark.width(), mark.top + mark.height() * 2.0f );
					path.lineTo( mark.left, mark.top + mark.height() );
					path.close();
					canvas.drawPath( path, fillPaint );
					}break;
				case 34:{
					renderer.drawRotatedFill( canvas, bounds, strokeColor, fillColor );
					final RectF mark = this.scratchRect;
					mark.set( bounds.left - bounds.width() * 0.175f,
							bounds.top + bounds.height() * 0.25f,
							bounds.left - bounds.width() * 0.175f + bounds.width() * 0.2f,
							bounds.top + bounds.height() * 0.25f + bounds.height() * 0.2f );
					path.moveTo( mark.left + mark.width(), mark.top );
					path.lineTo( mark.left + mark.width(), mark.top + mark.height() * 2.0f );
					path.lineTo( mark.left, mark.top + mark.height() );
					path.close();
					canvas.drawPath( path, fillPaint );
					}break;
				case 35:
					renderer.drawToggleShape( canvas, bounds, strokeColor, fillColor, false );
					break;
				case 36:	// fall through
				case 37:	// fall through
				case 38:	// fall through
				case 39:
					// Codes 36 to 39 pass their own code on so one helper draws all four variants.
					renderer.drawRotatedPolygon( canvas, bounds, shape.code, strokeColor, fillColor );
					break;
				case 40:
					renderer.drawHouseIcon( canvas, bounds, strokeColor, fillColor );
					break;
				case 41:{
					final float offsetX = shape.offsetX;
					final Paint pen = new Paint( Paint.ANTI_ALIAS_FLAG );
					pen.setColor( strokeColor );
					pen.setStyle( Paint.Style.STROKE );
					pen.setStrokeWidth( shape.strokeRatio );
					pen.setAntiAlias( true );
					final Paint bgPen = new Paint( Paint.ANTI_ALIAS_FLAG );
					bgPen.setColor( fillColor );
					bgPen.setStyle( Paint.Style.FILL );
					bgPen.setAntiAlias( true );
					// Code 41 passes code 40 to NativePath.j with only 5 slots per array and the
					// style's offsetX as the last argument; the save and restore pair keeps any
					// canvas state change inside this case.
					canvas.save();
					final RectF scaled = RectUtil.scaleRect( bounds, 1.0f );
					float x[] = new float[ 5 ], y[] = new float[ 5 ];
					int tp[] = new int[ 5 ], idx[] = new int[ 5 ];
					int n[] = new int[ 1 ];
					NativePath.j( x, y, tp, idx, n,
						40,
						scaled.left, scaled.top, scaled.right, scaled.bottom, offsetX );
					IconDrawer.drawPathSegments( canvas, x, y, tp, idx, n[ 0 ], pen, bgPen, 0, false );
					canvas.restore();
					}break;
				case 42:{
					final float offsetX = shape.offsetX;
					final Paint pen = new Paint( Paint.ANTI_ALIAS_FLAG );
					pen.setColor( fillColor );
					pen.setStyle( Paint.Style.FILL );
					pen.setAntiAlias( true );
					// クリッピングを適用.
					canvas.save();
					final Path clip = new Path();
					clip.addCircle( bounds.centerX(), bounds.centerY(), bounds.width() * 0.5f * 1.0f, Path.Direction.CW );
					canvas.clipPath( clip );
					pen.setColor( strokeColor );
					float x[] = new float[ 300 ], y[] = new float[ 300 ];
					int tp[] = new int[ 300 ], idx[] = new int[ 300 ];
					int n[] = new int[ 1 ];
					NativePath.j( x, y, tp, idx, n,
						41,
						bounds.left, bounds.top, bounds.right, bounds.bottom, offsetX );
					IconDrawer.drawPathSegments( canvas, x, y, tp, idx, n[ 0 ], pen, pen, 0, false );
					canvas.restore();
					}break;
				case 43:
					renderer.drawClippedCircle( canvas, bounds, strokeColor, fillColor );
					break;
				case 72:{
					// Code 72 outlines a circle of half the bounds width and puts three vertical
					// lines in the rectangle RectUtil.scaleRect returns for 0.5, trimmed by 30
					// percent, 15 percent and 0 percent of its width at each end, so with width 50
					// the left line loses 15 at each end, the middle 7.5 and the right none.
					canvas.drawCircle( bounds.centerX(), bounds.centerY(), bounds.width() * 0.5f, strokePaint );
					final RectF scaled = RectUtil.scaleRect( bounds, 0.5f );
					final float margin = scaled.width() * 0.15f;
					final float gap = scaled.width() * 0.3f;
					canvas.drawLine( scaled.left, scaled.top + gap, scaled.left, scaled.bottom - gap, strokePaint );
					canvas.drawLine( scaled.centerX(), scaled.top + margin, scaled.centerX(), scaled.bottom - margin, strokePaint );
					canvas.drawLine( scaled.right, scaled.top, scaled.right, scaled.bottom, strokePaint );
					}return;
				case 74:{
					final RectF scaled = RectUtil.scaleRect( bounds, 1.0f );
					// Code 74 draws a top edge, a diagonal from top right to bottom left and a
					// bottom edge, then two short lines from the bottom-right corner going a third
					// of the width back, one a quarter height up and one a quarter height down,
					// like an arrowhead.
					canvas.drawLine( scaled.left, scaled.top, scaled.right, scaled.top, strokePaint );
					canvas.drawLine( scaled.right, scaled.top, scaled.left, scaled.bottom, strokePaint );
					canvas.drawLine( scaled.left, scaled.bottom, scaled.right, scaled.bottom, strokePaint );
					canvas.drawLine( scaled.right, scaled.bottom, scaled.right - scaled.width() * 0.333f, scaled.bottom - scaled.height() * 0.25f, strokePaint );
					canvas.drawLine( scaled.right, scaled.bottom, scaled.right - scaled.width() * 0.333f, scaled.height() * 0.25f + scaled.bottom, strokePaint );
					}return;
				case 77:{
					Bitmap bitmap = null;
					try{
						// Code 77 follows the same offscreen-bitmap pattern as code 30, drawing
						// straight onto the view canvas when no bitmap is returned.
						bitmap = BitmapUtils.createBitmap( w, h, Bitmap.Config.ARGB_8888 );
						if( bitmap == null ){
							renderer.drawPictureIcon( canvas, w, h, bounds, strokeColor, fillColor );
						}else{
							renderer.drawPictureIcon( new Canvas( bitmap ), w, h, bounds, strokeColor, fillColor );
							canvas.drawBitmap( bitmap, 0, 0, null );
						}
					}catch( final Exception ex ){
						// 描画中の例外は無視する.
					}finally{
						BitmapUtils.recycleBitmap( bitmap );
					}
					}return;
				case 102:
					// 左右反転.
					canvas.translate( w, 0.0f );
					canvas.scale( -1.0f, 1.0f );
					renderer.drawShapeWithBuffer( canvas, bounds, shape.code, strokeColor, 50 );
					break;
				case 105:
					// Code 105 rotates 45 degrees about the view center, not the bounds center,
					// before drawing; code 106 below draws with code 105 but without that
					// rotation.
					canvas.rotate( 45.0f, w * 0.5f, h * 0.5f );
					renderer.drawShapeWithBuffer( canvas, bounds, shape.code, strokeColor, 50 );
					break;
				case 101:	// fall through
				case 103:	// fall through
				case 104:
					renderer.drawShapeWithBuffer( canvas, bounds, shape.code, strokeColor, 50 );
					break;
				case 106:
					renderer.drawShapeWithBuffer( canvas, bounds, 105, strokeColor, 50 );
					break;
				case 151:
					// Codes 151 to 154 pass 400 as the last argument where codes 101 to 106 pass
					// 50.
					renderer.drawShapeWithBuffer( canvas, bounds, shape.code, strokeColor, 400 );
					break;
				case 152:
					// 左右反転.
					canvas.translate( w, 0.0f );
					canvas.scale( -1.0f, 1.0f );
					// fall through
				case 153:	// fall through
				case 154:
					renderer.drawShapeWithBuffer( canvas, bounds, shape.code, strokeColor, 400 );
					break;
				default:
					break;
				}
				}break;
			case 2:{
				Bitmap bitmap = null;
				try{
					// Mode 2 always goes through a bitmap; unlike codes 30 and 77 it draws nothing
					// when no bitmap is returned.
					bitmap = BitmapUtils.createBitmap( w, h, Bitmap.Config.ARGB_8888 );
					if( bitmap != null ){
						final Canvas bitmapCanvas = new Canvas( bitmap );
						renderer.drawShapeIcon( bitmapCanvas, bounds, strokeColor, fillColor );
						canvas.drawBitmap( bitmap, 0, 0, null );
					}
				}catch( final Exception ex ){
					// 描画中の例外は無視する.
				}finally{
					BitmapUtils.recycleBitmap( bitmap );
				}
				}break;
			default:
				break;
			}

			// Clears the shared path so a case that appended to it does not leave points for the
			// next frame; cases that return early skip this and rely on the reset at the start of
			// the next onDraw.
			path.reset();
		}catch( final Exception ex ){
			// 描画中の例外は無視する.
		}
	}
}
