/*
 * Presents five shape options in a row under a caption and tracks which one is selected, marking
 * it with the accent color while the rest use the text color. setColors must run before select or
 * setMode, because both read colors, which is null until then. layoutItems sizes and centers the
 * options for a given width and stores their positions in layout params, which indexAt reads to
 * map an x coordinate back to an option. setMode rewrites each option's ShapeStyle to one of four
 * preset patterns that vary with the option's position.
 */
package jp.eltabex.android.board2;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.eltabex.android.AppConfig;
import jp.eltabex.android.drawing.ShapeStyle;
import jp.eltabex.android.util.MathUtils;

public final class ChoiceRow extends FrameLayout {
    public interface SelectListener {
        void onSelected(final ChoiceRow option, final int which);
    }

    /**
     * Called by select only when notifyListener is true, with no null check.
     */
    public SelectListener listener;

    /**
     * Five ShapeViews whose tag equals their position in this list.
     */
    private final ArrayList<ShapeView> items;
    private TextView header;
    /**
     * Starts at 0, so the first setColors highlights option 0.
     */
    private int selected;
    public float alpha;
    private ColorScheme colors;

    public ChoiceRow(final Context context) {
        super(context);
        this.listener = null;
        this.items = new ArrayList<>();
        this.header = null;
        this.selected = 0;
        this.alpha = 0.0f;
        this.colors = null;
        this.initViews(context);
    }

    private void initViews(final Context context) {
        final int dimensions = AppConfig.itemSize();
        (this.header = new TextView(context)).setTextColor(AppConfig.getTextColor());
        this.header.setBackgroundColor(Color.TRANSPARENT);
        this.header.setTextSize(AppConfig.captionTextSize());
        this.header.setGravity(Gravity.CENTER);
        // The caption is 0.375 of an item tall; with itemSize 80 that is 30 px.
        this.header.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, (int) (0.375f * dimensions)));
        ViewUtils.addViewSafely(this, this.header);
        for (int i = 0; i < 5; ++i) {
            // Every option starts with the same white style; setColors and setMode replace its
            // colors and shape later.
            final ShapeStyle shapeStyle = new ShapeStyle(1, 18, 0.75f, Color.WHITE, Color.WHITE, AppConfig.getIconStrokeWidth(), 0.0f, 0.0f, 0.0f, 2);
            final ShapeView choiceView = new ShapeView(context);
            choiceView.setTag(i);
            choiceView.setShape(shapeStyle);
            choiceView.setLayoutParams(new LayoutParams(dimensions, dimensions));
            this.items.add(choiceView);
            ViewUtils.addViewSafely(this, choiceView);
            choiceView.invalidate();
        }
    }

    public final void layoutItems(final int width) {
        final int dimensions = AppConfig.itemSize();
        // Shrinks options to a fifth of the width when five full-size items do not fit: with
        // itemSize 80, width 300 gives 60, while width 500 keeps 80.
        final int optionWidth = (width < dimensions * 5) ? ((int)MathUtils.safeDivide(width, 5.0f)) : dimensions;
        final int headerHeight = ViewUtils.getEffectiveHeight(this.header);
        // Centers the row: (500 - 5 × 80) × 0.5 puts the first option at x = 50.
        int nextX = (int)((width - this.items.size() * optionWidth) * 0.5f);
        // Options are lifted by half the caption height and the caption's top margin is
        // optionWidth minus its height, so with optionWidth 80 and a 30 px caption the options
        // start at y = -15 and the caption spans 50 to 80.
        final int topOffset = -(int)(headerHeight * 0.5f);
        for (int i = 0; i < this.items.size(); ++i) {
            ViewUtils.setMarginsAndSize(this.items.get(i), nextX, topOffset, optionWidth, optionWidth);
            nextX += optionWidth;
        }
        ViewUtils.setTopMargin(this.header, optionWidth - headerHeight);
    }

    public final void select(final int which, final boolean notifyListener) {
        // Indices that MathUtils.isInRange rejects against the last index leave the selection,
        // colors and listener untouched.
        if (MathUtils.isInRange(which, this.items.size() - 1)) {
            if (MathUtils.isInRange(this.selected, this.items.size() - 1)) {
                final ShapeView unselected = this.items.get(this.selected);
                unselected.setColors(this.colors.textColor, this.colors.textColor);
            }
            this.selected = which;
            final ShapeView selectedItem = this.items.get(which);
            selectedItem.setColors(this.colors.accentColor, this.colors.accentColor);
            // With notifyListener false only colors change, and setColors relies on this to repaint
            // without notifying. With notifyListener true, listener is called and must be set.
            if (!notifyListener) return;
            this.listener.onSelected(this, which);
        }
    }

    public final void setHeaderText(final String headerText) {
        this.header.setText(headerText);
    }

    public final void setColors(final ColorScheme colors) {
        this.colors = colors;
        // Paints every option in the text color first, then reselects the current one without
        // notifying so the accent is reapplied.
        for (int i = 0; i < this.items.size(); ++i) {
            final ShapeView shapeView = this.items.get(i);
            shapeView.setColors(this.colors.textColor, this.colors.textColor);
        }
        this.select(this.selected, false);
        this.header.setTextColor(this.colors.textColor);
    }

    public final int indexAt(int x) {
        for (int i = 0; i < this.items.size(); ++i) {
            final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) this.items.get(i).getLayoutParams();
            // Both bounds are strict: with options at 50 and 130 and width 80, x = 50 and x = 130
            // both return -1.
            if (layoutParams.leftMargin < x && x < layoutParams.leftMargin + layoutParams.width) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Edits the ShapeStyle returned by each option's getShape and invalidates the view; a mode
     * other than 0 to 3 changes nothing but still invalidates.
     */
    public final void setMode(final int mode) {
        for (int i = 0; i < this.items.size(); ++i) {
            final ShapeView shapeView = this.items.get(i);
            switch (mode) {
                case 0: {
                    final ShapeStyle shape = shapeView.getShape();
                    shape.code = 41;
                    // Horizontal offset grows by 0.14 per option: 0.25, 0.39, 0.53, 0.67, 0.81.
                    shape.offsetX = 0.25f + i * 0.14f;
                    shape.strokeRatio = 2.0f;
                    shape.strokeColor = this.colors.textColor;
                    shape.fillColor = this.colors.textColor;
                    break;
                }
                case 1: {
                    final ShapeStyle shape2 = shapeView.getShape();
                    shape2.code = 42;
                    // Offsets 3, 5, 7, 9, 11 across the five options, with a background-colored
                    // fill.
                    shape2.offsetX = 3 + i * 2;
                    shape2.strokeColor = this.colors.textColor;
                    shape2.fillColor = this.colors.backgroundColor;
                    break;
                }
                case 2: {
                    final ShapeStyle shape3 = shapeView.getShape();
                    shape3.code = 43;
                    // 360 / 8 is integer 45, giving rotations 0, 45, 90, 135, 180.
                    shape3.rotationOffset = i * (360 / 8);
                    shape3.strokeColor = this.colors.textColor;
                    shape3.fillColor = this.colors.textColor;
                    break;
                }
                case 3: {
                    final ShapeStyle shape4 = shapeView.getShape();
                    shape4.code = 43;
                    // Rotations 60, 75, 90, 105, 120, symmetric about the middle option.
                    shape4.rotationOffset = 90 + 15 * (i - 2);
                    shape4.strokeColor = this.colors.textColor;
                    shape4.fillColor = this.colors.textColor;
                    break;
                }
            }
            shapeView.invalidate();
        }
    }
}
