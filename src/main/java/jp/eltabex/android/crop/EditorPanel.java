/*
 * Builds a vertical editing panel: a one-cell picker board sits above a content block that holds a
 * slider, a row of five shape items and a tab bar. The selected tab decides what the slider edits.
 * Tab 0 edits size, shown as a percentage of sliderState.maxProgress and shifted so that the
 * slider starts at the minimum. Tab 1 edits offset, shown as a percentage of maxOffset. Slider
 * moves, item clicks and a click on the picker's first cell go to menu with mode codes.
 * calculateHeight must run before reset, a tab change or a size-mode slider event, because it
 * supplies the SliderState those read; populateItems builds the items and sizes the children.
 */
package jp.eltabex.android.crop;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import jp.eltabex.android.AppConfig;
import jp.eltabex.android.board2.ContainerRow;
import jp.eltabex.android.board2.ColorScheme;
import jp.eltabex.android.board2.PieceBoard;
import jp.eltabex.android.board2.ShapeView;
import jp.eltabex.android.board2.SlidePanel;
import jp.eltabex.android.board2.TabBar;
import jp.eltabex.android.board2.ViewUtils;
import jp.eltabex.android.drawing.ShapeStyle;
import jp.eltabex.android.util.MathUtils;

public final class EditorPanel extends LinearLayout
	implements View.OnClickListener, View.OnTouchListener,
				TabBar.TabSelectListener, SlidePanel.SlideListener, PieceBoard.CellClickListener {

	/**
	 * The two float callbacks get mode 0 for size and 2 for offset; onItemChosen gets 1 with an
	 * item index, or 3 with 0 for the picker's first cell.
	 */
	public interface PanelListener {
		void onProgressChanged(int mode, float val);
		void onValueChanged(int mode, float val);
		void onItemChosen(int val, int index);
	}
	public PanelListener menu = null;

	private String sizeLabel = "Size", offsetLabel = "Offset";
	private SliderState sliderState = null;
	private PieceBoard colorPicker = null;
	private LinearLayout contentLayout = null;
	private SlidePanel mainSlider = null;
	private LinearLayout itemRow = null;
	private final ArrayList<ShapeView> items = new ArrayList<ShapeView>();
	private TabBar toolbar = null;

	/**
	 * Index of the highlighted item; selectItem sets it to -1 when it clears a highlight and no
	 * valid new index follows.
	 */
	private int selectedIndex = 0;
	private ColorScheme theme = new ColorScheme();

	public EditorPanel(Context context) {
		super(context);
		setOrientation(VERTICAL);

		// ColorPicker + first cell
		PieceBoard pickerBoard = new PieceBoard(context);
		pickerBoard.listener = this;
		pickerBoard.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// Cells use 95% of the configured cell size, with grid-size gaps on both axes.
		int size = (int) (AppConfig.getCellSize() * 0.95f);
		int gap = AppConfig.gridSize();
		ShapeStyle[] shapes = new ShapeStyle[1];
		ShapeStyle ss = new ShapeStyle();
		ss.mode = 1; ss.code = 26;
		ss.sizeRatio = 0.9f;
		ss.strokeColor = 0xffff7f7f; ss.fillColor = ss.strokeColor;
		ss.strokeRatio = AppConfig.getStrokeWidth(); ss.rotation = 0.0f;
		ss.offsetX = 1.0f; ss.style = 2;
		shapes[0] = ss;
		// A single null label, one per shape cell.
		String[] strs = new String[] { null };
		pickerBoard.setCells(shapes, strs, size, size, gap, gap);
		pickerBoard.setFirstCellBackground(ViewUtils.roundedRect(AppConfig.cornerRadius(), theme.backgroundColor));
		colorPicker = pickerBoard;

		// Content layout (slider + itemRow + toolbar)
		LinearLayout layout = new ContainerRow(context);
		layout.setOrientation(VERTICAL);
		// onTouch consumes touches on the content block, so they do not reach views behind the
		// panel.
		layout.setOnTouchListener(this);
		layout.setBackgroundColor(theme.backgroundColor);
		layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		contentLayout = layout;

		// Main slider
		SlidePanel slider = new SlidePanel(getContext());
		// The initial 0–100 range is replaced later by calculateHeight and refreshSlider.
		slider.setTag(0); slider.setMaxValue(100); slider.setValue(0, false);
		slider.listener = this; slider.hideThumb();
		mainSlider = slider;

		// Item row (5 ShapeViews)
		itemRow = new LinearLayout(context);
		itemRow.setOrientation(HORIZONTAL);

		// Toolbar
		toolbar = new TabBar(context);
		toolbar.tabListener = this;

		ViewUtils.addViewSafely(contentLayout, mainSlider);
		ViewUtils.addViewSafely(contentLayout, itemRow);
		ViewUtils.addViewSafely(contentLayout, toolbar);
		// The picker is added before the content block, so it sits above it in this vertical
		// layout.
		ViewUtils.addViewSafely(this, colorPicker);
		ViewUtils.addViewSafely(this, contentLayout);
	}

	/**
	 * Mode 0 turns progress into a percentage of maxProgress and removes the minimum from both
	 * ends, so the slider's zero is the smallest allowed size. With minProgress 16, maxProgress 64
	 * and progress 32, min is 25 and current is 50, so the range is 75, the value is 25 and the
	 * label reads 50%. Modes other than 0 and 1 change nothing.
	 */
	private void refreshSlider(int mode) {
		float min, current, len;
		switch (mode) {
		case 0:
			min = (float) sliderState.minProgress / (float) sliderState.maxProgress * 100.0f;
			current = (float) sliderState.progress / (float) sliderState.maxProgress * 100.0f;
			String sizeText = MathUtils.round(current) + "%";
			len = 100.0f - min;
			mainSlider.setMaxValue(len);
			mainSlider.setLeftText(sizeLabel);
			mainSlider.setRightText(sizeText);
			mainSlider.setValue(current - min, false);
			// Items stay usable while editing size and are set inactive in offset mode.
			ViewUtils.setInactive(itemRow, false);
			break;
		case 1:
			current = (float) sliderState.offset / (float) sliderState.maxOffset * 100.0f;
			String offsetText = MathUtils.round(current) + "%";
			mainSlider.setMaxValue(100.0f);
			mainSlider.setLeftText(offsetLabel);
			mainSlider.setRightText(offsetText);
			mainSlider.setValue(current, false);
			ViewUtils.setInactive(itemRow, true);
			break;
		default:
			break;
		}
	}

	/**
	 * Stores the state that later size computations read. It detaches the slider, lays it out at
	 * the given width and the configured slider height, and inserts it at the start of this panel.
	 * The value set here is the raw progress on a 0–100 scale until refreshSlider remaps it.
	 * Returns the slider height plus the item row's effective height.
	 */
	public int calculateHeight(SliderState state, int width) {
		sliderState = state;
		int height = AppConfig.getSliderHeight();
		SlidePanel slidePanel = mainSlider;
		ViewUtils.removeFromParent(slidePanel);
		slidePanel.layoutChildren(width, height);
		slidePanel.setMaxValue(100); slidePanel.setValue(sliderState.progress, false);
		ViewUtils.setSize(slidePanel, width, height);
		ViewUtils.addViewAtStart(this, slidePanel);
		height += 0;
		return height + ViewUtils.getEffectiveHeight(itemRow);
	}

	/**
	 * Returns to the first tab and redraws the slider in size mode, which needs sliderState
	 * already set.
	 */
	public void reset() {
		toolbar.selectTab(0, false);
		refreshSlider(0);
	}
	public void setProgress(int progress) { mainSlider.setValue(progress, false); }
	public void setSliderText(String text) { mainSlider.setLeftText(text); }
	public void setLabels(String size, String offset) { sizeLabel = size; offsetLabel = offset; }
	public void setSliderValueText(String text) { mainSlider.setRightText(text); }

	/**
	 * Removes the highlight from the current item, then highlights item i. An index outside items
	 * leaves nothing highlighted.
	 */
	public void selectItem(int i) {
		ShapeView view;
		int sel = selectedIndex;
		if (sel >= 0 && sel < items.size()) {
			view = items.get(selectedIndex);
			view.setBackgroundColor(Color.TRANSPARENT);
			// Keeps the shape's alpha but takes the theme text colour's RGB: text 0xff202020 with
			// stroke alpha 0x80 gives 0x80202020.
			int linecolor = ((theme.textColor & 0x00ffffff) | (view.getShape().strokeColor & ~0x00ffffff));
			view.setColors(linecolor, linecolor);
			selectedIndex = -1;
		}
		sel = i;
		if (sel >= 0 && sel < items.size()) {
			view = items.get(i);
			view.setBackgroundColor(theme.accentColor);
			// The selected item uses the hint colour's RGB, still with the shape's own alpha.
			int col = ((view.getShape().strokeColor & ~0x00ffffff) | (theme.hintColor & 0x00ffffff));
			view.setColors(col, col);
			selectedIndex = i;
		}
	}

	/**
	 * shapes must hold at least five entries, or the loop throws. labels fill the tab row, each
	 * tab half of graphWidth wide.
	 */
	public void populateItems(ShapeStyle[] shapes, String[] labels, int width, int height, int graphWidth) {
		int cellSize = AppConfig.getCellSize();
		int padding2 = AppConfig.padding();
		int pad = AppConfig.padding();
		colorPicker.setLayoutParams(new LayoutParams(graphWidth, cellSize));
		colorPicker.layoutCells(graphWidth,
			graphWidth - cellSize * 1 - padding2 - pad * 2,
			padding2, cellSize);
		// Clearing both first lets this run again without duplicating items.
		items.clear();
		itemRow.removeAllViews();
		for (int i = 0; i < 5; i++) {
			ShapeView sv = new ShapeView(itemRow.getContext());
			sv.setShape(shapes[i]);
			// The tag is the index that onClick reads back for selectItem and onItemChosen.
			sv.setTag(i);
			ViewUtils.setClickListener(sv, this);
			sv.setLayoutParams(new LayoutParams(width, height));
			items.add(sv);
			ViewUtils.addViewSafely(itemRow, sv);
			sv.invalidate();
		}
		int itemRowHeight = ViewUtils.getEffectiveHeight(itemRow);
		int cs = AppConfig.cellSpacing();
		int itemCount = items.size();
		View[] views = new View[itemCount];
		// Items are detached from the row so that layoutSpaced can place them across graphWidth
		// with the configured cell spacing.
		for (int j = 0; j < items.size(); j++) { views[j] = items.get(j); ViewUtils.removeFromParent(views[j]); }
		ViewUtils.totalWidth(views, cs, cs);
		ViewUtils.layoutSpaced(itemRow, views, graphWidth, cs, cs, itemRowHeight);
		int pad2 = AppConfig.padding();
		toolbar.tabRow.setItems(labels, graphWidth / 2, height - pad2, pad2);
		toolbar.selectTab(0, false);
		int sw = AppConfig.sliderWidth();
		int sh = AppConfig.getSliderHeight();
		// Slider width is capped at graphWidth and centred: graphWidth 1000 and sw 600 give x =
		// 200.
		if (sw >= graphWidth) sw = graphWidth;
		SlidePanel slidePanel = mainSlider;
		int x = (int) ((graphWidth - sw) * 0.5f);
		slidePanel.setLayoutParams(ViewUtils.linearParams(x, 0, sw, LayoutParams.WRAP_CONTENT));
		slidePanel.layoutChildren(sw, sh);
		// Slider, item row and toolbar go into contentLayout in that order; the row and toolbar
		// span graphWidth.
		ViewUtils.addViewSafely(contentLayout, slidePanel);
		itemRow.setLayoutParams(new LayoutParams(graphWidth, height));
		ViewUtils.addViewSafely(contentLayout, itemRow);
		toolbar.setLayoutParams(new LayoutParams(graphWidth, height));
		ViewUtils.addViewSafely(contentLayout, toolbar);
	}

	/**
	 * Stores the scheme and repaints the toolbar, backgrounds and picker cell. Every item gets the
	 * text colour's RGB with its own shape's alpha.
	 */
	public void applyTheme(ColorScheme scheme) {
		theme = scheme;
		mainSlider.setMaxValue(AppConfig.defaultMaxValue());
		toolbar.applyColors(theme);
		contentLayout.setBackgroundColor(theme.backgroundColor);
		colorPicker.setFirstCellBackground(ViewUtils.roundedRect(AppConfig.cornerRadius(), theme.backgroundColor));
		int index = 0; int count = items.size();
		while (index < count) {
			ShapeView item = items.get(index);
			int col = ((theme.textColor & 0x00ffffff) | (item.getShape().strokeColor & ~0x00ffffff));
			item.setColors(col, col);
			index++;
		}
	}

	@Override public void onSlideBegin(SlidePanel slidePanel) {}
	/**
	 * Adds back the minimum that refreshSlider removed, so a value of 25 with min 25 reports 50 as
	 * mode 0. Tab 1 reports the raw value as mode 2; other tabs report nothing.
	 */
	@Override public void onSlideMove(SlidePanel slidePanel, float val) {
		if (null == menu) return;
		int mode = toolbar.selectedIndex;
		if (mode == 0) {
			float min = (float) sliderState.minProgress / (float) sliderState.maxProgress * 100.0f;
			val += min;
			menu.onProgressChanged(0, val);
		} else if (mode == 1) {
			menu.onProgressChanged(2, val);
		}
	}
	@Override public void onSlideEnd(SlidePanel slidePanel) {}
	/**
	 * Same mapping as onSlideMove, but ends in onValueChanged.
	 */
	@Override public void onSlideValue(SlidePanel slidePanel, float val) {
		if (null == menu) return;
		int mode = toolbar.selectedIndex;
		if (mode == 0) {
			float min = (float) sliderState.minProgress / (float) sliderState.maxProgress * 100.0f;
			val += min;
			menu.onValueChanged(0, val);
		} else if (mode == 1) {
			menu.onValueChanged(2, val);
		}
	}

	@Override public void onTabSelected(int index) { refreshSlider(index); }

	@Override
	public void onClick(View v) {
		// Only item views get this listener, and each carries its Integer index as tag.
		int tag = (Integer) v.getTag();
		selectItem(tag);
		if (menu != null) menu.onItemChosen(1, tag);
	}
	/**
	 * Consumes every touch on the content block.
	 */
	@Override public boolean onTouch(View v, MotionEvent e) { return true; }
	/**
	 * Of the picker board's cells, only index 0 is reported, as onItemChosen(3, 0).
	 */
	@Override public void onCellClick(PieceBoard p, int index) {
		if (colorPicker == p) {
			if (index == 0) {
				if (menu != null) menu.onItemChosen(3, 0);
			}
		}
	}
}
