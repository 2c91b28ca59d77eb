/*
 * Collects the bounding box of a pen stroke. While both the brush bit (from setPieceInfo) and the
 * source bit (from refreshFlags) are set, plot passes the point, the source pixels and the brush
 * to NativeCopy.b and grows bounds by halfWidth around the point. refreshFlags must be called
 * after source is set and before plotting, because it alone updates the source bit and resets
 * bounds. clampBounds then trims bounds to the source.
 */
package jp.eltabex.android.draw.tool;

import android.graphics.Rect;

import jp.eltabex.android.jni.NativeCopy;
import jp.eltabex.android.drawing.ImageBuffer;
import jp.eltabex.android.d.trace.PlotListener;

public final class PenTracker extends PlotListener {
	/** 0x01: brush 設定済み、0x02: source 設定済み */
	public int flags = 0;
	private ImageBuffer brush = null;
	public ImageBuffer source = null;
	private int halfWidth = 0;
	public Rect bounds = new Rect();
	
	public final int refreshFlags()
	{
		// Extreme values make the first plot replace all four edges; if nothing is plotted, the
		// Rect stays empty through clampBounds.
		bounds.left = Integer.MAX_VALUE;
		bounds.top = Integer.MAX_VALUE;
		bounds.right = -Integer.MAX_VALUE;
		bounds.bottom = -Integer.MAX_VALUE;
		
		this.flags &= ~0x02;
		if(this.source != null && this.source.pixels != null)
			this.flags |= 0x02;
		
		return 0;
	}

	@Override
	public final int plot(final int px, final int py)
	{
		// flags must equal 3 exactly, so a missing brush or source turns plot into a no-op
		// returning 0.
		if(this.flags == 0x03)
		{
			NativeCopy.b(px, py, this.source.pixels, this.source.width, this.source.height,
					this.brush.pixels, this.brush.width, this.brush.height);
			
			final int l = px - halfWidth;
			final int t = py - halfWidth;
			final int r = px + halfWidth;
			final int b = py + halfWidth;
			
			if(this.bounds.left > l)
				this.bounds.left = l;
			if(this.bounds.top > t)
				this.bounds.top = t;
			
			if(this.bounds.right < r)
				this.bounds.right = r;
			if(this.bounds.bottom < b)
				this.bounds.bottom = b;
		}
		return 0;
	}
	
	public final void setPieceInfo(final ImageBuffer im)
	{
		this.brush = im;
		
		this.flags &= ~0x01;
		
		if(this.brush != null && this.brush.pixels != null)
		{
			// A brush 7 wide gives halfWidth 3, so plots at (10, 10) and (20, 12) together give
			// bounds (7, 7, 23, 15); the vertical extent also uses halfWidth.
			halfWidth = (int)(this.brush.width * 0.5f);
			this.flags |= 0x01;
		}
		else
		{
			halfWidth = 0;
		}
	}

	public final void clampBounds()
	{
		if(source == null)
		{
			// A null source empties bounds instead of clipping them.
			bounds.setEmpty();
			return;
		}
		
		if(bounds.left < 0)
			bounds.left = 0;
		if(bounds.top < 0)
			bounds.top = 0;
		
		if(bounds.right > source.width)
			bounds.right = source.width;
		if(bounds.bottom > source.height)
			bounds.bottom = source.height;
	}

	@Override
	public final int getSteps()
	{
		// Zero only for a null brush; one with null pixels still reports its width.
		return this.brush == null ?0 : this.brush.width;
	}

	@Override
	public final int getLimit()
	{
		return this.brush == null ?0 : this.brush.height;
	}
}
