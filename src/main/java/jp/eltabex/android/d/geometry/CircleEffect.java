package jp.eltabex.android.d.geometry;

/**
 * 円形エフェクトのパラメータークラス
 * The seven fields are ParamCodec's shadow record. softness is the blur radius of the edge and
 * mode 0 gives an alpha-only mask.
 */
public final class CircleEffect {
	public float centerX = 0f;
	public float centerY = 0f;
	public float radius = 0f;
	public float softness = 0f;
	public int mode = 0;
	public float alpha = 0f;
	public float angle = 0f;

	public void copyTo(CircleEffect dest) {
		dest.centerX = this.centerX;
		dest.centerY = this.centerY;
		dest.radius = this.radius;
		dest.softness = this.softness;
		dest.mode = this.mode;
		dest.alpha = this.alpha;
		dest.angle = this.angle;
	}
}
