/*
 * Paints area backgrounds and repeating patterns onto a Canvas. drawStripes first fills through
 * drawFill, which draws a flat colour or calls drawGradient, then lays horizontal stripes, one
 * colour per pass. drawDiagonal and drawColumns tile Stamp shapes across a box. Every pattern
 * method collects one colour's shapes into the shared path, draws it once, then resets it. path,
 * paint, pair and scratch are reused by every call on an instance, and drawStripes leaves the
 * canvas rotated and paint in stroke style.
 */
package jp.eltabex.android.d.geometry;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;

import jp.eltabex.android.drawing.ColorAlpha;
import jp.eltabex.android.drawing.RectUtil;
import jp.eltabex.android.util.MathUtils;

/**
 * 領域の塗りつぶし処理を実行するユーティリティークラス。
 */
public final class PatternRenderer
{
	/**
	 * Shared builder path; each drawing method resets it after drawing, so it is empty between
	 * calls.
	 */
	public final Path path = new Path();
	public final Paint paint = new Paint (Paint.ANTI_ALIAS_FLAG);
	/**
	 * Two-slot colour array that drawStripes uses in place of the palette after a gradient fill.
	 */
	public final int[] pair = new int[2];
	/**
	 * Four colours that drawFill builds for the fade from transparent used with the 0x1ffffff
	 * marker.
	 */
	private final int[] scratch = new int[4];
	public final RectF bounds = new RectF ();
	public final PointF center = new PointF ();
	public final ShaderParams strokeStyle = new ShaderParams ();
	public final int[] table = { 1, 1, 2, 3, 5, 1, 6, 0, 6, 6, 5, 4, 2, 6, 1, 0, 1, 1 };

	/**
	 * 背景を塗りつぶし、縞模様のストロークを配置する。
	 * @param canvas 描画先
	 * @param cx 中心 X座標
	 * @param cy 中心 Y座標
	 * @param area 領域
	 * @param paletteA 使用色
	 * @param angle 回転角度
	 * @param params 配置パラメーター
	 * @param editFlag 領域を対角線の長さに広げる場合は true
	 */
	public final void drawStripes (Canvas canvas, float cx, float cy, RectF area, int[] paletteA, float angle, ShaderParams params, Boolean editFlag)
	{
		// colors[0] is never used as a stripe colour; stripes use entries 1 onward, over the fill
		// drawn from entry 0.
		int[] colors = paletteA;
		int paletteLength = paletteA.length;
		float dim = area.width();
		PointF center = this.center;
		RectF drawAreaR = bounds;

		center.set (area.left + area.width() * 0.5f, area.top + area.height() * 0.5f);
		drawAreaR.set (area);

		// A null editFlag throws NullPointerException when unboxed. When true, the area becomes a
		// square whose side is the diagonal: 300×400 becomes a 500×500 square around the same
		// centre.
		if (editFlag)
		{
			dim = (float) MathUtils.distance (0, 0, area.width(),  area.height());
			drawAreaR = RectUtil.createRect (center.x - dim * 0.5f, center.y - dim * 0.5f, dim, dim);
		}

		if (paletteLength > 0)
		{
			float cellSize = params.size;
			// The first band is cellSize high and centred vertically on the area centre.
			RectF rect = RectUtil.createRect (center.x - cellSize * 0.5f, center.y - cellSize * 0.5f, dim, cellSize);
			float r = drawAreaR.left + drawAreaR.width(), b = drawAreaR.top + drawAreaR.height();
			float stx = rect.left - drawAreaR.left, sty = rect.top - drawAreaR.top;
			float sx = (float) Math.ceil (stx / cellSize);
			float sy = (float) Math.ceil (sty / cellSize);

			// Moves the band start back by the smallest multiple of paletteLength cells greater
			// than sx (or sy), so it lies beyond the drawing edge while keeping the colour phase.
			// With sy = 4 and 3 colours the shift is 4 + (3 − 1) = 6 cells.
			rect.left -= (sx + (paletteLength - (int) sx % paletteLength)) * cellSize;
			rect.top -= (sy + (paletteLength - (int) sy % paletteLength)) * cellSize;

			// The fill uses this instance's paint, not a paint given by the caller.
			if (drawFill (canvas, paint, cx, cy, area, paletteA, angle, params))
			{
				// After a gradient, the stripes use only the first colour, repeated; the marker
				// value 0x1ffffff becomes white.
				colors = pair;

				if (paletteA[0] == 0x1ffffff)
					colors[0] = colors[1] = Color.WHITE;
				else
					colors[0] = colors[1] = paletteA[0];
			}

			// A ratio of 0 or less draws no stripes, only the fill.
			if (params.ratio > 0)
			{
				if (angle != 0)
					canvas.rotate (angle, cx, cy);

				paint.setStrokeWidth (cellSize);
				paint.setStyle (Paint.Style.STROKE);

				int lim = colors.length - 1;
				// With at most two colours and ratio ≤ 1 the stride doubles: cellSize 10 and ratio
				// 0.5 give 10 instead of 5. Each colour repeats every span = stride × lim.
				float stride = (lim <= 1 && params.ratio <= 1) ? cellSize * params.ratio * 2 : cellSize * params.ratio;
				float span = stride * lim;

				// span is 0 for a one-colour palette (lim 0), so nothing is stroked, although the
				// canvas has already been rotated.
				if (span <= 0)
					return;

				for (int i = 0, j; (i < lim) && ((j = i + 1) < colors.length); i++)
				{
					// Pass i draws full-width lines starting at i × stride, and the stroke width
					// cellSize is centred on each y.
					for (float y = rect.top + i * stride; y < b; y += span)
					{
						path.moveTo (rect.left, y);
						path.lineTo (r, y);
					}

					paint.setColor (colors[j]);
					canvas.drawPath (path, paint);
					path.reset ();
				}
			}
		}
	}

	/**
	 * 塗りつぶし描画を実行する。
	 * @param canvas 描画先
	 * @param paint ペイント
	 * @param cx 中心 X座標
	 * @param cy 中心 Y座標
	 * @param area 描画領域
	 * @param paletteA 使用色
	 * @param angle 回転角度
	 * @param params 配置パラメーター
	 * @return グラデーションを描画した場合は true
	 */
	public final boolean drawFill (Canvas canvas, Paint paint, float cx, float cy, RectF area, int[] paletteA, float angle, ShaderParams params)
	{
		int[] colors = paletteA;
		boolean gradient = false;

		if ((paletteA == null) || (paletteA.length == 0))
			return false;

		// Bit 1 of flags selects a gradient, and bit 2 marks the flat fill.
		if ((params.flags & 1) != 0)
		{
			// A single colour is drawn as a flat fill, and false is returned even though bit 1 is
			// set.
			if (paletteA.length == 1)
			{
				if (ColorAlpha.getAlpha (paletteA[0]) > 0)
				{
					paint.setColor (paletteA[0]);
					paint.setStyle (Paint.Style.FILL);
					canvas.drawRect (area, paint);
				}

				return false;
			}

			// Two colours without the marker form a gradient from both entries, including entry 0.
			if (paletteA.length <= 2)
			{
				// 0x1ffffff の場合は 2 色目から透明へのグラデーションにする
				if (paletteA[0] == 0x1ffffff)
				{
					// The marker builds a fade: the second colour at alpha 0, then at 0x3f, then
					// fully as stored for the last two stops.
					colors = scratch;
					colors[0] = paletteA[1] & 0xffffff;
					colors[1] = 0x3f000000 | paletteA[1] & 0xffffff;
					colors[2] = paletteA[1];
					colors[3] = paletteA[1];
				}
			}
			else
			{
				// With three or more colours the first is dropped and the rest form the gradient.
				int count = paletteA.length - 1;

				colors = new int[count];
				System.arraycopy (paletteA, 1, colors, 0, count);
			}

			// The gradient covers (0,0) to the truncated width and height, not area's left and
			// top.
			drawGradient (canvas, paint, colors, cx, cy, angle, (int) area.width(), (int) area.height());
			gradient = true;
		}
		else
		{
			int color;

			if ((params.flags & 2) != 0)
			{
				if (ColorAlpha.getAlpha (paletteA[0]) <= 0)
					return gradient;

				// Keeps the RGB and forces alpha to 1: 0xff336699 becomes 0x01336699.
				color = paletteA[0] & 0xffffff | 0x1000000;
			}
			else
			{
				if (ColorAlpha.getAlpha (paletteA[0]) <= 0)
					return gradient;

				color = paletteA[0];
			}

			paint.setColor (color);
			paint.setStyle (Paint.Style.FILL);
			canvas.drawRect (area, paint);
		}

		return gradient;
	}

	/**
	 * 線形グラデーションで領域全体を塗りつぶす。
	 * @param canvas 描画先
	 * @param paint ペイント (null の場合は新規作成)
	 * @param paletteB グラデーションの色
	 * @param cx 中心 X座標
	 * @param cy 中心 Y座標
	 * @param angle グラデーションの角度
	 * @param width 幅
	 * @param height 高さ
	 */
	public final void drawGradient (Canvas canvas, Paint paint, int[] paletteB, float cx, float cy, float angle, int width, int height)
	{
		if ((paletteB == null) || (paletteB.length <= 1))
			return;

		// Measures the distance from (cx,cy) to the farthest corner. With width 200, height 100
		// and centre (50,50) this is hypot(150,50) ≈ 158.1, so coveredR ≈ 79.1. At angle 0 the
		// gradient then runs from x ≈ −29.1 to 129.1, and CLAMP extends the end colours beyond.
		float hypot = (float) MathUtils.distance (0, 0, ((((width - cx) < (cx))) ? (cx) : (width - cx)), ((((height - cy) < (cy))) ? (cy) : (height - cy)));
		float coveredR = hypot * 0.5f;
		double radians = Math.toRadians (angle);
		float dx = (float) (Math.cos (radians) * coveredR);
		float dy = (float) (Math.sin (radians) * coveredR);

		path.addRect (0, 0, width, height, Path.Direction.CW);

		// A null paint gets a temporary anti-aliased Paint.
		Paint painter = (paint == null) ? (new Paint (Paint.ANTI_ALIAS_FLAG)) : paint;
		LinearGradient lg = new LinearGradient (cx - dx, cy - dy, cx + dx, cy + dy, paletteB, null, Shader.TileMode.CLAMP);

		painter.setShader (lg);
		canvas.drawPath (path, painter);
		path.reset ();
		// Clearing the shader lets later solid-colour draws with the same paint work.
		painter.setShader (null);
	}

	/**
	 * 斜線上にストロークを配置する。
	 * @param canvas 描画先
	 * @param paint ペイント
	 * @param paletteC 使用色 (先頭は背景色)
	 * @param end 色数
	 * @param left 左端
	 * @param top 上端
	 * @param right 右端
	 * @param bottom 下端
	 * @param stamp スタンプ
	 */
	public final void drawDiagonal (Canvas canvas, Paint paint, int[] paletteC, int end, float left, float top, float right, float bottom, Stamp stamp)
	{
		// Both branches give span = 2 × lim × gap. The per-colour x shift uses a factor of lim
		// when lim ≤ 2 and 2 otherwise, since lim − stride is then 2.
		float gap = stamp.getWidth();
		float offset = stamp.getRadius();
		int lim = end - 1;
		int stride = lim - 2;
		float span;

		if (lim <= 2)
		{
			span = lim * gap * 2;
			stride = 0;
		}
		else
			span = lim * gap * (lim - stride);

		if ((span <= 0) || (gap <= 0))
			return;

		// begin starts at 1, so paletteC[0] is never stamped.
		for (int i = 0, begin = 1; (i < lim) && (begin < end); begin++, i++)
		{
			float shift = i * gap;
			float k = top + shift + offset;

			for (int row = 0; k < bottom; k += gap, row++)
			{
				// Odd rows, counting from colour i's parity, start one gap further right, which
				// gives a staggered grid. For lim 3 and gap 10, each stamp repeats every 60 units
				// along a row.
				for (float j = left + offset + (row + i % 2) % 2 * gap + (lim - stride) * shift; j < right; j += span)
					stamp.stamp (path, j, k);
			}

			paint.setColor (paletteC[begin]);
			canvas.drawPath (path, paint);
			path.reset ();
		}
	}

	/**
	 * 水平又は垂直にストロークを配置する。
	 * @param canvas 描画先
	 * @param paint ペイント
	 * @param paletteC 使用色
	 * @param begin ストローク配列開始位置
	 * @param end ストローク配列終了位置
	 * @param left 左端
	 * @param top 上端
	 * @param right 右端
	 * @param bottom 下端
	 * @param stamp スタンプ
	 */
	public final void drawColumns (Canvas canvas, Paint paint, int[] paletteC, int begin, int end, float left, float top, float right, float bottom, Stamp stamp)
	{
		float gap = stamp.getWidth();
		float offset = stamp.getRadius();
		// lim colours from paletteC[begin] to paletteC[end − 1], each repeating every span = lim ×
		// gap along a row.
		int lim = end - begin;
		float span = lim * gap;

		if ((span <= 0) || (gap <= 0))
			return;

		for (int i = 0; (i < lim) && (begin < end); begin++, i++)
		{
			float k = top + i * gap + offset;

			for (int row = 0; k < bottom; k += gap, row++)
			{
				// Each row starts (row % lim) × gap further right, so the colours form diagonal
				// bands. With lim 3 and gap 10, rows begin at offsets 0, 10, 20, then 0 again.
				for (float j = left + row % lim * gap + offset; j < right; j += span)
					stamp.stamp (path, j, k);
			}

			paint.setColor (paletteC[begin]);
			canvas.drawPath (path, paint);
			path.reset ();
		}
	}

	/**
	 * width is the spacing between stamp centres and radius the half-size of the shape. The base
	 * stamp adds a 2·radius square.
	 */
	public class Stamp
	{
		protected float width = 0;
		protected float radius = 0;

		public Stamp (float width, float radius)
		{
			this.width = width;
			this.radius = radius;
		}

		public final float getWidth ()
		{
			return width;
		}

		public void stamp (Path path, float cx, float cy)
		{
			float radius = this.radius;

			path.addRect (cx - radius, cy - radius, cx + radius, cy + radius, Path.Direction.CCW);
		}

		public final float getRadius ()
		{
			return radius;
		}
	}

	public static final class DefaultStamp extends Stamp
	{
		final PatternRenderer renderer;

		public DefaultStamp (final PatternRenderer renderer, float width, float radius)
		{
			// Stamp is an inner class, so each nested subclass supplies the enclosing
			// PatternRenderer through renderer.super.
			renderer.super (width, radius);

			this.renderer = renderer;
		}

		@Override
		public final void stamp (Path path, float cx, float cy)
		{
			// DefaultStamp, OffsetColumnStamp and ColumnStamp add the same square as the base
			// Stamp.
			path.addRect (cx - radius, cy - radius, cx + radius, cy + radius, Path.Direction.CCW);
		}
	}

	public static final class OffsetColumnStamp extends Stamp
	{
		final PatternRenderer renderer;

		public OffsetColumnStamp (final PatternRenderer renderer, float width, float radius)
		{
			renderer.super (width, radius);

			this.renderer = renderer;
		}

		@Override
		public final void stamp (Path path, float cx, float cy)
		{
			path.addRect (cx - radius, cy - radius, cx + radius, cy + radius, Path.Direction.CCW);
		}
	}

	public static final class ColumnStamp extends Stamp
	{
		final PatternRenderer renderer;

		public ColumnStamp (final PatternRenderer renderer, float width, float radius)
		{
			renderer.super (width, radius);

			this.renderer = renderer;
		}

		@Override
		public final void stamp (Path path, float cx, float cy)
		{
			path.addRect (cx - radius, cy - radius, cx + radius, cy + radius, Path.Direction.CCW);
		}
	}

	public static final class DiagonalStamp extends Stamp
	{
		final PatternRenderer renderer;

		public DiagonalStamp (final PatternRenderer renderer, float width, float radius)
		{
			renderer.super (width, radius);

			this.renderer = renderer;
		}

		@Override
		public final void stamp (Path path, float cx, float cy)
		{
			// DiagonalStamp and LatticeStamp add a circle of the given radius instead of a square.
			path.addCircle (cx, cy, radius, Path.Direction.CCW);
		}
	}

	public static final class LatticeStamp extends Stamp
	{
		final PatternRenderer renderer;

		public LatticeStamp (final PatternRenderer renderer, float width, float radius)
		{
			renderer.super (width, radius);

			this.renderer = renderer;
		}

		@Override
		public final void stamp (Path path, float cx, float cy)
		{
			path.addCircle (cx, cy, radius, Path.Direction.CCW);
		}
	}

	public PatternRenderer()
	{
		paint.setAntiAlias (true);
	}
}
