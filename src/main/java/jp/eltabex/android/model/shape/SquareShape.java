/*
 * Square stored as a centre and a size, with stroke, detail and shadow values, type -1 and flags
 * 0; toRect maps it to a RectF, and fromRect reads a centre back from one.
 */
package jp.eltabex.android.model.shape;

import android.graphics.PointF;
import android.graphics.RectF;

public final class SquareShape implements Shape {

	public float stroke, detail, shadow;
	public float centerX, centerY, size;

	@Override
	public final int getType() {

		return -1;
	}

	/**
	 * The side length comes from the radius argument, not the size field: centerX 10, radius 4,
	 * scale 2 and offset.x 0 give left (10 - 2) * 2 = 16 and right 16 + 8 = 24.
	 */
	public final RectF toRect(final float scale, final PointF offset, final float radius) {

		final float left = (this.centerX - radius * 0.5f) * scale + offset.x;
		final float top = (this.centerY - radius * 0.5f) * scale + offset.y;
		final float right = left + radius * scale;
		final float bottom = top + radius * scale;

		return new RectF(left, top, right, bottom);
	}

	/**
	 * Only centerX and centerY are written; size, stroke, detail and shadow keep their earlier
	 * values. The offset is subtracted before scaling, so reversing toRect takes the reciprocal
	 * scale.
	 */
	public final void fromRect(final RectF rect, final float scale, final PointF offset) {

		final float left = (rect.left - offset.x) * scale;
		final float top = (rect.top - offset.y) * scale;
		final float right = (rect.right - offset.x) * scale;
		final float bottom = (rect.bottom - offset.y) * scale;
		final float width = Math.abs(right - left);
		final float height = Math.abs(bottom - top);
		this.centerX = (left + right) * 0.5f;
		this.centerY = (top + bottom) * 0.5f;
	}

	public final void copyInto(final SquareShape other) {

		other.stroke = this.stroke;
		other.detail = this.detail;
		other.shadow = this.shadow;
		other.centerX = this.centerX;
		other.centerY = this.centerY;
		other.size = this.size;
	}

	@Override
	public final boolean equalsShape(final Shape rhs) {

		return rhs instanceof SquareShape && (this.stroke != ((SquareShape) rhs).stroke || this.detail != ((SquareShape) rhs).detail || this.shadow != ((SquareShape) rhs).shadow || this.centerX != ((SquareShape) rhs).centerX || this.centerY != ((SquareShape) rhs).centerY || this.size != ((SquareShape) rhs).size);
	}

	@Override
	public final Shape copy() {

		final SquareShape other = new SquareShape();
		this.copyInto(other);
		return other;
	}

	@Override
	public final int getFlags() {

		return 0;
	}
}
