/*
 * Shows a vertical stack of buttons anchored to the bottom of a panel and reports taps and open or
 * close transitions through one listener callback. The owner fills buttons, each with an Integer
 * tag and this panel as its click listener, then calls layoutButtons and animate. The code passed
 * to onButtonClicked is the tapped button's tag for a button tap. It is -1 for a tap on the panel
 * outside the buttons, -3 from the opening animation and -2 from the closing one.
 */
package jp.eltabex.android.board2;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.ArrayList;

import jp.eltabex.android.AppConfig;
import jp.eltabex.android.util.SlideAnimation;

public final class ButtonPanel extends FrameLayout implements View.OnClickListener {
    public ButtonListener listener = null;
    private View anchor = null;
    public final ArrayList<Button> buttons = new ArrayList<>();
    public int selectedIndex = -1;

    public interface ButtonListener {
        void onButtonClicked(ButtonPanel buttonPanel, int i);
    }

    public ButtonPanel(Context context) {
        super(context);
        ViewUtils.setClickListener(this, this);
    }

    /**
     * Places each button 80 dp tall, stacked upward from the bottom edge: with h = 1000 and 80 dp
     * = 200 px, three buttons start at 400, 600 and 800.
     */
    public final void layoutButtons(int w, int h) {
        int bh = AppConfig.dpToPx(80.0f);
        int y = h - (this.buttons.size() * bh);
        for (int i = 0; i < this.buttons.size(); i++) {
            ViewUtils.setMarginsAndSize(this.buttons.get(i), 0, y, w, bh);
            y += bh;
        }
    }

    /**
     * Runs two transitions at once, one in the parent for the panel itself (type 2) and one inside
     * the panel for the buttons (type 0 each), so the panel must already have a ViewGroup parent.
     * Opening uses 100 ms for the panel and 200 ms for the buttons; closing uses 200 ms for both.
     */
    public final void animate(boolean open) {
        Point pt = new Point(ViewUtils.getEffectiveWidth(this), ViewUtils.getEffectiveHeight(this));
        if (open) {
            View[] panelViews = {this};
            int[] panelTypes = {2};
            setAlpha(0.0f);
            SlideAnimation.animateTransition((ViewGroup) getParent(), null, pt, true, 100L, panelViews, panelTypes, null, null, new SlideAnimation() {
                @Override
                public final void onPrepare() {
                }
            });
            View[] buttonViews = new View[this.buttons.size()];
            int[] buttonTypes = new int[this.buttons.size()];
            for (int i = 0; i < this.buttons.size(); i++) {
                buttonViews[i] = this.buttons.get(i);
                buttonTypes[i] = 0;
            }
            setAlpha(0.0f);
            SlideAnimation.animateTransition(this, null, pt, true, 200L, buttonViews, buttonTypes, null, null, new SlideAnimation() {
                @Override
                public final void onPrepare() {
                    if (ButtonPanel.this.listener != null) {
                        ButtonPanel.this.listener.onButtonClicked(ButtonPanel.this, -3);
                    }
                }
            });
            return;
        }
        View[] closingPanelViews = {this};
        int[] closingPanelTypes = {2};
        SlideAnimation.animateTransition((ViewGroup) getParent(), null, pt, true, 200L, null, null, closingPanelViews, closingPanelTypes, new SlideAnimation() {
            @Override
            public final void onPrepare() {
            }
        });
        View[] closingButtonViews = new View[this.buttons.size()];
        int[] closingButtonTypes = new int[this.buttons.size()];
        for (int i2 = 0; i2 < this.buttons.size(); i2++) {
            closingButtonViews[i2] = this.buttons.get(i2);
            closingButtonTypes[i2] = 0;
        }
        setAlpha(0.0f);
        SlideAnimation.animateTransition(this, null, pt, true, 200L, null, null, closingButtonViews, closingButtonTypes, new SlideAnimation() {
            @Override
            public final void onPrepare() {
                if (ButtonPanel.this.listener != null) {
                    ButtonPanel.this.listener.onButtonClicked(ButtonPanel.this, -2);
                }
            }
        });
    }

    @Override
    public final void onClick(View v) {
        // Taps are ignored while the panel is disabled.
        if (isEnabled()) {
            if (v == this) {
                if (this.listener != null) {
                    this.listener.onButtonClicked(this, -1);
                }
            } else if (this.listener != null) {
                // Any other source must carry an Integer tag, or the cast throws.
                this.listener.onButtonClicked(this, ((Integer) v.getTag()).intValue());
            }
        }
    }
}
