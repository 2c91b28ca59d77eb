package jp.eltabex.android.d.geometry;

import android.graphics.Path;

public final class PatternRenderer$2 extends PatternRenderer.Stamp
{
	final PatternRenderer renderer;

	public PatternRenderer$2 (final PatternRenderer renderer, float width, float radius)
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
