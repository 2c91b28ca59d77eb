/*
 * Holds two fixed five-word bit sets: marks, loaded from saved data and only read, and scratch,
 * which is set, cleared and tested one bit at a time. All bit handling is passed to the util class
 * of the same name.
 */
package jp.eltabex.android.model.shape;

import java.util.Arrays;

import jp.eltabex.android.util.ArrayUtils;

public final class BitFlags {

	public final int[] marks = new int[5];
	private final int[] scratch = new int[5];

	public BitFlags() {

		Arrays.fill(this.marks, 0);
		this.clearScratch();
	}

	public final void clearScratch() {

		Arrays.fill(this.scratch, 0);
	}

	public final void loadMarks(final int[] saved) {

		// Takes the shorter length so neither array is overrun; for example, a saved array of 8
		// passes 5.
		final int length = saved.length < marks.length ? saved.length : marks.length;
		ArrayUtils.copyInts(saved, this.marks, length);
	}

	public final boolean isMarked(final int index) {

		return jp.eltabex.android.util.BitFlags.testBit(this.marks, index);
	}

	public final void markScratch(final int index) {

		jp.eltabex.android.util.BitFlags.setBit(this.scratch, index);
	}

	public final void unmarkScratch(final int index) {

		jp.eltabex.android.util.BitFlags.clearBit(this.scratch, index);
	}

	public final boolean isScratchMarked(final int index) {

		return jp.eltabex.android.util.BitFlags.testBit(this.scratch, index);
	}
}
