package jp.eltabex.android.d.geometry;

/**
 * 楕円エフェクトのパラメータークラス
 * The eight fields are ParamCodec's glow record; strength is the blur radius. The oval is
 * centerX, centerY, the half-axes radiusX and radiusY and angle; mode 0 gives an alpha-only mask.
 */
public final class GlowParams {
	public float strength = 0f;
	public float alpha = 0f;
	public float centerX = 0f;
	public float centerY = 0f;
	public float radiusX = 0f;
	public float radiusY = 0f;
	public float angle = 0f;
	public int mode = 0;

	public void copyTo(GlowParams dest) {
		dest.strength = this.strength;
		dest.alpha = this.alpha;
		dest.centerX = this.centerX;
		dest.centerY = this.centerY;
		dest.radiusX = this.radiusX;
		dest.radiusY = this.radiusY;
		dest.angle = this.angle;
		dest.mode = this.mode;
	}
}
