/*
 * Builds an overlay holding a title panel, three buttons and two red-outlined handle views. Text
 * and borders are dark gray on an opaque white theme background and white on any other. A button
 * click passes that button's tag (1, 2 or 3) to listener; the title has tag -1 and no click
 * listener. showLeftHandle and showRightHandle move a handle onto a rectangle by animation, each
 * setting a bit in pendingMask that stays until its onPrepare callback clears it. Clicks are
 * dropped while any bit is set, and the overlay consumes every touch it receives.
 */
package jp.eltabex.android.crop;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.eltabex.android.AppConfig;
import jp.eltabex.android.board2.ViewUtils;
import jp.eltabex.android.drawing.ColorAlpha;
import jp.eltabex.android.util.SlideAnimation;

public final class OverlayMenu extends FrameLayout implements
    View.OnClickListener, View.OnTouchListener {
    public interface ItemListener { void onItemSelected(OverlayMenu m, int id); }
    public ItemListener listener = null;

    /**
     * These initial values are overwritten in the constructor once the theme background is known.
     */
    private int textColor = AppConfig.getTextColor(), secondaryTextColor = AppConfig.defaultSecondaryTextColor(),
        backgroundColor = 0xff1b1b1b, accentColor = AppConfig.getTextColor();
    private final View touchTarget = null;

    public TextView titleView = null;
    public TextView button1 = null, button2 = null, button3 = null;
    public View leftHandle = null, rightHandle = null;
    private ArrayList<View> children = new ArrayList<View>();
    /**
     * Bit 0x01 marks a pending left-handle animation and 0x02 a pending right one; any set bit
     * blocks onClick.
     */
    private int pendingMask = 0;

    public OverlayMenu(Context context) {
        super(context);

        // Title panel is 300×225 dp and buttons are 80×40 dp, converted to pixels by
        // AppConfig.dpToPx.
        int pw = AppConfig.dpToPx(300), ph = AppConfig.dpToPx(225);
        int bw = AppConfig.dpToPx(80), bh = AppConfig.dpToPx(40);
        int pad = AppConfig.padding();

        textColor = AppConfig.getTextColor();
        secondaryTextColor = AppConfig.defaultSecondaryTextColor();
        backgroundColor = 0xff1b1b1b; accentColor = AppConfig.getTextColor();
        int themeBackground = AppConfig.getBackgroundColor();
        // Panel fill is the theme background passed to ColorAlpha.withAlpha with 0.8f. Only an
        // exact 0xffffffff background switches text and border to dark gray.
        int bgColor = ColorAlpha.withAlpha(themeBackground, 0.8f);
        int borderColor;
        if (themeBackground == 0xffffffff) {
            borderColor = Color.DKGRAY; textColor = Color.DKGRAY;
            secondaryTextColor = Color.DKGRAY; backgroundColor = Color.DKGRAY;
            accentColor = AppConfig.getTextColor();
        } else {
            borderColor = 0xffffffff; textColor = 0xffffffff;
            secondaryTextColor = 0xffffffff; backgroundColor = 0xffffffff;
            accentColor = AppConfig.getTextColor();
        }

        setOnTouchListener(this);

        // Tag -1 keeps the title out of click handling in both createButton and onClick.
        TextView tv = createButton(context, -1, "", pw, ph, Gravity.CENTER_HORIZONTAL | Gravity.TOP, textColor);
        tv.setBackground(ViewUtils.roundedRectWithStroke(AppConfig.cornerRadius(), bgColor, AppConfig.borderWidth(), borderColor));
        tv.setPadding(pad, pad, pad, pad);
        titleView = tv;

        // Each button's tag is the id handed to listener, whatever order the buttons are created
        // in.
        TextView tv1 = createButton(context, 1, "", bw, bh, Gravity.CENTER, textColor);
        tv1.setBackground(ViewUtils.roundedRectWithStroke(AppConfig.cornerRadius(), bgColor, AppConfig.borderWidth(), borderColor));
        button1 = tv1;

        TextView tv3 = createButton(context, 3, "", bw, bh, Gravity.CENTER, textColor);
        tv3.setBackground(ViewUtils.roundedRectWithStroke(AppConfig.cornerRadius(), bgColor, AppConfig.borderWidth(), borderColor));
        button3 = tv3;

        TextView tv2 = createButton(context, 2, "", bw, bh, Gravity.CENTER, textColor);
        tv2.setBackground(ViewUtils.roundedRectWithStroke(AppConfig.cornerRadius(), bgColor, AppConfig.borderWidth(), borderColor));
        button2 = tv2;

        leftHandle = new View(context);
        // Handles start with zero size and invisible until a show call gives them a rectangle.
        leftHandle.setLayoutParams(ViewUtils.frameParams(0, 0, 0, 0));
        leftHandle.setBackground(ViewUtils.roundedRectWithStroke(AppConfig.cornerRadius(), Color.TRANSPARENT, AppConfig.dpToPx(3), Color.RED));
        rightHandle = new View(context);
        rightHandle.setLayoutParams(ViewUtils.frameParams(0, 0, 0, 0));
        rightHandle.setBackground(ViewUtils.roundedRectWithStroke(AppConfig.cornerRadius(), Color.TRANSPARENT, AppConfig.dpToPx(3), Color.RED));
        leftHandle.setVisibility(INVISIBLE);
        rightHandle.setVisibility(INVISIBLE);

        // Handles are added first, so the title and buttons draw over them in this FrameLayout.
        ViewUtils.addViewSafely(this, leftHandle);
        ViewUtils.addViewSafely(this, rightHandle);
        ViewUtils.addViewSafely(this, titleView);
        ViewUtils.addViewSafely(this, button1);
        ViewUtils.addViewSafely(this, button3);
        ViewUtils.addViewSafely(this, button2);
    }

    /**
     * Tag -1 gets no click listener; any other tag routes clicks to onClick.
     */
    private TextView createButton(Context ctx, int tag, String text, int w, int h, int gravity, int textColor) {
        TextView tv = new TextView(ctx);
        tv.setTag(tag); tv.setTextColor(textColor);
        tv.setBackgroundColor(Color.TRANSPARENT);
        tv.setTextSize(AppConfig.getSmallTextSize()); tv.setGravity(gravity);
        if (-1 != tag) ViewUtils.setClickListener(tv, this);
        tv.setText(text);
        tv.setLayoutParams(ViewUtils.frameParams(0, 0, w, h));
        return tv;
    }

    /**
     * A null rectangle hides the handle and leaves pendingMask as it is. Otherwise the handle
     * takes the rectangle's size and slides by the distance from its margins to the rectangle's
     * corner. With margin 100 and rc.left 250, l is 150, so translationX runs from 0 to 150.
     */
    public void showLeftHandle(Rect rc) {
        if (null == rc) {
            leftHandle.setVisibility(INVISIBLE); return;
        }
        leftHandle.setVisibility(VISIBLE);
        pendingMask |= 0x01;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) leftHandle.getLayoutParams();
        ViewUtils.setSize(leftHandle, rc.width(), rc.height());
        final int l = rc.left - lp.leftMargin, t = rc.top - lp.topMargin;
        SlideAnimation.playAnimations(300, new SlideAnimation() {
            // Folds any translation on the handle into its margins and zeroes it, so the position
            // lives in the layout params again. Then clears the left pending bit.
            @Override
            public final void onPrepare() {
                View handle = leftHandle;
                if (null != handle) {
                    FrameLayout.LayoutParams rp = (FrameLayout.LayoutParams) handle.getLayoutParams();
                    // A handle without layout params gets an empty FrameLayout.LayoutParams, so
                    // the margin sum starts from zero.
                    if (null == rp) { rp = new FrameLayout.LayoutParams(0, 0); }
                    int x = rp.leftMargin + (int) handle.getTranslationX();
                    int y = rp.topMargin + (int) handle.getTranslationY();
                    ViewUtils.setMargins(handle, x, y);
                    handle.setTranslationX(0.0f); handle.setTranslationY(0.0f);
                }
                pendingMask &= ~0x01;
            }
            @Override
            public final void collectAnimators(List<Animator> anims) {
                addFloatAnimator(anims, leftHandle, "translationX", 0, l, 200);
                addFloatAnimator(anims, leftHandle, "translationY", 0, t, 200);
            }
        });
    }

    /**
     * Works like showLeftHandle but also scales: the factor is the rectangle size over the current
     * layout size, or 1 when that size is 0. With lp.width 100 and rc.width 150, scaleX animates
     * from 1 to 1.5.
     */
    public void showRightHandle(Rect rc) {
        if (null == rc) {
            rightHandle.setVisibility(INVISIBLE); return;
        }
        rightHandle.setVisibility(VISIBLE);
        pendingMask |= 0x02;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) rightHandle.getLayoutParams();
        ViewUtils.setSize(rightHandle, rc.width(), rc.height());
        final int startLeft = rc.left - lp.leftMargin, startTop = rc.top - lp.topMargin;
        float sx = lp.width > 0 ? (float) rc.width() / (float) lp.width : 1.0f;
        float sy = lp.height > 0 ? (float) rc.height() / (float) lp.height : 1.0f;
        final float startScaleX = sx, startScaleY = sy;
        SlideAnimation.playAnimations(300, new SlideAnimation() {
            // Also bakes the scale into width and height before resetting it to 1, so width 100 at
            // scaleX 1.5 becomes 150. Then clears the right pending bit.
            @Override
            public final void onPrepare() {
                View handle = rightHandle;
                if (null != handle) {
                    FrameLayout.LayoutParams rp = (FrameLayout.LayoutParams) handle.getLayoutParams();
                    if (null == rp) { rp = new FrameLayout.LayoutParams(0, 0); }
                    int x = rp.leftMargin + (int) handle.getTranslationX();
                    int y = rp.topMargin + (int) handle.getTranslationY();
                    int w = (int) (rp.width * handle.getScaleX());
                    int h = (int) (rp.height * handle.getScaleY());
                    ViewUtils.setMarginsAndSize(handle, x, y, w, h);
                    handle.setTranslationX(0.0f); handle.setTranslationY(0.0f);
                    handle.setScaleX(1.0f); handle.setScaleY(1.0f);
                }
                pendingMask &= ~0x02;
            }
            @Override
            public final void collectAnimators(List<Animator> anims) {
                addFloatAnimator(anims, rightHandle, "translationX", 0, startLeft, 200);
                addFloatAnimator(anims, rightHandle, "translationY", 0, startTop, 200);
                addFloatAnimator(anims, rightHandle, "scaleX", 1.0f, startScaleX, 200);
                addFloatAnimator(anims, rightHandle, "scaleY", 1.0f, startScaleY, 200);
            }
        });
    }

    /**
     * Ignores the title and any click made while a handle animation still awaits its onPrepare.
     */
    @Override
    public void onClick(View v) {
        Integer tag = (Integer) v.getTag();
        int id = tag.intValue();
        if (-1 == id) { return; }
        if (0 != pendingMask) return;
        if (listener != null) listener.onItemSelected(this, id);
    }

    public void setTitle(String text) { titleView.setText(text); }
    /**
     * Enables or disables all three buttons together.
     */
    public void setButtonsEnabled(boolean enabled) {
        ViewUtils.setEnabledState(button1, enabled);
        ViewUtils.setEnabledState(button2, enabled);
        ViewUtils.setEnabledState(button3, enabled);
    }

    /**
     * Returns true for every touch, so events stop at the overlay and do not reach views beneath
     * it.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v != this) {
            View target = touchTarget;
        }
        return true;
    }
}
