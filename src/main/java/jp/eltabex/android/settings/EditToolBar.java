/*
 * Builds a toolbar of five labelled tool cells on a PieceBoard and forwards their use to a single
 * ToolListener as a tool index plus a count. Clicks on any cell arrive through onCellClick and are
 * sent with count 10000. Cells 3 and 4 also use this class as their touch listener and send 0 on
 * press and 1 on release. The constructor has to build the board before it looks up the undo and
 * redo ShapeViews in its cells. layoutTools sizes the board to the bar, hides each cell whose bit
 * is clear in layoutMode and adds the board to this view.
 */
package jp.eltabex.android.settings;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import jp.eltabex.android.AppConfig;
import jp.eltabex.android.bokashimaru.R;
import jp.eltabex.android.board2.LabeledIconLayout;
import jp.eltabex.android.board2.PieceBoard;
import jp.eltabex.android.board2.ShapeView;
import jp.eltabex.android.board2.ViewUtils;
import jp.eltabex.android.drawing.ShapeStyle;

public final class EditToolBar extends LinearLayout implements View.OnTouchListener, PieceBoard.CellClickListener {
    /**
     * Counts mean the same as in ButtonToolBar: 10000 for a click, and 0 and 1 for press and
     * release of cells 3 and 4.
     */
    public interface ToolListener {
        public void onToolEvent(int toolIndex, int count);
    }

    /**
     * While this is null, no tool events are sent.
     */
    public ToolListener listener = null;
    private ShapeView undoButton = null;
    private ShapeView redoButton = null;
    public PieceBoard toolRow = null;
    /**
     * True between a down on cell 3 or 4 and its release, so onTouch can close the press if the
     * bar is disabled meanwhile.
     */
    private boolean pressed = false;
    // Bit mask over tool indices; 25 selects tools 0, 3 and 4.
    public int layoutMode = 25;

    public EditToolBar(Context context) {
        super(context);
        final int itemSize = (int) (AppConfig.getToolbarItemSize() * 0.95F);
        // Order matters: getToolButton reads toolRow.cells, so the board has to exist first.
        this.toolRow = this.createToolRow(context, itemSize);
        this.undoButton = this.getToolButton(3);
        this.redoButton = this.getToolButton(4);
    }

    private PieceBoard createToolRow(Context context, int itemSize) {
        final int strokeRatio = AppConfig.getIconStrokeWidth();
        final PieceBoard board = new PieceBoard(context);
        board.listener = this;
        board.setBackgroundColor(AppConfig.getToolbarBackgroundColor());
        board.setLayoutParams(ViewUtils.frameParams(0, 0, 0, 0));
        final int[] widths = new int[5];
        final ShapeStyle[] styles = new ShapeStyle[5];
        final String[] label = new String[5];
        // Blur tag (index 0)
        {
            final ShapeStyle style = new ShapeStyle();
            style.mode = 0; style.code = 24000; style.sizeRatio = 0.85F;
            style.strokeColor = Color.WHITE; style.fillColor = Color.WHITE; style.strokeRatio = (float)strokeRatio;
            style.rotation = 180.0F; style.offsetX = 0.5F; style.style = 0;
            styles[0] = style;
            label[0] = context.getString(R.string.tool_blur);
        }
        // Every cell is one and a half item sizes wide, and startX sums those widths into the
        // row's total width.
        widths[0] = (int)(itemSize * 1.5F);
        int startX = 0 + widths[0];
        // Fill tag (index 1)
        {
            final ShapeStyle style = new ShapeStyle();
            style.mode = 1; style.code = 11; style.sizeRatio = 0.85F;
            style.strokeColor = Color.WHITE; style.fillColor = Color.WHITE; style.strokeRatio = (float)strokeRatio;
            style.rotation = 0.0F; style.offsetX = 0.5F; style.style = 2;
            styles[1] = style;
            label[1] = context.getString(R.string.tool_fill);
        }
        widths[1] = (int)(itemSize * 1.5F);
        startX += widths[1];
        // Tint tag (index 2)
        {
            final ShapeStyle style = new ShapeStyle();
            style.mode = 1; style.code = 0; style.sizeRatio = 0.85F;
            style.strokeColor = Color.WHITE; style.fillColor = Color.WHITE; style.strokeRatio = (float)strokeRatio;
            style.rotation = 0.0F; style.offsetX = 0.5F; style.style = 0;
            styles[2] = style;
            label[2] = context.getString(R.string.tool_tint);
        }
        widths[2] = (int)(itemSize * 1.5F);
        startX += widths[2];
        // Undo tag (index 3)
        {
            final ShapeStyle style = new ShapeStyle();
            style.mode = 1; style.code = 7; style.sizeRatio = 0.8F;
            style.strokeColor = Color.WHITE; style.fillColor = Color.WHITE; style.strokeRatio = (float)AppConfig.getIconStrokeWidth();
            style.rotation = 0.0F; style.offsetX = 0.5F; style.style = 0;
            styles[3] = style;
            label[3] = context.getString(R.string.tool_undo);
        }
        widths[3] = (int)(itemSize * 1.5F);
        startX += widths[3];
        // Redo tag (index 4)
        {
            final ShapeStyle style = new ShapeStyle();
            style.mode = 1; style.code = 8; style.sizeRatio = 0.8F;
            style.strokeColor = Color.WHITE; style.fillColor = Color.WHITE; style.strokeRatio = (float)AppConfig.getIconStrokeWidth();
            style.rotation = 0.0F; style.offsetX = 0.5F; style.style = 0;
            styles[4] = style;
            label[4] = context.getString(R.string.tool_redo);
        }
        widths[4] = (int)(itemSize * 1.5F);
        startX += widths[4];
        final int totalWidth = startX - 0;
        // The three arrays share their indexing, so styles[i], label[i] and widths[i] describe
        // cell i.
        board.setCells(styles, label, widths, AppConfig.getLabelTextSize(), 0, 0);
        @SuppressWarnings("unchecked")
        final ArrayList<LabeledIconLayout> cells = board.cells;
        for (int i = 0; i < cells.size(); i++) {
            final View cell = cells.get(i);
            // The tag carries the index that onTouch reads and that findCellByTag searches for.
            cell.setTag(Integer.valueOf(i));
            // Only the undo and redo cells report press and release separately.
            if (i == 3 || i == 4) {
                cell.setOnTouchListener(this);
            }
        }
        // Shifts the row left by half its total width. With itemSize 100 each cell is 150 wide,
        // the total is 750 and offset is -375.
        final int offset = (int)((0 - totalWidth) * 0.5F);
        board.layoutCells(0, offset, offset, itemSize);
        return board;
    }

    /**
     * Unlike onCellClick, this does not check the board's state; onTouch checks isEnabled before
     * it calls this.
     */
    private void dispatchToolEvent(View tool, int count) {
        if (this.listener != null) {
            this.listener.onToolEvent(((Integer)tool.getTag()).intValue(), count);
        }
    }

    /**
     * Returns null when the index is past the end or when the cell's content is not a ShapeView.
     */
    private ShapeView getToolButton(int toolIndex) {
        @SuppressWarnings("unchecked")
        final ArrayList<LabeledIconLayout> cells = this.toolRow.cells;
        if (toolIndex < cells.size() && cells.get(toolIndex).content instanceof ShapeView) {
            return (ShapeView)cells.get(toolIndex).content;
        }
        return null;
    }

    public LabeledIconLayout getToolItem(int toolIndex) {
        @SuppressWarnings("unchecked")
        final ArrayList<LabeledIconLayout> cells = this.toolRow.cells;
        return (toolIndex < cells.size()) ? cells.get(toolIndex) : null;
    }

    /**
     * Recolours the icon when it is a ShapeView, and always recolours the label text; an index
     * past the end does nothing.
     */
    public void setToolValue(int toolIndex, int newStrokeColor, int newFillColor) {
        final LabeledIconLayout tool = this.getToolItem(toolIndex);
        if (tool != null) {
            if (tool.content instanceof ShapeView) {
                ((ShapeView)tool.content).setColors(newStrokeColor, newFillColor);
            }
            tool.setTextColor2(newStrokeColor);
        }
    }

    /**
     * Gives each cell visibility 0 when its bit is set in layoutMode and 1 otherwise, then lays
     * the cells out across the row.
     */
    public void layoutTools(int row, int leftInset, int rightInset, int itemSize) {
        this.toolRow.setLayoutParams(ViewUtils.frameParams(0, 0, ViewUtils.getEffectiveWidth(this), ViewUtils.getEffectiveHeight(this)));
        final int[] visibility = new int[5];
        @SuppressWarnings("unchecked")
        final ArrayList<LabeledIconLayout> cells = this.toolRow.cells;
        for (int i = 0, cellCount = cells.size(); i < cellCount; i++) {
            final View cell = cells.get(i);
            if ((this.layoutMode & (1 << i)) != 0) {
                ViewUtils.getEffectiveWidth(cell);
                visibility[i] = 0;
            } else {
                visibility[i] = 1;
            }
        }
        int leftMargin = leftInset;
        int rightMargin = rightInset;
        // Only in the default mode are the margins recomputed to centre six item sizes of content,
        // ignoring the insets; row 1000 with itemSize 100 gives 200 on each side.
        if (this.layoutMode == 25) {
            final int sideWidth = itemSize * 3;
            leftMargin = (int)((row - sideWidth - sideWidth) * 0.5F);
            rightMargin = leftMargin;
        }
        this.toolRow.layoutCells(row, leftMargin, rightMargin, itemSize, visibility);
        // The board is added to this bar only after its cells are laid out.
        ViewUtils.addViewSafely(this, this.toolRow);
    }

    @Override
    public void onCellClick(PieceBoard board, int cellIndex) {
        // Clicks are dropped while the board is disabled.
        if (board.isEnabled() && this.listener != null) {
            this.listener.onToolEvent(cellIndex, 10000);
        }
    }

    /**
     * Applies the state to the bar, the board and every cell, and redraws each cell.
     */
    public void setEnabledState(boolean enabled) {
        ViewUtils.setEnabledState(this, enabled);
        ViewUtils.setEnabledState(this.toolRow, enabled);
        @SuppressWarnings("unchecked")
        final ArrayList<LabeledIconLayout> cells = this.toolRow.cells;
        for (int i = 0; i < cells.size(); i++) {
            final View cell = cells.get(i);
            ViewUtils.setEnabledState(cell, enabled);
            cell.invalidate();
        }
    }

    /**
     * Marks the undo icon active or inactive, then sets the enabled state of the cell tagged 3 to
     * match.
     */
    public void setUndoEnabled(boolean enabled) {
        this.undoButton.setActive(enabled);
        this.undoButton.invalidate();
        ViewUtils.setEnabledState(this.toolRow.findCellByTag(3), enabled);
    }

    public void setRedoEnabled(boolean enabled) {
        this.redoButton.setActive(enabled);
        this.redoButton.invalidate();
        ViewUtils.setEnabledState(this.toolRow.findCellByTag(4), enabled);
    }

    /**
     * Reads the board's state, which setEnabledState sets together with this bar's.
     */
    @Override
    public boolean isEnabled() {
        return this.toolRow.isEnabled();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // A press still open when the bar becomes disabled is closed with count 1, and the touch
        // is left unconsumed.
        if (!this.isEnabled()) {
            if (this.pressed) {
                this.dispatchToolEvent(view, 1);
                this.pressed = false;
            }
            return false;
        }
        // Unboxes the Integer tag set in createToolRow.
        final int toolIndex = (Integer)view.getTag();
        if (toolIndex == 3 || toolIndex == 4) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    this.pressed = true;
                    this.dispatchToolEvent(view, 0);
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                default:
                    this.dispatchToolEvent(view, 1);
                    this.pressed = false;
                    break;
            }
        }
        // Every touch is consumed while the bar is enabled.
        return true;
    }

}
