package jp.eltabex.android.d.geometry;

/**
 * 楕円エフェクトのパラメータークラス
 * The first eight fields are ParamCodec's glow record, in its order; strength is the blur
 * radius. The oval is centerX, centerY, the half-axes radiusX and radiusY and angle; mode 0 gives
 * an alpha-only mask.
 */
public final class GlowParams {
	public float radius = 0f;
	public float strength = 0f;
	public float red = 0f;
	public float green = 0f;
	public float blue = 0f;
	public float alpha = 0f;
	public float spread = 0f;
	public int color = 0;
	public float centerX = 0f;
	public float centerY = 0f;
	public float radiusX = 0f;
	public float radiusY = 0f;
	public float angle = 0f;
	public int mode = 0;

	public void copyTo(GlowParams dest) {
		dest.radius = this.radius;
		dest.strength = this.strength;
		dest.red = this.red;
		dest.green = this.green;
		dest.blue = this.blue;
		dest.alpha = this.alpha;
		dest.spread = this.spread;
		dest.color = this.color;
		dest.centerX = this.centerX;
		dest.centerY = this.centerY;
		dest.radiusX = this.radiusX;
		dest.radiusY = this.radiusY;
		dest.angle = this.angle;
		dest.mode = this.mode;
	}
}
