/*
 * Stores a rectangle in unscaled units together with zoom, alpha, angle, mode and margin. toRect
 * projects it to screen space by scale and origin, fromRect maps a screen rectangle back, and
 * copyTo duplicates every field.
 */
package jp.eltabex.android.d.geometry;

import android.graphics.PointF;
import android.graphics.RectF;

/**
 * ズーム矩形クラス
 */
public final class ZoomRect {
	public float zoom = 0f;
	public float alpha = 0f;
	public float left = 0f;
	public float top = 0f;
	public float width = 0f;
	public float height = 0f;
	public float angle = 0f;
	public int mode = 0;
	public float margin = 0f;
	
	/**
	 * Scales and then offsets: scale 2, left 10, width 30 and origin.x 5 give left 25 and right
	 * 85.
	 */
	public RectF toRect(float scale, PointF origin) {
		float left = scale * this.left;
		float top = scale * this.top;
		float width = scale * this.width;
		float height = scale * this.height;
		left += origin.x;
		top += origin.y;
		return new RectF(left, top, left + width, top + height);
	}

	/**
	 * Also resets alpha to 1 and angle and mode to 0, so earlier rotation or mode does not carry
	 * over.
	 */
	public void setValues(float zoom, float left, float top, float width, float height, float margin) {
		this.alpha = 1.0f;
		this.zoom = zoom;
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		this.angle = 0f;
		this.mode = 0;
		this.margin = margin;
	}

	/**
	 * Undoes toRect only when given the reciprocal scale. Width and height are kept non-negative,
	 * and left and top are the smaller edges, even for an inverted rect.
	 */
	public void fromRect(final RectF rc, float scale, PointF origin) {
		float left = (rc.left - origin.x) * scale;
		float top = (rc.top - origin.y) * scale;
		float right = (rc.right - origin.x) * scale;
		float bottom = (rc.bottom - origin.y) * scale;
		this.left = Math.min(left, right);
		this.top = Math.min(top, bottom);
		this.width = Math.abs(right - left);
		this.height = Math.abs(bottom - top);
	}
	
	/**
	 * Copies every field, including alpha, angle and mode, into dest.
	 */
	public void copyTo(ZoomRect dest) {
		dest.alpha = this.alpha;
		dest.zoom = this.zoom;
		dest.left = this.left;
		dest.top = this.top;
		dest.width = this.width;
		dest.height = this.height;
		dest.angle = this.angle;
		dest.mode = this.mode;
		dest.margin = this.margin;
	}
}
