/*
 * Holds the parameter groups for the nine effects, using the same index order as
 * EffectDrawer.drawEffect. getParam, setParam and getFlag map an index to a group's alpha or mode,
 * and copyTo copies every group into another set. The fields are final, so each group object stays
 * fixed and only its contents change.
 */
package jp.eltabex.android.d.geometry;

/**
 * エフェクト設定をまとめたパラメーター群。
 */
public final class EffectSet
{
	public final ZoomRect outline = new ZoomRect();
	public final ZoomRect stroke = new ZoomRect();
	public final ZoomRect glow = new ZoomRect();
	public final CircleEffect circle = new CircleEffect();
	public final GlowParams oval = new GlowParams();
	public final ZoomRect rect = new ZoomRect();
	public final ZoomRect blur = new ZoomRect();
	public final ZoomRect mask = new ZoomRect();
	public final ZoomRect tint = new ZoomRect();

	public final float getParam (int index)
	{
		// Each index reports its group's alpha; any other index gives 1.
		switch (index)
		{
			case 0: return outline.alpha;
			case 1: return stroke.alpha;
			case 2: return glow.alpha;
			case 3: return oval.alpha;
			case 4: return circle.alpha;
			case 5: return rect.alpha;
			case 6: return mask.alpha;
			case 7: return tint.alpha;
			case 8: return blur.alpha;
		}

		return 1f;
	}

	/**
	 * Writes value into the mode of the indexed group. Index 2 (glow) and indices outside 0 to 8
	 * are ignored.
	 */
	public final void setParam (int value, int index)
	{
		switch (index)
		{
			case 0: outline.mode = value; break;
			case 1: stroke.mode = value; break;
			case 3: oval.mode = value; break;
			case 4: circle.mode = value; break;
			case 5: rect.mode = value; break;
			case 6: mask.mode = value; break;
			case 7: tint.mode = value; break;
			case 8: blur.mode = value; break;
		}
	}

	/**
	 * Copies into the target's existing group objects, so references to the target's groups stay
	 * valid.
	 */
	public final void copyTo (EffectSet params)
	{
		outline.copyTo (params.outline);
		stroke.copyTo (params.stroke);
		glow.copyTo (params.glow);
		circle.copyTo (params.circle);
		oval.copyTo (params.oval);
		rect.copyTo (params.rect);
		blur.copyTo (params.blur);
		mask.copyTo (params.mask);
		tint.copyTo (params.tint);
	}

	/**
	 * Only indices 3 to 8 report mode. Indices 0 and 1, whose modes setParam does store, return -1
	 * here, as do index 2 and any other index.
	 */
	public final int getFlag (int index)
	{
		switch (index)
		{
			case 3: return oval.mode;
			case 4: return circle.mode;
			case 5: return rect.mode;
			case 6: return mask.mode;
			case 7: return tint.mode;
			case 8: return blur.mode;
		}

		return -1;
	}
}
