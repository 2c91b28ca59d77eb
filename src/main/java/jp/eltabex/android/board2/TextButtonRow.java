package jp.eltabex.android.board2;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.eltabex.android.AppConfig;

/**
 * Row of tappable labels; each label's tag holds its position, which onClick passes to
 * itemListener.
 */
public final class TextButtonRow extends LinearLayout implements View.OnClickListener {
    ItemClickListener itemListener = null;
    final ArrayList<TextView> labels = new ArrayList<>();

    public interface ItemClickListener {
        void onItemClick(int i);
    }

    public TextButtonRow(Context context) {
        super(context);
    }

    public final void setItems(String[] labels2, int textColor, int textSize, int height) {
        int[] colors = new int[labels2.length];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = textColor;
        }
        Context ctx = getContext();
        removeAllViews();
        // Rebuilt from scratch in the same order as the array, so labels index i always matches
        // tag i.
        this.labels.clear();
        for (int i2 = 0; i2 < labels2.length; i2++) {
            TextView label = new TextView(ctx);
            label.setTag(Integer.valueOf(i2));
            label.setText(labels2[i2]);
            label.setTextSize(AppConfig.getTabTextSize());
            label.setGravity(Gravity.CENTER);
            ViewUtils.setClickListener(label, this);
            label.setLayoutParams(ViewUtils.linearParams(0, height, colors[i2], textSize));
            ViewUtils.addViewSafely(this, label);
            this.labels.add(label);
        }
    }

    @Override
    public final void onClick(View v) {
        // Taps are ignored while the row is disabled.
        if (isEnabled() && this.itemListener != null) {
            this.itemListener.onItemClick(((Integer) v.getTag()).intValue());
        }
    }

    public final void applyTextColor(int textColor) {
        // Also clears every background, which removes any selection highlight; callers reapply it.
        for (int i = 0; i < this.labels.size(); i++) {
            TextView label = this.labels.get(i);
            label.setTextColor(textColor);
            label.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
