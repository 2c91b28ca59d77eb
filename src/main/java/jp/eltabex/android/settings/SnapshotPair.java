/*
 * Holds two ImageBuffer references, both null until a caller assigns them.
 */
package jp.eltabex.android.settings;

import jp.eltabex.android.drawing.ImageBuffer;

public final class SnapshotPair {
	public ImageBuffer first;
	public ImageBuffer second;

	public SnapshotPair() {
		this.first = null;
		this.second = null;
	}
}
