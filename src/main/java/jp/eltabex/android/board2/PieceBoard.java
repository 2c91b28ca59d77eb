/*
 * Shows a row of ShapeView cells, each wrapped in a LabeledIconLayout, and forwards clicks on
 * tagged cells to a CellClickListener. setCells must run first: it rebuilds the cells list that
 * every other method reads by index. It gives sequential tags only to items with a non-negative
 * code. updateCell uses the tag as a list index, which matches the position only while no earlier
 * item had a negative code.
 */
package jp.eltabex.android.board2;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import jp.eltabex.android.drawing.ShapeStyle;

public final class PieceBoard extends LinearLayout implements View.OnClickListener {

	// Only the first two entries of indices are used
	public void hideCells(boolean hidden, final int[] indices) {
		// Reads indices[0] and indices[1] and skips out-of-range values. Hiding sets the width to
		// 0 rather than changing visibility. Showing restores cellWidth, which stays 0 if only the
		// per-width setCells ran.
		for (int i = 0; i < 2; i++) {
			int r = indices[i];
			if (0 <= r && r < cells.size()) {
				LabeledIconLayout loi = cells.get(r);

				if (hidden) {
					ViewUtils.setWidth(loi, 0);
				} else {
					ViewUtils.setWidth(loi, cellWidth);
				}
			}
		}
	}

	private int cellWidth = 0;
	private int cellHeight = 0;

	public interface CellClickListener {
		void onCellClick(PieceBoard pieceBoard, int tag);

	}
	/**
	 * Receives the tag of a clicked cell; while null, clicks are dropped.
	 */
	public CellClickListener listener = null;

	// 要素の１次元配列
	public final ArrayList<LabeledIconLayout> cells = new ArrayList<LabeledIconLayout>();

	public PieceBoard(final Context context) {
		super(context);
	}

	//========================================
	// アイテムの配置
	//========================================

	public void setCells(ShapeStyle[] items, String[] captions, int cellWidth, int cellHeight, int leftMargin, int topMargin) {
		// Stored for hideCells, then expanded to one width per item, e.g. 3 items at 40 give {40,
		// 40, 40}.
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		int[] widths = new int[items.length];
		for (int i = 0; i < widths.length; i++) {
			widths[i] = cellWidth;
		}
		setCells(items, captions, widths, cellHeight, leftMargin, topMargin);
	}

	/**
	 * widths, and captions when not null, need at least items.length entries; all earlier cells
	 * are removed first.
	 */
	public void setCells(ShapeStyle[] items, String[] captions, int[] widths, int height, int leftMargin, int topMargin) {
		final Context context = getContext();

		removeAllViews();
		cells.clear();

		// captionsは、nullの場合もあるので、チェック

		int iTag = 0;
		// Tags count only clickable cells: codes {5, -1, 2} give tags 0, none, 1.
		for (int i = 0; i < items.length; i++) {
			// アイテムビュー
			ShapeView iv = new ShapeView(context);
			iv.setShape(items[i]);
			String caption;
			if (captions == null) {
				caption = "";
			} else {
				caption = captions[i];
			}
			LabeledIconLayout space = LabeledIconLayout.create(getContext(), iv, caption, widths[i], height, leftMargin, topMargin);
			// Only cells with a non-negative code are clickable and tagged
			if (items[i].code >= 0) {
				space.setTag(iTag);
				iTag += 1;
				ViewUtils.setClickListener(space, this);
				space.setTextColor2(items[i].strokeColor);
			}
			ViewUtils.addViewSafely(PieceBoard.this, space);
			cells.add(space);
		}
	}

	public LabeledIconLayout findCellByTag(int tag) {
		final int n = cells.size();
		for (int i = 0; i < n; i++) {
			LabeledIconLayout loi = cells.get(i);
			// Untagged cells are skipped; the cast unboxes the Integer stored by setCells.
			if (loi.getTag() == null) {
				continue;
			}
			if ((int)loi.getTag() == tag) {
				return loi;
			}
		}
		return null;
	}

	public void updateCell(int tag, int rgb) {
		// Out-of-range tags are ignored; both shape colors and the label color get rgb.
		if (0 <= tag && tag < cells.size()) {
			final LabeledIconLayout loi = cells.get(tag);
			ShapeView iv = (ShapeView) loi.content;
			iv.setColors(rgb, rgb);
			loi.setTextColor2(rgb);
		}
	}

	public void updateSecondCell(int mode, int rgb) {
		// Acts only when a cell exists at index 1, setting the mode before recoloring.
		if (0 + 1 < cells.size()) {
			final LabeledIconLayout loi = cells.get(0 + 1);
			ShapeView iv = (ShapeView) loi.content;
			iv.setMode(mode);
			iv.setColors(rgb, rgb);
			loi.setTextColor2(rgb);
		}
	}

	//========================================

	public void colorize(final ColorScheme cs) {
		final int n = cells.size();

		setBackgroundColor(cs.backgroundColor);

		// Every cell, clickable or not, takes the text color, replacing stroke colors set in
		// setCells.
		for (int i = 0; i < n; i++) {
			LabeledIconLayout loi = cells.get(i);
			ShapeView iv = (ShapeView) loi.content;
			iv.setColorAndInvalidate(cs.textColor, true);
			loi.setTextColor2(cs.textColor);
		}
	}

	public void setCellsEnabled(final boolean enabled) {
		// onClick also returns early while the board reports disabled.
		ViewUtils.setEnabledState(this, enabled);
		for (LabeledIconLayout loi : cells) {
			loi.setLabelsEnabled(enabled);
		}
	}

	public void layoutCells(int w, int leftSpace, int rightSpace, int h) {
		final int n = cells.size();
		View[] spaces = new View[n];
		for (int i = 0; i < n; i++) {
			spaces[i] = cells.get(i);
		}
		ViewUtils.layoutSpaced(this, spaces, w, leftSpace, rightSpace, h);
	}

	// Lays out only the visible cells among the first five
	public void layoutCells(int w, int leftSpace, int rightSpace, int h, int[] visibilities) {
		// visibilities needs an entry for each of the first min(5, cells.size()) cells. The first
		// pass sizes the array and the second fills it, e.g. {VISIBLE, GONE, VISIBLE} yields two
		// views.
		int ncells = 0;
		for (int i = 0; i < 5 && i < cells.size(); i++) {
			if (visibilities[i] == View.VISIBLE) {
				ncells += 1;
			}
		}
		View[] spaces = new View[ncells];
		int j = 0;
		for (int i = 0; i < 5 && i < cells.size(); i++) {
			if (visibilities[i] == View.VISIBLE) {
				spaces[j] = cells.get(i);
				j += 1;
			}
		}
		ViewUtils.layoutSpaced(this, spaces, w, leftSpace, rightSpace, h);
	}

	public void setFirstCellBackground(Drawable drawable) {
		// Sets the background of the first cell's ShapeView, not its wrapper; does nothing when
		// the list is empty.
		if (0 < cells.size()) {
			final LabeledIconLayout loi = cells.get(0);
			ShapeView iv = (ShapeView) loi.content;
			iv.setBackground(drawable);
		}
	}

	@Override
	public void onClick(View v) {
		if (!isEnabled()) {
			return;
		}
		if (listener != null) {
			// setCells gives this listener only to tagged cells, so the int cast reads a tag set
			// there.
			listener.onCellClick(this, (int)v.getTag());
		}
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}
}
