/*
 * Builds a row of six icon buttons for a toolbar and turns taps and presses on them into calls to
 * a single ButtonListener, passing the button's index and a count. The constructor creates and
 * styles each ShapeView and tags it with its index, 0 to 5. layoutButtons later arranges the
 * buttons with spacers whose widths depend on layoutFlags and the row width. Five of the buttons
 * report taps through onClick with count 10000. The repeat button reports press and release
 * through onTouch with counts 0 and 1, and the pressed field tracks whether it is held. Enabled
 * state is set on all buttons together and read back from the first one.
 */
package jp.eltabex.android.settings;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import jp.eltabex.android.AppConfig;
import jp.eltabex.android.board2.ShapeView;
import jp.eltabex.android.board2.ViewUtils;
import jp.eltabex.android.drawing.ShapeStyle;

public final class ButtonToolBar extends LinearLayout implements View.OnClickListener, View.OnTouchListener {
    /**
     * Receives the button's tag index and a count: 10000 for a tap, 0 when the repeat button goes
     * down, and 1 when it is released or when the press ends while the bar is disabled.
     */
    public interface ButtonListener {
        public void onButtonEvent(int buttonIndex, int count);
    }

    /**
     * While this is null no events are sent, because dispatchButtonEvent checks it on every call.
     */
    public ButtonListener listener = null;
    public ShapeView firstButton = null;
    public ShapeView secondButton = null;
    public ShapeView thirdButton = null;
    public ShapeView fourthButton = null;
    /**
     * Tag 4. Unlike the other buttons it gets a touch listener instead of a click listener, so it
     * can report being held.
     */
    public ShapeView repeatButton = null;
    public ShapeView sixthButton = null;
    /**
     * True between the repeat button's ACTION_DOWN and its release, so onTouch can still send the
     * release count 1 if the bar is disabled mid-press.
     */
    private boolean pressed = false;
    // Bit 0x10 shows the repeat button in the layout.
    public int layoutFlags = 255;

    public ButtonToolBar(Context context) {
        super(context);
        // Each button is a square at 95% of the configured toolbar item size; an item size of 100
        // gives 95.
        final int itemSize = (int)(AppConfig.getToolbarItemSize() * 0.95F);
        // First button
        {
            final ShapeView button = new ShapeView(this.getContext());
            // The tag is the index passed to the listener, and it has to match the switch cases in
            // getButton, getButtonBounds and setButtonValue.
            button.setTag(Integer.valueOf(0));
            ViewUtils.setClickListener(button, this);
            button.setLayoutParams(new LayoutParams(itemSize, itemSize));
            final ShapeStyle style = new ShapeStyle();
            style.mode = 1; style.code = 40; style.sizeRatio = 0.8F;
            style.strokeColor = Color.BLACK; style.fillColor = Color.WHITE; style.strokeRatio = (float)AppConfig.getIconStrokeWidth();
            style.rotation = 0.0F; style.offsetX = 0.5F; style.style = 2;
            button.setShape(style);
            // Each button gets a rounded background built from the normal and pressed button
            // colours from AppConfig.
            button.setBackground(ViewUtils.roundedRect(AppConfig.getButtonColor(), AppConfig.getButtonPressedColor()));
            this.firstButton = button;
            button.invalidate();
        }
        // Second button
        {
            final ShapeView button = new ShapeView(this.getContext());
            button.setTag(Integer.valueOf(1));
            ViewUtils.setClickListener(button, this);
            button.setLayoutParams(new LayoutParams(itemSize, itemSize));
            final ShapeStyle style = new ShapeStyle();
            style.mode = 1; style.code = 2; style.sizeRatio = 0.8F;
            style.strokeColor = Color.WHITE; style.fillColor = Color.WHITE; style.strokeRatio = (float)AppConfig.getIconStrokeWidth();
            style.rotation = 0.0F; style.offsetX = 0.5F; style.style = 0;
            button.setShape(style);
            button.setBackground(ViewUtils.roundedRect(AppConfig.getButtonColor(), AppConfig.getButtonPressedColor()));
            this.secondButton = button;
            button.invalidate();
        }
        // Third button
        {
            final ShapeView button = new ShapeView(this.getContext());
            button.setTag(Integer.valueOf(2));
            ViewUtils.setClickListener(button, this);
            button.setLayoutParams(new LayoutParams(itemSize, itemSize));
            final ShapeStyle style = new ShapeStyle();
            style.mode = 1; style.code = 3; style.sizeRatio = 0.8F;
            style.strokeColor = Color.WHITE; style.fillColor = Color.WHITE; style.strokeRatio = (float)AppConfig.getIconStrokeWidth();
            style.rotation = 0.0F; style.offsetX = 0.5F; style.style = 0;
            button.setShape(style);
            button.setBackground(ViewUtils.roundedRect(AppConfig.getButtonColor(), AppConfig.getButtonPressedColor()));
            this.thirdButton = button;
            button.invalidate();
        }
        // Fourth button
        {
            final ShapeView button = new ShapeView(this.getContext());
            button.setTag(Integer.valueOf(3));
            ViewUtils.setClickListener(button, this);
            button.setLayoutParams(new LayoutParams(itemSize, itemSize));
            final ShapeStyle style = new ShapeStyle();
            style.mode = 1; style.code = 30; style.sizeRatio = 0.8F;
            style.strokeColor = Color.WHITE; style.fillColor = Color.WHITE; style.strokeRatio = (float)AppConfig.getIconStrokeWidth();
            style.rotation = 0.0F; style.offsetX = 0.5F; style.style = 0;
            button.setShape(style);
            button.setBackground(ViewUtils.roundedRect(AppConfig.getButtonColor(), AppConfig.getButtonPressedColor()));
            this.fourthButton = button;
            button.invalidate();
        }
        // Repeat button
        {
            final ShapeView button = new ShapeView(this.getContext());
            button.setTag(Integer.valueOf(4));
            // A touch listener, not a click listener, so the down and up actions arrive as
            // separate events.
            button.setOnTouchListener(this);
            button.setLayoutParams(new LayoutParams(itemSize, itemSize));
            final ShapeStyle style = new ShapeStyle();
            style.mode = 1; style.code = 6; style.sizeRatio = 0.8F;
            style.strokeColor = Color.WHITE; style.fillColor = Color.WHITE; style.strokeRatio = (float)AppConfig.getIconStrokeWidth();
            style.rotation = 0.0F; style.offsetX = 0.5F; style.style = 0;
            button.setShape(style);
            button.setBackground(ViewUtils.roundedRect(AppConfig.getButtonColor(), AppConfig.getButtonPressedColor()));
            this.repeatButton = button;
            button.invalidate();
        }
        // Sixth button
        {
            final ShapeView button = new ShapeView(this.getContext());
            button.setTag(Integer.valueOf(5));
            ViewUtils.setClickListener(button, this);
            button.setLayoutParams(new LayoutParams(itemSize, itemSize));
            final ShapeStyle style = new ShapeStyle();
            style.mode = 1; style.code = 5; style.sizeRatio = 0.8F;
            style.strokeColor = Color.WHITE; style.fillColor = Color.WHITE; style.strokeRatio = (float)AppConfig.getIconStrokeWidth();
            style.rotation = 0.0F; style.offsetX = 0.5F; style.style = 2;
            button.setShape(style);
            button.setBackground(ViewUtils.roundedRect(AppConfig.getButtonColor(), AppConfig.getButtonPressedColor()));
            this.sixthButton = button;
            button.invalidate();
        }
    }

    /**
     * Sends only when a listener is set, the view is a ShapeView and that ShapeView reports itself
     * active; the index comes from the Integer tag set in the constructor.
     */
    private void dispatchButtonEvent(View button, int count) {
        if (this.listener != null && button instanceof ShapeView && ((ShapeView)button).isActive()) {
            this.listener.onButtonEvent(((Integer)button.getTag()).intValue(), count);
        }
    }

    /**
     * Returns null for an index outside 0 to 5; otherwise returns the rectangle that
     * ViewUtils.getRelativeRect computes for the button against container.
     */
    public Rect getButtonBounds(int buttonIndex, View container) {
        ShapeView button;
        switch (buttonIndex) {
            case 0:
                button = this.firstButton;
                break;
            case 1:
                button = this.secondButton;
                break;
            case 2:
                button = this.thirdButton;
                break;
            case 3:
                button = this.fourthButton;
                break;
            case 4:
                button = this.repeatButton;
                break;
            case 5:
                button = this.sixthButton;
                break;
            default:
                return null;
        }
        return ViewUtils.getRelativeRect(button, container);
    }

    /**
     * Uses the same index mapping as the tags and returns null outside 0 to 5.
     */
    public ShapeView getButton(int buttonIndex) {
        switch (buttonIndex) {
            case 0: return this.firstButton;
            case 1: return this.secondButton;
            case 2: return this.thirdButton;
            case 3: return this.fourthButton;
            case 4: return this.repeatButton;
            case 5: return this.sixthButton;
            default: return null;
        }
    }

    /**
     * An index outside 0 to 5 returns without changing anything.
     */
    public void setButtonValue(int buttonIndex, int newStrokeColor, int newFillColor) {
        ShapeView button;
        switch (buttonIndex) {
            case 0:
                button = this.firstButton;
                break;
            case 1:
                button = this.secondButton;
                break;
            case 2:
                button = this.thirdButton;
                break;
            case 3:
                button = this.fourthButton;
                break;
            case 4:
                button = this.repeatButton;
                break;
            case 5:
                button = this.sixthButton;
                break;
            default:
                return;
        }
        button.setColors(newStrokeColor, newFillColor);
    }

    /**
     * Rebuilds the ordered list of buttons and spacers for the given row width and hands it to
     * ViewUtils.layoutSpaced; new spacers are created on every call.
     */
    public void layoutButtons(int row, int leftInset, int rightInset, int itemSize) {
        View[] buttons;
        // Without bit 0x10 the repeat button is left out, giving five buttons, two outer gaps and
        // two action spacers. gap = (row - 5 * itemSize - 2 * actionWidth - insets) / 2. A row of
        // 1000, itemSize 100, actionWidth 20 and insets of 10 each give 220.
        if ((this.layoutFlags & 0x10) == 0) {
            final int actionWidth = AppConfig.getButtonGap();
            int gap = (int)((row - itemSize * 5 - actionWidth * 2 - leftInset - rightInset) / 2.0F);
            buttons = new View[] { this.firstButton, ViewUtils.createSpacer(this, gap, itemSize), this.secondButton, ViewUtils.createSpacer(this, actionWidth, itemSize), this.thirdButton, ViewUtils.createSpacer(this, actionWidth, itemSize), this.fourthButton, ViewUtils.createSpacer(this, gap, itemSize), this.sixthButton };
            int total = ViewUtils.totalWidth(buttons, leftInset, rightInset);
            // If buttons, spacers and insets together exceed the row, the two action spacers are
            // dropped and each gap shrinks by a third of the overflow beyond the bar's effective
            // width, floored at 0. A total of 1060 against a width of 1000 takes 20 off each gap.
            if (total > row) {
                gap -= Math.round((total - ViewUtils.getEffectiveWidth(this)) / 3.0F);
                if (gap < 0) gap = 0;
                buttons = new View[] { this.firstButton, ViewUtils.createSpacer(this, gap, itemSize), this.secondButton, this.thirdButton, this.fourthButton, ViewUtils.createSpacer(this, gap, itemSize), this.sixthButton };
            }
        } else {
            final int actionWidth = AppConfig.getButtonGap();
            // With the repeat button there are six buttons and three outer gaps. The same numbers
            // give (1000 - 600 - 40 - 20) / 3 = 113, rounded down.
            int gap = (int)((row - itemSize * 6 - actionWidth * 2 - leftInset - rightInset) / 3.0F);
            buttons = new View[] { this.firstButton, ViewUtils.createSpacer(this, gap, itemSize), this.secondButton, ViewUtils.createSpacer(this, actionWidth, itemSize), this.thirdButton, ViewUtils.createSpacer(this, actionWidth, itemSize), this.fourthButton, ViewUtils.createSpacer(this, gap, itemSize), this.repeatButton, ViewUtils.createSpacer(this, gap, itemSize), this.sixthButton };
            int total = ViewUtils.totalWidth(buttons, leftInset, rightInset);
            // Same overflow handling as the five-button case, here applied to all three gaps.
            if (total > row) {
                gap -= Math.round((total - ViewUtils.getEffectiveWidth(this)) / 3.0F);
                if (gap < 0) gap = 0;
                buttons = new View[] { this.firstButton, ViewUtils.createSpacer(this, gap, itemSize), this.secondButton, this.thirdButton, this.fourthButton, ViewUtils.createSpacer(this, gap, itemSize), this.repeatButton, ViewUtils.createSpacer(this, gap, itemSize), this.sixthButton };
            }
        }
        // Both branches end here, so layoutSpaced always receives whichever list survived the
        // overflow check.
        ViewUtils.layoutSpaced(this, buttons, row, leftInset, rightInset, itemSize);
    }

    /**
     * The bar itself and all six buttons get the same state, and each button is redrawn so the
     * change shows.
     */
    public void setButtonsEnabled(boolean enabled) {
        ViewUtils.setEnabledState(this, enabled);
        ViewUtils.setEnabledState(this.firstButton, enabled);
        ViewUtils.setEnabledState(this.secondButton, enabled);
        ViewUtils.setEnabledState(this.thirdButton, enabled);
        ViewUtils.setEnabledState(this.fourthButton, enabled);
        ViewUtils.setEnabledState(this.repeatButton, enabled);
        ViewUtils.setEnabledState(this.sixthButton, enabled);
        this.firstButton.invalidate();
        this.secondButton.invalidate();
        this.thirdButton.invalidate();
        this.fourthButton.invalidate();
        this.repeatButton.invalidate();
        this.sixthButton.invalidate();
    }

    /**
     * Answers from the first button only; setButtonsEnabled keeps it in step with the rest.
     */
    @Override
    public boolean isEnabled() {
        return this.firstButton.isEnabled();
    }

    @Override
    public void onClick(View v) {
        // A disabled bar drops taps.
        if (!this.isEnabled()) return;
        this.dispatchButtonEvent(v, 10000);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // When disabled, a press already under way is closed with count 1 so the listener never
        // sees a down without an up; the event is then left unconsumed.
        if (!this.isEnabled()) {
            if (this.pressed) {
                this.dispatchButtonEvent(v, 1);
                this.pressed = false;
            }
            return false;
        }
        // Touches on any view other than the repeat button are consumed without sending anything.
        if (v != this.repeatButton) return true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.pressed = true;
                this.dispatchButtonEvent(v, 0);
                return true;
            // Moves are consumed but not sent, so the held state lasts until the press ends.
            case MotionEvent.ACTION_MOVE:
                return true;
            // Any other action, such as ACTION_UP or ACTION_CANCEL, ends the press with count 1.
            default:
                this.dispatchButtonEvent(v, 1);
                this.pressed = false;
                return true;
        }
    }
}
