/*
 * Builds a full-size panel with a top bar, an image area between the bars, and a bottom bar
 * holding one action button. The top bar is a black overlay with a title, a subtitle and a
 * tappable icon. The owner calls layoutChildren with the panel size to place these parts, setImage
 * to show a bitmap, and animate to slide both bars in or out together. Taps on the icon or the
 * button reach listener as the view's Integer tag, and the button's own touch listener recolours
 * it from theme while it is pressed.
 */
package jp.eltabex.android.board2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.eltabex.android.AppConfig;
import jp.eltabex.android.drawing.ShapeStyle;
import jp.eltabex.android.util.SlideAnimation;

/**
 * Every child starts with zero or wrap sizes, so nothing is placed properly until layoutChildren
 * runs.
 */
public final class ActionPanel extends FrameLayout implements View.OnClickListener, View.OnTouchListener {
    public ActionListener listener = null;
    private DrawGuardView imageView = null;
    private LinearLayout bottomPanel = null;
    public FrameLayout overlay = null;
    private ShapeView icon = null;
    public TextView titleView = null;
    public TextView subtitleView = null;
    public Button actionButton = null;
    public ColorScheme theme = new ColorScheme();

    public interface ActionListener {
        void onActionClicked(int i);
    }

    public ActionPanel(Context context) {
        super(context);
        int h = AppConfig.getButtonSize();
        int rowHeight = AppConfig.getBarHeight();
        int sideMargin = AppConfig.getSideMargin();
        setLayoutParams(new FrameLayout.LayoutParams(0, 0));
        this.imageView = new DrawGuardView(context);
        this.imageView.setBackgroundColor(Color.TRANSPARENT);
        this.imageView.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
        this.overlay = new FrameLayout(context);
        this.overlay.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
        this.overlay.setBackgroundColor(Color.BLACK);
        this.bottomPanel = new LinearLayout(context);
        this.bottomPanel.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        this.bottomPanel.setBackgroundColor(Color.TRANSPARENT);
        this.actionButton = new Button(context);
        // Tag 1 is the code the listener gets for this button; onClick casts the tag back to
        // Integer, so it must stay an Integer.
        this.actionButton.setTag(1);
        this.actionButton.setTextColor(-15000805);
        this.actionButton.setBackgroundColor(Color.TRANSPARENT);
        AppConfig.getLargeTextSize();
        this.actionButton.setTextSize(18.0f);
        this.actionButton.setGravity(81);
        ViewUtils.setClickListener(this.actionButton, this);
        // The touch listener runs beside the click listener; onTouch forwards each event to the
        // button so the click still fires.
        this.actionButton.setOnTouchListener(this);
        this.actionButton.setLayoutParams(new LinearLayout.LayoutParams(h, h));
        this.icon = new ShapeView(context);
        // Tag 0 is the code reported for an icon tap.
        this.icon.setTag(0);
        ViewUtils.setClickListener(this.icon, this);
        // The top margin centres the icon vertically in a bar row: with a row height of 100 and a
        // button size of 60 it is (100 - 60) * 0.5 = 20.
        this.icon.setLayoutParams(ViewUtils.frameParams(sideMargin, (int) (((float) (rowHeight - h)) * 0.5f), h, h));
        this.icon.setShape(new ShapeStyle(1, 16, 0.7f, -32897, -32897, AppConfig.getIconStrokeWidth(), 0.0f, 0.5f, 0.0f, 2));
        this.icon.invalidate();
        this.titleView = new TextView(context);
        this.titleView.setTextColor(AppConfig.getTextColor());
        this.titleView.setBackgroundColor(Color.TRANSPARENT);
        AppConfig.getLargeTextSize();
        this.titleView.setTextSize(18.0f);
        this.titleView.setGravity(81);
        this.titleView.setLayoutParams(new FrameLayout.LayoutParams(h, h));
        this.subtitleView = new TextView(context);
        this.subtitleView.setLayoutParams(new FrameLayout.LayoutParams(h, h));
        this.subtitleView.setTextColor(AppConfig.getTextColor());
        this.subtitleView.setBackgroundColor(Color.TRANSPARENT);
        this.subtitleView.setTextSize(AppConfig.getSmallTextSize());
        this.subtitleView.setTextAlignment(4);
        ViewUtils.addViewSafely(this.bottomPanel, this.actionButton);
        ViewUtils.addViewSafely(this.overlay, this.titleView);
        ViewUtils.addViewSafely(this.overlay, this.subtitleView);
        ViewUtils.addViewSafely(this.overlay, this.icon);
        // Added in this order, the image is drawn first and the overlay last, so the top bar sits
        // above the image and the bottom bar wherever they overlap.
        ViewUtils.addViewSafely(this, this.imageView);
        ViewUtils.addViewSafely(this, this.bottomPanel);
        ViewUtils.addViewSafely(this, this.overlay);
    }

    public final void setImageVisibility(int visibility) {
        this.imageView.setVisibility(visibility);
    }

    /**
     * Sizes the panel to w by h and stacks its parts, keeping the left margins from the current
     * layout params. For bh = 100 and h = 1000, the overlay spans 0–100, the image 100–900 and the
     * bottom panel 900–1000. Within the overlay, the title takes the upper 60 and the subtitle the
     * lower 40.
     */
    public final void layoutChildren(int w, int h) {
        int bh = AppConfig.getBarHeight();
        // ti is 40% of the bar height and is the subtitle's share; the title gets the rest.
        int ti = (int) (((float) bh) * 0.4f);
        ViewUtils.setSize(this, w, h);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) this.imageView.getLayoutParams();
        ViewUtils.setMarginsAndSize(this.imageView, lp.leftMargin, bh, w, h - (bh * 2));
        ViewUtils.setSize(this.overlay, w, bh);
        ViewUtils.setSize(this.titleView, w, bh - ti);
        ViewGroup.MarginLayoutParams lp2 = (ViewGroup.MarginLayoutParams) this.subtitleView.getLayoutParams();
        ViewUtils.setMarginsAndSize(this.subtitleView, lp2.leftMargin, bh - ti, w, ti);
        ViewGroup.MarginLayoutParams lp3 = (ViewGroup.MarginLayoutParams) this.bottomPanel.getLayoutParams();
        ViewUtils.setMarginsAndSize(this.bottomPanel, lp3.leftMargin, h - bh, w, bh);
        ViewUtils.setSize(this.actionButton, w, bh);
    }

    public final void setImage(Bitmap bitmap) {
        this.imageView.setImageBitmap(bitmap);
    }

    /**
     * Slides both bars together over 200 ms. Opening passes them in the second view/type pair and
     * closing in the first, with type 0 for the bottom panel and type 1 for the overlay, matched
     * by index.
     */
    public final void animate(boolean open) {
        Point pt = new Point();
        pt.x = ViewUtils.getEffectiveWidth(this);
        pt.y = ViewUtils.getEffectiveHeight(this);
        View[] barViews = {this.bottomPanel, this.overlay};
        int[] barTypes = {0, 1};
        if (!open) {
            SlideAnimation.animateTransition(this, null, pt, true, 200L, barViews, barTypes, null, null, new SlideAnimation() {
                @Override
                public final void onPrepare() {
                }
            });
            return;
        }
        SlideAnimation.animateTransition(this, null, pt, true, 200L, null, null, barViews, barTypes, new SlideAnimation() {
            @Override
            public final void onPrepare() {
            }
        });
    }

    @Override
    public final void onClick(View v) {
        if (this.listener != null) {
            this.listener.onActionClicked(((Integer) v.getTag()).intValue());
        }
    }

    /**
     * Shows the pressed look: down swaps in hint text on an accent background, move keeps it, and
     * up, cancel or any other action restores border-coloured text on a textColor background.
     */
    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        v.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.actionButton.setTextColor(this.theme.hintColor);
                this.actionButton.setBackgroundColor(this.theme.accentColor);
                return true;
            case MotionEvent.ACTION_MOVE:
                return true;
            default:
                this.actionButton.setTextColor(this.theme.borderColor);
                this.actionButton.setBackgroundColor(this.theme.textColor);
                return true;
        }
    }
}
