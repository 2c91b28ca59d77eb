/*
 * Draws one antialiased circle, filled or stroked, in a solid color or with a sweep gradient.
 * ViewUtils's circle factories set its public fields before drawing. Color filter and alpha
 * requests are ignored.
 */
package jp.eltabex.android.board2;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;

public final class SweepCircleDrawable
extends Drawable
{
	public int color = 0xFFFFFFFF;
	
	private SweepGradient shader = null;
	
	/**
	 * The gradient center comes from the given size, not from the drawable's bounds; null colors
	 * clear the shader so the solid color is used again.
	 */
	public final void setColors(int[] colors, int width, int height)
	{
		if(colors == null)
			shader = null;
		else
		{
			shader = new SweepGradient(width * 0.5f, height * 0.5f, colors, null);
		}
	}
	
	public Paint.Style style = Paint.Style.FILL;
	public int strokeWidth = 1;
	
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	

	@Override
	public final void setColorFilter(ColorFilter cf){}

	@Override
	public final void setAlpha(int alpha){}
	
	@Override
	public final int getOpacity(){ return PixelFormat.TRANSLUCENT; }	

	@Override
	public final void draw(Canvas canvas)
	{
		final Paint p = paint;
		
		p.setColor(color);
		p.setStyle(style);
		p.setAntiAlias(true);
		p.setShader(shader);
		
		p.setStrokeWidth(strokeWidth);
		
		// Only the bounds width is used, so the circle sits in the top-left square of that width;
		// a width of 40 with stroke width 2 gives a radius of 16.
		final float halfSpan = getBounds().width() * 0.5f;
		
		canvas.drawCircle(halfSpan, halfSpan, halfSpan - strokeWidth * 2, p);
	}
}
