/*
 * Stacks ten SlidePanel rows and an optional button vertically, acting as the SlideListener of
 * every row and passing row events on to PanelListener with the row's tag as its index. bind fills
 * the first count rows from parallel arrays, detaches the rest, attaches or detaches the button,
 * and returns the height all of that needs. While a row is dragged, onSlideBegin hides the other
 * rows and the button and clears the background, and onSlideValue restores them. onTouch returns
 * true, so touches that reach the panel itself are consumed.
 */
package jp.eltabex.android.board2;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;

import jp.eltabex.android.AppConfig;

/**
 * スライドパネル×10行のリストパネル
 */
public final class ListPanel extends LinearLayout implements View.OnClickListener, View.OnTouchListener, SlidePanel.SlideListener {

    /**
     * The button reports onItemSelected(0, -1); a finished slide reports its row index with kind
     * 1.
     */
    public static interface PanelListener {
        void onItemSelected(final int index, int kind);
        void onCollapsed();
        void onItemChanged(final int index, final float value);
        void onItemReleased(final int index, final float offset);
    }

    public PanelListener listener;

    /**
     * Created once in buildViews; bind only attaches or detaches them, and each row's tag is its
     * position.
     */
    public final ArrayList<SlidePanel> items;

    public Button button;

    private ColorScheme style;

    /**
     * Read only in bind, so a change shows at the next bind.
     */
    public boolean showButton;


    public ListPanel(final Context context) {
        super(context);
        this.listener = null;
        this.items = new ArrayList<>();
        this.button = null;
        this.style = new ColorScheme();
        this.showButton = false;
        this.buildViews(context);
    }

    private void buildViews(final Context context) {
        final int buttonHeight = AppConfig.getButtonHeight();
        this.setOrientation(LinearLayout.VERTICAL);
        this.setOnTouchListener(this);
        for (int i = 0; i < 10; ++i) {
            final SlidePanel slidePanel = new SlidePanel(context);
            slidePanel.setTag(i);
            slidePanel.listener = this;
            slidePanel.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            ViewUtils.addViewSafely(this, slidePanel);
            this.items.add(slidePanel);
        }
        final Button panelButton = new Button(context);
        panelButton.setTag(-1);
        panelButton.setTextColor(-32897);
        panelButton.setBackgroundColor(AppConfig.getButtonColor());
        panelButton.setTextSize(AppConfig.getButtonTextSize());
        panelButton.setGravity(Gravity.CENTER);
        panelButton.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, buttonHeight));
        ViewUtils.setClickListener(panelButton, this);
        this.button = panelButton;
    }

    private void setRowsVisible(final boolean hideOthers, final int keepIndex) {
        int visibility;
        if (hideOthers) {
            // 4 and 0 are View.INVISIBLE and View.VISIBLE; INVISIBLE keeps each hidden row's
            // space, so the dragged row does not shift.
            visibility = 4;
            this.setBackgroundColor(Color.TRANSPARENT);
        }
        else {
            this.setBackgroundColor(this.style.backgroundColor);
            visibility = 0;
        }
        for (int i = 0; i < this.items.size(); ++i) {
            // The row at keepIndex is skipped so the one being dragged stays visible.
            if (keepIndex != i) {
                this.items.get(i).setVisibility(visibility);
            }
        }
        ViewUtils.setInactive(this.button, hideOthers);
    }

    /**
     * Rows past the tenth are ignored. With count 3, itemSize 80 and a shown button of height 60
     * the result is 3 × 80 + 60 = 300; the arrays need at least min(count, 10) entries.
     */
    public final int bind(final int count, final ItemInfo[] infos, final String[] texts, final String[] subTexts) {
        final int rowHeight = AppConfig.itemSize();
        int totalHeight = 0;
        for (int i = 0; i < count; ++i) {
            if (i >= 10) break;
            totalHeight += rowHeight;
            final SlidePanel item = this.items.get(i);
            // value acts as the slider's maximum and defaultValue as its starting position.
            item.setMaxValue(infos[i].value);
            item.setValue(infos[i].defaultValue, false);
            item.setLeftText(texts[i]);
            item.setRightText(subTexts[i]);
            // Re-attaches rows that an earlier bind with a smaller count had detached.
            ViewUtils.addViewSafely(this, item);
        }
        // When count is 10 or more this loop does not run.
        for (int j = count; j < 10; ++j) {
            ViewUtils.removeFromParent(this.items.get(j));
        }
        if (this.showButton) {
            ViewUtils.addViewSafely(this, this.button);
            totalHeight += ViewUtils.getEffectiveHeight(this.button);
        } else {
            ViewUtils.removeFromParent(this.button);
        }
        return totalHeight;
    }

    public final void setItemWidth(final int width) {
        final int maxWidth = AppConfig.maxRowWidth();
        final int rowHeight = AppConfig.itemSize();
        // Caps the row width and centers it with a left margin: width 1000 and a 600 limit give
        // rows 600 wide at margin 200. All ten rows are resized, attached or not.
        final int itemWidth = (maxWidth < width) ? maxWidth : width;
        for (int i = 0; i < 10; ++i) {
            final SlidePanel slidePanel = this.items.get(i);
            slidePanel.setLayoutParams(ViewUtils.linearParams((int)((width - itemWidth) * 0.5f), 0, itemWidth, LayoutParams.WRAP_CONTENT));
            slidePanel.layoutChildren(itemWidth, rowHeight);
        }
    }

    public final void setItemValue(final int index, final float value) {
        // index goes straight to ArrayList.get, so a value outside 0 to 9 throws
        // IndexOutOfBoundsException.
        this.items.get(index).setValue(value, true);
    }

    public final void setItemText(final int index, final String text) {
        this.items.get(index).setRightText(text);
    }

    @Override
    public final void onSlideBegin(final SlidePanel slidePanel) {
        // Rows are hidden even when no listener is set.
        this.setRowsVisible(true, (int)slidePanel.getTag());
        if (this.listener == null) return;
        ((Integer) slidePanel.getTag()).intValue();
        this.listener.onCollapsed();
    }

    @Override
    public final void onSlideMove(final SlidePanel slidePanel, final float value) {
        if (this.listener == null) return;
        final int rowIndex = (int)slidePanel.getTag();
        this.listener.onItemChanged(rowIndex, value);
    }

    public final void setStyle(final ColorScheme style) {
        this.style = style;
        this.setBackgroundColor(this.style.backgroundColor);
        this.button.setTextColor(-32897);
        // The button's background follows the style, while its text color stays fixed.
        this.button.setBackgroundColor(this.style.backgroundColor);
    }

    public final void setInteractive(final boolean enabled) {
        ViewUtils.setEnabledState(this, enabled);
        for (final SlidePanel slidePanel : this.items) {
            ViewUtils.setEnabledState(slidePanel, enabled);
        }
    }

    @Override
    public final void onSlideEnd(final SlidePanel slidePanel) {
        if (this.listener == null) return;
        final int rowIndex = (int)slidePanel.getTag();
        this.listener.onItemSelected(rowIndex, 1);
    }

    @Override
    public final void onSlideValue(final SlidePanel slidePanel, final float value) {
        // Visibility is restored before the listener check, so the panel recovers even without a
        // listener.
        this.setRowsVisible(false, (int)slidePanel.getTag());
        if (this.listener == null) return;
        this.listener.onItemReleased((int)slidePanel.getTag(), value);
    }

    @Override
    public final void onClick(final View view) {
        if (!view.isEnabled()) {
            return;
        }
        // Only the button registers this as its click listener; a disabled button is ignored.
        if (view != this.button) return;
        if (this.listener == null) return;
        this.listener.onItemSelected(0, -1);
    }

    @Override
    public final boolean onTouch(final View view, final MotionEvent motionEvent) {
        return true;
    }
}
