/*
 * Fixed lookup table of 26 ShapeStyle entries and 34 CellModel slots, built once in the
 * constructor. lookup picks by tag: tag 17 reads a slot and the piece that slot points at, and tag
 * 18 reads a piece directly. Any other tag, or an index outside the table, yields
 * PieceResult.empty, so the result is never null.
 */
package jp.eltabex.android.model.shape;

import android.graphics.Color;

import jp.eltabex.android.drawing.ShapeStyle;
import jp.eltabex.android.util.MathUtils;

public final class PieceTable {

    public ShapeStyle[] pieces = null;
    public CellModel[] slots = null;

    public PieceTable() {

        // Entries are addressed only by position, both by the pieceIndex stored in each slot and
        // by tag-18 indexes; inserting or reordering one shifts what every later index refers to.
        this.pieces = new ShapeStyle[] {
                new ShapeStyle(0, 3, 0.9f, Color.WHITE, Color.WHITE, 1.0f, -90.0f, 0.0f, 0.0f, 0),
                new ShapeStyle(0, 4, 0.9f, Color.WHITE, Color.WHITE, 1.0f, -90.0f, 0.0f, 0.0f, 0),
                new ShapeStyle(0, 6, 0.9f, Color.WHITE, Color.WHITE, 1.0f, -90.0f, 0.0f, 0.0f, 0),
                new ShapeStyle(0, 26000, 0.9f, Color.WHITE, Color.WHITE, 1.0f, 0.0f, 0.0f, 0.0f, 0),
                new ShapeStyle(0, 1001, 0.9f, Color.WHITE, Color.WHITE, 1.0f, 180.0f, 0.0f, 0.0f, 0),
                new ShapeStyle(0, 1102, 0.9f, Color.WHITE, Color.WHITE, 1.0f, 180.0f, 0.0f, 0.0f, 0),
                new ShapeStyle(0, 1001, 0.9f, Color.WHITE, Color.WHITE, 1.0f, 180.0f, 0.0f, 0.0f, 0),
                new ShapeStyle(0, 1102, 0.9f, Color.WHITE, Color.WHITE, 1.0f, 180.0f, 0.0f, 0.0f, 0),
                new ShapeStyle(0, 27101, 0.9f, Color.WHITE, Color.WHITE, 1.0f, 90.0f, 0.0f, 0.0f, 0),
                new ShapeStyle(0, 27000, 0.9f, Color.WHITE, Color.WHITE, 1.0f, 90.0f, 0.5f, 0.0f, 0),
                new ShapeStyle(0, 4, 0.9f, Color.WHITE, Color.WHITE, 1.0f, -90.0f, 0.0f, 0.625f, 0),
                new ShapeStyle(0, 5, 0.9f, Color.WHITE, Color.WHITE, 1.0f, -90.0f, 0.45f, 0.0f, 0),
                new ShapeStyle(0, 29106, 0.9f, Color.WHITE, Color.WHITE, 1.0f, -90.0f, 0.0f, 0.0f, 0),
                new ShapeStyle(0, 29105, 0.9f, Color.WHITE, Color.WHITE, 1.0f, -90.0f, 0.0f, 0.0f, 0),
                new ShapeStyle(0, 29100, 0.9f, Color.WHITE, Color.WHITE, 1.0f, -90.0f, 0.0f, 0.0f, 0),
                new ShapeStyle(0, 29000, 0.9f, Color.WHITE, Color.WHITE, 1.0f, -90.0f, 0.0f, 0.0f, 0),
                new ShapeStyle(0, 21004, 0.9f, Color.WHITE, Color.WHITE, 1.0f, 0.0f, 1.1f, 0.625f, 0),
                new ShapeStyle(0, 28002, 0.9f, Color.WHITE, Color.WHITE, 1.0f, 0.0f, 0.8f, 1.0f, 0),
                new ShapeStyle(0, -1000, 0.9f, Color.WHITE, Color.WHITE, 1.0f, 90.0f, 1.0f, 1.0f, 0),
                new ShapeStyle(0, -1001, 0.9f, Color.WHITE, Color.WHITE, 1.0f, 90.0f, 1.0f, 1.0f, 0),
                new ShapeStyle(0, -1002, 0.9f, Color.WHITE, Color.WHITE, 1.0f, 90.0f, 1.0f, 1.0f, 0),
                new ShapeStyle(0, -1003, 0.9f, Color.WHITE, Color.WHITE, 1.0f, 90.0f, 1.0f, 1.0f, 0),
                new ShapeStyle(0, -1004, 0.9f, Color.WHITE, Color.WHITE, 1.0f, 90.0f, 1.0f, 1.0f, 0),
                new ShapeStyle(0, -1005, 0.9f, Color.WHITE, Color.WHITE, 1.0f, 90.0f, 1.0f, 1.0f, 0),
                new ShapeStyle(0, 5, 0.9f, Color.WHITE, Color.WHITE, 1.0f, -90.0f, 0.25f, 0.0f, 0),
                new ShapeStyle(0, 205, 0.9f, Color.WHITE, Color.WHITE, 1.0f, -90.0f, 2.0f, 0.0f, 2),
        };

        // Slot positions 0 to 30 hold the entries built with 3 to 33, and the last three hold
        // those built with 0 to 2, so lookup(17, 0) returns the entry built with 3, not 0.
        this.slots = new CellModel[] {
                new CellModel(3, 1, 0, 0.0f),
                new CellModel(4, 1, 1, 0.0f),
                new CellModel(5, 1, 2, 1.0f),
                new CellModel(6, 2, 0, 0.0f),
                new CellModel(7, 2, 1, 0.0f),
                new CellModel(8, 2, 2, 1.0f),
                new CellModel(9, 3, 0, 0.0f),
                new CellModel(10, 3, 1, 0.0f),
                new CellModel(11, 3, 2, 1.0f),
                new CellModel(12, 4, 0, 0.0f),
                new CellModel(13, 4, 1, 0.0f),
                new CellModel(14, 4, 2, 1.0f),
                new CellModel(15, 5, 0, 0.0f),
                new CellModel(16, 5, 1, 0.0f),
                new CellModel(17, 5, 2, 1.0f),
                new CellModel(18, 11, 0, 0.0f),
                new CellModel(19, 11, 1, 0.0f),
                new CellModel(20, 11, 2, 1.0f),
                new CellModel(21, 24, 0, 0.0f),
                new CellModel(22, 24, 1, 0.0f),
                new CellModel(23, 24, 2, 1.0f),
                new CellModel(24, 12, 0, 0.0f),
                new CellModel(25, 12, 1, 0.0f),
                new CellModel(26, 12, 2, 1.0f),
                new CellModel(27, 16, 0, 0.0f),
                new CellModel(28, 16, 1, 0.0f),
                new CellModel(29, 16, 2, 1.0f),
                new CellModel(30, 17, 0, 0.0f),
                new CellModel(31, 17, 1, 0.0f),
                new CellModel(32, 17, 2, 1.0f),
                new CellModel(33, 25, 2, 1.0f),
                new CellModel(0, 0, 0, 0.0f),
                new CellModel(1, 0, 1, 0.0f),
                new CellModel(2, 0, 2, 1.0f),
        };
    }

    /**
     * Returns shared table objects: tag 17 hands back the stored CellModel and ShapeStyle
     * themselves, and tag 18 the stored ShapeStyle, so a caller writing to them changes every
     * later lookup.
     */
    public final PieceResult lookup(final int tag, final int index) {

        PieceResult lookup = null;

        // Tags are plain int constants matched exactly; a new tag needs its own case here or it
        // gets the empty result.
        switch (tag) {
            case 17:
                // The bound passed is the last valid index, 33 here; the piece read next also
                // requires slot.pieceIndex to lie within the 26 pieces.
                if(MathUtils.isInRange(index, this.slots.length - 1)) {
                    lookup = new PieceResult();
                    final CellModel slot = this.slots[index];
                    lookup.piece = this.pieces[slot.pieceIndex];
                    lookup.slot = slot;
                }
                break;

            case 18:
                // The bound is 25 for the 26 pieces; for example, lookup(18, 3) returns pieces[3]
                // paired with a new default CellModel rather than any entry from slots.
                if(MathUtils.isInRange(index, this.pieces.length - 1)) {
                    lookup = new PieceResult();
                    lookup.piece = this.pieces[index];
                    lookup.slot = new CellModel();
                }
                break;
        }

        // Reached for tags other than 17 and 18 and when the range check fails; empty returns new
        // default objects, not table entries.
        if(lookup == null) {
            lookup = PieceResult.empty();
        }

        return lookup;
    }
}
