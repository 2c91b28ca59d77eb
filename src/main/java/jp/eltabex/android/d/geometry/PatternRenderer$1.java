package jp.eltabex.android.d.geometry;

import android.graphics.Path;

public final class PatternRenderer$1 extends PatternRenderer.Stamp
{
	final PatternRenderer renderer;

	public PatternRenderer$1 (final PatternRenderer renderer, float width, float radius)
	{
		renderer.super (width, radius);

		this.renderer = renderer;
	}

	/**
	 * Same square as the base stamp: side 2·radius, centred on (cx, cy).
	 */
	@Override
	public final void stamp (Path path, float cx, float cy)
	{
		path.addRect (cx - radius, cy - radius, cx + radius, cy + radius, Path.Direction.CCW);
	}
}
