/*
 * Shows two labeled choice cells side by side and reports taps on them. populate rebuilds both
 * cells, using a ShapeView when the item has no bitmap and a DrawGuardView showing the bitmap
 * otherwise, and wraps each in a LabeledIconLayout kept in cells. A cell whose item code is
 * non-negative gets a click index as its tag and sends clicks to onClick, which passes that index
 * to listener while the pair is enabled. The other methods restyle, show, hide or space cells by
 * their position in cells, so they have nothing to act on before populate.
 */
package jp.eltabex.android.board2;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import jp.eltabex.android.util.BitmapUtils;

/**
 * 選択肢 × 2 パネル
 *
 * ２つのラベル付き選択肢セルを並べる
 */
public final class ChoicePair extends LinearLayout implements View.OnClickListener {
    /**
     * which is the click index from the cell's tag, counted over clickable cells only; with item
     * codes {-1, 7} the second cell reports 0.
     */
    public interface CellListener {
        void onCellClick(final ChoicePair spacedCells, final int which);
    }

    /** クリックリスナー */
    public CellListener listener;

    /** 選択肢セルリスト（LabeledIconLayout[2]） */
    public final ArrayList<LabeledIconLayout> cells;

    //==============================
    // GUI 構築
    //==============================

    public ChoicePair(final Context context) {
        // cells stays empty until populate, and clicks are dropped while listener is null.
        super(context);
        this.listener = null;
        this.cells = new ArrayList<>();
    }

    //==============================
    // GUI 更新
    //==============================

    /** 2番目のセルの色・テキスト色を設定 */
    public final void setSecondaryColor(final int cellColor) {
        // Needs a populated second cell; with fewer than two cells nothing changes. A shape cell
        // gets the color for both setColors arguments, any other content a plain background.
        if (1 < this.cells.size()) {
            final LabeledIconLayout labeledIconLayout = this.cells.get(1);
            if (labeledIconLayout.content instanceof ShapeView) {
                ((ShapeView) labeledIconLayout.content).setColors(cellColor, cellColor);
            } else {
                labeledIconLayout.content.setBackgroundColor(cellColor);
            }
            labeledIconLayout.setTextColor2(cellColor);
        }
    }

    /** セルを均等配置 */
    public final void layoutCells(final int viewWidth, final int leftSpace, final int rightSpace, final int rowHeight) {
        final View[] cellViews = new View[this.cells.size()];
        for (int i = 0; i < cellViews.length; ++i) {
            cellViews[i] = this.cells.get(i);
        }
        ViewUtils.layoutSpaced(this, cellViews, viewWidth, leftSpace, rightSpace, rowHeight);
    }

    /** セルの contentビュー の背景ドローアブルを設定 */
    public final void setCellBackground(final int cellIndex, final Drawable drawable) {
        if (cellIndex >= 0 && cellIndex < this.cells.size()) {
            this.cells.get(cellIndex).content.setBackground(drawable);
        }
    }

    /** セルの表示/非表示を切り替える（範囲外のインデックスは無視） */
    public final void setCellEnabled(final int cellIndex, final boolean hidden) {
        // Despite the method name, true hides the cell: INVISIBLE keeps its space so the other
        // cell does not move, and its labels are disabled.
        if (cellIndex >= 0 && cellIndex < this.cells.size()) {
            final LabeledIconLayout labeledIconLayout = this.cells.get(cellIndex);
            if (hidden) {
                labeledIconLayout.setVisibility(INVISIBLE);
                labeledIconLayout.setLabelsEnabled(false);
            } else {
                labeledIconLayout.setVisibility(View.VISIBLE);
                labeledIconLayout.setLabelsEnabled(true);
            }
        }
    }

    /**
     * Disabling the pair also blocks callbacks, because onClick returns early when this view is
     * not enabled.
     */
    public final void setInteractive(final boolean enabled) {
        ViewUtils.setEnabledState(this, enabled);
        for (final LabeledIconLayout labeledIconLayout : this.cells) {
            labeledIconLayout.setLabelsEnabled(enabled);
        }
    }

    /** 2セルを生成（ShapeStyle と画像で内容を切り替え） */
    public final void populate(final ImageItem[] items, final String[] labels, final int[] cellWidths, final int cellHeight) {
        // items, labels and cellWidths need at least two entries each. Any earlier cells are
        // replaced.
        final Context context = this.getContext();
        this.removeAllViews();
        // 既存DrawGuardView内のビットマップを解放
        for (final LabeledIconLayout old : this.cells) {
            // Releases bitmaps of the image cells about to be discarded, before cells is cleared
            // and their references are lost.
            if (old.content != null && (old.content instanceof DrawGuardView)) {
                BitmapUtils.releaseViewBitmap((DrawGuardView)old.content);
            }
        }
        this.cells.clear();
        // Counts only clickable cells, so tags run consecutively from 0 even when a cell is
        // skipped.
        int clickIndex = 0;
        for (int i = 0; i < 2; ++i) {
            View contentView;
            // A null bitmap means the item is drawn from its ShapeStyle fields.
            if (items[i].bitmap == null) {
                final ShapeView shapeView = new ShapeView(context);
                contentView = shapeView;
                shapeView.setShape(items[i]);
            } else {
                final DrawGuardView imageView = new DrawGuardView(context);
                contentView = imageView;
                imageView.setImageBitmap(items[i].bitmap);
            }
            final LabeledIconLayout labeledIconLayout = LabeledIconLayout.create(this.getContext(), contentView, labels[i], cellWidths[i], cellHeight, 0, 0);
            // A negative code leaves the cell untagged and without this pair as its click
            // listener.
            if (items[i].code >= 0) {
                labeledIconLayout.setTag(clickIndex);
                ++clickIndex;
                ViewUtils.setClickListener(labeledIconLayout, this);
            }
            ViewUtils.addViewSafely(this, labeledIconLayout);
            this.cells.add(labeledIconLayout);
        }
    }

    @Override
    public final void onClick(final View view) {
        if (!this.isEnabled()) {
            return;
        }
        if (this.listener == null) {
            return;
        }
        // The tag is the Integer set in populate, unboxed to the click index.
        this.listener.onCellClick(this, (int)view.getTag());
    }
}
