/*
 * Nine floats laid out as three rows of three, named by row then column, with type -1 and flags 0.
 * copy fills a new instance through copyInto, and equalsShape reports true when any of the nine
 * entries differs.
 */
package jp.eltabex.android.model.shape;

public final class MatrixShape implements Shape {

	public float m00, m01, m02;
	public float m10, m11, m12;
	public float m20, m21, m22;

	@Override
	public final int getType() {

		return -1;
	}

	public final void copyInto(final MatrixShape other) {

		other.m00 = this.m00;
		other.m01 = this.m01;
		other.m02 = this.m02;
		other.m10 = this.m10;
		other.m11 = this.m11;
		other.m12 = this.m12;
		other.m20 = this.m20;
		other.m21 = this.m21;
		other.m22 = this.m22;
	}

	@Override
	public final boolean equalsShape(final Shape rhs) {

		// With float !=, a NaN entry counts as different even from its own copy, while -0.0f and
		// 0.0f count as equal.
		return rhs instanceof MatrixShape && (this.m00 != ((MatrixShape) rhs).m00 || this.m01 != ((MatrixShape) rhs).m01 || this.m02 != ((MatrixShape) rhs).m02 || this.m10 != ((MatrixShape) rhs).m10 || this.m11 != ((MatrixShape) rhs).m11 || this.m12 != ((MatrixShape) rhs).m12 || this.m20 != ((MatrixShape) rhs).m20 || this.m21 != ((MatrixShape) rhs).m21 || this.m22 != ((MatrixShape) rhs).m22);
	}

	@Override
	public final Shape copy() {

		final MatrixShape other = new MatrixShape();
		this.copyInto(other);
		return other;
	}

	@Override
	public final int getFlags() {

		return 0;
	}
}
