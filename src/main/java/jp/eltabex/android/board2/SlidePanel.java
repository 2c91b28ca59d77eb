/*
 * Combines a SliderView, ranging from 0 to 100 by default, with a round thumb button at its right
 * end, and turns the slider's drag events into SlideListener calls. setValue switches callbacks
 * off, and they come back on when the slider calls onValueSet, so values set from code do not
 * reach the listener. layoutChildren must be called with the panel size to fit the slider and the
 * thumb side by side.
 */
package jp.eltabex.android.board2;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import jp.eltabex.android.AppConfig;
import jp.eltabex.android.drawing.ShapeStyle;

public final class SlidePanel extends FrameLayout implements View.OnClickListener, SliderView.SliderListener {
    public SlideListener listener = null;
    public SliderView slider = null;
    private ShapeView thumb = null;
    /**
     * Stays false from a setValue call until the slider's onValueSet; while it is false, no
     * listener method is called.
     */
    private boolean callbacksEnabled = true;

    public interface SlideListener {
        void onSlideBegin(SlidePanel slidePanel);

        void onSlideEnd(SlidePanel slidePanel);

        void onSlideMove(SlidePanel slidePanel, float f);

        void onSlideValue(SlidePanel slidePanel, float f);
    }

    public SlidePanel(Context context) {
        super(context);
        int ts = (int) ((float) AppConfig.getThumbSize());
        this.slider = new SliderView(context);
        this.slider.maxValue = 100.0f;
        this.slider.setValue(0.0f, false);
        this.slider.listener = this;
        this.slider.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ViewUtils.addViewSafely(this, this.slider);
        ShapeStyle ss = new ShapeStyle(1, 18, 0.75f, Color.WHITE, Color.WHITE, AppConfig.getThumbLineWidth(), 0.0f, 0.0f, 0.0f, 2);
        this.thumb = new ShapeView(context);
        ViewUtils.setClickListener(this.thumb, this);
        this.thumb.setShape(ss);
        this.thumb.setLayoutParams(new FrameLayout.LayoutParams(ts, ts));
        ViewUtils.addViewSafely(this, this.thumb);
        this.thumb.invalidate();
    }

    public final void setMaxValue(float max) {
        this.slider.maxValue = max;
    }

    public final void setValue(float value, boolean animated) {
        this.callbacksEnabled = false;
        this.slider.setValue(value, animated);
    }

    /**
     * The slider loses the thumb width minus 40% of it, and the thumb overlaps the slider's right
     * end by 75% of that 40%, centred vertically. With w = 500, h = 120 and a 100 px thumb, ta =
     * 40, the slider is 440 wide and the thumb sits at x = 410, y = 10. After hideThumb the thumb
     * width counts as 0 and the slider takes the full width.
     */
    public final void layoutChildren(int w, int h) {
        int tw = ViewUtils.getEffectiveWidth(this.thumb);
        if (this.thumb.getVisibility() == 4) {
            tw = 0;
        }
        int ta = (int) (((float) tw) * 0.4f);
        int w2 = w - (tw - ta);
        ViewUtils.setMarginsAndSize(this.slider, 0, 0, w2, h);
        this.slider.setSize(w2, h);
        ViewUtils.addViewSafely(this, this.slider);
        ViewUtils.setMarginsAndSize(this.thumb, w2 - ((int) (((float) ta) * 0.75f)), (int) (((float) (h - tw)) * 0.5f), tw, tw);
        ViewUtils.addViewSafely(this, this.thumb);
    }

    public final void setLeftText(String text) {
        this.slider.setLeftText(text);
    }

    public final void setRightText(String text) {
        this.slider.setRightText(text);
    }

    /**
     * The thumb is disabled for the whole drag and enabled again in onDragEnd, which reports the
     * slider's final value.
     */
    @Override
    public final void onDragStart() {
        ViewUtils.setEnabledState(this.thumb, false);
        if (this.listener != null && this.callbacksEnabled) {
            this.listener.onSlideBegin(this);
        }
    }

    @Override
    public final void onDragEnd(SliderView slider2) {
        ViewUtils.setEnabledState(this.thumb, true);
        if (this.listener != null && this.callbacksEnabled) {
            this.listener.onSlideValue(this, slider2.value);
        }
    }

    @Override
    public final void onDragValue(float value) {
        if (this.listener != null && this.callbacksEnabled) {
            this.listener.onSlideMove(this, value);
        }
    }

    @Override
    public final void onValueSet() {
        this.callbacksEnabled = true;
    }

    /**
     * A tap on the thumb reports onSlideEnd.
     */
    @Override
    public final void onClick(View v) {
        if (this.thumb == v && this.listener != null && this.callbacksEnabled) {
            this.listener.onSlideEnd(this);
        }
    }

    public final void applyTheme(ColorScheme theme) {
        this.slider.setStyle(theme);
        this.thumb.setColors(theme.textColor, theme.textColor);
    }

    public final void hideThumb() {
        this.thumb.setVisibility(4);
    }
}
