/*
 * Builds and drives a three-row tray: tool buttons on top, a row of up to three sliders or choice
 * rows in the middle, and a horizontally scrolling strip of rendered piece tiles with a trailing
 * manager cell at the bottom. applyPieceFilter picks which piece ids are shown and in what order,
 * and setBoardImage then renders one bitmap per id into the prebuilt tiles and lays out the strip.
 * tileIndexes is the shared map from tile position to piece id, read again by onClick and
 * indexOfTile. selectedIndex and mode decide how selectCell colors tiles and where the cursor view
 * sits. Slider, choice, tap and tool events are turned into calls on the single Listener.
 */
package jp.eltabex.android.board;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.eltabex.android.AppConfig;
import jp.eltabex.android.bokashimaru.R;
import jp.eltabex.android.board2.CaptionFrameLayout;
import jp.eltabex.android.board2.ChoiceRow;
import jp.eltabex.android.board2.ColorScheme;
import jp.eltabex.android.board2.DrawGuardView;
import jp.eltabex.android.board2.ItemInfo;
import jp.eltabex.android.board2.ShapeView;
import jp.eltabex.android.board2.SlidePanel;
import jp.eltabex.android.board2.TouchScrollView;
import jp.eltabex.android.board2.ViewUtils;
import jp.eltabex.android.drawing.ColorAlpha;
import jp.eltabex.android.drawing.ImageBuffer;
import jp.eltabex.android.drawing.ShapeStyle;
import jp.eltabex.android.model.shape.BitFlags;
import jp.eltabex.android.model.shape.PieceResult;
import jp.eltabex.android.model.shape.PieceTable;
import jp.eltabex.android.imaging.ImageOps;
import jp.eltabex.android.settings.LayerStack;
import jp.eltabex.android.settings.PieceRenderer;
import jp.eltabex.android.settings.ToolTypes;
import jp.eltabex.android.util.BitmapUtils;
import jp.eltabex.android.util.MathUtils;

/**
 * Serves as the click, touch, slide and choice listener for its own children, so every child event
 * is routed through the handlers in this class.
 */
public final class PieceTrayView extends LinearLayout implements
        View.OnClickListener, View.OnTouchListener, SlidePanel.SlideListener, ChoiceRow.SelectListener {
    /**
     * Callbacks fired by this view: onClose from onSlideBegin, onScale from onSlideMove, onMove
     * from onSlideValue, onSelect from onSlideEnd, onDrag from a choice row selection and onChoose
     * from clicks.
     */
    public static interface Listener {
        public void onClose();
        public void onSelect(int which);
        public void onMove(int which, float value);
        public void onScale(int which, float scale);
        /**
         * which is the choice row's tag (0 to 2), index is the item picked and alpha is that row's
         * alpha value as set by layoutSlides.
         */
        public void onDrag(int which, int index, float alpha);
        /**
         * event is the action code picked in onClick (0 for a tile, 1 to 4 for tools), and id is
         * the piece id for a tile click and 0 otherwise.
         */
        public void onChoose(int event, int id);
    }

    // ========== Member Variables ==========

    public Listener listener = null;
    /**
     * One bitmap per rendered tile, appended in tile order by setBoardImage and replaced by
     * setTileBitmap; clearTiles empties it.
     */
    public final ArrayList<Bitmap> tileBitmaps = new ArrayList<>();
    /**
     * Piece ids in display order; position i here is shown by tiles.get(i), so this list is the
     * map from tile position to piece id.
     */
    public final ArrayList<Integer> tileIndexes = new ArrayList<>();

    /**
     * Horizontal scroller whose only content is tileContainer.
     */
    public TouchScrollView scrollPanel = null;
    /**
     * Holds the tiles side by side, each placed at x = thumbLength * position, followed by
     * managerCell.
     */
    public FrameLayout tileContainer = null;

    /**
     * Receives the raw touches for the middle row and scrolls slideRow by changing its
     * translationX.
     */
    private FrameLayout scrollArea = null;
    private FrameLayout bottomContainer = null;
    /**
     * Holds the sliders or choice rows chosen by layoutSlides; it is made wider than scrollArea
     * when they do not fit.
     */
    private LinearLayout slideRow = null;
    /**
     * Three slider panels, tagged 0 to 2; the tag is the index reported to the listener.
     */
    public final ArrayList<SlidePanel> slideViews = new ArrayList<>();
    /**
     * Three choice rows, tagged 0 to 2 like slideViews; layoutSlides attaches only one of the two
     * kinds at a time.
     */
    public final ArrayList<ChoiceRow> scrollSlides = new ArrayList<>();

    /**
     * The 49 prebuilt tile cells, tagged with their position 0 to 48; setBoardImage detaches those
     * beyond the filtered count.
     */
    public final ArrayList<CaptionFrameLayout> tiles = new ArrayList<>();
    /**
     * Selection marker moved into the selected tile by selectCell; its tag is copied from that
     * tile so a click on it acts as a click on the tile.
     */
    private ShapeView cursor = null;

    private FrameLayout toolPanel = null;
    private ShapeView firstTool = null;
    private FrameLayout firstToolFrame = null;
    private ShapeView secondTool = null;
    private FrameLayout secondToolFrame = null;
    private ShapeView thirdTool = null;
    private FrameLayout thirdToolFrame = null;
    /**
     * Extra cell placed after the last tile by layoutManagerCell; its tag -1 lies outside the tile
     * positions.
     */
    public CaptionFrameLayout managerCell = null;
    private ShapeView managerTool = null;

    /**
     * Opaque copy of the last board bitmap, made by setBoardImage; setTileBitmap does nothing
     * while this is null.
     */
    public ImageBuffer currentImage = null;
    private ColorScheme colors = new ColorScheme();
    /**
     * Tile background, the scheme background at 0.8 alpha; it stays 0 until applyColors runs.
     */
    private int tileColor = 0;
    /**
     * onClick sets this to true when the third tool is clicked; nothing in this class sets it
     * back.
     */
    public boolean interacting = false;
    /**
     * Bit 1 keeps firstToolFrame attached and bit 2 keeps secondToolFrame attached in
     * arrangeToolFrames; 3 keeps both.
     */
    public int frameMask = 3;

    /**
     * Selection style used by selectCell: 0 hides the selected tile's image, 1 keeps it and
     * recolors the tile; enterToolMode switches to 1.
     */
    private int mode = 0;
    /**
     * Position of the selected tile in tiles, or -1 when none is selected.
     */
    private int selectedIndex = -1;
    /**
     * Set by layoutSlides: 0 means slideViews are shown, 1 means scrollSlides are shown;
     * selectSlideAt and the snap step depend on it.
     */
    private int layoutMode = 0;
    /**
     * True when the laid-out slides are wider than the given width, which turns on drag scrolling
     * in onTouch.
     */
    private boolean scrollable = false;
    private float lastX = 0;
    private float lastY = 0;
    /**
     * Horizontal delta of the last drag move, doubled on release to push the snap target in the
     * drag direction.
     */
    private float dragDelta = 0;
    private float velocity = 0;
    /**
     * Total width in pixels of the tiles placed by setBoardImage, used as the manager cell's left
     * edge and the container width.
     */
    public int selectedCount = 0;
    private float downX = 0;
    private float downY = 0;
    /**
     * Replaced in init by density * 10, so the 10 here applies only before init runs.
     */
    private float touchSlop = 10.0f;
    private boolean dragging = false;

    // ========== Constructor ==========

    public PieceTrayView(Context context) {
        super(context);
        // Every child view is built here, so all fields referring to views are non-null once the
        // constructor returns.
        init(context);
    }

    // ========== Private Methods ==========

    private void checkDrag(float x, float y) {
        // Both the movement and touchSlop are scaled by density, so the test is the same as
        // comparing raw pixels with 10: at density 2 the slop is 20, and a move of 11 px gives 22
        // and starts a drag.
        float moveX = Math.abs(x - this.downX) * AppConfig.getDensity();
        float moveY = Math.abs(y - this.downY) * AppConfig.getDensity();

        if (moveX > this.touchSlop || moveY > this.touchSlop) {
            // Latches true; only an ACTION_DOWN in onTouch clears it again.
            this.dragging = true;
        }
    }

    // Private Method
    private void init(Context context) {
        this.setOrientation(LinearLayout.VERTICAL);

        // Must be set before any touch arrives, because checkDrag compares against it.
        touchSlop = AppConfig.getDensity() * 10.0f;
        int toolsRowHeight = AppConfig.toolButtonSize();
        // Tile spacing includes the cell margin, so tile i starts at i times this value.
        int thumbLength = AppConfig.getCellWidth() + AppConfig.cellMargin();
        int thumbHeight = AppConfig.getCellHeight();
        int thumbRowHeight = AppConfig.slideRowHeight();

        scrollArea = new FrameLayout(context);
        scrollArea.setOnTouchListener(this);

        slideRow = new LinearLayout(context);
        slideRow.setOrientation(LinearLayout.HORIZONTAL);
        {
            bottomContainer = new FrameLayout(context);
            // Builds the three sliders with range 0 to 100 and no thumb; layoutSlides later sets
            // the real maximum and starting value.
            for (int i = 0; i < 3; i++) {
                SlidePanel v = new SlidePanel(context);
                v.setTag(Integer.valueOf(i));
                v.setMaxValue(100.0f);
                v.setValue(0.0f, false);
                v.listener = this;
                v.hideThumb();
                v.slider.consumeTouch = true;
                slideViews.add(v);

                // Added here only for the initial tree; layoutSlides detaches all six and re-adds
                // the ones for the chosen mode.
                slideRow.addView(v, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            for (int i = 0; i < 3; i++) {
                ChoiceRow v = new ChoiceRow(context);
                v.setTag(Integer.valueOf(i));
                v.alpha = 100.0f;
                v.listener = this;
                scrollSlides.add(v);

                slideRow.addView(v, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            {
                scrollPanel = new TouchScrollView(context);
                scrollPanel.setHorizontalScrollBarEnabled(false);
                tileContainer = new FrameLayout(context);
                // A fixed pool of 49 tiles, the same count applyPieceFilter scans, so each
                // filtered id has a tile.
                for (int i = 0; i < 49; i++) {
                    CaptionFrameLayout item = new CaptionFrameLayout(context);
                    item.setTag(Integer.valueOf(i));
                    item.setLayoutParams(ViewUtils.frameParams(thumbLength * i, 0, thumbLength, thumbHeight));

                    DrawGuardView disc = new DrawGuardView(item.getContext());
                    disc.setImageBitmap(null);
                    // Each tile starts with an empty image view and an empty label; setBoardImage
                    // fills both.
                    item.setContent(disc, "");
                    ViewUtils.setClickListener(item, this);
                    tiles.add(item);
                    tileContainer.addView(item);
                }
            }
            {
                ShapeStyle settings1 = new ShapeStyle();
                settings1.mode = 1;
                settings1.code = 14;
                settings1.sizeRatio = 0.75f;
                settings1.strokeColor = colors.textColor;
                settings1.fillColor = colors.accentColor;
                settings1.strokeRatio = AppConfig.getStrokeWidth();
                cursor = new ShapeView(context);
                cursor.setShape(settings1);
            }
            // Temporary black background; applyColors replaces it with the scheme background.
            cursor.setBackgroundColor(0xff000000);
            ViewUtils.setClickListener(cursor, this);
            cursor.setLayoutParams(new FrameLayout.LayoutParams(thumbLength, thumbHeight));
            {
                int kIconSize = AppConfig.getCellWidth();
                CaptionFrameLayout item = new CaptionFrameLayout(context);
                item.setTag(-1);
                // Start position only; layoutManagerCell moves the cell to sit after the last
                // tile.
                item.setLayoutParams(ViewUtils.frameParams(kIconSize, 0, kIconSize, thumbHeight));
                ViewUtils.setClickListener(item, this);
                managerCell = item;
                {
                    ShapeStyle settings = new ShapeStyle();
                    settings.mode = 1;
                    settings.code = 30;
                    settings.sizeRatio = 0.75f;
                    settings.strokeColor = colors.textColor;
                    settings.fillColor = colors.accentColor;
                    settings.strokeRatio = AppConfig.getStrokeWidth();
                    ShapeView v = new ShapeView(context);
                    v.setShape(settings);
                    v.setBackgroundColor(Color.TRANSPARENT);
                    v.setLayoutParams(new FrameLayout.LayoutParams(kIconSize, thumbHeight));
                    managerTool = v;
                }
                managerCell.setContent(managerTool, context.getString(R.string.tool_manager));
                // The manager icon is a square as tall as the cell minus its label, centered
                // across the cell: with width 80, height 80 and label 20 it is 60 wide at left
                // margin 10.
                int kToolsLen = thumbHeight - AppConfig.getLabelHeight();
                ViewUtils.setLeftMarginAndWidth(managerTool,
                        (int) ((kIconSize - kToolsLen) * 0.5f), kToolsLen);
                ViewUtils.setHeight(managerTool, kToolsLen);
            }
            toolPanel = new FrameLayout(context);
            {
                firstToolFrame = new FrameLayout(context);
                firstToolFrame.setBackgroundColor(Color.TRANSPARENT);
                ViewUtils.setClickListener(firstToolFrame, this);
                ShapeStyle settings = new ShapeStyle();
                settings.mode = 1;
                settings.code = 151;
                settings.sizeRatio = 0.75f;
                settings.strokeColor = colors.textColor;
                settings.fillColor = colors.accentColor;
                settings.strokeRatio = AppConfig.getStrokeWidth();
                ShapeView v = new ShapeView(context);
                v.setShape(settings);
                v.setBackgroundColor(Color.TRANSPARENT);
                // These params are replaced when the view is added to its frame with a square of
                // toolsRowHeight.
                v.setLayoutParams(new FrameLayout.LayoutParams(thumbLength, thumbHeight));
                firstTool = v;
                firstToolFrame.addView(v, new FrameLayout.LayoutParams(
                        toolsRowHeight, toolsRowHeight));
            }
            {
                secondToolFrame = new FrameLayout(context);
                ViewUtils.setClickListener(secondToolFrame, this);
                ShapeStyle settings = new ShapeStyle();
                settings.mode = 1;
                settings.code = 22;
                settings.sizeRatio = 0.75f;
                settings.strokeColor = colors.textColor;
                settings.fillColor = colors.accentColor;
                settings.strokeRatio = AppConfig.getStrokeWidth();
                ShapeView v = new ShapeView(context);
                v.setShape(settings);
                v.setBackgroundColor(Color.TRANSPARENT);
                v.setLayoutParams(new FrameLayout.LayoutParams(thumbLength, thumbHeight));
                secondTool = v;
                secondToolFrame.addView(v, new FrameLayout.LayoutParams(
                        toolsRowHeight, toolsRowHeight));
            }
            {
                thirdToolFrame = new FrameLayout(context);
                ViewUtils.setClickListener(thirdToolFrame, this);
                ShapeStyle settings2 = new ShapeStyle();
                settings2.mode = 1;
                settings2.code = 20;
                settings2.sizeRatio = 0.75f;
                settings2.strokeColor = colors.textColor;
                settings2.fillColor = colors.accentColor;
                settings2.strokeRatio = AppConfig.getStrokeWidth();
                ShapeView v2 = new ShapeView(context);
                v2.setShape(settings2);
                v2.setBackgroundColor(Color.TRANSPARENT);
                v2.setLayoutParams(new FrameLayout.LayoutParams(thumbLength, thumbHeight));
                thirdTool = v2;
                thirdToolFrame.addView(v2, new FrameLayout.LayoutParams(
                        toolsRowHeight, toolsRowHeight));
            }
            // All three frames start at the left edge; arrangeToolFrames moves them into place
            // right after.
            toolPanel.addView(firstToolFrame, new FrameLayout.LayoutParams(
                    toolsRowHeight, toolsRowHeight));
            toolPanel.addView(secondToolFrame, new FrameLayout.LayoutParams(
                    toolsRowHeight, toolsRowHeight));
            toolPanel.addView(thirdToolFrame, new FrameLayout.LayoutParams(
                    toolsRowHeight, toolsRowHeight));

            arrangeToolFrames(true);

            // The manager cell and cursor start inactive; layoutManagerCell activates the manager
            // cell and enterToolMode activates the cursor.
            ViewUtils.setInactive(managerCell, true);
            ViewUtils.setInactive(cursor, true);
        }
        scrollPanel.addView(tileContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, thumbHeight));
        bottomContainer.addView(scrollPanel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, thumbHeight));
        ViewUtils.addViewSafely(bottomContainer, managerCell);

        scrollArea.addView(slideRow, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, thumbRowHeight));

        // Rows are stacked top to bottom in this order: tools, slides, tiles; measureHeight
        // re-adds them in the same order.
        addView(toolPanel, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, toolsRowHeight));
        addView(scrollArea, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, thumbRowHeight));
        addView(bottomContainer, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, thumbHeight));
    }

    // ========== Public Methods (Instance) ==========

    private void setSlidesVisible(boolean hidden, int which) {
        // hidden true hides the tiles and every slide except the one at index which, leaving only
        // the slide being dragged; the same index spares both a slider and a choice row.
        int visibility = hidden ? View.INVISIBLE : View.VISIBLE;
        this.scrollPanel.setVisibility(visibility);

        // The tool row is made inactive while slides are hidden, and active again when they are
        // shown.
        ViewUtils.setInactive(this.toolPanel, hidden);
        for (int i = 0; i < this.slideViews.size(); i++) {
            if (which != i) this.slideViews.get(i).setVisibility(visibility);
        }
        for (int i = 0; i < this.scrollSlides.size(); i++) {
            if (which != i) this.scrollSlides.get(i).setVisibility(visibility);
        }
    }

    /**
     * Tap handling for choice rows: x is in scrollArea coordinates, so the row's left edge and
     * slideRow's translation are removed, e.g. left 100, translation -50 and x 120 give a position
     * of 70 inside the row.
     */
    private void selectSlideAt(int x) {
        if (this.layoutMode == 1) {
            for (int i = 0; i < 3; i++) {
                ChoiceRow v = this.scrollSlides.get(i);
                int r = v.getLeft();
                int w = ViewUtils.getEffectiveWidth(v);
                int pos = x - r - (int)this.slideRow.getTranslationX();
                if (pos > 0 && pos < w) {
                    int item = v.indexAt(pos);
                    if (item >= 0) {
                        v.select(item, true);
                    }
                    // Stops at the first row whose span holds the tap, even when no item lies
                    // under it.
                    return;
                }
            }
        }
    }

    /**
     * Lays out count slides of the given mode within width and returns the tray height. With more
     * than one slide each gets a half-width slot, the slide width is capped to the slot and
     * centered in it: width 600, count 2 and slide width 400 give slot 300, slide 300 and x 0.
     * items needs an entry for each of the first min(count, 3) slides.
     */
    public final int layoutSlides(int count, ItemInfo[] items, int mode, int width) {
        int toolsRowHeight = 0;
        int kSlideWidth = AppConfig.slideWidth();
        int kSlideRowHeight = AppConfig.slideRowHeight();
        int h = toolsRowHeight + kSlideRowHeight;
        int kSlidesLen = width;
        if (count > 1) {
            kSlidesLen = (int)(width * 0.5f);
        }
        if (kSlideWidth > kSlidesLen) {
            kSlideWidth = kSlidesLen;
        }
        int x = (int)((kSlidesLen - kSlideWidth) * 0.5f);
        this.layoutMode = mode;

        for (int i = 0; i < 3; i++) {
            // Detaches all six slide views first, so only the kind for the requested mode ends up
            // in the row; any other mode leaves it empty.
            ViewUtils.removeFromParent(this.slideViews.get(i));
            ViewUtils.removeFromParent(this.scrollSlides.get(i));
        }
        if (mode == 0) {
            for (int i = 0; i < count && i < 3; i++) {
                SlidePanel v = this.slideViews.get(i);
                v.layoutChildren(kSlideWidth, kSlideRowHeight);
                v.setMaxValue(items[i].value);
                v.setValue(items[i].defaultValue, false);
                ViewUtils.setMarginsAndSize(v, x, 0, kSlideWidth, kSlideRowHeight);
                ViewUtils.addViewSafely(this.slideRow, v);
            }
        } else if (mode == 1) {
            for (int i = 0; i < count && i < 3; i++) {
                ChoiceRow v = this.scrollSlides.get(i);
                v.layoutItems(kSlideWidth);
                v.alpha = items[i].value;
                v.setMode(items[i].kind);
                v.select(items[i].level, false);
                ViewUtils.setMarginsAndSize(v, x, 0, kSlideWidth, kSlideRowHeight);
                ViewUtils.addViewSafely(this.slideRow, v);
            }
        }
        // Total row length uses count even past 3: with width 600, count 3 and slide width 400 it
        // is 3 * 300 = 900, which is wider than 600, so the row becomes scrollable.
        int contentLen = (kSlideWidth + x) * count;
        this.scrollable = (contentLen > width);
        // Resets any scroll left by an earlier drag, since the row length may have changed.
        this.slideRow.setTranslationX(0.0f);
        if (contentLen < width) {
            ViewUtils.setWidth(this.slideRow, width);
        } else {
            ViewUtils.setWidth(this.slideRow, contentLen);
        }
        // The returned height adds the slide row, the tile strip and the tool row when attached;
        // toolsRowHeight is 0, so it adds nothing.
        h += ViewUtils.getEffectiveHeight(this.scrollPanel);
        if (this.toolPanel.getParent() != null) {
            h += ViewUtils.getEffectiveHeight(this.toolPanel);
        }
        return h;
    }

    /**
     * Returns a rect relative to view: 0 gives the tile strip, 1 the slide row spanning vertically
     * from the bottom of the tool panel, 2 the selected tile shifted by the strip's scroll offset,
     * and any other kind an empty rect.
     */
    public final Rect getAnchorRect(int anchorKind, View view) {
        Rect r2 = null;
        switch (anchorKind) {
            case 0: {
                r2 = ViewUtils.getRelativeRect(this.scrollPanel, view);
            } break;
            case 1: {
                Rect rect = ViewUtils.getRelativeRect(this.slideRow, view);
                rect.top = ViewUtils.getEffectiveHeight(this.toolPanel);
                rect.bottom = rect.top + ViewUtils.getEffectiveHeight(this.slideRow);
                r2 = rect;
            } break;
            case 2: {
                // With no valid selection the anchor is an empty rect rather than a stale
                // position.
                if (this.selectedIndex < 0 || this.selectedIndex >= this.tiles.size()) {
                    return new Rect();
                }
                Rect r = ViewUtils.getRelativeRect(this.tiles.get(this.selectedIndex), view);
                int n = this.scrollPanel.getScrollX();
                r.left -= n;
                r.right -= n;
                return r;
            }
            default: {
                r2 = new Rect();
            }
        }
        return r2;
    }

    /**
     * Runs only on the first switch to mode 1; it detaches the cursor, makes it active and
     * re-selects the current tile so its colors and cursor follow the mode 1 style.
     */
    public final void enterToolMode() {
        if (this.mode != 1) {
            this.mode = 1;
            if (this.mode == 0) {
                ViewUtils.addViewSafely(this, this.cursor);
                ViewUtils.setInactive(this.cursor, true);
            } else if (this.mode == 1) {
                ViewUtils.removeFromParent(this.cursor);
                ViewUtils.setInactive(this.cursor, false);
            }
            // The argument is read before selectCell clears selectedIndex, so the same tile is
            // selected again; with no selection nothing is reattached.
            selectCell(this.selectedIndex, false);
        }
    }

    /**
     * Sets the tool panel's width and places the second tool at the right edge with the first one
     * button to its left: width 400 and button 48 put them at 352 and 304.
     */
    public final void setToolPanelHeight(int panelWidth) {
        ViewUtils.setWidth(this.toolPanel, panelWidth);
        int kToolLen = AppConfig.toolButtonSize();
        int x = panelWidth - kToolLen;
        int w = ViewUtils.getEffectiveWidth(this.secondToolFrame);
        ViewUtils.setLeftMargin(this.secondToolFrame, x);
        int triShift = x - kToolLen;
        ViewUtils.getEffectiveWidth(this.firstToolFrame);
        ViewUtils.setLeftMargin(this.firstToolFrame, triShift);
    }

    /**
     * Re-renders the tile at position index for piece id using the state for id. It needs
     * setBoardImage to have run first, since currentImage and a tileBitmaps entry at index must
     * exist, and ArrayList.set throws for an index past the end.
     */
    public final void setTileBitmap(int index, int id, LayerStack zbuffer, PieceTable pgen) {
        if (this.currentImage != null) {
            LayerStack layerTop = PieceRenderer.createStateAt(id, zbuffer, this.currentImage.width, this.currentImage.height);
            DrawGuardView v = (DrawGuardView)this.tiles.get(index).content;
            if (v != null) {
                // The new bitmap is rendered before the old one is passed to
                // BitmapUtils.recycleBitmap and replaced in the list and the view.
                Bitmap bm = PieceRenderer.renderPiece(this.getContext(),
                        id, this.currentImage, layerTop, pgen, null, null, null);
                BitmapUtils.recycleBitmap(this.tileBitmaps.get(index));
                this.tileBitmaps.set(index, bm);
                v.setImageBitmap(bm);
            }
        }
    }

    /**
     * The same index labels both the slider and the choice row; an index out of range changes
     * nothing.
     */
    public final void setSlideLabel(int which, String label) {
        if (which >= 0 && which < this.slideViews.size()) {
            SlidePanel v = this.slideViews.get(which);
            v.setLeftText(label);
        }
        if (which >= 0 && which < this.scrollSlides.size()) {
            ChoiceRow v2 = this.scrollSlides.get(which);
            v2.setHeaderText(label);
        }
    }

    /**
     * Clears the previous selection, then selects tile index: mode 0 hides the tile image and uses
     * the accent for its label, mode 1 keeps the image and uses accent and hint colors. An index
     * out of range only clears the selection.
     */
    public final void selectCell(int index, boolean animate) {
        int n = this.selectedIndex;
        if (n >= 0 && n < this.tiles.size()) {
            CaptionFrameLayout item = this.tiles.get(this.selectedIndex);
            View disc = item.content;
            if (disc != null) {
                disc.setVisibility(View.VISIBLE);
            }
            // Restores the colors the selection changed: in mode 0 the label text color, in mode 1
            // both colors given to setColors.
            if (this.mode == 0) {
                item.label.setTextColor(this.colors.textColor);
            } else if (this.mode == 1) {
                item.setColors(this.tileColor, this.colors.textColor);
            }
            this.selectedIndex = -1;
        }
        if (index >= 0 && index < this.tiles.size()) {
            CaptionFrameLayout item = this.tiles.get(index);
            View disc = item.content;
            if (this.mode == 0) {
                if (disc != null) {
                    disc.setVisibility(View.INVISIBLE);
                }
                item.setColors(this.tileColor, this.colors.accentColor);
            } else if (this.mode == 1) {
                if (disc != null) {
                    disc.setVisibility(View.VISIBLE);
                }
                item.setColors(this.colors.accentColor, this.colors.hintColor);
            }
            this.selectedIndex = index;
            final int h = ViewUtils.getEffectiveHeight(item.label);
            // The cursor covers the tile above its label: tile width by tile height minus label
            // height.
            ViewUtils.setSize(this.cursor, ViewUtils.getEffectiveWidth(item), ViewUtils.getEffectiveHeight(item) - h);
            ViewUtils.addViewAtStart(item, this.cursor);
            // Copying the tile's tag lets onClick treat a click on the cursor as a click on the
            // tile.
            this.cursor.setTag(item.getTag());
            // The cursor grows from scale 0 to 1 on both axes over 200 ms, and both animators run
            // together.
            this.cursor.setScaleX(0.0f);
            this.cursor.setScaleY(0.0f);
            List<Animator> animeList = new ArrayList<>();
            if (this.cursor != null) {
                ObjectAnimator animationX = ObjectAnimator.ofFloat(this.cursor, "scaleX", 1.0f);
                animationX.setDuration(200L);
                animeList.add(animationX);
            }
            if (this.cursor != null) {
                ObjectAnimator animationY = ObjectAnimator.ofFloat(this.cursor, "scaleY", 1.0f);
                animationY.setDuration(200L);
                animeList.add(animationY);
            }
            AnimatorSet animationSet = new AnimatorSet();
            animationSet.playTogether(animeList);
            animationSet.start();
            // Scrolls the strip so the tile is in view, animated when animate is true.
            ViewUtils.scrollToView(this.scrollPanel, this.tileContainer, item, animate);
        }
    }

    /**
     * Rebuilds every tile from a new board bitmap; a null bitmap is ignored. tileIndexes must
     * already be set by applyPieceFilter, and labels must be indexable by each piece id in it.
     */
    public final void setBoardImage(Bitmap bm, LayerStack zbuffer, PieceTable pgen, String[] labels) {
        if (bm != null) {
            // Frees the previous tile bitmaps first, so tileBitmaps refills from position 0 in
            // step with the tiles.
            this.clearTiles();
            int w = bm.getWidth();
            int h = bm.getHeight();
            int[] dst = new int[w * h];
            bm.getPixels(dst, 0, w, 0, 0, bm.getWidth(), bm.getHeight());
            ImageBuffer image = new ImageBuffer();
            image.allocate(bm.getWidth(), bm.getHeight(), 4);
            ImageOps.copyPixels(image.pixels, dst, image.width, image.height);
            // Alpha is forced to 255 on every pixel, so currentImage is fully opaque whatever the
            // source alpha.
            ImageOps.fillAlpha(image.pixels, 255, image.width, image.height);
            this.currentImage = image;

            ImageBuffer pal = new ImageBuffer();
            pal.copyFrom(image);
            // State for id -1 and the shared pal, dst and cache are created once and reused when
            // rendering each piece.
            LayerStack layerTop = PieceRenderer.createStateAt(-1, zbuffer, image.width, image.height);
            CaptionFrameLayout item = this.tiles.get(0);
            // Labels are one pixel wider than the board and centered in the first tile: tile width
            // 70 and board width 59 give width 60 at left 5.
            int labelWidth = bm.getWidth() + 1;
            int labelLeft = (int)((ViewUtils.getEffectiveWidth(item) - labelWidth) * 0.5f);
            PieceResult cache = PieceResult.empty();
            int n = 0;
            int i = 0;
            for (Integer it : this.tileIndexes) {
                item = this.tiles.get(i);
                TextView label = item.label;
                label.setText(labels[it]);
                ViewUtils.setLeftMarginAndWidth(label, labelLeft, labelWidth);
                DrawGuardView v = (DrawGuardView)item.content;
                if (v != null) {
                    // Tile i shows piece it; its bitmap is appended, so tileBitmaps matches tile
                    // order only when every tile has image content.
                    Bitmap bm2 = PieceRenderer.renderPiece(this.getContext(), it, image, layerTop, pgen, dst, pal, cache);
                    this.tileBitmaps.add(bm2);
                    v.setImageBitmap(bm2);
                }
                n += ViewUtils.getEffectiveWidth(item);
                ViewUtils.addViewSafely(this.tileContainer, item);
                i++;
            }
            // Tiles past the filtered count are detached so the strip ends at the last shown
            // piece.
            while (i < this.tiles.size()) {
                item = this.tiles.get(i);
                ViewUtils.removeFromParent(item);
                i++;
            }
            // Stores the summed tile width, which layoutManagerCell uses as the manager cell's x.
            this.selectedCount = n;
            ViewUtils.setWidth(this.tileContainer, n);
            this.layoutManagerCell();
            this.centerTileBoard();
        }
    }

    /**
     * Rebuilds tileIndexes by mapping each of the 49 positions through ToolTypes.getSortKey and
     * keeping only ids the mask marks, so display order follows the sort keys; call it before
     * setBoardImage.
     */
    public final void applyPieceFilter(BitFlags mask) {
        this.tileIndexes.clear();
        for (int i = 0; i < 49; i++) {
            int id = ToolTypes.getSortKey(i);
            if (mask.isMarked(id)) this.tileIndexes.add(id);
        }
    }

    // ========== SlidePanel.SlideListener Methods ==========

    @Override
    public final void onSlideBegin(SlidePanel v) {
        // Hides everything but the touched slider before telling the listener the slide has
        // started.
        setSlidesVisible(true, ((Integer)v.getTag()).intValue());
        if (this.listener != null) {
            ((Integer)v.getTag()).intValue();
            this.listener.onClose();
        }
    }

    @Override
    public final void onSlideMove(SlidePanel v, float value) {
        if (this.listener != null) {
            // Forwards the live value with the slider's tag as its index.
            this.listener.onScale(((Integer)v.getTag()).intValue(), value);
        }
    }

    // ========== ChoiceRow.SelectListener Methods ==========

    @Override
    public final void onSelected(ChoiceRow v, int n) {
        if (this.listener != null) {
            // Passes the row's alpha, which layoutSlides sets from items[i].value, and which
            // starts at 100.
            this.listener.onDrag(((Integer)v.getTag()).intValue(), n, v.alpha);
        }
    }

    /**
     * Stores the scheme used later by selectCell and recolors every part; until this runs,
     * tileColor is 0 and colors is a default ColorScheme.
     */
    public final void applyColors(ColorScheme scheme, ColorScheme slideColors) {
        this.colors = scheme;
        setBackgroundColor(Color.TRANSPARENT);
        int size = this.tiles.size();
        this.tileColor = ColorAlpha.withAlpha(this.colors.backgroundColor, 0.8f);
        for (int i = 0; i < size; i++) {
            this.tiles.get(i).setColors(this.tileColor, this.colors.textColor);
        }
        this.scrollPanel.setBackgroundColor(scheme.backgroundColor);
        for (int i = 0; i < this.slideViews.size(); i++) {
            this.slideViews.get(i).applyTheme(slideColors);
        }
        for (int i = 0; i < this.scrollSlides.size(); i++) {
            this.scrollSlides.get(i).setColors(slideColors);
        }
        this.scrollArea.setBackgroundColor(scheme.backgroundColor);
        this.cursor.setBackgroundColor(scheme.backgroundColor);
        this.cursor.setColors(this.colors.hintColor, this.colors.accentColor);
        this.managerCell.setColors(this.tileColor, this.colors.textColor);
        this.managerCell.setBackgroundColor(Color.TRANSPARENT);
        this.managerTool.setColors(this.colors.textColor, this.colors.textColor);
        this.managerTool.setBackgroundColor(Color.TRANSPARENT);
        this.firstTool.setColors(this.colors.textColor, this.colors.textColor);
        this.firstTool.setBackground(ViewUtils.filledCircle(this.colors.backgroundColor));
        this.secondTool.setColors(this.colors.textColor, this.colors.textColor);
        this.secondTool.setBackground(ViewUtils.filledCircle(this.colors.backgroundColor));
        // The third tool's second color is transparent, unlike the first two tools.
        this.thirdTool.setColors(this.colors.textColor, Color.TRANSPARENT);
        this.thirdTool.setBackground(ViewUtils.filledCircle(this.colors.backgroundColor));
    }

    // ========== SlidePanel.SlideListener Methods ==========

    @Override
    public final void onSlideEnd(SlidePanel v) {
        if (this.listener != null) {
            this.listener.onSelect(((Integer)v.getTag()).intValue());
        }
    }

    @Override
    public final void onSlideValue(SlidePanel v, float alpha) {
        // Shows the tiles, tools and other slides again once the value is set, then reports it.
        setSlidesVisible(false, ((Integer)v.getTag()).intValue());
        if (this.listener != null) {
            this.listener.onMove(((Integer)v.getTag()).intValue(), alpha);
        }
    }

    // ========== OnClickListener Methods ==========

    @Override
    public final void onClick(View v) {
        // Disabled views are ignored. Tool frames report only when their ShapeView is active:
        // first gives 2, second 3, third 1 and manager 4. Any other clicked view is a tile or the
        // cursor, whose tag is a tile position.
        if (!v.isEnabled()) {
            return;
        }
        int action = 0;
        int index = 0;
        if (v == this.firstToolFrame) {
            if (!this.firstTool.isActive()) return;
            action = 2;
        } else if (v == this.secondToolFrame) {
            if (!this.secondTool.isActive()) return;
            action = 3;
        } else if (v == this.thirdToolFrame) {
            if (!this.thirdTool.isActive()) return;
            action = 1;
            this.interacting = true;
        } else if (v == this.managerCell) {
            if (!this.managerTool.isActive()) return;
            action = 4;
        } else {
            this.selectCell(((Integer)v.getTag()).intValue(), true);
            // Maps tile position to piece id: with tileIndexes [5, 9, 2, 7], a click on position 3
            // reports id 7 with action 0.
            index = this.tileIndexes.get(((Integer)v.getTag()).intValue());
        }
        if (this.listener != null) {
            this.listener.onChoose(action, index);
        }
    }

    // ========== OnTouchListener Methods ==========

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // Handles only scrollArea and returns true for every event, so all touches are consumed.
        // When the slides overflow, a drag moves slideRow and a release snaps it; a touch that
        // never passes the slop is a tap passed to selectSlideAt.
        if (v == this.scrollArea) {
            if (this.scrollable) {
                super.onTouchEvent(event);

                int actionMasked = (event.getAction() & MotionEvent.ACTION_MASK);
                switch (actionMasked) {

                    case MotionEvent.ACTION_DOWN: {
                        // Down records the start point used by checkDrag and clears the drag
                        // state.
                        this.lastX = event.getX(0);
                        this.lastY = event.getY(0);
                        this.downX = this.lastX;
                        this.downY = this.lastY;
                        this.dragDelta = 0;
                        this.velocity = 0.0f;
                        this.dragging = false;
                    } break;

                    case MotionEvent.ACTION_MOVE: {
                        float W = ViewUtils.getEffectiveWidth(this.scrollArea);
                        float w = ViewUtils.getEffectiveWidth(this.slideRow);
                        float dx = event.getX(0) - lastX;
                        this.lastX = event.getX(0);
                        this.lastY = event.getY(0);
                        this.checkDrag(this.lastX, this.lastY);
                        if (this.dragging) {
                            this.dragDelta = dx;
                            // r is the proposed translation; positive means the row is pulled
                            // right past its start, and below -(w - W) means it is pushed past its
                            // end.
                            float r = this.slideRow.getTranslationX() + dx;
                            // dampen the movement once the row is dragged past either end
                            if (r > 0) {
                                if (this.slideRow.getTranslationX() > 0) {
                                    // Past the start, movement shrinks with distance: translation
                                    // 20 and dx 8 give 8 / 20 * 10 = 4. At the first crossing the
                                    // translation is 0, so the full dx applies.
                                    float damped = MathUtils.safeDivide(dx, this.slideRow.getTranslationX()) * 10.0f;
                                    if (damped < dx) {
                                        dx = damped;
                                    }
                                }
                                r = this.slideRow.getTranslationX() + dx;
                            } else if (-r > w - W) {
                                // Past the end the same damping uses the overshoot: w 900, W 600
                                // and translation -320 give 20, so dx -8 becomes -4.
                                float overshoot = -this.slideRow.getTranslationX() - (w - W);
                                if (overshoot > 0) {
                                    float damped = MathUtils.safeDivide(dx, overshoot) * 10.0f;
                                    if (damped > dx) {
                                        dx = damped;
                                    }
                                }
                                r = this.slideRow.getTranslationX() + dx;
                            }
                            this.slideRow.setTranslationX(r);
                        }
                    } break;

                    // Any other action, such as ACTION_UP or ACTION_CANCEL, ends the gesture.
                    default: {
                        this.lastX = event.getX(0);
                        this.lastY = event.getY(0);
                        if (this.dragging) {
                            // snap the row to the nearest slide after a drag
                            FrameLayout area = this.scrollArea;
                            LinearLayout row = this.slideRow;
                            // Doubling the last move delta pushes the snap in the drag direction.
                            float target = row.getTranslationX() + this.dragDelta * 2.0f;
                            float W = ViewUtils.getEffectiveWidth(area);
                            float w = ViewUtils.getEffectiveWidth(row);
                            if (W != w) {
                                int step = ViewUtils.getEffectiveWidth(this.layoutMode == 0
                                        ? this.slideViews.get(0) : this.scrollSlides.get(0));
                                // The target is divided into slide-width steps: step 300,
                                // translation -350 and dragDelta -20 give target -390, then 1.3 +
                                // 0.5 truncates to 1 and offset 300.
                                int offset = (int)(-MathUtils.safeDivide(target, step) + 0.5f) * step;
                                // Clamps so the row's right edge never comes inside the area: with
                                // w 900 and W 600, offset 300 already reaches 900 and becomes w -
                                // W = 300.
                                if (offset + W >= w) {
                                    offset = (int)(w - W);
                                }
                                if (row != null) {
                                    ObjectAnimator animator = ObjectAnimator.ofFloat(row, "translationX", -offset);
                                    animator.setDuration(200L);
                                    animator.start();
                                }
                            }
                        }
                        checkDrag(this.lastX, this.lastY);
                        // A release that never passed the slop is a tap on a choice row.
                        if (!this.dragging) {
                            selectSlideAt((int)this.lastX);
                            return true;
                        }
                    } break;
                }
                return true;
            }
            // Without overflow the row stays still; movement is tracked only to tell a tap from a
            // drag.
            int actionMasked = (event.getAction() & MotionEvent.ACTION_MASK);
            switch (actionMasked) {

                case MotionEvent.ACTION_DOWN: {
                    this.lastX = event.getX(0);
                    this.lastY = event.getY(0);
                    this.downX = this.lastX;
                    this.downY = this.lastY;
                    this.dragging = false;
                } break;

                case MotionEvent.ACTION_MOVE: {
                    this.lastX = event.getX(0);
                    this.lastY = event.getY(0);
                    this.checkDrag(this.lastX, this.lastY);
                } break;

                default: {
                    this.lastX = event.getX(0);
                    this.lastY = event.getY(0);
                    this.checkDrag(this.lastX, this.lastY);
                    if (!this.dragging) {
                        this.selectSlideAt((int)this.lastX);
                    }
                } break;
            }
        }
        return true;
    }

    /**
     * Reverse of tileIndexes: returns the tile position showing piece id entry, or -1. The list
     * element is unboxed, so the comparison is by value.
     */
    public final int indexOfTile(int entry) {
        for (int i = 0; i < this.tileIndexes.size(); i++) {
            if (this.tileIndexes.get(i) == entry) return i;
        }
        return -1;
    }

    /**
     * Detaches every tile image before passing the bitmaps to BitmapUtils.recycleBitmap, so no
     * view is left holding one. tiles and tileIndexes are kept.
     */
    public final void clearTiles() {
        for (int i = this.tiles.size() - 1; i >= 0; i--) {
            DrawGuardView disc = (DrawGuardView)this.tiles.get(i).content;
            if (disc != null) {
                disc.setImageBitmap(null);
            }
        }
        for (int i = this.tileBitmaps.size() - 1; i >= 0; i--) {
            BitmapUtils.recycleBitmap(this.tileBitmaps.get(i));
        }
        this.tileBitmaps.clear();
    }

    public final void setFirstToolChecked(boolean flag) {
        // The active flag is what onClick checks before reporting the first tool; invalidate
        // redraws it.
        this.firstTool.setActive(flag);
        this.firstTool.invalidate();
    }

    public final void setSecondToolChecked(boolean flag) {
        this.secondTool.setActive(flag);
        this.secondTool.invalidate();
    }

    /**
     * Shows text on the right side of the slider at index which; an index out of range is ignored.
     */
    public final void setSlideHint(int which, String text) {
        if (which >= 0 && which < this.slideViews.size()) {
            SlidePanel v = this.slideViews.get(which);
            v.setRightText(text);
        }
        if (which >= 0 && which < this.scrollSlides.size()) {
            this.scrollSlides.get(which);
        }
    }

    /**
     * Scrolls the strip, animated, to bring the selected tile back into view; does nothing when no
     * tile is selected.
     */
    public final void refreshSelection() {
        if (this.selectedIndex >= 0 && this.selectedIndex < this.tiles.size()) {
            ViewUtils.scrollToView(this.scrollPanel,
                    this.tileContainer,
                    this.tiles.get(this.selectedIndex), true);
        }
    }

    /**
     * hideThird detaches the third frame, otherwise attaches it; frameMask bits attach or detach
     * the first two. Slots run right to left from the panel's right edge in array order, so width
     * 400 and button 48 give 352, 304 and 256. Frames detached by the mask keep their slot, so the
     * slots do not close up.
     */
    public final void arrangeToolFrames(boolean hideThird) {
        View[] subviews;
        if (hideThird) {
            subviews = new View[] {this.firstToolFrame, this.secondToolFrame};
            ViewUtils.removeFromParent(this.thirdToolFrame);
        } else {
            subviews = new View[] {this.thirdToolFrame, this.firstToolFrame, this.secondToolFrame};
            ViewUtils.addViewSafely(this.toolPanel, this.thirdToolFrame);
        }
        if ((1 & this.frameMask) == 0) {
            ViewUtils.removeFromParent(this.firstToolFrame);

        } else {
            ViewUtils.addViewSafely(this.toolPanel, this.firstToolFrame);
        }
        if ((2 & this.frameMask) == 0) {
            ViewUtils.removeFromParent(this.secondToolFrame);
        } else {
            ViewUtils.addViewSafely(this.toolPanel, this.secondToolFrame);
        }
        int kToolsLen = AppConfig.toolButtonSize();
        int anchor = ViewUtils.getEffectiveWidth(this.toolPanel) - kToolsLen;
        View[] frames = subviews;
        int count = subviews.length;
        // lay the frames out right to left
        for (int offset = 0; offset < count; offset++) {
            View v = frames[offset];
            int w = ViewUtils.getEffectiveWidth(v);
            int x = anchor;
            ViewUtils.setLeftMargin(v, x);
            anchor = x - kToolsLen;
        }
    }

    /**
     * Detaches all three rows and re-adds them so their order is always tools, slides, tiles;
     * minimal leaves out the slide row. It returns the sum of the attached rows' heights.
     */
    public final int measureHeight(boolean minimal) {
        ViewUtils.removeFromParent(this.toolPanel);
        ViewUtils.removeFromParent(this.scrollArea);
        ViewUtils.removeFromParent(this.bottomContainer);
        int h = 0;
        if (minimal) {
            ViewUtils.addViewSafely(this, this.toolPanel);
            ViewUtils.addViewSafely(this, this.bottomContainer);
            h += ViewUtils.getEffectiveHeight(this.toolPanel);
        } else {
            ViewUtils.addViewSafely(this, this.toolPanel);
            ViewUtils.addViewSafely(this, this.scrollArea);
            ViewUtils.addViewSafely(this, this.bottomContainer);
            h += ViewUtils.getEffectiveHeight(this.toolPanel);
            h += ViewUtils.getEffectiveHeight(this.scrollArea);
        }
        h += ViewUtils.getEffectiveHeight(this.bottomContainer);
        return h;
    }

    /**
     * Centers the tile row when it is narrower than the scroller, otherwise pins it to the left
     * edge so scrolling starts at the first tile.
     */
    public final void centerTileBoard() {
        int w = ViewUtils.getEffectiveWidth(this.tileContainer);
        int W = ViewUtils.getEffectiveWidth(this.scrollPanel);
        if (w < W) {
            ViewUtils.setCenterPosition(this.tileContainer, W * 0.5f,
                    this.tileContainer.getTop() + ViewUtils.getEffectiveHeight(this.tileContainer) * 0.5f);
        } else {
            ViewUtils.setLeftMargin(this.tileContainer, 0);
        }
    }

    /**
     * Places the manager cell right after the tiles at x = selectedCount and widens the container
     * to hold it. Widths are set, not added, so repeated calls give the same layout.
     */
    public final void layoutManagerCell() {
        int x = this.selectedCount;
        ViewUtils.setLeftMargin(this.managerCell, x);
        int w = ViewUtils.getEffectiveWidth(this.managerCell);
        ViewUtils.setWidth(this.tileContainer, x + w);
        ViewUtils.setInactive(this.managerCell, false);
        ViewUtils.addViewSafely(this.tileContainer, this.managerCell);
    }

    /**
     * true makes the second tool's ShapeView inactive, false makes it active.
     */
    public final void setSecondToolShown(boolean hideTool) {
        ViewUtils.setInactive(this.secondTool, hideTool);
    }

    public final void setFirstToolShown(boolean hideTool) {
        ViewUtils.setInactive(this.firstTool, hideTool);
    }

    /**
     * hideManager removes the manager cell and shrinks the container back to the tile width;
     * otherwise the cell is placed again. Either way the row is then re-centered for its new
     * width.
     */
    public final void updateTiles(boolean hideManager) {
        if (hideManager) {
            ViewUtils.removeFromParent(this.managerCell);
            ViewUtils.setWidth(this.tileContainer, this.selectedCount);
        } else {
            this.layoutManagerCell();
        }
        this.centerTileBoard();
    }
}
