/*
 * Holds offsets, scale, skews, rotation and alpha as public floats. reset sets scale to 1 and
 * everything else to 0, and copyFrom copies all seven fields. isDifferent compares six of them.
 * getFlags turns each field that departs from a fixed reference value into a bit of a mask.
 */
package jp.eltabex.android.settings;

import jp.eltabex.android.util.MathUtils;

public final class Transform {
	public float offsetX;
	public float offsetY;
	public float scale;
	public float skewX;
	public float skewY;
	public float rotation;
	public float alpha;

	public Transform() {
		this.reset();
	}

	public static boolean isDifferent(Transform a, Transform b) {
		if (!(a.offsetX == b.offsetX && a.offsetY == b.offsetY && a.scale == b.scale && a.skewX == b.skewX && a.skewY == b.skewY && a.alpha == b.alpha)) {
			return true;
		} else {
			return false;
		}
	}

	public final void reset() {
		this.offsetX = 0.0F;
		this.offsetY = 0.0F;
		this.scale = 1.0F;
		this.skewX = 0.0F;
		this.skewY = 0.0F;
		this.rotation = 0.0F;
		this.alpha = 0.0F;
	}

	public final void copyFrom(Transform other) {
		this.offsetX = other.offsetX;
		this.offsetY = other.offsetY;
		this.scale = other.scale;
		this.skewX = other.skewX;
		this.skewY = other.skewY;
		this.rotation = other.rotation;
		this.alpha = other.alpha;
	}

	/**
	 * A freshly reset Transform has both offsets at 0, away from the 0.5 reference, so its flags
	 * come out as 1 | 2 = 3.
	 */
	public final int getFlags() {
		int flags = 0;
		if (MathUtils.compare(this.offsetY, 0.5F) != 0) {
			flags |= 1;
		}
		if (MathUtils.compare(this.offsetX, 0.5F) != 0) {
			flags |= 2;
		}
		if (MathUtils.compare(this.scale, 1.0F) != 0) {
			flags |= 4;
		}
		if (MathUtils.compare(this.skewX, 0.0F) != 0) {
			flags |= 8;
		}
		if (MathUtils.compare(this.skewY, 0.0F) != 0) {
			flags |= 16;
		}
		if (MathUtils.compare(this.alpha, 0.0F) != 0) {
			flags |= 64;
		}

		return flags;
	}
}
