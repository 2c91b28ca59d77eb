/*
 * Axis-aligned rectangle stored as a centre plus width and height, with stroke, detail and shadow
 * values, type -1 and flags 0. toRect and fromRect convert to and from an android RectF; fromRect
 * leaves stroke, detail and shadow untouched.
 */
package jp.eltabex.android.model.shape;

import android.graphics.PointF;
import android.graphics.RectF;

public final class RectangleShape implements Shape {

	public float stroke, detail, centerX, centerY, shadow;
	public float width, height;

	@Override
	public final int getType() {

		return -1;
	}

	public final RectF toRect(final float scale, final PointF offset) {

		// Scale is applied before the offset: centerX 10, width 4, scale 2 and offset.x 5 give
		// left (10 - 2) * 2 + 5 = 21 and right 21 + 8 = 29.
		final float left = (this.centerX - this.width * 0.5f) * scale + offset.x;
		final float top = (this.centerY - this.height * 0.5f) * scale + offset.y;
		final float right = left + this.width * scale;
		final float bottom = top + this.height * scale;

		return new RectF(left, top, right, bottom);
	}

	public final void fromRect(final RectF rect, final float scale, final PointF offset) {

		// Subtracts the offset, then multiplies, so undoing toRect needs the reciprocal scale:
		// left 21, right 29, offset.x 5 and scale 0.5 give 8 and 12, so width 4 and centerX 10.
		final float left = (rect.left - offset.x) * scale;
		final float top = (rect.top - offset.y) * scale;
		final float right = (rect.right - offset.x) * scale;
		final float bottom = (rect.bottom - offset.y) * scale;
		// abs keeps width and height non-negative even when the RectF edges are swapped.
		this.width = Math.abs(right - left);
		this.height = Math.abs(bottom - top);
		this.centerX = (left + right) * 0.5f;
		this.centerY = (top + bottom) * 0.5f;
	}

	public final void copyInto(final RectangleShape other) {

		other.stroke = this.stroke;
		other.detail = this.detail;
		other.centerX = this.centerX;
		other.centerY = this.centerY;
		other.shadow = this.shadow;
		other.width = this.width;
		other.height = this.height;
	}

	@Override
	public final boolean equalsShape(final Shape rhs) {

		return rhs instanceof RectangleShape && (this.stroke != ((RectangleShape) rhs).stroke || this.detail != ((RectangleShape) rhs).detail || this.centerX != ((RectangleShape) rhs).centerX || this.centerY != ((RectangleShape) rhs).centerY || this.shadow != ((RectangleShape) rhs).shadow || this.width != ((RectangleShape) rhs).width || this.height != ((RectangleShape) rhs).height);
	}

	@Override
	public final Shape copy() {

		final RectangleShape other = new RectangleShape();
		this.copyInto(other);
		return other;
	}

	@Override
	public final int getFlags() {

		return 0;
	}
}
