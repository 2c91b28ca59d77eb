/*
 * Builds a two-page settings panel and keeps an editable copy of the app settings and blur options
 * in settingsState and flags. The first page, topBar, holds a title bar and a scroll list with
 * resolution rows, switch rows in three sections with reset buttons, and a tool colour row. The
 * second page, contentLayout, holds three colour pickers. applySettings loads values into the
 * fields and widgets, and the Done button tagged 1 writes the switch states back. Every click,
 * touch, switch change and picker selection comes to this one object, which dispatches on the
 * view's Integer tag or on the picker's identity. The constructor builds all views, and
 * layoutForWidth must supply the size before setExpanded animates with it.
 */
package jp.eltabex.android.settings;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Random;

import jp.eltabex.android.AppConfig;
import jp.eltabex.android.imaging.ImageOps;
import jp.eltabex.android.bokashimaru.R;
import jp.eltabex.android.board2.SnapSlider;
import jp.eltabex.android.board2.ShapeView;
import jp.eltabex.android.board2.ContentFrame;
import jp.eltabex.android.board2.ViewUtils;
import jp.eltabex.android.drawing.ShapeStyle;
import jp.eltabex.android.util.MathUtils;
import jp.eltabex.android.util.SlideAnimation;

/**
 * Implements four listener interfaces so that every child view reports here. Clicks and switch
 * changes are told apart by their Integer tags, and picker selections by comparing the slider
 * reference.
 */
public final class AppSettingView extends FrameLayout implements View.OnClickListener, View.OnTouchListener, CompoundButton.OnCheckedChangeListener, SnapSlider.OnSelectListener
{
    /**
     * When this is null, onClick returns before doing anything, including the commit done by the
     * tag 1 button.
     */
    public OnSettingChangeListener listener = null;
    /**
     * Kept for string lookups and toasts after construction.
     */
    private Context context                 = null;
    /**
     * Filled by layoutForWidth and handed to SlideAnimation.animateTransition. Until
     * layoutForWidth runs, both coordinates are 0.
     */
    private Point viewSize                  = new Point();

    /**
     * Root of the first page: title bar, separator and scroll view, stacked vertically. Its touch
     * listener is this view, which consumes every touch that reaches it.
     */
    private LinearLayout topBar                 = null;
    private FrameLayout titleBar                = null;
    private TextView doneButton                 = null;
    /**
     * Title bar of the second page. It is the first child of contentLayout, and its text is
     * replaced when that page opens.
     */
    private FrameLayout secondTitleBar          = null;
    private TextView secondTitleTextView        = null;
    private TextView secondDoneButton           = null;
    /**
     * Second page. It is attached to this view only by setExpanded(false), which also moves
     * hiddenViews into it.
     */
    public LinearLayout contentLayout    = null;
    private ScrollView scrollView               = null;
    private LinearLayout scrollContent          = null;
    /**
     * Three indicator shapes for the resolution rows tagged 3 to 5, stored at index tag minus 3.
     */
    private final ArrayList<ShapeView> resolutionItems      = new ArrayList<ShapeView>();
    /**
     * customizeItems, customizeSwitches, blurItems and blurLabels each get ten entries for tags 9
     * to 18, stored at index tag minus 9. initViews places rows only for tags 10 to 12, 14 to 15
     * and 17 to 18.
     */
    private final ArrayList<ShapeView> customizeItems        = new ArrayList<>();
    private final ArrayList<Switch> customizeSwitches       = new ArrayList<>();

    private final ArrayList<ShapeView> blurItems            = new ArrayList<>();
    private final ArrayList<ContentFrame> blurLabels        = new ArrayList<>();


    /**
     * Section reset buttons, tagged 9, 13 and 16. layoutForWidth right-aligns them in their header
     * rows.
     */
    private ContentFrame customizeResetButton = null;
    private ContentFrame oneBlurResetButton = null;
    private ContentFrame overglazeResetButton = null;

    /**
     * The view that received ACTION_DOWN. While it is set, touch events for other views are
     * consumed without effect.
     */
    private View touchedView   = null;

    private static final int[] modeValues = new int[]{0, 1};
    /**
     * Working copy of the settings. applySettings fills it, resolution clicks, picker selections
     * and the Done commit change it, and it is public so the owner can read the result.
     */
    public final AppSettings settingsState = new AppSettings();
    /**
     * Blur options copied in by applySettings. The switches tagged 15, 17 and 18 map onto its
     * fields.
     */
    public final BlurSettings flags = new BlurSettings();


    // customize flag bits for the rows tagged 10..12
    private static final int[] flagMasks = new int[]
            {
                    256,
                    65536,
                    16
            };

    /**
     * Separator, three dim captions and three pickers, in display order. They are added to
     * contentLayout when the tool colour page opens and removed in the onPrepare of the closing
     * transition.
     */
    private final ArrayList<View> hiddenViews   = new ArrayList<View>();
    /**
     * The background, normal and select colour pickers. Each reports back through onSelected.
     */
    private SnapSlider toolColorPicker          = null;
    private SnapSlider toolNormalPicker         = null;
    private SnapSlider toolSelectPicker         = null;
    private static final int[] selectionValues  = new int[]{0, 1};
    /**
     * Colour arrays kept as fields so that applyBackgroundItem can overwrite element 0 and hand
     * the same arrays to the pickers again.
     */
    private int[] normalColors                  = null;
    private int[] selectColors                  = null;

    /**
     * Builds the whole view tree at once, so every view field is non-null once construction
     * returns.
     */
    public AppSettingView(Context context)
    {
        super(context);
        initViews(context);
    }

    /**
     * Every row part except the leading icons is right-aligned as leftMargin = width - ownWidth -
     * sideMargin. For example, with width 1080, a 120 px item and a 16 px margin, leftMargin is
     * 944. This method dereferences customizeResetButton, oneBlurResetButton,
     * overglazeResetButton and the three pickers, so it relies on initViews having run, which the
     * constructor guarantees.
     */
    public final void layoutForWidth(final int width, final int height)
    {
        // Stored for the slide transitions in setExpanded, which take viewSize as an argument.
        viewSize.x = width;
        viewSize.y = height;

        final int margin = AppConfig.getSideMargin();

        // The Done buttons sit flush with the right edge, with no side margin. For example, a 120
        // px button in a width of 1080 gets leftMargin 960.
        if (doneButton != null)
        {
            final MarginLayoutParams margins = (MarginLayoutParams)doneButton.getLayoutParams();
            margins.leftMargin = width - margins.width;
            doneButton.setLayoutParams(margins);
        }

        if (secondDoneButton != null)
        {
            final MarginLayoutParams margins = (MarginLayoutParams)secondDoneButton.getLayoutParams();
            margins.leftMargin = width - margins.width;
            secondDoneButton.setLayoutParams(margins);
        }

        // Resolution indicators are drawn over the right end of their full-width toggle rows.
        for (ShapeView v : resolutionItems)
        {
            final MarginLayoutParams margins = (MarginLayoutParams)v.getLayoutParams();
            margins.leftMargin = width - margins.width - margin;
            v.setLayoutParams(margins);
        }

        {
            final MarginLayoutParams margins = (MarginLayoutParams)customizeResetButton.getLayoutParams();
            margins.leftMargin = width - margins.width - margin;
            customizeResetButton.setLayoutParams(margins);
        }

        {
            final MarginLayoutParams margins = (MarginLayoutParams)oneBlurResetButton.getLayoutParams();
            margins.leftMargin = width - margins.width - margin;
            oneBlurResetButton.setLayoutParams(margins);
        }


        {
            final MarginLayoutParams margins = (MarginLayoutParams)overglazeResetButton.getLayoutParams();
            margins.leftMargin = width - margins.width - margin;
            overglazeResetButton.setLayoutParams(margins);
        }


        // Customize icons stay pinned to the left edge of their rows, whatever the width.
        for (ShapeView v : customizeItems)
        {
            final MarginLayoutParams margins = (MarginLayoutParams)v.getLayoutParams();
            margins.leftMargin = 0;
            v.setLayoutParams(margins);
        }


        // After its margin is set, each blur item is detached from its row, so once this call has
        // run the rows show the label, the icon and the switch.
        for (ShapeView v : blurItems)
        {
            final MarginLayoutParams margins = (MarginLayoutParams)v.getLayoutParams();
            margins.leftMargin = width - margins.width - margin;
            v.setLayoutParams(margins);

            ViewUtils.removeFromParent(v);
        }

        // Switches use the same right-aligned margin as the other row parts. A 90 px switch in a
        // width of 1080 with a 16 px margin gets leftMargin 974.
        for (Switch v : customizeSwitches)
        {
            final MarginLayoutParams margins = (MarginLayoutParams)v.getLayoutParams();
            margins.leftMargin = width - margins.width - margin;
            v.setLayoutParams(margins);
        }

        // Labels start after the leading icon, which is one item height wide, and end two unit
        // widths short of the right edge. With width 1080, item height 96 and unit width 60, the
        // padding is 120, leftMargin is 96 and the label width is 864.
        final int padding = (int)(2.0f * AppConfig.getUnitWidth());
        final int h = AppConfig.getItemHeight();
        for (ContentFrame v : blurLabels)
        {
            final MarginLayoutParams margins = (MarginLayoutParams)v.getLayoutParams();
            margins.leftMargin  = h;
            margins.width       = width - h - padding;
            v.setLayoutParams(margins);
        }

        // general
        toolColorPicker.setSize(width);
        // All three pickers are sized to the full view width.
        toolNormalPicker.setSize(width);
        toolSelectPicker.setSize(width);
    }

    /**
     * Copies each field of v into settingsState and copies blurSettings into flags through copyTo,
     * so v and blurSettings are not written by this view. It then sets every placed indicator and
     * switch to match. Each switch is disabled while it is set, so onCheckedChanged returns early
     * and shows no toast.
     */
    public final void applySettings(final AppSettings v, final BlurSettings blurSettings)
    {
        settingsState.versionCode               = v.versionCode;
        settingsState.hintStart                 = v.hintStart;
        settingsState.hintShow                  = v.hintShow;
        settingsState.hintSaveSession           = v.hintSaveSession;
        settingsState.undoRecordBlur            = v.undoRecordBlur;
        settingsState.imageResolution           = v.imageResolution;
        settingsState.sessionDateTime           = v.sessionDateTime;
        settingsState.reviewEnabled             = v.reviewEnabled;
        settingsState.reviewDate                = v.reviewDate;
        settingsState.reviewAfterCount          = v.reviewAfterCount;
        settingsState.reviewDateCount           = v.reviewDateCount;
        settingsState.reviewDateSaveCount       = v.reviewDateSaveCount;

        settingsState.toolColorBackgroundItem   = v.toolColorBackgroundItem;
        settingsState.toolColorNormalItem       = v.toolColorNormalItem;
        settingsState.toolColorSelectItem       = v.toolColorSelectItem;
        settingsState.fullscreenHintFullscreen         = v.fullscreenHintFullscreen;
        settingsState.fullscreenKinds                  = v.fullscreenKinds;

        settingsState.hint001                  = v.hint001;

        settingsState.customize               = v.customize;

        blurSettings.copyTo(flags);

        // imageResolution 0, 1 or 2 selects the row tagged 3, 4 or 5. For imageResolution 1, tag 4
        // gets the selected shape code and tags 3 and 5 the unselected one. Values outside 0 to 2
        // leave all three unselected.
        for (int i = 3; i <= 5; ++i)
        {
            final ShapeView item = getResolutionItem(i);
            setItemSelected(item, settingsState.imageResolution == (i - 3));
        }

        // Each switch shows whether its mask bit is set in customize. With customize equal to 256
        // | 16, which is 272, switches 10 and 12 are on and switch 11 is off.
        for (int i = 10; i <= 12; ++i)
        {
            final int index = i - 10;
            final boolean use = (index >= 0  && index < flagMasks.length) ? ((flagMasks[index] & settingsState.customize) != 0) : false;
            final Switch v2 = getCustomizeSwitch(i);
            // While a switch is disabled, onCheckedChanged ignores the change, so this
            // programmatic update triggers no toast.
            v2.setEnabled(false);
            v2.setChecked(use);
            v2.setEnabled(true);
        }

        for (int i = 14; i <= 15; ++i)
        {
            final Switch v2 = getCustomizeSwitch(i);
            v2.setEnabled(false);
            switch (i)
            {
                // Switch 14 reflects bit 0x20000 of customize, the same bit the Done commit sets
                // or clears.
                case 14:
                {
                    // tint flag
                    final boolean use = (settingsState.customize & 0x20000) != 0;
                    v2.setChecked(use);
                    break;
                }
                // Switch 15 is inverted: it is on when blurAdjustmentTool is 0 and off for any
                // other value.
                case 15:
                    v2.setChecked(flags.blurAdjustmentTool == 0);
                    break;
            }
            v2.setEnabled(true);
        }

        // Switch 17 follows the same inverted rule for blurOverpaintAdjustmentTool. Switch 18 is
        // on only when blurMakeMode is exactly 1.
        for (int i = 17; i <= 18; ++i)
        {
            final Switch v2 = getCustomizeSwitch(i);
            v2.setEnabled(false);
            boolean checked = false;
            switch (i)
            {
                case 17:
                    checked = flags.blurOverpaintAdjustmentTool == 0;
                    break;
                case 18:
                    checked = flags.blurMakeMode == 1;
                    break;
            }
            v2.setChecked(checked);
            v2.setEnabled(true);
        }
    }

    /**
     * true returns to the first page: it re-adds scrollView to topBar and passes contentLayout in
     * the later pair of view arguments, with an onPrepare that detaches hiddenViews. false opens
     * the colour page: it attaches contentLayout, fills it with hiddenViews, refreshes the pickers
     * and passes contentLayout in the earlier pair, with an onPrepare that detaches scrollView.
     * Both transitions take 300 ms.
     */
    public final void setExpanded(boolean expanded)
    {
        if (expanded)
        {
            ViewUtils.addViewSafely(topBar, scrollView);
            // While scrollView is disabled, onClick returns at once, so taps during the transition
            // do nothing until onPrepare enables the views again.
            contentLayout.setEnabled(false);
            scrollView.setEnabled(false);

            SlideAnimation.animateTransition
                    (
                            this,
                            topBar,
                            viewSize,
                            true,
                            300L, null, null,
                            new View[] { contentLayout }, new int[] { 0 },
                            new SlideAnimation()
                            {
                                @Override
                                public final void onPrepare()
                                {
                                    for (View v : hiddenViews)
                                    {
                                        ViewUtils.removeFromParent(v);
                                    }
                                    contentLayout.setEnabled(true);
                                    scrollView.setEnabled(true);
                                }
                            }
                    );
        }
        else
        {
            // The second page's title is replaced by the tool colour title each time the page
            // opens.
            secondTitleTextView.setText(context.getString(R.string.app_setting_title_tool_color));
            // addViewSafely is used for contentLayout and each hidden view because the same views
            // are attached again every time the page opens.
            ViewUtils.addViewSafely(this, contentLayout);
            for (View v : hiddenViews)
            {
                ViewUtils.addViewSafely(contentLayout, v);
            }

            // Pushes the stored picker indices into the pickers before the page slides in.
            refresh();

            // Disabled for the same reason as on the other branch: onClick checks
            // scrollView.isEnabled.
            contentLayout.setEnabled(false);
            scrollView.setEnabled(false);

            SlideAnimation.animateTransition
                    (
                            this,
                            topBar,
                            viewSize,
                            true,
                            300L, new View[] { contentLayout }, new int[] { 0 }, null, null,
                            new SlideAnimation()
                            {
                                @Override
                                public final void onPrepare()
                                {
                                    ViewUtils.removeFromParent(scrollView);
                                    contentLayout.setEnabled(true);
                                    scrollView.setEnabled(true);
                                }
                            }
                    );
        }
    }

    /**
     * This runs on the main looper after 100 ms. postDelayed returns false when the message cannot
     * be queued, and then the same four steps run at once. The background picker is applied first
     * because applyBackgroundItem rewrites the first swatch of the other two pickers.
     */
    public final void refresh()
    {
        // applies the picker state after a short delay, or at once if the post fails
        boolean ok = new Handler(Looper.getMainLooper()).postDelayed
                (
                        new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                applyBackgroundItem(settingsState.toolColorBackgroundItem);
                                toolColorPicker.setSelectedIndex(settingsState.toolColorBackgroundItem);
                                toolNormalPicker.setSelectedIndex(settingsState.toolColorNormalItem);
                                toolSelectPicker.setSelectedIndex(settingsState.toolColorSelectItem);
                            }
                        },
                        100L
                );

        // Fallback when the delayed post could not be queued, so the pickers still get the stored
        // state.
        if (!ok)
        {
            applyBackgroundItem(settingsState.toolColorBackgroundItem);
            toolColorPicker.setSelectedIndex(settingsState.toolColorBackgroundItem);
            toolNormalPicker.setSelectedIndex(settingsState.toolColorNormalItem);
            toolSelectPicker.setSelectedIndex(settingsState.toolColorSelectItem);
        }
    }

    /**
     * Plain full-width container of the given height. Its children are placed by the margins that
     * layoutForWidth sets.
     */
    private static FrameLayout createRow(Context context, int height)
    {
        FrameLayout rowFrame = new FrameLayout(context);
        rowFrame.setLayoutParams(ViewUtils.frameParams(0, 0, LayoutParams.MATCH_PARENT, height));
        return rowFrame;
    }

    /**
     * Section header style: white text on a 0xff555555 background, vertically centred and
     * start-aligned.
     */
    private static TextView createLabel(Context context, String text, int height)
    {
        TextView textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setBackgroundColor(0xff555555);
        textView.setTextSize(AppConfig.getTitleTextSize());
        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        textView.setText(text);
        textView.setLayoutParams(ViewUtils.frameParams(0, 0, LayoutParams.MATCH_PARENT, height));
        return textView;
    }

    /**
     * Small caption in grey, aligned to the bottom-start, used above each colour picker and as end
     * padding.
     */
    private static TextView createDimLabel(Context context, String text, int height)
    {
        TextView textView = new TextView(context);
        textView.setTextColor(0xff555555);
        textView.setBackgroundColor(Color.TRANSPARENT);
        textView.setTextSize(AppConfig.getSmallTextSize());
        textView.setGravity(Gravity.BOTTOM | Gravity.START);
        textView.setText(text);
        textView.setLayoutParams(ViewUtils.frameParams(0, 0, LayoutParams.MATCH_PARENT, height));
        return textView;
    }

    /**
     * Uses shape code 28 with the styling from createSliderItem.
     */
    private static ShapeView createSlider(Context context, float strokeWidth, int width, int height)
    {
        return createSliderItem(context, 28, strokeWidth, width, height);
    }

    /**
     * Builds a blue ShapeStyle with fixed size ratio, offset and style, and wraps it in a
     * ShapeView of the given pixel size. Callers change the style afterwards through getShape, as
     * initViews does for the customize icons.
     */
    private static ShapeView createSliderItem(Context context, int shapeCode, float strokeWidth, int width, int height)
    {
        ShapeStyle style = new ShapeStyle();
        style.mode = 1;
        style.code = shapeCode;
        style.sizeRatio = 0.65f;
        style.strokeColor = 0xff007aff;
        style.fillColor = style.strokeColor;
        style.strokeRatio = strokeWidth;
        style.rotation = 0.0f;
        style.offsetX = 0.5f;
        style.style = 2;

        ShapeView shapeView = new ShapeView(context);
        shapeView.setShape(style);
        shapeView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        return shapeView;
    }

    /**
     * Each lookup subtracts the base tag and returns null outside the list. getResolutionItem(4)
     * gives index 1, getCustomizeSwitch(18) gives index 9, and getCustomizeSwitch(8) gives null.
     */
    private ShapeView getResolutionItem(int mode) { return ((mode -= 3) >= 0 && mode < resolutionItems.size()) ? resolutionItems.get(mode) : null; }
    /**
     * Base 9 is used by all four tag 9 to 18 lists, so one tag picks matching entries in each.
     */
    private ShapeView getCustomizeItem(int mode) { return ((mode -= 9) >= 0 && mode < customizeItems.size()) ? customizeItems.get(mode) : null; }
    private Switch getCustomizeSwitch(int mode) { return ((mode -= 9) >= 0 && mode < customizeSwitches.size()) ? customizeSwitches.get(mode) : null; }
    private ShapeView getBlurItem(int mode) { return ((mode -= 9) >= 0 && mode < blurItems.size()) ? blurItems.get(mode) : null; }
    private ContentFrame getBlurLabel(int mode) { return ((mode -= 9) >= 0 && mode < blurLabels.size()) ? blurLabels.get(mode) : null; }

    /**
     * The frame and its text both carry the mode tag. Clicks on the frame go to onClick with that
     * tag, and the frame's touch highlight comes from onTouch. The frame is two unit widths wide,
     * and the red text fills it.
     */
    private ContentFrame createResetRow(Context context, int mode, int height)
    {
        ContentFrame frame = new ContentFrame(context);
        frame.setTag(mode);
        ViewUtils.setClickListener(frame, this);
        frame.setOnTouchListener(this);

        final String text = context.getString(R.string.reset);
        TextView textView = createLabel(context, text, height);
        textView.setTag(mode);
        textView.setTextSize(AppConfig.getSmallTextSize());
        textView.setBackgroundColor(0xff555555);
        textView.setTextColor(0xffff7f7f);
        textView.setGravity(Gravity.CENTER);
        textView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        frame.setLayoutParams(new FrameLayout.LayoutParams(2 * AppConfig.getUnitWidth(), height));
        ViewUtils.addViewSafely(frame, textView);
        return frame;
    }

    /**
     * Full-width white row. Its text view is stored in frame.content so callers can cast it back
     * to TextView and change the text later, as initViews does for the section rows.
     */
    private ContentFrame createToggleRow(Context context, int mode, final String text, int height)
    {
        ContentFrame frame = new ContentFrame(context);
        frame.setTag(mode);
        ViewUtils.setClickListener(frame, this);
        frame.setOnTouchListener(this);

        TextView textView = new TextView(context);
        textView.setTextColor(0xff1b1b1b);
        textView.setBackgroundColor(Color.WHITE);
        textView.setTextSize(AppConfig.getSmallTextSize());
        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        textView.setText(text);

        textView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
        layout.leftMargin = 0;
        frame.setLayoutParams(layout);
        frame.content = textView;
        ViewUtils.addViewSafely(frame, textView);
        return frame;
    }

    /**
     * Builds both pages. topBar is attached to this view at the end, while contentLayout stays
     * detached until setExpanded(false). Every clickable view gets an Integer tag here, which
     * onClick relies on.
     */
    private void initViews(Context context)
    {
        this.context = context;
        final int unitWidthPx       = AppConfig.getUnitWidth();
        final int smallRowHeight    = AppConfig.getItemHeight();
        // One and a half row heights, used for the empty padding at the bottom of the scroll list.
        final int headerHeight      = (int)(smallRowHeight * 1.5f);
        final int separatorHeight   = AppConfig.dpToPx(1.0f);
        final int iconStrokeWidth   = AppConfig.shapeSize();

        // One-dp dark line, placed between the title bar and the scroll view at the end of this
        // method.
        View separator = new View(context);
        separator.setBackgroundColor(0xff1b1b1b);
        separator.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, separatorHeight));

        // top bar
        {
            topBar = new LinearLayout(context);
            topBar.setBackgroundColor(Color.WHITE);
            topBar.setOrientation(LinearLayout.VERTICAL);
            // onTouch returns true for topBar, so touches that reach the page background are
            // consumed.
            topBar.setOnTouchListener(this);

            // title bar
            {
                titleBar = new FrameLayout(context);
                titleBar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, smallRowHeight));

                {
                    TextView textView = new TextView(context);
                    textView.setTextColor(0xff1b1b1b);
                    textView.setBackgroundColor(Color.TRANSPARENT);
                    textView.setTextSize(AppConfig.getTitleTextSize());
                    textView.setGravity(Gravity.CENTER);
                    textView.setText(context.getString(R.string.app_setting_title_app_setting));
                    textView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, smallRowHeight));
                    ViewUtils.addViewSafely(titleBar, textView);
                }

                {
                    TextView textView = new TextView(context);
                    // Tag 1 makes onClick commit the switch states into settingsState and flags
                    // and then notify the listener.
                    textView.setTag(1);
                    textView.setTextColor(0xff007aff);
                    textView.setBackgroundColor(Color.TRANSPARENT);
                    textView.setTextSize(AppConfig.getButtonTextSize());
                    textView.setGravity(Gravity.CENTER);
                    ViewUtils.setClickListener(textView, this);
                    textView.setText(context.getString(R.string.done));
                    textView.setLayoutParams(new FrameLayout.LayoutParams(2 * unitWidthPx, smallRowHeight));
                    ViewUtils.addViewSafely(titleBar, textView);
                    doneButton = textView;
                }

                titleBar.setBackgroundColor(Color.WHITE);
            }

            // create
            {
                // Three resolution indicators, created with code 32, which setItemSelected uses
                // for the unselected state.
                for (int i = 3; i <= 5; ++i)
                {
                    ShapeView item = createSliderItem(context, 32, iconStrokeWidth, smallRowHeight, smallRowHeight);
                    resolutionItems.add(item);
                }

                // Ten grey icons for tags 9 to 18. The switch gives some tags their own shape code
                // or size. Tags 9, 13 and 16 keep the defaults from createSlider.
                for (int i = 9; i <= 18; ++i)
                {
                    ShapeView item = createSlider(context, iconStrokeWidth, smallRowHeight, smallRowHeight);
                    final ShapeStyle style = item.getShape();
                    style.strokeColor = 0xff555555;
                    style.fillColor = style.strokeColor;
                    switch (i)
                    {
                        case 10:
                            style.code = 6;
                            style.sizeRatio = 0.75f;
                            break;
                        case 11:
                            style.code = 11;
                            break;
                        case 12:
                            style.code = 22;
                            break;
                        case 14:
                            style.code = 0;
                            break;
                        case 15:
                        case 17:
                            style.code = 20;
                            break;
                        case 18:
                            style.mode = 0;
                            style.code = 24000;
                            style.rotation = 180.0f;
                            style.offsetX = 0.5f;
                            style.style = 0;
                            break;
                    }
                    customizeItems.add(item);
                }

                // Each switch carries its row tag, so onCheckedChanged can tell which one changed
                // and getCustomizeSwitch can find it.
                for (int i = 9; i <= 18; ++i)
                {
                    Switch toggle = new Switch(context);
                    toggle.setTag(i);
                    toggle.setOnCheckedChangeListener(this);
                    final int width = (int)(unitWidthPx * 1.5f);
                    toggle.setLayoutParams(ViewUtils.frameParams(0, 0, width, smallRowHeight));
                    toggle.setChecked(false);
                    toggle.setTextSize(AppConfig.getButtonTextSize());
                    toggle.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
                    toggle.setText("");
                    toggle.setTextColor(0xff555555);
                    toggle.setBackgroundColor(Color.TRANSPARENT);
                    customizeSwitches.add(toggle);
                }

                for (int i = 9; i <= 18; ++i)
                {
                    ShapeView item = createSlider(context, iconStrokeWidth, smallRowHeight, smallRowHeight);
                    blurItems.add(item);
                }

                // Labels are created with empty text. Each section below sets the text of its own
                // tags.
                for (int i = 9; i <= 18; ++i)
                {
                    ContentFrame frame = createToggleRow(context, i, "", smallRowHeight);
                    blurLabels.add(frame);
                }
            }

            // scroll view
            {
                scrollView = new ScrollView(context);
                scrollView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

                scrollContent = new LinearLayout(context);
                scrollContent.setOrientation(LinearLayout.VERTICAL);
                scrollContent.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

                // resolution
                {
                    // The tab prefixes indent section titles by one step and row titles by two.
                    TextView textView = createLabel(context, "\t" + context.getString(R.string.app_setting_title_resolution), smallRowHeight);
                    ViewUtils.addViewSafely(scrollContent, textView);

                    final String[] modeStrings = new String[]
                            {
                                    context.getString(R.string.app_setting_image_log_resolution),
                                    context.getString(R.string.app_setting_image_mid_resolution),
                                    context.getString(R.string.app_setting_image_high_resolution)
                            };
                    // The toggle row tagged 3 to 5 takes the clicks, and the indicator is added
                    // after it in the same frame, so the indicator is drawn on top.
                    for (int i = 3; i <= 5; ++i)
                    {
                        FrameLayout rowFrame = createRow(context, smallRowHeight);
                        ContentFrame item = createToggleRow(context, i, "\t\t" + modeStrings[i - 3], smallRowHeight);
                        ViewUtils.addViewSafely(rowFrame, item);
                        final ShapeView slider = getResolutionItem(i);
                        ViewUtils.addViewSafely(rowFrame, slider);
                        ViewUtils.addViewSafely(scrollContent, rowFrame);
                    }
                }

                // customize
                {
                    // first
                    {

                        // Header row of the customize section. Its reset button, tagged 9, sits
                        // over the right end of the label.
                        FrameLayout rowFrame = createRow(context, smallRowHeight);
                        TextView item = createLabel(context, "\t" + context.getString(R.string.app_setting_title_customize), smallRowHeight);
                        ViewUtils.addViewSafely(rowFrame, item);
                        customizeResetButton = createResetRow(context, 9, smallRowHeight);
                        ViewUtils.addViewSafely(rowFrame, customizeResetButton);
                        ViewUtils.addViewSafely(scrollContent, rowFrame);
                    }

                    {
                        final String[] modeStrings = new String[]
                                {
                                        context.getString(R.string.app_setting_customize_use_compare),
                                        context.getString(R.string.app_setting_customize_use_fill),
                                        context.getString(R.string.app_setting_customize_use_mosaic_pattern),
                                };
                        // Label, icon, blur item and switch share one frame, drawn in that order.
                        // The label ends before the switch after layoutForWidth, and tapping the
                        // label reaches onClick, which returns for these tags.
                        for (int i = 10; i <= 12; ++i)
                        {
                            FrameLayout rowFrame = createRow(context, smallRowHeight);
                            final ContentFrame v2 = getBlurLabel(i);
                            if (v2 != null)
                            {
                                final TextView tv = (TextView) v2.content;
                                tv.setText(modeStrings[i - 10]);
                            }
                            final ShapeView item = getCustomizeItem(i);
                            final Switch rowSwitch = getCustomizeSwitch(i);
                            final ShapeView slider = getBlurItem(i);
                            ViewUtils.addViewSafely(rowFrame, v2);
                            ViewUtils.addViewSafely(rowFrame, item);
                            ViewUtils.addViewSafely(rowFrame, slider);
                            ViewUtils.addViewSafely(rowFrame, rowSwitch);
                            ViewUtils.addViewSafely(scrollContent, rowFrame);
                        }
                    }

                }

                // one blur editor
                {
                    // first
                    {

                        FrameLayout rowFrame = createRow(context, smallRowHeight);
                        TextView item = createLabel(context, "\t" + context.getString(R.string.BlurManagerAdvancedOneBlurEditorTitle), smallRowHeight);
                        ViewUtils.addViewSafely(rowFrame, item);
                        // Reset for the one blur editor section, tagged 13.
                        oneBlurResetButton = createResetRow(context, 13, smallRowHeight);
                        ViewUtils.addViewSafely(rowFrame, oneBlurResetButton);
                        ViewUtils.addViewSafely(scrollContent, rowFrame);
                    }

                    {
                        final String[] modeStrings = new String[]
                                {
                                        context.getString(R.string.app_setting_customize_use_tint),
                                        context.getString(R.string.BlurManagerAdvancedUseAdjustSlider),
                                };
                        // Rows for tint, tag 14, and the adjustment slider, tag 15.
                        for (int i = 14; i <= 15; ++i)
                        {
                            FrameLayout rowFrame = createRow(context, smallRowHeight);
                            final ContentFrame v2 = getBlurLabel(i);
                            if (v2 != null)
                            {
                                final TextView tv = (TextView) v2.content;
                                tv.setText(modeStrings[i - 14]);
                            }
                            final ShapeView item = getCustomizeItem(i);
                            final Switch rowSwitch = getCustomizeSwitch(i);
                            final ShapeView slider = getBlurItem(i);
                            ViewUtils.addViewSafely(rowFrame, v2);
                            ViewUtils.addViewSafely(rowFrame, item);
                            ViewUtils.addViewSafely(rowFrame, slider);
                            ViewUtils.addViewSafely(rowFrame, rowSwitch);
                            ViewUtils.addViewSafely(scrollContent, rowFrame);
                        }
                    }

                }

                // overglaze
                {
                    // first
                    {

                        FrameLayout rowFrame = createRow(context, smallRowHeight);
                        TextView item = createLabel(context, "\t" + context.getString(R.string.BlurManagerAdvancedOverglazeEditor), smallRowHeight);
                        ViewUtils.addViewSafely(rowFrame, item);
                        // Reset for the overglaze section, tagged 16.
                        overglazeResetButton = createResetRow(context, 16, smallRowHeight);
                        ViewUtils.addViewSafely(rowFrame, overglazeResetButton);
                        ViewUtils.addViewSafely(scrollContent, rowFrame);
                    }

                    {
                        final String[] modeStrings = new String[]
                                {
                                        context.getString(R.string.BlurManagerAdvancedUseAdjustSlider),
                                        context.getString(R.string.BlurManagerAdvancedOverglazeMix),
                                };
                        // Rows for the overpaint adjustment slider, tag 17, and the mix mode, tag
                        // 18.
                        for (int i = 17; i <= 18; ++i)
                        {
                            FrameLayout rowFrame = createRow(context, smallRowHeight);
                            final ContentFrame v2 = getBlurLabel(i);
                            if (v2 != null)
                            {
                                final TextView tv = (TextView) v2.content;
                                tv.setText(modeStrings[i - 17]);
                            }
                            final ShapeView item = getCustomizeItem(i);
                            final Switch rowSwitch = getCustomizeSwitch(i);
                            final ShapeView slider = getBlurItem(i);
                            ViewUtils.addViewSafely(rowFrame, v2);
                            ViewUtils.addViewSafely(rowFrame, item);
                            ViewUtils.addViewSafely(rowFrame, slider);
                            ViewUtils.addViewSafely(rowFrame, rowSwitch);
                            ViewUtils.addViewSafely(scrollContent, rowFrame);
                        }
                    }

                }

                // general
                {
                    {
                        TextView textView = createLabel(context, "\t" + context.getString(R.string.app_setting_title_general), smallRowHeight);
                        ViewUtils.addViewSafely(scrollContent, textView);
                    }

                    // tool color
                    {
                        // Tag 7 makes onClick open the colour page through setExpanded(false)
                        // before notifying the listener.
                        ContentFrame item = createToggleRow(context, 7, "\t\t" + context.getString(R.string.app_setting_title_tool_color), smallRowHeight);
                        ViewUtils.addViewSafely(scrollContent, item);

                        final int smallerRowHeight = (int)(AppConfig.getItemHeight() * 0.5f);
                        final int pickerHeight = AppConfig.pickerHeight();
                        // A header label with null text and a 0.5 dp height, used as a thin grey
                        // line at the top of the colour page.
                        View colorSeparator = createLabel(context, null, AppConfig.dpToPx(0.5f));
                        hiddenViews.add(colorSeparator);

                        TextView textView = createDimLabel(context, "\t" + context.getString(R.string.app_setting_title_tool_background_color), smallerRowHeight);
                        toolColorPicker = new SnapSlider(context);
                        toolColorPicker.listener = this;
                        toolColorPicker.setBackgroundColor(Color.WHITE);
                        // Index 0 is black and index 1 is white. This index is what
                        // applyBackgroundItem receives.
                        final int[] colors = new int[]
                                {
                                        Color.BLACK,
                                        Color.WHITE
                                };

                        toolColorPicker.setColors(colors);
                        toolColorPicker.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, pickerHeight));

                        hiddenViews.add(textView);
                        hiddenViews.add(toolColorPicker);

                        textView = createDimLabel(context, "\t" + context.getString(R.string.app_setting_title_tool_normal_color), smallerRowHeight);
                        toolNormalPicker = new SnapSlider(context);
                        toolNormalPicker.listener = this;
                        toolNormalPicker.setBackgroundColor(Color.WHITE);
                        // Mode 0 gives 27 colours: three greys, from black to light grey, followed
                        // by the 24 hues.
                        normalColors = createColorGradient(0.5f, 0);
                        toolNormalPicker.setColors(normalColors);
                        toolNormalPicker.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, pickerHeight));

                        hiddenViews.add(textView);
                        hiddenViews.add(toolNormalPicker);

                        textView = createDimLabel(context, "\t" + context.getString(R.string.app_setting_title_tool_select_color), smallerRowHeight);
                        toolSelectPicker = new SnapSlider(context);
                        toolSelectPicker.listener = this;
                        toolSelectPicker.setBackgroundColor(Color.WHITE);
                        // Mode 1 gives 25 colours: black followed by the 24 hues, with a higher
                        // saturation than the normal picker.
                        selectColors = createColorGradient(0.9f, 1);
                        toolSelectPicker.setColors(selectColors);
                        toolSelectPicker.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, pickerHeight));

                        hiddenViews.add(textView);
                        hiddenViews.add(toolSelectPicker);

                        // Bottom padding so the last row can scroll clear of the screen edge.
                        TextView padding = createDimLabel(context, "", headerHeight);
                        ViewUtils.addViewSafely(scrollContent, padding);
                    }
                }

                scrollContent.setBackgroundColor(Color.WHITE);
                scrollView.setBackgroundColor(Color.WHITE);
                ViewUtils.addViewSafely(scrollView, scrollContent);
            }

            // for animation
            contentLayout = new LinearLayout(context);
            // Vertical stack of the second title bar and then the hidden views, in the order they
            // are added.
            contentLayout.setOrientation(LinearLayout.VERTICAL);
            contentLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            contentLayout.setBackgroundColor(Color.WHITE);

            // title bar
            {
                // Its text view is kept in secondTitleTextView because setExpanded(false) rewrites
                // it.
                secondTitleBar = new FrameLayout(context);
                secondTitleBar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, smallRowHeight));

                {
                    TextView textView = new TextView(context);
                    textView.setTextColor(0xff1b1b1b);
                    textView.setBackgroundColor(Color.TRANSPARENT);
                    textView.setTextSize(AppConfig.getTitleTextSize());
                    textView.setGravity(Gravity.CENTER);
                    textView.setText(context.getString(R.string.app_setting_title_app_setting));
                    textView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, smallRowHeight));
                    secondTitleTextView = textView;
                    ViewUtils.addViewSafely(secondTitleBar, secondTitleTextView);
                }

                {
                    TextView textView = new TextView(context);
                    // Tag 8 makes onClick check the two picker selections before closing the
                    // colour page.
                    textView.setTag(8);
                    textView.setTextColor(0xff007aff);
                    textView.setBackgroundColor(Color.TRANSPARENT);
                    textView.setTextSize(AppConfig.getButtonTextSize());
                    textView.setGravity(Gravity.CENTER);
                    ViewUtils.setClickListener(textView, this);
                    textView.setText(context.getString(R.string.done));
                    textView.setLayoutParams(new FrameLayout.LayoutParams(2 * unitWidthPx, smallRowHeight));
                    secondDoneButton = textView;
                    ViewUtils.addViewSafely(secondTitleBar, secondDoneButton);
                }

                secondTitleBar.setBackgroundColor(Color.WHITE);

                ViewUtils.addViewSafely(contentLayout, secondTitleBar);
            }
        }

        // Only topBar and its children are attached here. contentLayout is attached by
        // setExpanded(false).
        ViewUtils.addViewSafely(this, topBar);

        ViewUtils.addViewSafely(topBar, titleBar);
        ViewUtils.addViewSafely(topBar, separator);
        ViewUtils.addViewSafely(topBar, scrollView);
    }

    /**
     * Builds 24 HSV triples whose hue starts at 0 and steps down by 15 degrees with wrap-around,
     * giving 0, 345, 330 and so on down to 15. Saturation is the argument, and value is 0.8 for i
     * from 13 to 22 and 1.0 otherwise. The triples are converted to 72 RGB bytes, and the result
     * is written after a prefix chosen by colorOptionMode.
     */
    private static int[] createColorGradient(float saturation, int colorOptionMode)
    {
        final int count = 24;
        final int inCount = count * 3;
        // Mode 1 has a one-colour prefix, and any other mode gets room for three, so 24 + 1 or 24
        // + 3 slots.
        final int returnColorsCount = (colorOptionMode == 1) ? (count + 1) : (count + 3);
        int[] colors = new int[returnColorsCount];

        float[] inFloats = new float[inCount];
        byte[] outBytes = new byte[inCount];

        float hue = 0.0f;
        int offset = 0;
        for (int i = 0 ; i < count ; ++i)
        {
            inFloats[offset] = hue;
            inFloats[offset + 1] = saturation;

            // Indices 13 to 22 cover the hues from 165 down to 30 degrees, which are drawn with
            // value 0.8 instead of 1.0.
            if (13 <= i && i <= 22)
            {
                inFloats[offset + 2] = 0.8f;
            }
            else
            {
                inFloats[offset + 2] = 1.0f;
            }

            offset += 3;
            // Subtracting after reaching 0 gives -15, which wraps to 345. The hue therefore stays
            // within 0 to 360.
            hue -= 15.0f;
            if (hue < 0.0f)
            {
                hue += 360.0f;
            }
        }

        // Reads count triples from inFloats and writes three bytes per colour into outBytes, which
        // the loop below reads as red, green and blue.
        ImageOps.hsvToRgb(outBytes, inFloats, count);

        int position = 0;
        switch (colorOptionMode)
        {
            case 0:
                colors[position++] = Color.BLACK;
                colors[position++] = 0xff555555;
                colors[position++] = 0xffaaaaaa;
                break;
            case 1:
                colors[position++] = Color.BLACK;
                break;
            case 2:
                break;
        }

        int bytePosition = 0;
        for (int i = 0 ; i < count ; ++i)
        {
            final int alpha = 0xff;
            // Java bytes are signed, so masking turns, for example, -1 into 255 before the shift.
            final int red = outBytes[bytePosition++] & 0xff;
            final int grn = outBytes[bytePosition++] & 0xff;
            final int blu = outBytes[bytePosition++] & 0xff;
            // Packs opaque ARGB. Red 255, green 128 and blue 0 give 0xffff8000.
            colors[position++] = (alpha << 24) | (red << 16) | (grn << 8) | (blu << 0);
        }

        return colors;
    }

    /**
     * Stores the mode, then sets swatch 0 of both colour arrays to the opposite of the background
     * picker's colour at that index: white for 0 and black for 1. Other modes leave the arrays
     * unchanged, but they are still pushed to both pickers.
     */
    private void applyBackgroundItem(int mode)
    {
        settingsState.toolColorBackgroundItem = mode;

        switch (settingsState.toolColorBackgroundItem)
        {
            case 0:
                normalColors[0] = Color.WHITE;
                selectColors[0] = Color.WHITE;
                break;
            case 1:
                normalColors[0] = Color.BLACK;
                selectColors[0] = Color.BLACK;
                break;
        }
        toolNormalPicker.setColors(normalColors);
        toolSelectPicker.setColors(selectColors);
    }

    /**
     * Picker selections change settingsState directly, without the listener. They are reported
     * only when a Done tag later reaches onClick.
     */
    @Override
    public final void onSelected(SnapSlider slider, int index)
    {
        if (slider == toolColorPicker)
        {
            applyBackgroundItem(index);
        }
        else if (slider == toolNormalPicker)
        {
            settingsState.toolColorNormalItem = index;
        }
        else if (slider == toolSelectPicker)
        {
            settingsState.toolColorSelectItem = index;
        }
    }

    /**
     * Gives rows a press highlight. ACTION_DOWN records the view and tints it 0xffeeeeee. Up,
     * cancel and any other action restore white and clear tracking, while move keeps the tint.
     * Every event is consumed, so touches on other views are dropped while one view is tracked.
     */
    @Override
    public final boolean onTouch(View v, MotionEvent event)
    {
        if (v == topBar)
        {
            return true;
        }

        if (touchedView == null || touchedView == v)
        {
            // The event is also passed to the view's own onTouchEvent, so its normal touch
            // handling still runs even though this listener consumes the event.
            v.onTouchEvent(event);
            int color = Color.WHITE;
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    touchedView = v;
                    color = 0xffeeeeee;
                    break;
                case MotionEvent.ACTION_UP:
                    // performClick is called here only for a view that reports no click listeners.
                    if (!v.hasOnClickListeners())
                    {
                        v.performClick();
                    }
                    touchedView = null;
                    break;
                case MotionEvent.ACTION_MOVE:
                    return true;
                default:
                    touchedView = null;
                    break;
            }
            v.setBackgroundColor(color);
        }

        return true;
    }

    /**
     * Returns early when no listener is set or while scrollView is disabled during a transition.
     * The tag selects the action: 1 commits the switches, 3 to 5 pick the resolution, 7 opens and
     * 8 closes the colour page, and 9, 13 and 16 reset their sections. Resets and switch-row taps
     * return without notifying. The remaining cases fall through to the listener.
     */
    @Override
    public final void onClick(View v)
    {
        if (listener == null)
        {
            return;
        }
        if (scrollView.isEnabled() == false)
        {
            return;
        }
        // Every view that has this class as its click listener was given an Integer tag in
        // initViews, so the cast succeeds for them.
        switch ((Integer) v.getTag())
        {
            case 1:
            {
                // Each switch sets or clears only its own mask bit. If switch 11 is on, customize
                // |= 65536; if it is off, customize &= ~65536, and the other bits are kept.
                for (int i = 10; i <= 12; ++i)
                {
                    Switch rowSwitch = getCustomizeSwitch(i);
                    if (rowSwitch != null)
                    {
                        final boolean checked = rowSwitch.isChecked();
                        final int index = i - 10;
                        final int f = (index >= 0 && index < flagMasks.length) ? flagMasks[index] : 0;
                        if (checked)
                        {
                            settingsState.customize |= f;
                        }
                        else
                        {
                            settingsState.customize &= ~f;
                        }
                    }
                }


                for (int i = 14; i <= 15; ++i)
                {
                    Switch rowSwitch = getCustomizeSwitch(i);
                    if (rowSwitch != null)
                    {
                        // Converted to 0 or 1 so it can be stored in the integer fields or flipped
                        // with XOR.
                        final int checked = rowSwitch.isChecked() ? 1 : 0;
                        switch (i)
                        {
                            case 14:
                                if (checked != 0)
                                {
                                    settingsState.customize |= 0x20000;
                                }
                                else
                                {
                                    settingsState.customize &= ~0x20000;
                                }
                                break;
                            case 15:
                                // XOR with 1 inverts the value: on stores 0 and off stores 1. This
                                // matches the == 0 test that applySettings uses to show the
                                // switch.
                                flags.blurAdjustmentTool = checked ^ 1;
                                break;
                        }
                    }
                }

                for (int i = 17; i <= 18; ++i)
                {
                    Switch rowSwitch = getCustomizeSwitch(i);
                    if (rowSwitch != null)
                    {
                        final int checked = rowSwitch.isChecked() ? 1 : 0;
                        switch (i)
                        {
                            case 17:
                                flags.blurOverpaintAdjustmentTool = checked ^ 1;
                                break;
                            case 18:
                                // Not inverted: on stores 1 and off stores 0, matching the == 1
                                // test in applySettings.
                                flags.blurMakeMode = checked;
                                break;
                        }
                    }
                }
                break;
            }
            case 3:
            case 4:
            case 5:
            {
                final int tag = (Integer) v.getTag();
                for (int i = 3; i <= 5; ++i)
                {
                    // Exactly one indicator gets the selected shape: the one whose tag equals the
                    // clicked tag.
                    setItemSelected(getResolutionItem(i), tag == i);
                }

                final int position = (tag - 3);
                // Tag 3, 4 or 5 becomes position 0, 1 or 2, which is passed to
                // MathUtils.validOrDefault with AppSettings.defaultResolution.
                settingsState.imageResolution = MathUtils.validOrDefault(position, AppSettings.defaultResolution);

                // The explanation toast appears on every resolution click, including a click on
                // the row that is already selected.
                Toast.makeText(context, context.getString(R.string.app_setting_title_resolution_explain), Toast.LENGTH_SHORT).show();
                break;
            }
            case 7:
            {
                setExpanded(false);
                break;
            }
            case 8:
            {
                // The condition holds only when both indices are 0. Normal 0 and select 0 is
                // refused, while normal 0 and select 3, or normal 2 and select 2, closes the page.
                if (settingsState.toolColorNormalItem == 0 && settingsState.toolColorNormalItem == settingsState.toolColorSelectItem)
                {
                    Toast.makeText(getContext(), getContext().getString(R.string.app_setting_tool_color_select_error_1), Toast.LENGTH_SHORT).show();

                    // shake
                    {
                        // Both pickers are shaken with random arguments: the first is 100 to 140
                        // in steps of 10, and the second is 20 or 30.
                        final int range = 10;
                        final Random random = new Random();

                        new SlideAnimation()
                        {
                            @Override
                            public final void onPrepare()
                            {
                                super.onPrepare();
                            }
                        }.slide(toolNormalPicker, 100 + random.nextInt(5) * range, 20 + random.nextInt(2) * range);
                        new SlideAnimation()
                        {
                            @Override
                            public final void onPrepare()
                            {
                                super.onPrepare();
                            }
                        }.slide(toolSelectPicker, 100 + random.nextInt(5) * range, 20 + random.nextInt(2) * range);
                    }
                    // A refused selection keeps the colour page open and does not notify the
                    // listener.
                    return;
                }
                setExpanded(true);
                break;
            }
            case 9:
            {
                // Only the switches change here, and they change silently. settingsState is not
                // touched until the Done button tagged 1 commits.
                for (int i = 10; i <= 12; ++i)
                {
                    final Switch v2 = getCustomizeSwitch(i);
                    if (v2 != null)
                    {
                        v2.setEnabled(false);
                        v2.setChecked(false);
                        v2.setEnabled(true);
                    }
                }
                return;
            }
            case 13:
            {
                // Sets tint, tag 14, off and the adjustment slider, tag 15, on. Tag 13's switch is
                // also set, though it is not placed in any row.
                for (int i = 13; i <= 15; ++i)
                {
                    final Switch v2 = getCustomizeSwitch(i);
                    if (v2 != null)
                    {
                        final boolean checked = (i == 15);
                        v2.setEnabled(false);
                        v2.setChecked(checked);
                        v2.setEnabled(true);
                    }
                }
                return;
            }
            case 16:
            {
                // Sets the overpaint adjustment slider, tag 17, off and the mix mode, tag 18, on.
                // Tag 16's switch is set to off.
                for (int i = 16; i <= 18; ++i)
                {
                    final Switch v2 = getCustomizeSwitch(i);
                    if (v2 != null)
                    {
                        final boolean checked = (i == 18);
                        v2.setEnabled(false);
                        v2.setChecked(checked);
                        v2.setEnabled(true);
                    }
                }
                return;
            }
            // These tags belong to switch-row labels. Taps on them do nothing and do not notify.
            case 10:
            case 11:
            case 12:
            case 14:
            case 15:
            case 17:
            case 18:
                return;
            default:
                break;
        }
        // Reached by tags 1, 3, 4, 5 and 7, by tag 8 when its check passes, and by any tag not
        // listed above.
        listener.onValueChanged(this, (Integer) v.getTag());
    }

    /**
     * Switches the shape code between 31 for selected and 32 for unselected, then invalidates so
     * the view redraws. A null shapeView throws, so callers pass in-range tags only.
     */
    private static void setItemSelected(ShapeView shapeView, boolean selected)
    {
        if (selected)
        {
            shapeView.getShape().code = 31;
        }
        else
        {
            shapeView.getShape().code = 32;
        }
        shapeView.invalidate();
    }

    /**
     * Reacts only to user toggles: applySettings and the resets disable a switch while setting it,
     * and this method returns for a disabled switch. For tags 15 and 17 it shows one of two
     * explanations, chosen by the new state. No setting changes until Done commits.
     */
    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        if (buttonView.isEnabled() == false)
        {
            return;
        }
        final int tag = (Integer)buttonView.getTag();
        switch (tag)
        {
            case 15:
            case 17:
            {
                Toast.makeText(context, context.getString(isChecked ? R.string.BlurManagerAdvancedOneBlurEditorUseAdjustSliderExplain_1 : R.string.BlurManagerAdvancedOneBlurEditorUseAdjustSliderExplain_2), Toast.LENGTH_SHORT).show();

                break;
            }
            default:
            {
                break;
            }
        }
    }

    /**
     * Receives this view and the Integer tag of the clicked control after onClick has applied its
     * own handling.
     */
    public interface OnSettingChangeListener
    {
        public void onValueChanged(AppSettingView source, int tag);
    }
}
