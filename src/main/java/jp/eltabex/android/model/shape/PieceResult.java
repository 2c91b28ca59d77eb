/*
 * Pairs a ShapeStyle with a CellModel; empty fills both with new default objects so neither field
 * is null.
 */
package jp.eltabex.android.model.shape;

import jp.eltabex.android.drawing.ShapeStyle;

public final class PieceResult {

    public ShapeStyle piece = null;
    public CellModel slot = null;

    public static PieceResult empty() {

        final PieceResult result = new PieceResult();
        result.piece = new ShapeStyle();
        result.slot = new CellModel();
        return result;
    }
}
