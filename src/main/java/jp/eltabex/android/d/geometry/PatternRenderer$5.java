package jp.eltabex.android.d.geometry;

import android.graphics.Path;

public final class PatternRenderer$5 extends PatternRenderer.Stamp
{
	final PatternRenderer renderer;

	public PatternRenderer$5 (final PatternRenderer renderer, float width, float radius)
	{
		renderer.super (width, radius);

		this.renderer = renderer;
	}

	/**
	 * Circle of the given radius centred on (cx, cy), instead of a square.
	 */
	@Override
	public final void stamp (Path path, float cx, float cy)
	{
		path.addCircle (cx, cy, radius, Path.Direction.CCW);
	}
}
