/*
 * Presents a settings screen for choosing blur types: a header with a done button, a list of seven
 * tool categories on the left, and a scrollable grid of up to 35 thumbnail cells on the right.
 * Choosing a category calls selectTool, which asks listCellsForTool for the blur indices to show,
 * binds them to cells in order through cellIndices, and renders a thumbnail for each through
 * PieceRenderer. Tapping a cell toggles that index's bit in state.blurSelect and records it in
 * state.recentBlurSelect, and the done button reports to listener. engine, session and imageInfo
 * must be set before a category is selected, or the grid stays empty or unrendered; resize lays
 * out the panels and grid columns for a given size.
 */
package jp.eltabex.android.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

import jp.eltabex.android.AppConfig;
import jp.eltabex.android.bokashimaru.R;
import jp.eltabex.android.board2.CaptionFrameLayout;
import jp.eltabex.android.board2.DrawGuardView;
import jp.eltabex.android.board2.ViewUtils;
import jp.eltabex.android.drawing.ColorAlpha;
import jp.eltabex.android.drawing.ImageBuffer;
import jp.eltabex.android.model.shape.PieceResult;
import jp.eltabex.android.model.shape.PieceTable;
import jp.eltabex.android.util.BitFlags;
import jp.eltabex.android.util.BitmapUtils;
import jp.eltabex.android.util.MathUtils;

/**
 * Serves as click listener for tool labels, grid cells and the done button, as touch listener for
 * the overlay, and as checked-change listener for the switches in the advanced panel.
 */
public final class BlurManagerView extends FrameLayout implements
	View.OnClickListener, View.OnTouchListener, CompoundButton.OnCheckedChangeListener
{
	/**
	 * Builds a grey label on a transparent background, placed absolutely at (x, y) with the given
	 * size; its text is prefixed by withLeadingSpace.
	 */
	private static TextView createLabel(Context context, String text, int x, int y, int width, int height)
	{
		TextView label = new TextView(context);
		label.setTextColor(0xFF555555);
		label.setBackgroundColor(Color.TRANSPARENT);
		label.setTextSize(AppConfig.getSmallTextSize());
		label.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		label.setText(withLeadingSpace(text));
		label.setLayoutParams(ViewUtils.frameParams(x, y, width, height));
		return label;
	}

	private static String withLeadingSpace(String text)
	{
		// String.valueOf turns a null text into the string "null", so concat never receives null.
		return " ".concat(String.valueOf(text));
	}

	/**
	 * Receives tag 1 from the done button, -1 when done is pressed with no blur selected, or -2
	 * when a cell is tapped while 35 blurs are already selected.
	 */
	public static interface Listener
	{
		public void onTabSelected(BlurManagerView sender, int tab);
	};

	public Listener listener = null;
	/**
	 * Display names indexed by blur index; updateGrid stops binding cells at the first index
	 * outside this array.
	 */
	private String[] toolNames = null;
	private FrameLayout overlayLayer = null;
	private FrameLayout header = null;
	private TextView doneButton = null;
	private ScrollView toolScroll = null;
	private FrameLayout toolList = null;
	/**
	 * Tool labels in tag order 0 to 6; entry 0 also shows the selected count written by
	 * updateSelectedCount.
	 */
	private final ArrayList<TextView> toolViews = new ArrayList<TextView>();
	/**
	 * Index into toolViews of the highlighted tool; selectTool restores its normal colours before
	 * moving the highlight.
	 */
	private int selectedTool = 0;
	private ScrollView gridScroll = null;
	private FrameLayout gridContent = null;
	/**
	 * The 35 grid cells; each tag is the cell's position, and only cells bound in updateGrid are
	 * attached to gridContent.
	 */
	private final ArrayList<CaptionFrameLayout> cells = new ArrayList<CaptionFrameLayout>();
	/**
	 * Blur index bound to each attached cell, by cell position; onClick maps a tapped cell's tag
	 * through this list.
	 */
	private final ArrayList<Integer> cellIndices = new ArrayList<Integer>();
	private ScrollView advancedScroll = null;
	private FrameLayout advancedContent = null;
	private FrameLayout advancedLayout = null;
	/**
	 * View that received the current ACTION_DOWN in onTouch; events for other views are swallowed
	 * until that gesture ends.
	 */
	private View touchedView = null;
	/**
	 * Selection bits and options that this view reads and writes in place.
	 */
	public final BlurSettings state = new BlurSettings();
	/**
	 * Must be non-null for listCellsForTool to return anything.
	 */
	public LayerStack engine = null;
	public PieceTable session = null;
	/**
	 * initViews assigns all eight colours again during construction, so these initial values are
	 * replaced; selectedBackground and the two cell colours end up different.
	 */
	private int normalTextColor = 0xFF444444;
	private int normalBackground = Color.WHITE;
	private int selectedTextColor = Color.WHITE;
	private int selectedBackground = 0xFF0000FF;
	private int cellDimTint = Color.WHITE;
	private int cellDimColor = Color.BLACK;
	private int cellSelectedTint = Color.WHITE;
	private int cellSelectedColor = 0xFF0000FF;
	/**
	 * Thumbnails created by renderCells, kept so clearRenderedBitmaps can recycle them before the
	 * next render.
	 */
	private final ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
	/**
	 * Source image for thumbnails; while it is null, renderCells draws nothing.
	 */
	public ImageBuffer imageInfo = null;

	public BlurManagerView(Context context)
	{
		super(context);
		initViews(context);
	}

	private void initViews(Context context)
	{

		// Loaded first because updateGrid, reached through selectTool(0) at the end, labels cells
		// from it.
		toolNames = ToolTypes.getBlurNames(context);

		// colors
		{
			normalTextColor = 0xFF444444;
			normalBackground = Color.WHITE;
			selectedTextColor = Color.WHITE;
			selectedBackground = 0xFF7FBFFF;

			cellDimTint = Color.WHITE;
			// Unselected cells get black with its alpha scaled by 0.375; selected cells get the
			// highlight blue scaled by 0.8.
			cellDimColor = ColorAlpha.scaleAlpha(Color.BLACK, 0.375f);
			cellSelectedTint = Color.WHITE;
			cellSelectedColor = ColorAlpha.scaleAlpha(0xFF7FBFFF, 0.8f);
		}

		final int buttonWidth = AppConfig.getButtonWidth();
		final int rowHeight = AppConfig.getRowHeight();
		final int borderSize = AppConfig.dpToPx(1);

		// border line
		View line = new View(context);
		line.setBackgroundColor(0xFF1B1B1B);
		line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, borderSize));

		overlayLayer = new FrameLayout(context);
		overlayLayer.setBackgroundColor(Color.WHITE);
		// The overlay consumes every touch sent to it (see onTouch), so touches do not pass
		// through to views beneath it.
		overlayLayer.setOnTouchListener(this);

		// header
		{
			header = new FrameLayout(context);
			header.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					rowHeight));

			TextView titleLabel = new TextView(context);
			titleLabel.setTextColor(0xFF1B1B1B);
			titleLabel.setBackgroundColor(Color.TRANSPARENT);
			titleLabel.setTextSize(AppConfig.getTitleTextSize());
			titleLabel.setGravity(Gravity.CENTER);
			titleLabel.setText(context.getString(R.string.BlurManager));
			titleLabel.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					rowHeight));

			ViewUtils.addViewSafely(header, titleLabel);

			TextView newDoneButton = new TextView(context);
			// Tag 1 is what onClick forwards to the listener for this button; its parent is the
			// header, not toolList or gridContent, so its clicks reach onClick's last branch.
			newDoneButton.setTag(1);
			newDoneButton.setTextColor(0xFF007AFF);
			newDoneButton.setBackgroundColor(Color.TRANSPARENT);
			newDoneButton.setTextSize(AppConfig.getButtonTextSize());
			newDoneButton.setGravity(Gravity.CENTER);
			ViewUtils.setClickListener(newDoneButton, this);
			newDoneButton.setText(context.getString(R.string.done));
			// Two button widths wide; resize moves it to the right edge through its left margin.
			newDoneButton.setLayoutParams(new FrameLayout.LayoutParams(buttonWidth * 2, rowHeight));
			ViewUtils.addViewSafely(header, newDoneButton);

			this.doneButton = newDoneButton;

			header.setBackgroundColor(Color.WHITE);
		}

		// tool list
		final int toolListWidth = (int) (150 * AppConfig.getDensity());
		{
			toolScroll = new ScrollView(context);
			toolScroll.setLayoutParams(new FrameLayout.LayoutParams(toolListWidth, ViewGroup.LayoutParams.MATCH_PARENT));

			toolList = new FrameLayout(context);
			toolList.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			toolList.setBackgroundColor(Color.WHITE);

			toolScroll.setBackgroundColor(Color.WHITE);
			ViewUtils.addViewSafely(toolScroll, toolList);

			final String toolTextTable[] = {
					context.getString(R.string.BlurManagerToolSelected),
					context.getString(R.string.BlurManagerToolRecently),
					context.getString(R.string.BlurManagerToolBlur),
					context.getString(R.string.BlurManagerToolMotion),
					context.getString(R.string.BlurManagerToolPoint),
					context.getString(R.string.BlurManagerToolMosaic),
					context.getString(R.string.BlurManagerToolTile) };

			int y = 0;
			// Labels are 140 density-scaled pixels wide inside the 150-wide scroll and are stacked
			// one row height apart.
			final int width = (int) (140f * AppConfig.getDensity());

			// Seven labels, matching toolTextTable and the seven cases handled by
			// listCellsForTool; each tag is the label's index in toolViews.
			for (int i = 0; i < 7; i++)
			{
				TextView label = createLabel(context, toolTextTable[i], 0, y,
						width,
						rowHeight);
				label.setTag(i);
				ViewUtils.setClickListener(label, this);
				label.setTextColor(normalTextColor);
				label.setBackgroundColor(normalBackground);

				toolViews.add(label);

				ViewUtils.addViewSafely(toolList, label);

				y += rowHeight;
			}
		}

		// grid layout
		{
			gridScroll = new ScrollView(context);
			gridScroll.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));

			gridContent = new FrameLayout(context);
			gridContent.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			gridContent.setBackgroundColor(0xFFeeeeee);

			gridScroll.setBackgroundColor(0xFFeeeeee);
			ViewUtils.addViewSafely(gridScroll, gridContent);

			final int cellWidth = AppConfig.getCellWidth();
			final int cellHeight = AppConfig.getCellHeight();

			// 35 matches the selection cap checked in onClick and shown by updateSelectedCount.
			for (int i = 0; i < 35; i++)
			{
				CaptionFrameLayout cell = new CaptionFrameLayout(context);
				cell.setTag(i);
				// Cells start in a single row; resize later places them in a wrapped grid.
				cell.setLayoutParams(ViewUtils.frameParams(cellWidth * i,
						0,
						cellWidth,
						cellHeight));

				ViewUtils.setClickListener(cell, this);

				final DrawGuardView imageView = new DrawGuardView(context);
				// Each cell holds a DrawGuardView as content, which renderCells and
				// clearRenderedBitmaps cast back to set the thumbnail.
				cell.setContent(imageView, "");

				cell.setColors(cellDimColor, cellDimTint);
				cells.add(cell);
				ViewUtils.addViewSafely(gridContent, cell);
			}
		}

		// children
		ViewUtils.addViewSafely(this, overlayLayer);
		// Header, line, tool list and grid all sit in the overlay; the advanced panel is later
		// added to this view itself, above the overlay.
		ViewUtils.addViewSafely(overlayLayer, header);
		ViewUtils.addViewSafely(overlayLayer, line);
		ViewUtils.addViewSafely(overlayLayer, toolScroll);
		ViewUtils.addViewSafely(overlayLayer, gridScroll);

		// Runs during construction, before engine is assigned, so the first grid is empty until
		// selectTool runs again after engine and imageInfo are set.
		selectTool(0);
	}

	@Override
	public final void onClick(View v)
	{
		// Dispatch by parent: tool labels live in toolList, attached cells in gridContent, and
		// anything else (the done button) goes to the listener.
		if (v.getParent() == toolList)
		{
			final int index = ((Integer) v.getTag()).intValue();
			selectTool(index);
		}
		else if (v.getParent() == gridContent)
		{
			final int i = ((Integer) v.getTag()).intValue();
			// Rejects a cell position that has no bound blur index in cellIndices before looking
			// it up.
			if (!MathUtils.isInRange(i, this.cellIndices.size() - 1)) return;
			final int idx = this.cellIndices.get(i).intValue();
			if (!MathUtils.isInRange(i, this.cells.size() - 1)) return;
			int[] blurSelect = state.blurSelect;

			// Not yet selected: add it unless the 35-blur cap is already reached.
			if (!BitFlags.testBit(blurSelect, idx))
			{
				if (35 <= BitFlags.countBits(blurSelect))
				{
					// -2 tells the listener the cap was hit; the selection is left unchanged.
					if (listener != null) listener.onTabSelected(this, -2);
					return;
				}

				cells.get(i).setColors(cellSelectedColor, cellSelectedTint);
				BitFlags.setBit(blurSelect, idx);

				// recent

				ArrayList<Integer> recentSelect = state.recentBlurSelect;
				// check is same
				for (int j = 0; j < recentSelect.size(); j++)
				{
					// Removing an existing entry first keeps each index in the list once and moves
					// a reselected blur to the newest end.
					if (idx == recentSelect.get(j).intValue())
					{
						recentSelect.remove(j);
						break;
					}
				}

				// Drops the oldest entries until fewer than 20 remain, so after the add the list
				// holds at most 20; for example, with 20 entries one is removed and the add brings
				// it back to 20.
				while (!(recentSelect.size() < 20))
				{
					recentSelect.remove(0);
				}

				recentSelect.add(Integer.valueOf(idx));

			}
			else
			{
				// Already selected: the tap deselects it, and the recent list is left unchanged.
				cells.get(i).setColors(cellDimColor, cellDimTint);
				BitFlags.clearBit(blurSelect, idx);
			}

			// Refreshes the count shown on the first tool label.
			updateSelectedCount();
		}
		else
		{
			if (listener != null)
			{
				int tag = (Integer) v.getTag();
				// Pressing done (tag 1) with no blur selected is reported as -1 instead.
				if (tag == 1 && BitFlags.countBits(state.blurSelect) == 0) tag = -1;
				listener.onTabSelected(this, tag);
			}
		}

	}

	@Override
	public final boolean onTouch(View v, MotionEvent event)
	{
		if (v == overlayLayer)
		{
			// cancel scroll body touch
			return true;
		}

		// While one view owns the gesture, events for other views are consumed and ignored.
		if (touchedView != null && touchedView != v) return true;

		// Forwards the event to the view's own handling before the highlight is updated.
		v.onTouchEvent(event);

		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			touchedView = v;
			v.setBackgroundColor(0xFFeeeeee);
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_UP:
			// With no click listener attached, performClick is called here so the view still gets
			// its click; the case then falls through to the reset below.
			if (!v.hasOnClickListeners())
			{
				v.performClick();
			}
		default:
			// UP, CANCEL and any other action end the gesture: ownership is released and the
			// background returns to white.
			touchedView = null;
			v.setBackgroundColor(Color.WHITE);
			break;
		}

		// Returning true consumes every event, so the view gets it only through the forwarded
		// onTouchEvent call above.
		return true;
	}

	/**
	 * Builds the scrolling advanced panel with three sections (single blur editor, overglaze
	 * editor, mix), each a heading or label, a switch and an explanation, stacked top to bottom.
	 * Switch tags 0, 1 and 2 select which setting onCheckedChanged writes.
	 */
	private void buildAdvancedPanel(Context context, int width, int textWidth, int rowHeight)
	{
		// The explanation text is textWidth wide and is centred horizontally in the panel by this
		// offset.
		final int x = (int) ((float) (width - textWidth) * 0.5f);
		// y is the running top of the next child; each row advances it by that child's effective
		// height.
		int y = 0;

		advancedScroll = new ScrollView(context);
		advancedContent = new FrameLayout(context);
		advancedScroll.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		advancedContent.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		ViewUtils.addViewSafely(advancedScroll, advancedContent);

		// Switch states mirror the settings: the adjustment switches are on when their value is 0,
		// and the mix switch is on when blurMakeMode is 1, matching what onCheckedChanged writes
		// back.
		boolean adjustOn = state.blurAdjustmentTool == 0;
		boolean adjustOn2 = state.blurOverpaintAdjustmentTool == 0;
		boolean mixOn = state.blurMakeMode == 1;

		String oneBlurEditor = context.getString(R.string.BlurManagerAdvancedOneBlurEditorTitle);
		String overglazeEditor = context.getString(R.string.BlurManagerAdvancedOverglazeEditor);

		// The current editor's heading gets the "selected" suffix; other editor values add no
		// suffix.
		switch (state.editor)
		{
			case 0:
				oneBlurEditor += context.getString(R.string.BlurManagerAdvancedSelected);
				break;
			case 1:
				overglazeEditor += context.getString(R.string.BlurManagerAdvancedSelected);
				break;
		}

		// l1 is a full-size container inside advancedContent that holds the mix label; it is kept
		// as advancedLayout.
		FrameLayout l1 = new FrameLayout(context);
		l1.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		ViewUtils.addViewSafely(advancedContent, l1);

		// one blur editor

		TextView label1 = createLabel(context,
				oneBlurEditor,
				0, y,
				width, rowHeight);
		label1.setTag(0);
		label1.setTextColor(Color.WHITE);
		label1.setBackgroundColor(0xFF555555);
		y += ViewUtils.getEffectiveHeight(label1);

		TextView slideSwitchLabel = createLabel(context,
				withLeadingSpace(context.getString(R.string.BlurManagerAdvancedUseAdjustSlider)),
				0,
				y,
				width,
				rowHeight);
		slideSwitchLabel.setTag(0);
		y += ViewUtils.getEffectiveHeight(slideSwitchLabel);

		Switch slideSwitch = new Switch(context);
		slideSwitch.setTag(0);
		slideSwitch.setOnCheckedChangeListener(this);
		slideSwitch.setLayoutParams(ViewUtils.frameParams(0,
				y,
				textWidth,
				rowHeight));
		slideSwitch.setChecked(adjustOn);
		slideSwitch.setTextSize(AppConfig.getButtonTextSize());
		slideSwitch.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		slideSwitch.setText("");
		slideSwitch.setTextColor(0xFF555555);
		slideSwitch.setBackgroundColor(Color.TRANSPARENT);
		y += ViewUtils.getEffectiveHeight(slideSwitch);

		TextView explainView = createLabel(context,
				context.getString(R.string.BlurManagerAdvancedOneBlurEditorUseAdjustSliderExplain_2),
				x,
				y,
				textWidth,
				rowHeight * 2);
		explainView.setTag(0);
		explainView.setTextSize(AppConfig.getSmallTextSize());

		ViewUtils.addViewSafely(advancedContent, label1);
		ViewUtils.addViewSafely(advancedContent, slideSwitchLabel);
		ViewUtils.addViewSafely(advancedContent, slideSwitch);
		ViewUtils.addViewSafely(advancedContent, explainView);

		// Moves four rows down from the explanation's top: its own two rows plus two rows of space
		// before the next section.
		y += rowHeight * 4;

		// overglaze edit

		TextView label2 = createLabel(context, overglazeEditor, 0, y, width, rowHeight);
		label2.setTag(1);
		label2.setTextColor(Color.WHITE);
		label2.setBackgroundColor(0xFF555555);

		ViewUtils.addViewSafely(advancedContent, label2);

		y += ViewUtils.getEffectiveHeight(label2);

		TextView slideSwitchLabel2 = createLabel(context,
				withLeadingSpace(context.getString(R.string.BlurManagerAdvancedUseAdjustSlider)),
				0,
				y,
				width,
				rowHeight);
		slideSwitchLabel2.setTag(1);
		y += ViewUtils.getEffectiveHeight(slideSwitchLabel2);

		Switch slideSwitch2 = new Switch(context);
		slideSwitch2.setTag(1);
		slideSwitch2.setOnCheckedChangeListener(this);
		slideSwitch2.setLayoutParams(ViewUtils.frameParams(0,
				y,
				textWidth,
				rowHeight));
		slideSwitch2.setChecked(adjustOn2);
		slideSwitch2.setTextSize(AppConfig.getButtonTextSize());
		slideSwitch2.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		slideSwitch2.setText("");
		slideSwitch2.setTextColor(0xFF555555);
		slideSwitch2.setBackgroundColor(Color.TRANSPARENT);
		y += ViewUtils.getEffectiveHeight(slideSwitch2);

		TextView explain2 = createLabel(context,
				context.getString(R.string.BlurManagerAdvancedOneBlurEditorUseAdjustSliderExplain_2),
				x,
				y,
				textWidth,
				rowHeight * 2);
		explain2.setTag(1);
		explain2.setTextSize(AppConfig.getSmallTextSize());

		ViewUtils.addViewSafely(advancedContent, slideSwitchLabel2);
		ViewUtils.addViewSafely(advancedContent, slideSwitch2);
		ViewUtils.addViewSafely(advancedContent, explain2);

		// The gap below the second explanation is one extra row after its effective height.
		y += ViewUtils.getEffectiveHeight(explain2);
		y += rowHeight;

		// mix

		TextView mixLabel = createLabel(context, withLeadingSpace(context.getString(R.string.BlurManagerAdvancedOverglazeMix)), 0, y, width, rowHeight);
		mixLabel.setTag(2);
		y += ViewUtils.getEffectiveHeight(mixLabel);

		Switch mixSwitch = new Switch(context);
		mixSwitch.setTag(2);
		mixSwitch.setOnCheckedChangeListener(this);
		mixSwitch.setLayoutParams(ViewUtils.frameParams(0,
				y,
				textWidth,
				rowHeight));
		mixSwitch.setChecked(mixOn);
		mixSwitch.setTextSize(AppConfig.getButtonTextSize());
		mixSwitch.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		mixSwitch.setText("");
		mixSwitch.setTextColor(0xFF555555);
		mixSwitch.setBackgroundColor(Color.TRANSPARENT);
		y += ViewUtils.getEffectiveHeight(mixSwitch);

		TextView mixExplainText = createLabel(context,
				context.getString(R.string.BlurManagerAdvancedOverglazeMixExplain),
				x,
				y,
				textWidth,
				rowHeight * 2);
		mixExplainText.setTag(2);
		mixExplainText.setTextSize(AppConfig.getSmallTextSize());

		ViewUtils.addViewSafely(l1, mixLabel);
		ViewUtils.addViewSafely(advancedContent, mixSwitch);
		ViewUtils.addViewSafely(advancedContent, mixExplainText);

		advancedLayout = l1;
	}

	/**
	 * Replaces every thumbnail: the old bitmaps are recycled, then each index from 0 to 48 in
	 * cellIndices is rendered into the next cell in order.
	 */
	private void renderCells(LayerStack engine, PieceTable session, ArrayList<Integer> cellIndices)
	{
		if (imageInfo != null)
		{
			clearRenderedBitmaps();

			final ImageBuffer info = this.imageInfo;
			final ImageBuffer thumbBuffer = new ImageBuffer();

			// thumbBuffer starts as a copy of imageInfo and is passed to every renderPiece call
			// together with the original.
			thumbBuffer.copyFrom(info);

			// The engine state is created once and shared by every cell in this pass, not rebuilt
			// per cell.
			final LayerStack cachedEngine = PieceRenderer.createStateAt(-1,
					engine,
					info.width,
					info.height);
			// One width*height pixel array and one PieceResult are allocated per pass and reused
			// by every renderPiece call.
			final int[] temp = new int[info.width * info.height];
			final PieceResult ret = PieceResult.empty();
			int gridIndex = 0;

			for (int i = 0; i < cellIndices.size(); i++)
			{
				final int cellIndex = cellIndices.get(i).intValue();
				// Indices outside 0 to 48 are skipped without using up a cell, so gridIndex counts
				// only rendered entries.
				if (MathUtils.isInRange(cellIndex, 48))
				{
					final DrawGuardView imageView = (DrawGuardView) cells.get(gridIndex).content;
					if (imageView != null)
					{
						Bitmap bitmap = PieceRenderer
								.renderPiece(this.getContext(), cellIndex, info, cachedEngine, session, temp, thumbBuffer, ret);
						// Tracked so that the next pass, or clearRenderedBitmaps, can recycle it.
						bitmaps.add(bitmap);
						imageView.setImageBitmap(bitmap);
						imageView.invalidate();
					}
					gridIndex++;
				}
			}
		}
	}

	/**
	 * Returns the blur indices to show for a tool; the result is empty when the tool index is out
	 * of range or engine is null.
	 */
	private ArrayList<Integer> listCellsForTool(int toolIndex)
	{
		final ArrayList<Integer> result = new ArrayList<Integer>();
		if (!MathUtils.isInRange(toolIndex, toolViews.size() - 1)) return result;
		if (engine == null) return result;

		switch (toolIndex)
		{
			// Selected: walks the 49 indices in ToolTypes.getSortKey order and keeps those whose
			// bit is set in blurSelect, stopping once as many as there are cells (35) are
			// collected.
			case 0:
			{
				int[] blurSelect = state.blurSelect;
				int count = 0;
				for (int i = 0; i < 49; i++)
				{
					int cellIndex = ToolTypes.getSortKey(i);
					if (BitFlags.testBit(blurSelect, cellIndex))
					{
						result.add(Integer.valueOf(cellIndex));
						count++;
						if (!(count < this.cells.size())) break;
					}
				}
			}
				break;
			// Recently: reads recentBlurSelect from its end, so the newest choice comes first;
			// out-of-range entries are skipped, and onClick's trimming keeps it to at most 20.
			case 1:
				result.clear();
				ArrayList<Integer> recent = state.recentBlurSelect;
				for (int i = 0; i < recent.size(); i++)
				{
					final int cellIndex = recent.get(recent.size() - i - 1).intValue();
					if (MathUtils.isInRange(cellIndex, 48))
					{
						result.add(Integer.valueOf(cellIndex));
					}
				}
				break;
			// Category tools 2 to 6 keep indices whose slot-table entry has that tool's bit set;
			// for example, tool 4 uses 1 << 3 = 8, so a slot value of 9 matches and 6 does not.
			// Table entries 0 and 1 go unused because those tools are handled above.
			default:
				int[] slotTable = LayerStack.getSlotTable();
				int typeBit = new int[] { 0, 0, 1 << 0, 1 << 1, 1 << 3, 1 << 7, 1 << 8 }[toolIndex];
				int count = 0;
				for (int i = 0; i < 49; i++)
				{
					int cellIndex = ToolTypes.getSortKey(i);
					if ((slotTable[cellIndex] & typeBit) != 0)
					{
						result.add(Integer.valueOf(cellIndex));
						count++;
						if (!(count < this.cells.size())) break;
					}
				}
				break;
		}

		return result;
	}

	private void clearRenderedBitmaps()
	{
		// Detaches each bitmap from its view before recycling, so no view is left drawing a
		// recycled bitmap.
		for (int i = cells.size() - 1; i >= 0; i--)
		{
			DrawGuardView imageView = (DrawGuardView) cells.get(i).content;
			if (imageView != null) imageView.setImageBitmap(null);
		}
		for (int i = bitmaps.size() - 1; i >= 0; i--)
		{
			BitmapUtils.recycleBitmap(bitmaps.get(i));
		}
		bitmaps.clear();
	}

	private void updateGrid(int toolIndex)
	{
		// Detaches and deactivates every cell, so only the cells bound below are attached and
		// reach onClick through gridContent.
		for (int i = 0; i < cells.size(); i++)
		{
			CaptionFrameLayout cell = cells.get(i);
			cell.setBackgroundColor(Color.TRANSPARENT);
			ViewUtils.setInactive(cell, true);
			ViewUtils.removeFromParent(cell);
		}
		cellIndices.clear();

		// The advanced panel is removed on every call and re-added only for tool -1.
		ViewUtils.removeFromParent(advancedScroll);

		if (toolIndex == -1)
		{
			// Built once on first use and reused afterwards; it copies gridScroll's margins and
			// size so it covers the grid area.
			if (advancedScroll == null)
			{
				final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) gridScroll.getLayoutParams();
				int width = lp.width;
				// Explanation text is narrowed by the horizontal padding on each side.
				final int textWidth = width - AppConfig.getHorizontalPadding() * 2;
				final float advancedRowHeight = AppConfig.getRowHeight();

				buildAdvancedPanel(getContext(), width, textWidth, (int) advancedRowHeight);

				ViewGroup.MarginLayoutParams alp = (ViewGroup.MarginLayoutParams) advancedScroll.getLayoutParams();
				alp.topMargin = lp.topMargin;
				alp.leftMargin = lp.leftMargin;
				alp.width = lp.width;
				alp.height = lp.height;
				advancedScroll.setLayoutParams(alp);
			}

			ViewUtils.addViewSafely(this, advancedScroll);
			return;
		}

		int[] blurSelect = state.blurSelect;
		final ArrayList<Integer> list = listCellsForTool(toolIndex);
		// cellIndices takes the whole list, so onClick maps cell position i to list entry i.
		cellIndices.addAll(list);

		for (int i = 0; i < list.size(); i++)
		{
			CaptionFrameLayout cell = cells.get(i);
			int cellIndex = list.get(i).intValue();
			// Binding stops at the first index that has no name in toolNames; the later cells stay
			// detached.
			if (!MathUtils.isInRange(cellIndex, toolNames.length - 1)) break;

			ViewUtils.setInactive(cell, false);
			cell.label.setText(toolNames[cellIndex]);
			final int c;
			final int t;
			if (BitFlags.testBit(blurSelect, cellIndex))
			{
				c = cellSelectedColor;
				t = cellSelectedTint;
			}
			else
			{
				c = cellDimColor;
				t = cellDimTint;
			}

			cell.setColors(c, t);
			ViewUtils.addViewSafely(gridContent, cell);
		}
		// Each new list is shown from its top.
		gridScroll.setScrollY(0);

		this.renderCells(engine, session, list);
	}

	public final void updateSelectedCount()
	{
		int[] blurSelect = state.blurSelect;
		int count = BitFlags.countBits(blurSelect);
		// For example, 3 selected blurs show the selected label followed by "(3/35)".
		toolViews.get(0).setText(withLeadingSpace(getContext().getString(R.string.BlurManagerToolSelected) + "(" + count + "/35)"));
	}

	/**
	 * Ignores an index outside the tool list; otherwise moves the highlight from the previous tool
	 * to the new one and rebuilds the grid for it.
	 */
	public final void selectTool(int index)
	{
		if (!MathUtils.isInRange(index, toolViews.size() - 1)) return;

		if (MathUtils.isInRange(selectedTool, toolViews.size() - 1))
		{
			TextView prev = toolViews.get(selectedTool);
			prev.setTextColor(normalTextColor);
			prev.setBackgroundColor(normalBackground);
		}

		selectedTool = index;
		TextView view = toolViews.get(selectedTool);
		view.setTextColor(selectedTextColor);
		view.setBackgroundColor(selectedBackground);
		updateGrid(selectedTool);
	}

	public final void resize(int width, int height)
	{
		// fit right

		if (doneButton != null)
		{
			ViewGroup.MarginLayoutParams lp;

			lp = (ViewGroup.MarginLayoutParams) doneButton.getLayoutParams();
			// Puts the done button flush right: for example, a width of 1080 and a button width of
			// 240 give a left margin of 840.
			lp.leftMargin = width - lp.width;
			doneButton.setLayoutParams(lp);
		}

		// categories

		final int categoryHeight = ViewUtils.getEffectiveHeight(header);
		// The height left below the header goes to both scroll views.
		height = height - categoryHeight;

		ViewGroup.MarginLayoutParams lp;

		lp = (ViewGroup.MarginLayoutParams) toolScroll.getLayoutParams();
		lp.topMargin = categoryHeight;
		lp.height = height;
		toolScroll.setLayoutParams(lp);

		lp = (ViewGroup.MarginLayoutParams) gridScroll.getLayoutParams();
		lp.topMargin = categoryHeight;
		// The grid starts right of the tool list and takes the rest of the width.
		lp.leftMargin = ViewUtils.getEffectiveWidth(toolScroll);
		lp.width = width - lp.leftMargin;
		lp.height = height;
		gridScroll.setLayoutParams(lp);
		width = lp.width;

		final int cellWidth = AppConfig.getCellWidth();
		final int cellHeight = AppConfig.getCellHeight();
		final int margin = AppConfig.getCellGap();

		// Columns are how many whole cells fit, and the leftover is split evenly into cellCount +
		// 1 gaps; for example, a width of 900 with cellWidth 200 gives 4 columns and 100 left
		// over, so the gap is 20 and columns start at 20, 240, 460 and 680.
		int cellCount = (int) ((float) width / cellWidth);
		int gridItemPadding = (width - cellWidth * cellCount) / (cellCount + 1);
		int x = gridItemPadding;
		int y = 0;
		int i = 0;

		for (int j = 0; j < cells.size(); j++)
		{
			CaptionFrameLayout cell = cells.get(j);
			ViewUtils.setMargins(cell, x, y);
			i++;
			x += cellWidth + gridItemPadding;
			// Wraps after cellCount cells; if no cell fits (cellCount 0), the gap equals the width
			// and every cell goes on its own row.
			if (i >= cellCount)
			{
				y += cellHeight + margin;
				i = 0;
				x = gridItemPadding;
			}
		}
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// The tag identifies the switch: tags 0 and 1 store 0 when checked and 1 when not for the
		// two adjustment tools, and tag 2 stores 1 when checked into blurMakeMode. Other tags
		// change nothing.
		final int tag = ((Integer) buttonView.getTag()).intValue();
		switch (tag)
		{
			case 0:
				state.blurAdjustmentTool = isChecked ? 0 : 1;
				break;
			case 1:
				state.blurOverpaintAdjustmentTool = isChecked ? 0 : 1;
				break;
			case 2:
				state.blurMakeMode = isChecked ? 1 : 0;
				break;
		}
	}
}
