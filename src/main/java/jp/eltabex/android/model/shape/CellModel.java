package jp.eltabex.android.model.shape;

/**
 * One slot of PieceTable: which piece it draws and how. mode 1 tiles the piece the other way,
 * mode 2 draws it as a stroke; a positive ratio strokes the thumbnail at three times the ratio,
 * and flag 1 makes it half transparent.
 */
public final class CellModel {

	public int id;
	public int pieceIndex;
	public int mode;
	public float ratio;
	public int flag;

	public CellModel() {

		super();
	}

	public CellModel(final int id, final int pieceIndex, final int mode, final float ratio) {

		this.id = id;
		this.pieceIndex = pieceIndex;
		this.mode = mode;
		this.ratio = ratio;
	}
}
