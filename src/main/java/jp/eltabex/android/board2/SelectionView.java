/*
 * Wraps one PieceBoard in a TouchScrollView, listens to its cell clicks, and keeps a single cell
 * highlighted. A highlighted cell's ShapeView content and label take accentColor, the others
 * textColor; selectedIndex holds the position in list.cells, or -1 once cleared. setColors
 * recolors the whole board through PieceBoard.colorize and then reapplies the accent to the
 * selected cell.
 */
package jp.eltabex.android.board2;

import android.content.Context;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * 選択肢パネル
 *
 * PieceBoard を内包する選択肢パネル
 */
public final class SelectionView extends TouchScrollView implements PieceBoard.CellClickListener {
    /**
     * 項目が選択されたときのコールバック
     */
    public static interface PagerCallback {
        void onSelected(final int which);
    }
    /**
     * Optional; receives the clicked cell's tag after the selection moves.
     */
    public PagerCallback listener3;

    /** パネルリスナー */
    private Callback callback;

    /** 選択肢ボード */
    public PieceBoard list;

    /** 現在選択されている項目のインデックス */
    private int selectedIndex;

    /** 配色スタイル */
    private ColorScheme colors;

    // ==============================
    // 構築
    // ==============================

    public SelectionView(final Context context) {
        super(context, (byte) 0);
        this.callback = null;
        this.listener3 = null;
        // Starts at 0, so the first cell counts as selected for setColors before any select call.
        this.selectedIndex = 0;
        this.list = null;
        this.colors = new ColorScheme();

        (this.list = new PieceBoard(context)).listener = this;
        this.list.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        ViewUtils.addViewSafely(this, this.list);
    }

    // ==============================
    // 更新
    // ==============================

    /** 選択中のセルを返す（無ければ null） */
    private LabeledIconLayout findSelectedCell() {
        // Returns null when selectedIndex is -1 or past the board's current cell count.
        final ArrayList<LabeledIconLayout> cells = this.list.cells;
        if (this.selectedIndex >= 0 && this.selectedIndex < cells.size()) {
            return cells.get(this.selectedIndex);
        }
        return null;
    }

    /** 指定リストインデックスの選択肢を選択 */
    public final void select(final int selectedIndex, final boolean animated) {
        // The cells' content must be ShapeView, as the casts require. Passing -1 or any
        // out-of-range index only clears the current highlight.
        final ArrayList<LabeledIconLayout> cells = this.list.cells;
        if (this.selectedIndex >= 0 && this.selectedIndex < cells.size()) {
            final LabeledIconLayout labeledIconLayout = cells.get(this.selectedIndex);
            ((ShapeView) labeledIconLayout.content).setColorAndInvalidate(this.colors.textColor, true);
            labeledIconLayout.setTextColor2(this.colors.textColor);
            // Reset here so an out-of-range request leaves no stale selection.
            this.selectedIndex = -1;
        }
        if (selectedIndex >= 0 && selectedIndex < cells.size()) {
            final LabeledIconLayout labeledIconLayout2 = cells.get(selectedIndex);
            ((ShapeView) labeledIconLayout2.content).setColorAndInvalidate(this.colors.accentColor, true);
            labeledIconLayout2.setTextColor2(this.colors.accentColor);
            this.selectedIndex = selectedIndex;
            // Scrolls only when a new cell is selected, animated if asked.
            ViewUtils.scrollToView(this, this.list, labeledIconLayout2, animated);
        }
    }

    @Override
    public final void onCellClick(final PieceBoard selectionGrid, final int which) {
        // which is the cell's tag, not its position when an untagged cell comes first: selects
        // the tagged cell with an animated scroll, then notifies listener3 if it is set.
        this.select(this.list.cells.indexOf(this.list.findCellByTag(which)), true);
        if (this.listener3 != null) {
            this.listener3.onSelected(which);
        }
    }

    public final void setColors(final ColorScheme colors) {
        this.colors = colors;
        this.setBackgroundColor(this.colors.backgroundColor);
        this.list.colorize(this.colors);
        final LabeledIconLayout selectedCell = this.findSelectedCell();
        // Reapplied after colorize so the selection stays highlighted in the new scheme.
        if (selectedCell != null) {
            ((ShapeView)selectedCell.content).setColorAndInvalidate(this.colors.accentColor, true);
            selectedCell.setTextColor2(this.colors.accentColor);
        }
    }

    public interface Callback {
    }
}
