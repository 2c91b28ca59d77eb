/*
 * Four public edge coordinates, with a type code of -1 and flags of 0; copy builds a new box
 * through copyInto.
 */
package jp.eltabex.android.model.shape;

public final class BoxShape implements Shape {

	public float left, top, right, bottom;

	@Override
	public final int getType() {

		return -1;
	}

	public final void copyInto(final BoxShape other) {

		other.left = this.left;
		other.top = this.top;
		other.right = this.right;
		other.bottom = this.bottom;
	}

	@Override
	public final boolean equalsShape(final Shape rhs) {

		// Because float != is used, a NaN edge reports a difference even against its own copy.
		return rhs instanceof BoxShape && (this.left != ((BoxShape) rhs).left || this.top != ((BoxShape) rhs).top || this.right != ((BoxShape) rhs).right || this.bottom != ((BoxShape) rhs).bottom);
	}

	@Override
	public final Shape copy() {

		final BoxShape other = new BoxShape();
		this.copyInto(other);
		return other;
	}

	@Override
	public final int getFlags() {

		return 0;
	}
}
