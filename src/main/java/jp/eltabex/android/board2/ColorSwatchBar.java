/*
 * A row of colour choices that reports the chosen index through listener. Each choice is a
 * LabeledIconLayout in targets paired with a TextView at the same index in labels. setColor sets
 * the resting and pressed colours. onTouch repaints one swatch in the pressed colour while a
 * finger is down on it and restores the resting colour when the touch ends.
 */
package jp.eltabex.android.board2;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

public final class ColorSwatchBar extends FrameLayout implements View.OnClickListener, View.OnTouchListener {
    public SelectListener listener = null;
    public int currentColor = Color.WHITE;
    private int pressedColor = Color.BLACK;
    private View pressedView = null;
    public TextView titleView = null;
    public final ArrayList<LabeledIconLayout> targets = new ArrayList<>();
    public final ArrayList<TextView> labels = new ArrayList<>();

    public interface SelectListener {
        void onColorSelected(int i);
    }

    public ColorSwatchBar(Context context) {
        super(context);
        ViewUtils.setClickListener(this, this);
    }

    /**
     * Always resets the resting colour to black and stores the argument as the pressed colour;
     * titleView must already be set, and targets and labels must be the same length.
     */
    public final void setColor(int newPressedColor) {
        this.currentColor = Color.BLACK;
        this.pressedColor = newPressedColor;
        this.titleView.setTextColor(Color.BLACK);
        for (int i = 0; i < this.targets.size(); i++) {
            this.targets.get(i).setTextColor2(this.currentColor);
            TextView lb = this.labels.get(i);
            lb.setTextColor(this.currentColor);
            lb.setBackground(ViewUtils.strokedCircle(this.currentColor));
        }
    }

    @Override
    public final void onClick(View v) {
        // Clicks on the bar itself or on disabled swatches are not reported.
        if (v.isEnabled() && v != this && this.listener != null) {
            this.listener.onColorSelected(((Integer) v.getTag()).intValue());
        }
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // Only the view that received the first down is handled until its touch ends. Events for
        // other swatches are consumed without effect in the meantime, so two swatches never look
        // pressed at once.
        if (this.pressedView == null || this.pressedView == v) {
            v.onTouchEvent(event);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    this.pressedView = v;
                    int idx = ((Integer) v.getTag()).intValue();
                    // A tag at or past labels.size() only records or clears the pressed view.
                    if (idx >= this.labels.size()) {
                        return true;
                    }
                    TextView lb = this.labels.get(idx);
                    lb.setTextColor(this.pressedColor);
                    lb.setBackground(ViewUtils.strokedCircle(this.pressedColor));
                    LabeledIconLayout ic = this.targets.get(idx);
                    ic.setTextColor2(this.pressedColor);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    return true;
                default:
                    this.pressedView = null;
                    int idx2 = ((Integer) v.getTag()).intValue();
                    if (idx2 >= this.labels.size()) {
                        return true;
                    }
                    TextView lb2 = this.labels.get(idx2);
                    lb2.setTextColor(this.currentColor);
                    lb2.setBackground(ViewUtils.strokedCircle(this.currentColor));
                    LabeledIconLayout ic2 = this.targets.get(idx2);
                    ic2.setTextColor2(this.currentColor);
                    return true;
            }
        }
        return true;
    }
}
