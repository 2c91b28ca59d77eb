/*
 * A horizontally scrolling strip of text tabs built by TextButtonRow that keeps one highlighted
 * tab at selectedIndex. A tap goes from the row to onItemClick, which highlights the tab, scrolls
 * it into view and tells tabListener. applyColors repaints every tab from a new ColorScheme.
 */
package jp.eltabex.android.board2;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public final class TabBar extends TouchScrollView implements TextButtonRow.ItemClickListener {
    private ChangeListener changeListener = null;
    public TabSelectListener tabListener = null;
    /**
     * Starts at 0 before any tabs exist; -1 means no tab is highlighted.
     */
    public int selectedIndex = 0;
    public TextButtonRow tabRow = null;
    private ColorScheme colors = new ColorScheme();

    public interface ChangeListener {
    }

    public interface TabSelectListener {
        void onTabSelected(int i);
    }

    public TabBar(Context context) {
        super(context, (byte) 0);
        this.tabRow = new TextButtonRow(context);
        this.tabRow.itemListener = this;
        this.tabRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        ViewUtils.addViewSafely(this, this.tabRow);
    }

    @Override
    public final void onItemClick(int idx) {
        selectTab(idx, true);
        if (this.tabListener != null) {
            this.tabListener.onTabSelected(idx);
        }
    }

    /**
     * Clears the old highlight first, then paints idx in hint and accent colours and scrolls to
     * it. An idx outside the labels leaves no tab highlighted, so selectTab(-1, false) just clears
     * the current one.
     */
    public final void selectTab(int idx, boolean animate) {
        ArrayList<TextView> tabLabels = this.tabRow.labels;
        if (this.selectedIndex >= 0 && this.selectedIndex < tabLabels.size()) {
            TextView prev = tabLabels.get(this.selectedIndex);
            prev.setTextColor(this.colors.textColor);
            prev.setBackgroundColor(Color.TRANSPARENT);
            this.selectedIndex = -1;
        }
        if (idx >= 0 && idx < tabLabels.size()) {
            TextView cur = tabLabels.get(idx);
            cur.setTextColor(this.colors.hintColor);
            cur.setBackgroundColor(this.colors.accentColor);
            this.selectedIndex = idx;
            ViewUtils.scrollToView(this, this.tabRow, cur, animate);
        }
    }

    private TextView selectedView() {
        ArrayList<TextView> tabLabels = this.tabRow.labels;
        if (this.selectedIndex < 0 || this.selectedIndex >= tabLabels.size()) {
            return null;
        }
        return tabLabels.get(this.selectedIndex);
    }

    /**
     * applyTextColor also clears every background, so the selected tab's highlight has to be
     * painted again afterwards.
     */
    public final void applyColors(ColorScheme colorScheme) {
        this.colors = colorScheme;
        this.tabRow.applyTextColor(colorScheme.textColor);
        TextView selected = selectedView();
        if (selected != null) {
            selected.setTextColor(this.colors.hintColor);
            selected.setBackgroundColor(this.colors.accentColor);
        }
    }
}
