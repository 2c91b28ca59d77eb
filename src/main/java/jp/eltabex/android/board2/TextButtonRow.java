/*
 * A horizontal row of tappable text labels that reports the tapped label's position through
 * itemListener; TabBar reads labels to colour its tabs.
 */
package jp.eltabex.android.board2;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.eltabex.android.AppConfig;

public final class TextButtonRow extends LinearLayout implements View.OnClickListener {
    ItemClickListener itemListener = null;
    /**
     * Kept in the same order as the views that setItems adds, so a label's index equals its tag.
     */
    final ArrayList<TextView> labels = new ArrayList<>();

    public interface ItemClickListener {
        void onItemClick(int i);
    }

    public TextButtonRow(Context context) {
        super(context);
    }

    /**
     * Replaces all existing labels. Each one is tagged with its index, which onClick reports, and
     * all share itemWidth, itemHeight and the same top margin. An empty array leaves the row
     * empty.
     */
    public final void setItems(String[] labelTexts, int itemWidth, int itemHeight, int topMargin) {
        int[] widths = new int[labelTexts.length];
        for (int i = 0; i < widths.length; i++) {
            widths[i] = itemWidth;
        }
        Context ctx = getContext();
        removeAllViews();
        this.labels.clear();
        for (int i2 = 0; i2 < labelTexts.length; i2++) {
            TextView label = new TextView(ctx);
            label.setTag(Integer.valueOf(i2));
            label.setText(labelTexts[i2]);
            label.setTextSize(AppConfig.getTabTextSize());
            label.setGravity(Gravity.CENTER);
            ViewUtils.setClickListener(label, this);
            label.setLayoutParams(ViewUtils.linearParams(0, topMargin, widths[i2], itemHeight));
            ViewUtils.addViewSafely(this, label);
            this.labels.add(label);
        }
    }

    @Override
    public final void onClick(View v) {
        // Taps are dropped while the row is disabled.
        if (isEnabled() && this.itemListener != null) {
            this.itemListener.onItemClick(((Integer) v.getTag()).intValue());
        }
    }

    /**
     * Sets every label to one text colour on a transparent background, which removes any
     * highlight.
     */
    public final void applyTextColor(int textColor) {
        for (int i = 0; i < this.labels.size(); i++) {
            TextView label = this.labels.get(i);
            label.setTextColor(textColor);
            label.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
