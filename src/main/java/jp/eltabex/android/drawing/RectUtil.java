package jp.eltabex.android.drawing;

import android.graphics.RectF;

public final class RectUtil {
	/**
	 * 矩形を生成する.
	 * <p>指定した左端上端位置から、指定した幅と高さの矩形を生成する
	 * @param left 左端の位置
	 * @param top 上端の位置
	 * @param width 幅
	 * @param height 高さ
	 * @return 矩形
	 */
	public static RectF createRect(float left, float top, float width, float height) {
		// width and height are extents, so right is left + width.
		RectF rect = new RectF(left, top, left + width, top + height);
		return rect;
	}

	/**
	 * 矩形を拡大縮小して新しい矩形を生成する.
	 * @param r 元になる矩形
	 * @param scale 拡大縮小率  1 なら同じ大きさ、2なら2倍、0.5なら半分の矩形を生成
	 * @return 拡大縮小した矩形
	 */
	public static RectF scaleRect(RectF r, float scale) {
		RectF result = new RectF();
		// Scales around the centre: (0,0,100,50) with 0.5 becomes (25,12.5,75,37.5).
		float ww = r.width() * 0.5f * scale;
		float hh = r.height() * 0.5f * scale;
		float cx = r.centerX();
		float cy = r.centerY();
		result.left = cx - ww;
		result.top = cy - hh;
		result.right = cx + ww;
		result.bottom = cy + hh;
		return result;
	}
}
