package jp.eltabex.android.drawing;

/** 色のアルファ値を変更するメソッド集 */
public final class ColorAlpha {
	public static int getAlpha(int color) {
		// The shift is signed, so the mask removes the copied sign bits; 0x80112233 gives 0x80.
		return (color >> 24) & 0xff;
	}
	/**
	 * 指定された色にアルファ値を設定する
	 * @param color 元になる色
	 * @param alpha 0～1のアルファ値
	 * @return アルファ値を設定した色
	 */
	public static int withAlpha(int color, float alpha) {
		// The product is truncated, so 0.5f gives 127, not 128.
		return (color & 0x00ffffff) | (((int) (alpha * 0xff)) << 24);
	}
	public static int withAlpha(int color, int alpha) {
		return (color & 0x00ffffff) | (alpha << 24);
	}
	/**
	 * 指定された色のアルファ値を[0 ～ (1 x factor)]にする
	 * @param color 元になる色
	 * @param factor アルファ値に掛ける係数
	 * @return アルファ値を設定した色
	 */
	public static int scaleAlpha(int color, float factor) {
		int alpha = color >> 24;
		alpha &= 0xff;
		alpha *= factor;
		color = (color & 0x00ffffff) | ((alpha << 24) & 0xff000000);
		return color;
	}
}
