/*
 * Shows an image for cropping: a header with a title and two tappable labels, the image fitted
 * into a square area, an overlay that shades everything outside a crop rectangle, and a scrolling
 * row of 15 cards that pick free, square or fixed-ratio cropping. layoutChildren must run once the
 * panel size is known; it places every child, then updateCropBounds fits the image rectangle,
 * which becomes both the crop and the limit it may not leave. onCellClick recentres a rectangle of
 * the chosen ratio in those limits and passes the ratio to CropOverlay, whose touch handler moves
 * or resizes it.
 */
package jp.eltabex.android.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.eltabex.android.AppConfig;
import jp.eltabex.android.board2.ColorScheme;
import jp.eltabex.android.board2.DrawGuardView;
import jp.eltabex.android.board2.LabeledIconLayout;
import jp.eltabex.android.board2.PieceBoard;
import jp.eltabex.android.board2.ShapeView;
import jp.eltabex.android.board2.TouchScrollView;
import jp.eltabex.android.board2.ViewUtils;
import jp.eltabex.android.drawing.ColorAlpha;
import jp.eltabex.android.drawing.ShapeStyle;
import jp.eltabex.android.util.BitmapUtils;
import jp.eltabex.android.util.MathUtils;

/**
 * Acts as its own touch listener, as click listener for the two header labels and as cell listener
 * for the card row. Crop geometry is kept here in panel coordinates and is shifted into overlay
 * coordinates by the overlay's setters.
 */
public final class CropPanel extends FrameLayout implements View.OnClickListener, View.OnTouchListener, PieceBoard.CellClickListener {

    // event listener |
    public Listener listener = null;

    // view |
    private FrameLayout container = null;
    /**
     * Tag 2, passed to the listener when tapped.
     */
    private TextView leftLabel = null;
    /**
     * Tag 1, passed to the listener when tapped.
     */
    private TextView rightLabel = null;
    private TextView titleLabel = null;
    /**
     * Added last, so it draws above the other children and gets the first chance at touches in its
     * area.
     */
    public CropOverlay cropOverlay = null;
    private DrawGuardView imageView = null;
    /**
     * Its 15 cells are looked up by tag 0 to 14, the same index that onCellClick receives.
     */
    private PieceBoard cardRow = null;
    private TouchScrollView scrollView = null;

    // data |
    private ColorScheme palette = new ColorScheme();
    /**
     * Card currently drawn in the accent colour; onCellClick resets it before moving the highlight
     * and setTheme reapplies it.
     */
    private int selectedIndex = 0;
    /**
     * Rectangle of the displayed image in panel coordinates, set only by updateCropBounds; the
     * crop may not leave it, and every card sizes its rectangle from it.
     */
    private RectF viewBounds = new RectF();
    /**
     * Crop rectangle in panel coordinates as last computed here; the overlay keeps its own shifted
     * copy, which its drags change without touching this one.
     */
    private RectF imageRect = new RectF();
    /**
     * Shape of a locked crop with the longer side as 1, e.g. (0.667, 1) for an upright 2:3; the
     * free card sets (0, 0).
     */
    private PointF aspectRatio = new PointF();
    /**
     * Displayed width per bitmap pixel, e.g. a 300 wide crop over an 800 wide bitmap gives 0.375.
     */
    public float imageScale = 1.0f;
    /**
     * Ratio read by card 2 only, filled by setRatio.
     */
    private Point targetRatio = new Point();

    // other |
    public Point maxSize = new Point();
    /**
     * When true, setImage and recycleImage pass the current bitmap to
     * BitmapUtils.releaseViewBitmap before it is dropped.
     */
    public boolean autoRecycle = true;

    /**
     * Builds every child but sizes almost nothing to the screen; layoutChildren must be called
     * afterwards to place them and fit the crop.
     */
    public CropPanel(Context context) {
        super(context);
        // Recomputed the same way in layoutChildren; both must stay in step for the card padding
        // to match.
        final int cardSize = (int)(AppConfig.getUnitSize() * 0.95f);
        // Registers the panel with itself so that onTouch consumes touches landing on its own
        // area.
        setOnTouchListener(this);
        final int unitSize = AppConfig.getUnitSize();
        final int headerHeight = AppConfig.getHeaderHeight();

        final FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, headerHeight));
        this.container = frameLayout;

        TextView textView = new TextView(context);
        textView.setTextColor(0xff1b1b1b);
        textView.setBackgroundColor(Color.TRANSPARENT);
        textView.setTextSize(AppConfig.getTitleTextSize());
        textView.setGravity(Gravity.CENTER);
        textView.setText("");
        textView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, headerHeight));
        ViewUtils.addViewSafely(this.container, textView);
        this.titleLabel = textView;

        textView = new TextView(context);
        // The tag is the id sent through Listener.onSlotSelected, so onClick unboxes it back to an
        // int.
        textView.setTag(Integer.valueOf(2));
        textView.setTextColor(0xffff7f7f);
        textView.setBackgroundColor(Color.TRANSPARENT);
        textView.setTextSize(AppConfig.getButtonTextSize());
        textView.setGravity(Gravity.CENTER);
        ViewUtils.setClickListener(textView, this);
        textView.setText("");
        // Both side labels share this width; layoutChildren pins the right one by subtracting it
        // from the panel width.
        final int labelWidth = unitSize * 2;
        textView.setLayoutParams(new FrameLayout.LayoutParams(labelWidth, headerHeight));
        ViewUtils.addViewSafely(this.container, textView);
        this.leftLabel = textView;

        textView = new TextView(context);
        textView.setTag(Integer.valueOf(1));
        textView.setTextColor(0xff007aff);
        textView.setBackgroundColor(Color.TRANSPARENT);
        textView.setTextSize(AppConfig.getButtonTextSize());
        textView.setGravity(Gravity.CENTER);
        ViewUtils.setClickListener(textView, this);
        textView.setText("");
        textView.setLayoutParams(new FrameLayout.LayoutParams(labelWidth, headerHeight));
        ViewUtils.addViewSafely(this.container, textView);
        this.rightLabel = textView;
        this.container.setBackgroundColor(0xffeeeeee);

        final int barHeight = AppConfig.getBarHeight();
        final TouchScrollView touchScrollView = new TouchScrollView(context);
        touchScrollView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, barHeight));
        touchScrollView.setHorizontalScrollBarEnabled(false);
        this.scrollView = touchScrollView;
        // The card row sits inside the horizontal scroller, which layoutChildren later moves below
        // the image.
        this.cardRow = this.createCardRow(context, barHeight, cardSize);
        this.cardRow.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, barHeight));
        this.scrollView.addView(this.cardRow);

        final DrawGuardView drawGuardView = new DrawGuardView(context);
        drawGuardView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        this.imageView = drawGuardView;
        final CropOverlay overlay = new CropOverlay(context);
        overlay.setBackgroundColor(Color.TRANSPARENT);
        this.cropOverlay = overlay;
        // Add order sets the stacking: image at the bottom, then the card bar, the header, and the
        // overlay on top.
        ViewUtils.addViewSafely(this, this.imageView);
        ViewUtils.addViewSafely(this, this.scrollView);
        ViewUtils.addViewSafely(this, this.container);
        ViewUtils.addViewSafely(this, this.cropOverlay);
    }

    /**
     * Builds the 15 card cells with identical styles except for offsetX, each slot 1.6 card sizes
     * wide; the cell index given to the board is the one onCellClick later receives.
     */
    private PieceBoard createCardRow(final Context context, final int height, final int cardSize) {
        final int strokeRatio = AppConfig.getStrokeWidth();
        final PieceBoard cardBoard = new PieceBoard(context);
        cardBoard.listener = this;
        cardBoard.setBackgroundColor(AppConfig.getBarColor());
        cardBoard.setLayoutParams(ViewUtils.frameParams(0, 0, 0, height));
        final int length = 15;
        final int[] widths = new int[length];
        final ShapeStyle[] styles = new ShapeStyle[length];
        final String[] labels = new String[length];
        // Entries 3 to 14 hold the same fractions onCellClick uses for those cards, negative for
        // the upright ones and positive for the lying ones, e.g. index 3 is -2/3 and index 4 is
        // 2/3.
        final float[] offsets = { 0.0f, 0.0f, MathUtils.safeDivide(-3.0f, 4.0f), MathUtils.safeDivide(-2.0f, 3.0f), MathUtils.safeDivide(2.0f, 3.0f), MathUtils.safeDivide(-3.0f, 5.0f), MathUtils.safeDivide(3.0f, 5.0f), MathUtils.safeDivide(-3.0f, 4.0f), MathUtils.safeDivide(3.0f, 4.0f), MathUtils.safeDivide(-4.0f, 5.0f), MathUtils.safeDivide(4.0f, 5.0f), MathUtils.safeDivide(-5.0f, 8.0f), MathUtils.safeDivide(5.0f, 8.0f), MathUtils.safeDivide(-9.0f, 16.0f), MathUtils.safeDivide(9.0f, 16.0f) };
        // count advances with j on every pass, so the three arrays fill in order.
        int count = 0;
        for (int j = 0; j < length; ++j) {
            final ShapeStyle style = new ShapeStyle();
            style.mode = 0;
            style.code = 27004;
            style.sizeRatio = 0.75f;
            style.strokeColor = Color.WHITE;
            style.fillColor = style.strokeColor;
            style.strokeRatio = strokeRatio;
            style.rotation = 0.0f;
            style.offsetX = offsets[j];
            style.style = 2;
            styles[count] = style;
            labels[count] = "";
            widths[count] = (int)(cardSize * 1.6f);
            ++count;
        }
        // The row's height is passed here as well as in the layout params set above.
        cardBoard.setCells(styles, labels, widths, height, 0, 0);
        return cardBoard;
    }

    /**
     * Fits the bitmap's proportions into the image view, centred on it, and makes that rectangle
     * both the crop and its limits. Returns without changes while the view has no size or holds no
     * bitmap, so it is safe to call before an image is set.
     */
    private void updateCropBounds() {
        final int effectiveWidth = ViewUtils.getEffectiveWidth(this.imageView);
        final int effectiveHeight = ViewUtils.getEffectiveHeight(this.imageView);
        if (effectiveWidth <= 0 || effectiveHeight <= 0) {
            return;
        }
        final Bitmap viewBitmap = BitmapUtils.getViewBitmap(this.imageView);
        if (viewBitmap == null) {
            return;
        }
        final int width = viewBitmap.getWidth();
        final int height = viewBitmap.getHeight();
        float heightScale;
        float widthScale;
        // Normalizes the bitmap so its longer side is 1, e.g. 800 x 600 gives widthScale 1 and
        // heightScale 0.75; a square bitmap keeps both at 1.
        if (width > height) {
            heightScale = MathUtils.safeDivide((float)height, (float)width);
            widthScale = 1.0f;
        }
        else if (width < height) {
            widthScale = MathUtils.safeDivide((float)width, (float)height);
            heightScale = 1.0f;
        }
        else {
            widthScale = 1.0f;
            heightScale = 1.0f;
        }
        float viewHeightScale;
        float viewWidthScale;
        // For the square view that layoutChildren normally produces both factors stay 1; otherwise
        // the shorter view side is stretched, e.g. a 400 x 300 view gives viewHeightScale 1.333.
        if (effectiveWidth > effectiveHeight) {
            viewHeightScale = MathUtils.safeDivide((float)effectiveWidth, (float)effectiveHeight);
            viewWidthScale = 1.0f;
        }
        else if (effectiveWidth < effectiveHeight) {
            viewWidthScale = MathUtils.safeDivide((float)effectiveHeight, (float)effectiveWidth);
            viewHeightScale = 1.0f;
        }
        else {
            viewWidthScale = 1.0f;
            viewHeightScale = 1.0f;
        }
        // Example: a 300 x 300 view with an 800 x 600 bitmap gives a 300 x 225 crop; a 400 x 300
        // view with the same bitmap gives 400 x 300.
        final float cropWidth = effectiveWidth * widthScale * viewWidthScale;
        final float cropHeight = effectiveHeight * heightScale * viewHeightScale;
        final MarginLayoutParams marginLayoutParams = (MarginLayoutParams)this.imageView.getLayoutParams();
        // The centre comes from the layout params set by layoutChildren, not from the laid-out
        // position, so those margins must be in place before this runs.
        final float centerX = marginLayoutParams.leftMargin + (int)(marginLayoutParams.width * 0.5f);
        final float centerY = marginLayoutParams.topMargin + (int)(marginLayoutParams.height * 0.5f);
        this.imageRect.left = centerX - cropWidth * 0.5f;
        this.imageRect.right = this.imageRect.left + cropWidth;
        this.imageRect.top = centerY - 0.5f * cropHeight;
        this.imageRect.bottom = this.imageRect.top + cropHeight;
        this.imageScale = MathUtils.safeDivide(cropWidth, (float)width);
        // Bounds and crop start out equal, so the first crop covers the whole displayed image.
        this.viewBounds.set(this.imageRect);
        // Both overlay setters subtract the overlay's own margins, which layoutChildren must have
        // set first.
        this.cropOverlay.setBoundsRect(this.viewBounds);
        this.cropOverlay.setCropRect(this.imageRect);
        this.cropOverlay.invalidate();
    }

    /**
     * Does nothing when autoRecycle is false.
     */
    public final void recycleImage() {
        if (this.autoRecycle) {
            BitmapUtils.releaseViewBitmap(this.imageView);
        }
    }

    /**
     * Places every child for the given panel size in pixels: header on top, overlay between header
     * and bar, image inset by the margin and squared, card bar below the image area; finally
     * refits the crop.
     */
    public final void layoutChildren(final int width, final int height) {
        // Header and bar heights are read back from the views, so their layout params must already
        // hold those heights.
        final int headerHeight = ViewUtils.getEffectiveHeight(this.container);
        final int barHeight = ViewUtils.getEffectiveHeight(this.scrollView);
        if (this.leftLabel != null) {
            final MarginLayoutParams marginLayoutParams = (MarginLayoutParams)this.leftLabel.getLayoutParams();
            marginLayoutParams.leftMargin = 0;
            this.leftLabel.setLayoutParams(marginLayoutParams);
        }
        if (this.rightLabel != null) {
            final MarginLayoutParams marginLayoutParams2 = (MarginLayoutParams)this.rightLabel.getLayoutParams();
            // Pins the right label to the right edge, e.g. a 1080 wide panel and a 200 wide label
            // give a left margin of 880.
            marginLayoutParams2.leftMargin = width - marginLayoutParams2.width;
            this.rightLabel.setLayoutParams(marginLayoutParams2);
        }
        ViewUtils.setTopMargin(this.container, 0);
        final int overlayTop = headerHeight + 0;
        // The overlay first spans everything between header and bar; the squaring below may shrink
        // it.
        final int overlayHeight = height - headerHeight - barHeight;
        ViewUtils.setMarginsAndSize(this.cropOverlay, 0, overlayTop, width, overlayHeight);
        final int margin = AppConfig.getMarginSize();
        final int imageTop = overlayTop + margin;
        final int margins = margin * 2;
        final int imageWidth = width - margins;
        final int imageHeight = overlayHeight - margins;
        ViewUtils.setMarginsAndSize(this.imageView, margin, imageTop, imageWidth, imageHeight);
        // Taken before the squaring below, so the bar follows the unsquared image area.
        final int barTop = imageTop + imageHeight;
        // Example: width 1080, height 1800, header 120, bar 200 and margin 20 give a 1040 x 1440
        // area; side 1040 puts the image at (20, 340) and the overlay at (0, 320), 1080 square,
        // one margin around the image.
        if (imageHeight != imageWidth) {
            // shrink the image area to a centered square
            int side;
            if (imageHeight < imageWidth) {
                side = imageHeight;
            }
            else {
                side = imageWidth;
            }
            final float halfSide = side * 0.5f;
            final int left = (int)(margin + imageWidth * 0.5f - halfSide);
            final int top = (int)(imageTop + imageHeight * 0.5f - halfSide);
            ViewUtils.setMarginsAndSize(this.imageView, left, top, side, side);
            final int overlaySide = side + margins;
            ViewUtils.setMarginsAndSize(this.cropOverlay, left - margin, top - margin, overlaySide, overlaySide);
        }
        // Must match the card size computed in the constructor.
        final int cardSize = (int)(AppConfig.getUnitSize() * 0.95f);
        ViewUtils.setTopMargin(this.scrollView, barTop);
        ViewUtils.setWidth(this.scrollView, width);
        // Half of the width left over after 15 card sizes, used as both side paddings of the row.
        final int padding = (int)((width - cardSize * 15) * 0.5f);
        this.cardRow.layoutCells(width, padding, padding, cardSize);
        // Runs last because it reads the new margins of the image view and the overlay.
        this.updateCropBounds();
    }

    /**
     * Replaces the shown bitmap; with null the view is emptied and the earlier crop state stays as
     * it was.
     */
    public final void setImage(final Bitmap image) {
        if (this.autoRecycle) {
            BitmapUtils.releaseViewBitmap(this.imageView);
        }
        this.imageView.setImageBitmap(image);
        if (image != null) {
            this.updateCropBounds();
        }
    }

    /**
     * Copies the values, so later changes to the passed point have no effect; the new ratio is
     * used on the next click of card 2.
     */
    public final void setRatio(final Point point) {
        this.targetRatio.set(point.x, point.y);
    }

    public final void setTitle(final String text) {
        this.titleLabel.setText(text);
    }

    /**
     * Moves the highlight to card n, scrolls it into view and rebuilds the crop rectangle for that
     * card, centred on viewBounds. viewBounds must already be set by updateCropBounds, since every
     * size here is derived from it.
     */
    @Override
    public final void onCellClick(final PieceBoard cardBoard, final int n) {
        this.cardRow.updateCell(this.selectedIndex, this.palette.textColor);
        this.selectedIndex = n;
        this.cardRow.updateCell(n, this.palette.accentColor);
        final LabeledIconLayout cell = this.cardRow.findCellByTag(n);
        ViewUtils.scrollToView(this.scrollView, this.cardRow, cell, true);
        final float width = this.viewBounds.width();
        final float height = this.viewBounds.height();
        // Starts from the full bounds; the free card keeps them unchanged.
        float cropWidth = width;
        float cropHeight = height;
        float ratio = 1.0f;
        boolean portrait = false;
        boolean known = true;
        // 0 is free, 1 is square, the others keep a fixed ratio upright or lying
        switch (n) {
            case 0: {
                portrait = true;
                break;
            }
            case 1: {
                // Square of the shorter side, e.g. 300 x 225 bounds give 225 x 225.
                if (width < height) {
                    cropHeight = MathUtils.safeDivide(width, height) * height;
                }
                else {
                    cropWidth = MathUtils.safeDivide(height, width) * width;
                }
                portrait = true;
                break;
            }
            case 2: {
                // Upright when x is smaller than y, with ratio x / y; otherwise lying with y / x,
                // so an equal ratio counts as lying with ratio 1.
                ratio = MathUtils.safeDivide((float)this.targetRatio.x, (float)this.targetRatio.y);
                if (this.targetRatio.x < this.targetRatio.y) {
                    portrait = true;
                }
                else {
                    ratio = MathUtils.safeDivide((float)this.targetRatio.y, (float)this.targetRatio.x);
                }
                break;
            }
            case 3: {
                ratio = MathUtils.safeDivide(2.0f, 3.0f);
                portrait = true;
                break;
            }
            case 4: {
                ratio = MathUtils.safeDivide(2.0f, 3.0f);
                break;
            }
            case 5: {
                ratio = MathUtils.safeDivide(3.0f, 5.0f);
                portrait = true;
                break;
            }
            case 6: {
                ratio = MathUtils.safeDivide(3.0f, 5.0f);
                break;
            }
            case 7: {
                ratio = MathUtils.safeDivide(3.0f, 4.0f);
                portrait = true;
                break;
            }
            case 8: {
                ratio = MathUtils.safeDivide(3.0f, 4.0f);
                break;
            }
            case 9: {
                ratio = MathUtils.safeDivide(4.0f, 5.0f);
                portrait = true;
                break;
            }
            case 10: {
                ratio = MathUtils.safeDivide(4.0f, 5.0f);
                break;
            }
            case 11: {
                ratio = MathUtils.safeDivide(5.0f, 8.0f);
                portrait = true;
                break;
            }
            case 12: {
                ratio = MathUtils.safeDivide(5.0f, 8.0f);
                break;
            }
            case 13: {
                ratio = MathUtils.safeDivide(9.0f, 16.0f);
                portrait = true;
                break;
            }
            case 14: {
                ratio = MathUtils.safeDivide(9.0f, 16.0f);
                break;
            }
            // Unknown indices leave imageRect and aspectRatio untouched, though the overlay still
            // gets them again below.
            default: {
                known = false;
                break;
            }
        }
        if (known) {
            this.aspectRatio.set(1.0f, 1.0f);
            if (n == 0) {
                this.aspectRatio.set(0.0f, 0.0f);
            }
            else {
                // Upright cards size the width from the full height, lying ones the height from
                // the full width, and both sides shrink together if that overshoots. Example: 300
                // x 225 bounds give 150 x 225 for card 3 and 300 x 200 for card 4; 100 x 300
                // bounds give 200 x 300 for card 3, scaled by 0.5 to 100 x 150.
                if (n != 1) {
                    if (portrait) {
                        cropWidth = ratio * height;
                        if (width < cropWidth) {
                            final float scale = MathUtils.safeDivide(width, cropWidth);
                            cropWidth *= scale;
                            cropHeight *= scale;
                        }
                    }
                    else {
                        cropHeight = ratio * width;
                        if (height < cropHeight) {
                            final float scale = MathUtils.safeDivide(height, cropHeight);
                            cropWidth *= scale;
                            cropHeight *= scale;
                        }
                    }
                }
                // Normalizes so the longer side is 1, e.g. 150 x 225 gives (0.667, 1); equal sides
                // keep the (1, 1) set above.
                if (cropWidth > cropHeight) {
                    this.aspectRatio.set(1.0f, MathUtils.safeDivide(cropHeight, cropWidth));
                }
                else if (cropWidth < cropHeight) {
                    this.aspectRatio.set(MathUtils.safeDivide(cropWidth, cropHeight), 1.0f);
                }
            }
            // Centres the new rectangle on the image bounds whatever the previous crop position
            // was.
            final float left = this.viewBounds.centerX() - cropWidth * 0.5f;
            final float top = this.viewBounds.centerY() - 0.5f * cropHeight;
            this.imageRect.left = left;
            this.imageRect.right = cropWidth + left;
            this.imageRect.top = top;
            this.imageRect.bottom = cropHeight + top;
        }
        this.cropOverlay.setCropRect(this.imageRect);
        // The overlay gets width per height and height per width, e.g. 0.667 and 1.5 for an
        // upright 2:3; its corner drags lock the ratio only when both are above 0.
        this.cropOverlay.aspectX = MathUtils.safeDivide(this.aspectRatio.x, this.aspectRatio.y);
        this.cropOverlay.aspectY = MathUtils.safeDivide(this.aspectRatio.y, this.aspectRatio.x);
        // Handles are switched back on with every card choice.
        this.cropOverlay.showHandles = true;
        this.cropOverlay.invalidate();
    }

    /**
     * Stores the palette for later onCellClick calls, recolours all cards and then reapplies the
     * accent to the selected one, which must come after colorize.
     */
    public final void setTheme(final ColorScheme palette) {
        this.palette = palette;
        this.setBackgroundColor(palette.backgroundColor);
        // Only a pure black background gets a white title; every other background uses the fixed
        // dark colour below.
        if (this.palette.backgroundColor == Color.BLACK) {
            this.titleLabel.setTextColor(Color.WHITE);
        }
        else {
            this.titleLabel.setTextColor(-15724528);
        }
        this.container.setBackgroundColor(this.palette.backgroundColor);
        this.cardRow.colorize(this.palette);
        this.cardRow.updateCell(this.selectedIndex, this.palette.accentColor);
        // Also resets the overlay's highlight colours to their idle state.
        this.cropOverlay.setPalette(palette);
    }

    /**
     * Labels beyond the 15th are ignored and missing cells are skipped; each cell's content is
     * cast to ShapeView, so every cell must hold one.
     */
    public final void setCardLabels(final String[] labels) {
        for (int i = 0; i < labels.length && i < 15; ++i) {
            final LabeledIconLayout cell = this.cardRow.findCellByTag(i);
            if (cell != null) {
                final ShapeView icon = (ShapeView)cell.content;
                cell.label.setText(labels[i]);
                icon.invalidate();
                cell.invalidate();
            }
        }
    }

    public final void setRightLabel(final String text) {
        this.rightLabel.setText(text);
    }

    public final void setLeftLabel(final String text) {
        this.leftLabel.setText(text);
    }

    /**
     * Only the two header labels use this listener; taps are dropped while the panel or the label
     * is disabled, and otherwise the label's Integer tag goes to the listener.
     */
    @Override
    public final void onClick(final View view) {
        if (!this.isEnabled() || !view.isEnabled()) {
            return;
        }
        if (this.listener != null) {
            this.listener.onSlotSelected((int)view.getTag());
        }
    }

    /**
     * Consumes every touch that reaches the panel itself, so none falls through to views behind
     * it.
     */
    @Override
    public final boolean onTouch(final View view, final MotionEvent motionEvent) {
        return true;
    }

    /**
     * Receives 1 for the right label and 2 for the left one.
     */
    public interface Listener
    {
        void onSlotSelected(final int id);
    }

    /**
     * Draws the shade, outline, thirds grid and corner handles for cropRect, and lets the user
     * move the rectangle or drag a corner within boundsRect. Its rectangles are in its own
     * coordinates, while setCropRect and setBoundsRect take panel coordinates.
     */
    public final class CropOverlay extends View implements View.OnTouchListener
    {
        /**
         * The paint and path are reused on every draw and reset between shapes.
         */
        private Paint paint;
        private Path path;
        /**
         * setHighlighted swaps these two between outline and handle colour.
         */
        private int normalColor;
        private int activeColor;
        private int strokeColor;
        private int handleColor;
        private int shadeColor;
        private float handleRadius;
        private float strokeWidth;
        /**
         * Current crop in overlay coordinates; a left of -99999 or less means it is unset and
         * onDraw draws nothing.
         */
        private RectF cropRect;
        /**
         * Limits every move and resize.
         */
        private RectF boundsRect;
        /**
         * Width per height of a locked crop; corner drags keep the ratio only when both aspectX
         * and aspectY are above 0.
         */
        float aspectX;
        float aspectY;
        boolean showHandles;
        /**
         * Last touch point; each move measures from it and then replaces it, so deltas are per
         * event rather than per gesture.
         */
        private float touchX;
        private float touchY;
        /**
         * Half the side of the square around each corner that starts a corner drag.
         */
        private float hitRadius;
        /**
         * Smallest width or height a corner drag may leave.
         */
        private float minSize;
        /**
         * -1 moves the rectangle, 0 to 3 drag the top-left, top-right, bottom-left and
         * bottom-right corners, -2 ignores the gesture; set on each ACTION_DOWN.
         */
        private int dragMode;

        public CropOverlay(final Context context) {
            super(context);
            this.paint = new Paint();
            this.path = new Path();
            this.normalColor = Color.WHITE;
            this.activeColor = -16745729;
            this.strokeColor = Color.WHITE;
            this.handleColor = -16745729;
            this.shadeColor = Color.TRANSPARENT;
            this.handleRadius = 8.0f;
            this.strokeWidth = 4.0f;
            this.cropRect = new RectF();
            this.boundsRect = new RectF();
            this.aspectX = 0.0f;
            this.aspectY = 0.0f;
            this.showHandles = true;
            this.touchX = 0.0f;
            this.touchY = 0.0f;
            this.hitRadius = 30.0f;
            this.minSize = 30.0f;
            this.dragMode = -1;
            this.setOnTouchListener(this);
            // Sizes are multiplied by density to keep the same physical size, e.g. density 2 gives
            // a 16 px handle radius and 60 px hit radius and minimum size.
            this.handleRadius = AppConfig.getDensity() * 8.0f;
            this.hitRadius = AppConfig.getDensity() * 30.0f;
            this.minSize = AppConfig.getDensity() * 30.0f;
            this.shadeColor = ColorAlpha.scaleAlpha(Color.BLACK, 0.75f);
            // nothing is drawn until a crop rectangle is set
            this.cropRect.left = -99999.0f;
        }

        /**
         * While a drag is under way the outline takes the accent colour and the handles the normal
         * one; otherwise the reverse.
         */
        private void setHighlighted(final boolean highlighted) {
            if (highlighted) {
                this.strokeColor = this.activeColor;
                this.handleColor = this.normalColor;
            }
            else {
                this.strokeColor = this.normalColor;
                this.handleColor = this.activeColor;
            }
        }

        /**
         * Strict comparisons, so a point exactly on an edge counts as outside.
         */
        private static boolean isInside(final float x, final float y, final float left, final float top, final float right, final float bottom) {
            return left < x && x < right && top < y && y < bottom;
        }

        // limits the drag of a corner so it stays inside the bounds and keeps the minimum size
        private boolean constrainHandle(final int handle, final PointF delta) {
            // Picks the moving corner and the range it may reach: the bounds on the outer side,
            // the opposite edge less minSize on the inner side. Example: left 50, bounds left 0
            // and delta.x -80 clamp delta.x to -50. The delta is changed in place, and the result
            // tells whether either axis was clamped.
            float x = delta.x;
            float y = delta.y;
            final float minSize = this.minSize;
            float cornerX;
            float cornerY;
            float minX;
            float maxX;
            float minY;
            float maxY;
            switch (handle) {
                case 0: {
                    cornerX = this.cropRect.left;
                    cornerY = this.cropRect.top;
                    minX = this.boundsRect.left;
                    maxX = this.cropRect.right - minSize;
                    minY = this.boundsRect.top;
                    maxY = this.cropRect.bottom - minSize;
                    break;
                }
                case 1: {
                    cornerX = this.cropRect.right;
                    cornerY = this.cropRect.top;
                    minX = this.cropRect.left + minSize;
                    maxX = this.boundsRect.right;
                    minY = this.boundsRect.top;
                    maxY = this.cropRect.bottom - minSize;
                    break;
                }
                case 2: {
                    cornerX = this.cropRect.left;
                    cornerY = this.cropRect.bottom;
                    minX = this.boundsRect.left;
                    maxX = this.cropRect.right - minSize;
                    minY = this.cropRect.top + minSize;
                    maxY = this.boundsRect.bottom;
                    break;
                }
                case 3: {
                    cornerX = this.cropRect.right;
                    cornerY = this.cropRect.bottom;
                    minX = this.cropRect.left + minSize;
                    maxX = this.boundsRect.right;
                    minY = this.cropRect.top + minSize;
                    maxY = this.boundsRect.bottom;
                    break;
                }
                // Any other handle gets an all-zero range, which forces both delta components to
                // 0.
                default: {
                    cornerX = 0.0f;
                    cornerY = 0.0f;
                    minX = 0.0f;
                    maxX = 0.0f;
                    minY = 0.0f;
                    maxY = 0.0f;
                    break;
                }
            }
            boolean clamped = false;
            // Only the side the delta heads toward is checked: a negative delta is compared with
            // the minimum, a positive one with the maximum.
            if (delta.x < 0.0f) {
                if (delta.x + cornerX < minX) {
                    x = minX - cornerX;
                    clamped = true;
                }
            }
            else if (maxX < delta.x + cornerX) {
                x = maxX - cornerX;
                clamped = true;
            }
            if (delta.y < 0.0f) {
                if (delta.y + cornerY < minY) {
                    y = minY - cornerY;
                    clamped = true;
                }
            }
            else if (maxY < delta.y + cornerY) {
                y = maxY - cornerY;
                clamped = true;
            }
            delta.x = x;
            delta.y = y;
            return clamped;
        }

        /**
         * Returns a copy in overlay coordinates, so changing it does not move the rectangle.
         */
        public final RectF getCropRect() {
            return new RectF(this.cropRect);
        }

        /**
         * Converts panel coordinates to overlay coordinates by subtracting the overlay's current
         * margins, so it must run after those margins are set.
         */
        public final void setCropRect(final RectF rectF) {
            final MarginLayoutParams marginLayoutParams = (MarginLayoutParams)this.getLayoutParams();
            this.cropRect.set(rectF);
            this.cropRect.left -= marginLayoutParams.leftMargin;
            this.cropRect.top -= marginLayoutParams.topMargin;
            this.cropRect.right -= marginLayoutParams.leftMargin;
            this.cropRect.bottom -= marginLayoutParams.topMargin;
        }

        /**
         * Resets to the idle colours; the shade is the palette background run through scaleAlpha
         * with 0.75.
         */
        public final void setPalette(final ColorScheme colorScheme) {
            this.normalColor = colorScheme.textColor;
            this.activeColor = colorScheme.accentColor;
            this.strokeColor = this.normalColor;
            this.handleColor = this.activeColor;
            this.shadeColor = ColorAlpha.scaleAlpha(colorScheme.backgroundColor, 0.75f);
        }

        public final RectF getBoundsRect() {
            return new RectF(this.boundsRect);
        }

        /**
         * Same conversion as setCropRect, so it too depends on the margins already being set.
         */
        public final void setBoundsRect(final RectF rectF) {
            final MarginLayoutParams marginLayoutParams = (MarginLayoutParams)this.getLayoutParams();
            this.boundsRect.set(rectF);
            this.boundsRect.left -= marginLayoutParams.leftMargin;
            this.boundsRect.top -= marginLayoutParams.topMargin;
            this.boundsRect.right -= marginLayoutParams.leftMargin;
            this.boundsRect.bottom -= marginLayoutParams.topMargin;
        }

        /**
         * Skips drawing until the view has a size and a crop rectangle was set.
         */
        @Override
        public final void onDraw(final Canvas canvas) {
            super.onDraw(canvas);
            final float width = this.getWidth();
            final float height = this.getHeight();
            if (width <= 0.0f || height <= 0.0f) {
                return;
            }
            if (this.cropRect.left <= -99999.0f) {
                return;
            }
            canvas.drawColor(Color.TRANSPARENT);
            final Paint paint = this.paint;
            paint.setColor(this.strokeColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(this.strokeWidth);
            paint.setAntiAlias(true);
            final Path path = this.path;
            path.reset();
            // shade everything outside the crop rectangle
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(this.shadeColor);
            // Four closed strips: the full-width band above the crop, the band left of it down to
            // the bottom, the band below it right of its left edge, and the band right of it
            // between top and bottom; together they cover everything outside without overlapping.
            path.moveTo(0.0f, 0.0f);
            path.lineTo(width, 0.0f);
            path.lineTo(width, this.cropRect.top);
            path.lineTo(0.0f, this.cropRect.top);
            path.close();
            path.moveTo(0.0f, this.cropRect.top);
            path.lineTo(this.cropRect.left, this.cropRect.top);
            path.lineTo(this.cropRect.left, height);
            path.lineTo(0.0f, height);
            path.close();
            path.moveTo(this.cropRect.left, this.cropRect.bottom);
            path.lineTo(width, this.cropRect.bottom);
            path.lineTo(width, height);
            path.lineTo(this.cropRect.left, height);
            path.close();
            path.moveTo(this.cropRect.right, this.cropRect.top);
            path.lineTo(width, this.cropRect.top);
            path.lineTo(width, this.cropRect.bottom);
            path.lineTo(this.cropRect.right, this.cropRect.bottom);
            path.close();
            canvas.drawPath(path, paint);
            path.reset();
            // Outline in the stroke colour at the full stroke width.
            path.addRect(this.cropRect, Path.Direction.CW);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(this.strokeColor);
            canvas.drawPath(path, this.paint);
            path.reset();
            // rule-of-thirds grid
            path.moveTo(this.cropRect.left, this.cropRect.top + this.cropRect.height() * 0.333f);
            path.lineTo(this.cropRect.right, this.cropRect.top + this.cropRect.height() * 0.333f);
            path.moveTo(this.cropRect.left, this.cropRect.top + this.cropRect.height() * 0.667f);
            path.lineTo(this.cropRect.right, this.cropRect.top + this.cropRect.height() * 0.667f);
            path.moveTo(this.cropRect.left + this.cropRect.width() * 0.333f, this.cropRect.top);
            path.lineTo(this.cropRect.left + this.cropRect.width() * 0.333f, this.cropRect.bottom);
            path.moveTo(this.cropRect.left + this.cropRect.width() * 0.667f, this.cropRect.top);
            path.lineTo(this.cropRect.left + this.cropRect.width() * 0.667f, this.cropRect.bottom);
            // Grid lines use half the outline width and the same colour.
            paint.setStrokeWidth(this.strokeWidth * 0.5f);
            canvas.drawPath(path, this.paint);
            path.reset();
            if (this.showHandles) {
                final float handleRadius = this.handleRadius;
                // Handles are filled circles drawn with the paint colour still set to the outline
                // colour.
                path.addCircle(this.cropRect.left, this.cropRect.top, handleRadius, Path.Direction.CCW);
                path.addCircle(this.cropRect.right, this.cropRect.top, handleRadius, Path.Direction.CCW);
                path.addCircle(this.cropRect.right, this.cropRect.bottom, handleRadius, Path.Direction.CCW);
                path.addCircle(this.cropRect.left, this.cropRect.bottom, handleRadius, Path.Direction.CCW);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath(path, this.paint);
                path.reset();
            }
            path.reset();
        }

        /**
         * Returns false only when disabled, after clearing the highlight; otherwise it consumes
         * every event.
         */
        @Override
        public final boolean onTouch(final View view, final MotionEvent motionEvent) {
            // The view's own onTouchEvent runs first, before the crop handling below.
            view.onTouchEvent(motionEvent);
            if (!this.isEnabled()) {
                this.setHighlighted(false);
                this.invalidate();
                return false;
            }
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    this.touchX = motionEvent.getX();
                    this.touchY = motionEvent.getY();
                    final float touchX = this.touchX;
                    final float touchY = this.touchY;
                    final float hitRadius = this.hitRadius;
                    // The move area is the crop shrunk by a quarter of the hit radius on each
                    // side, so touches near an edge fall to the corners; e.g. hitRadius 60 gives a
                    // 15 px inset, and each corner accepts a 120 px square centred on it.
                    final float inset = 0.25f * hitRadius;
                    final float innerLeft = this.cropRect.left + inset;
                    final float innerRight = this.cropRect.right - inset;
                    final float innerTop = this.cropRect.top + inset;
                    final float innerBottom = this.cropRect.bottom - inset;
                    // -1 moves the whole rectangle, 0..3 drag a corner, -2 does nothing
                    if (innerLeft < touchX && touchX < innerRight && innerTop < touchY && touchY < innerBottom) {
                        this.dragMode = -1;
                    }
                    else if (isInside(touchX, touchY, this.cropRect.left - hitRadius, this.cropRect.top - hitRadius, this.cropRect.left + hitRadius, this.cropRect.top + hitRadius)) {
                        this.dragMode = 0;
                    }
                    else if (isInside(touchX, touchY, this.cropRect.right - hitRadius, this.cropRect.top - hitRadius, this.cropRect.right + hitRadius, this.cropRect.top + hitRadius)) {
                        this.dragMode = 1;
                    }
                    else if (isInside(touchX, touchY, this.cropRect.left - hitRadius, this.cropRect.bottom - hitRadius, this.cropRect.left + hitRadius, this.cropRect.bottom + hitRadius)) {
                        this.dragMode = 2;
                    }
                    else if (isInside(touchX, touchY, this.cropRect.right - hitRadius, this.cropRect.bottom - hitRadius, this.cropRect.right + hitRadius, this.cropRect.bottom + hitRadius)) {
                        this.dragMode = 3;
                    }
                    else {
                        this.dragMode = -2;
                    }
                    // Highlights for a move or a corner drag, not for -2.
                    if (this.dragMode >= -1) {
                        this.setHighlighted(true);
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    final float x = motionEvent.getX();
                    final float y = motionEvent.getY();
                    final float dx = x - this.touchX;
                    final float dy = y - this.touchY;
                    final float minSize = this.minSize;
                    final PointF delta = new PointF(dx, dy);
                    switch (this.dragMode) {
                        case 0: {
                            // Locked case: the signed length of the drag moves the top edge, then
                            // the left edge is recomputed from the height to keep the ratio;
                            // dragging left or up enlarges. Example: crop 50..350 x 50..250,
                            // aspectX 1.5 and delta (-3, -4) give distance -5, top 45 and left 350
                            // - 205 x 1.5 = 42.5.
                            if (this.aspectX > 0.0f && this.aspectY > 0.0f) {
                                final float distance = (float)MathUtils.distance(0.0f, 0.0f, delta.x, delta.y) * ((Math.abs(delta.x) > Math.abs(delta.y)) ? ((delta.x < 0.0f) ? -1.0f : 1.0f) : ((delta.y < 0.0f) ? -1.0f : 1.0f));
                                this.cropRect.top += distance;
                                if (this.cropRect.top < this.boundsRect.top) {
                                    this.cropRect.top = this.boundsRect.top;
                                }
                                else if (this.cropRect.bottom - minSize < this.cropRect.top) {
                                    this.cropRect.top = this.cropRect.bottom - minSize;
                                }
                                this.cropRect.left = this.cropRect.right - this.cropRect.height() * this.aspectX;
                                // If the left edge hits the bounds, the width is fixed there and
                                // the top is derived back from it with aspectY, so the ratio still
                                // holds.
                                if (this.cropRect.left < this.boundsRect.left) {
                                    this.cropRect.left = this.boundsRect.left;
                                    this.cropRect.top = this.cropRect.bottom - this.cropRect.width() * this.aspectY;
                                }
                            }
                            else {
                                // Free case: the delta is clamped in place and then moves the
                                // corner directly.
                                this.constrainHandle(this.dragMode, delta);
                                this.cropRect.left += delta.x;
                                this.cropRect.top += delta.y;
                            }
                            break;
                        }
                        case 1: {
                            if (this.aspectX > 0.0f && this.aspectY > 0.0f) {
                                // Mirror of the top-left case: the x sign is flipped so dragging
                                // right or up enlarges, and the right edge follows the height.
                                final float distance = (float)MathUtils.distance(0.0f, 0.0f, delta.x, delta.y) * ((Math.abs(delta.x) > Math.abs(delta.y)) ? ((delta.x > 0.0f) ? -1.0f : 1.0f) : ((delta.y < 0.0f) ? -1.0f : 1.0f));
                                this.cropRect.top += distance;
                                if (this.cropRect.top < this.boundsRect.top) {
                                    this.cropRect.top = this.boundsRect.top;
                                }
                                else if (this.cropRect.bottom - minSize < this.cropRect.top) {
                                    this.cropRect.top = this.cropRect.bottom - minSize;
                                }
                                this.cropRect.right = this.cropRect.left + this.cropRect.height() * this.aspectX;
                                if (this.cropRect.right > this.boundsRect.right) {
                                    this.cropRect.right = this.boundsRect.right;
                                    this.cropRect.top = this.cropRect.bottom - this.cropRect.width() * this.aspectY;
                                }
                            }
                            else {
                                this.constrainHandle(this.dragMode, delta);
                                this.cropRect.right += delta.x;
                                this.cropRect.top += delta.y;
                            }
                            break;
                        }
                        case 2: {
                            if (this.aspectX > 0.0f && this.aspectY > 0.0f) {
                                // Moves the bottom edge; the x sign is flipped so dragging left or
                                // down enlarges, and the left edge follows the height.
                                final float distance = (float)MathUtils.distance(0.0f, 0.0f, delta.x, delta.y) * ((Math.abs(delta.x) > Math.abs(delta.y)) ? ((delta.x > 0.0f) ? -1.0f : 1.0f) : ((delta.y < 0.0f) ? -1.0f : 1.0f));
                                this.cropRect.bottom += distance;
                                if (this.cropRect.bottom > this.boundsRect.bottom) {
                                    this.cropRect.bottom = this.boundsRect.bottom;
                                }
                                else if (this.cropRect.top + minSize > this.cropRect.bottom) {
                                    this.cropRect.bottom = this.cropRect.top + minSize;
                                }
                                this.cropRect.left = this.cropRect.right - this.cropRect.height() * this.aspectX;
                                if (this.cropRect.left < this.boundsRect.left) {
                                    this.cropRect.left = this.boundsRect.left;
                                    this.cropRect.bottom = this.cropRect.top + this.cropRect.width() * this.aspectY;
                                }
                            }
                            else {
                                this.constrainHandle(this.dragMode, delta);
                                this.cropRect.left += delta.x;
                                this.cropRect.bottom += delta.y;
                            }
                            break;
                        }
                        case 3: {
                            if (this.aspectX > 0.0f && this.aspectY > 0.0f) {
                                // Moves the bottom edge; dragging right or down enlarges, and the
                                // right edge follows the height.
                                final float distance = (float)MathUtils.distance(0.0f, 0.0f, delta.x, delta.y) * ((Math.abs(delta.x) > Math.abs(delta.y)) ? ((delta.x < 0.0f) ? -1.0f : 1.0f) : ((delta.y < 0.0f) ? -1.0f : 1.0f));
                                this.cropRect.bottom += distance;
                                if (this.cropRect.bottom > this.boundsRect.bottom) {
                                    this.cropRect.bottom = this.boundsRect.bottom;
                                }
                                else if (this.cropRect.top + minSize > this.cropRect.bottom) {
                                    this.cropRect.bottom = this.cropRect.top + minSize;
                                }
                                this.cropRect.right = this.cropRect.left + this.cropRect.height() * this.aspectX;
                                if (this.cropRect.right > this.boundsRect.right) {
                                    this.cropRect.right = this.boundsRect.right;
                                    this.cropRect.bottom = this.cropRect.top + this.cropRect.width() * this.aspectY;
                                }
                            }
                            else {
                                this.constrainHandle(this.dragMode, delta);
                                this.cropRect.right += delta.x;
                                this.cropRect.bottom += delta.y;
                            }
                            break;
                        }
                        // Moves the rectangle without resizing: an edge pushed past the bounds is
                        // set to the bound and the opposite edge keeps the original width or
                        // height. Example: left 10, right 110, bounds left 0 and dx -30 give left
                        // 0 and right 100.
                        case -1: {
                            float left = this.cropRect.left + dx;
                            float right = this.cropRect.right + dx;
                            float top = this.cropRect.top + dy;
                            float bottom = this.cropRect.bottom + dy;
                            if (left < this.boundsRect.left) {
                                right = this.cropRect.right + (this.boundsRect.left - this.cropRect.left);
                                left = this.boundsRect.left;
                            }
                            if (right > this.boundsRect.right) {
                                left = this.boundsRect.right - this.cropRect.right + this.cropRect.left;
                                right = this.boundsRect.right;
                            }
                            if (top < this.boundsRect.top) {
                                bottom = this.cropRect.bottom + (this.boundsRect.top - this.cropRect.top);
                                top = this.boundsRect.top;
                            }
                            if (bottom > this.boundsRect.bottom) {
                                top = this.boundsRect.bottom - this.cropRect.bottom + this.cropRect.top;
                                bottom = this.boundsRect.bottom;
                            }
                            this.cropRect.left = left;
                            this.cropRect.right = right;
                            this.cropRect.top = top;
                            this.cropRect.bottom = bottom;
                            break;
                        }
                    }
                    // Repaints and takes this point as the next reference on every move, even when
                    // no drag mode applies.
                    this.invalidate();
                    this.touchX = x;
                    this.touchY = y;
                    break;
                }
                // Up, cancel and any other action end the highlight; dragMode keeps its value
                // until the next down.
                default: {
                    this.setHighlighted(false);
                    this.invalidate();
                    break;
                }
            }
            return true;
        }
    }
}
