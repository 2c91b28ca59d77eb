/*
 * Builds a screen with a title, a subtitle, a tappable status line, a centred rounded content
 * frame inside a blurred ring, and four square cells placed two per row. The constructor creates
 * the labels, frame and ring, createCells adds the cells, and arrangeViews then positions
 * everything for a given width and height. setColors and onTouch share the idle and pressed colour
 * fields: a touch down paints a cell in pressed colours, and the end of that touch restores the
 * idle ones. Clicks on cells and on the status label pass the view's integer tag to the listener.
 * The cell tagged 2 is the one that fadeOutSelected and setSelectedCellInactive act on.
 */
package jp.eltabex.android.board;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.eltabex.android.AppConfig;
import jp.eltabex.android.board2.BlurMaskView;
import jp.eltabex.android.board2.DrawGuardView;
import jp.eltabex.android.board2.LabeledIconLayout;
import jp.eltabex.android.board2.ShapeView;
import jp.eltabex.android.board2.ViewUtils;
import jp.eltabex.android.drawing.ShapeStyle;

/**
 * The layout is itself the click and touch listener for its cells, so one touchedView field can
 * track which cell is held down.
 */
public final class CardLayout extends FrameLayout implements View.OnClickListener, View.OnTouchListener {
	/**
	 * Receives the tag of the clicked view: 0 to 3 for cells, 5 for a status label with text, and
	 * -1 for an empty status label.
	 */
	public interface OnCellSelectedListener {
		void onCellSelected(int tag);
	}

	/**
	 * The body is added before the header, so the header's label and icon draw above the body's
	 * circular background, which setColors and onTouch recolour.
	 */
	public final class CardItem extends FrameLayout {
		public LabeledIconLayout header = null;
		public DrawGuardView body = null;

		public CardItem(Context context) {
			super(context);
			header = new LabeledIconLayout(context);
			body = new DrawGuardView(context);
			ViewUtils.addViewSafely(this, body);
			ViewUtils.addViewSafely(this, header);
		}

		@Override
		public final boolean performClick() {
			return super.performClick();
		}
	}

	private TextView titleView;
	private TextView subtitleView;
	private TextView statusView;
	private FrameLayout contentFrame;
	private BlurMaskView ring;
	/**
	 * Filled by createCells in tag order 0 to 3, and arrangeViews places cells in this list order;
	 * each further createCells call appends four more.
	 */
	final ArrayList<CardItem> cells;
	/**
	 * Null until set from inside the package; onClick does nothing while it is null.
	 */
	OnCellSelectedListener listener;
	private int idleBackground;
	private int idleTextColor;
	private int pressedBackground;
	private int pressedTextColor;
	/**
	 * The view whose touch went down and has not yet ended; touches on any other cell are
	 * swallowed while this is set.
	 */
	private View touchedView;
	/**
	 * A code of 0 paints the status text grey in both setStatus and setColors; any other code uses
	 * idleTextColor.
	 */
	public int statusCode;

	/**
	 * Starts a 300 ms fade to alpha 0 on the tag-2 cell, and right after it a 250 ms fade on the
	 * same property whose listeners do nothing.
	 */
	public final void fadeOutSelected() {
		// 選択されたセルをフェードアウトし、終了時に非アクティブにする
		CardItem selected = findSelectedCell();
		if (selected == null)
			return;

		List<Animator> fadeChildren = new ArrayList<>();
		if (selected != null) {
			ObjectAnimator fade = ObjectAnimator.ofFloat(selected, "alpha", 0.0f);
			fade.setDuration(300);
			fadeChildren.add(fade);
		}
		AnimatorSet fadeSet = new AnimatorSet();
		fadeSet.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// The cell is looked up again when the fade ends, so whichever cell carries tag 2
				// at that moment is made inactive; a cancelled fade marks it inactive as well.
				CardItem sel = findSelectedCell();
				if (sel != null) ViewUtils.setInactive(sel, true);
			}
			@Override
			public void onAnimationCancel(Animator animation) {
				CardItem sel = findSelectedCell();
				if (sel != null) ViewUtils.setInactive(sel, true);
			}
		});
		fadeSet.playTogether(fadeChildren);
		fadeSet.start();

		List<Animator> secondFadeChildren = new ArrayList<>();
		if (selected != null) {
			ObjectAnimator fade = ObjectAnimator.ofFloat(selected, "alpha", 0.0f);
			fade.setDuration(250);
			secondFadeChildren.add(fade);
		}
		AnimatorSet secondFadeSet = new AnimatorSet();
		secondFadeSet.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
			}
			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		secondFadeSet.playTogether(secondFadeChildren);
		secondFadeSet.start();
	}

	// タグが 2 のセルを選択セルとみなす
	private CardItem findSelectedCell() {
		// Returns the first match in list order, or null when the list is empty; the tag is
		// unboxed, which works because createCells gives every cell an Integer tag.
		for (int i = 0; i < cells.size(); i++) {
			CardItem cell = cells.get(i);
			if ((Integer) cell.getTag() == 2) {
				return cell;
			}
		}
		return null;
	}

	/**
	 * Makes a full-width label at the origin with tag -1, grey text, a transparent background and
	 * small text; callers then override the size and gravity as needed.
	 */
	private static TextView createLabel(Context context, int height, int gravity) {
		TextView label;
		(label = new TextView(context)).setTag(-1);
		label.setTextColor(0xff555555);
		label.setBackgroundColor(Color.TRANSPARENT);
		label.setTextSize(AppConfig.getSmallTextSize());
		label.setGravity(gravity);
		label.setText("");
		label.setLayoutParams(ViewUtils.frameParams(0, 0, FrameLayout.LayoutParams.MATCH_PARENT, height));
		return label;
	}

	public CardLayout(Context context) {
		super(context);
		this.listener = null;
		this.idleBackground = Color.TRANSPARENT;
		this.pressedBackground = 0xff007aff;
		this.idleTextColor = 0xffffffff;
		this.pressedTextColor = 0xffffffff;
		this.titleView = null;
		this.subtitleView = null;
		this.statusView = null;
		this.contentFrame = null;
		this.ring = null;
		this.touchedView = null;
		this.cells = new ArrayList<>();
		TextView title = createLabel(context, (int) ((float) AppConfig.getLabelHeight() * 1.0F), 8388627);
		title.setTextSize(AppConfig.getLargeTextSize());
		title.setGravity(8388659);
		this.titleView = title;
		this.subtitleView = createLabel(context, (int) ((float) AppConfig.getLabelHeight() * 0.5F), 8388691);
		// The status label is one label height tall, and this layout handles its clicks, so a tap
		// reports its tag through onClick.
		TextView status = createLabel(context, AppConfig.getLabelHeight(), 49);
		ViewUtils.setClickListener(status, this);
		this.statusView = status;
		this.contentFrame = new FrameLayout(context);
		this.contentFrame.setLayoutParams(ViewUtils.frameParams(0, 0, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		this.ring = new BlurMaskView(context);
		// 38 dp in pixels serves as both the blur radius and all four insets of the ring.
		int inset = (int) (AppConfig.getDensity() * 38.0F);
		this.ring.blurRadius = inset;
		BlurMaskView ringView = this.ring;
		ringView.insetLeft = inset;
		ringView.insetTop = inset;
		ringView.insetRight = inset;
		ringView.insetBottom = inset;
		this.ring.setLayoutParams(ViewUtils.frameParams(0, 0, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		this.ring.setColor(Color.BLACK);
		this.subtitleView.setText("");
		this.titleView.setText("");
		// Later children draw on top, so the content frame covers the ring, and the ring covers
		// the labels added before it.
		ViewUtils.addViewSafely(this, this.subtitleView);
		ViewUtils.addViewSafely(this, this.titleView);
		ViewUtils.addViewSafely(this, this.statusView);
		ViewUtils.addViewSafely(this, this.ring);
		ViewUtils.addViewSafely(this, this.contentFrame);
	}

	/**
	 * Example at density 2 with a 1080x1920 view and four cells: cellSize 240, gap 60, startX
	 * 540-(30+240)=270, so the columns sit at 270 and 570; rows 2 gives cellY 960-240=720.
	 */
	public final void arrangeViews(int width, int height) {
		int cellSize = (int) ((float) AppConfig.dpToPx(120.0F) * 1.0F);
		int margin = AppConfig.getMarginSize();
		int spacing = AppConfig.getMarginSize();
		int rows = (int) Math.ceil(this.cells.size() / 2.0F);
		float cellSizeF = cellSize;
		int gap = (int) (0.25F * cellSizeF);
		int startX = (int) (width * 0.5F) - ((int) (gap * 0.5F) + cellSize);
		// The block of cells starts half a cell per row above the centre; the rows*gap term in
		// frameY shifts the frame so both share a centre (rows at 720 and 1020 end at 1260, frame
		// 640..1340, both centred on 990).
		int cellY = (int) (height * 0.5F) - (int) (cellSizeF * 0.5F) * rows;
		int frameWidth = (int) (AppConfig.getDensity() * 350.0F);
		int frameHeight = (int) (AppConfig.getDensity() * 350.0F);
		// Only the width is compared with the limit; when it is clamped, the height is set equal
		// to it, so the frame stays square.
		int maxSize = (int) (Math.min(width, height) * 0.8F);
		if (frameWidth > maxSize) {
			frameWidth = maxSize;
			frameHeight = frameWidth;
		}

		int frameX = (int) ((width - frameWidth) * 0.5F);
		// After this, rows counts the gaps between rows; with no cells it becomes -1 and the frame
		// moves up by half a gap.
		rows--;
		int frameY = (int) ((height - frameHeight + rows * gap) * 0.5F);
		ViewUtils.setMarginsAndSize(this.contentFrame, frameX, frameY, frameWidth, frameHeight);
		int ringPadding = (int) (AppConfig.getDensity() * 50.0F);
		int halfPadding = ringPadding >> 1;
		// The ring extends half of 50 dp past each frame edge; at density 2 that is 50 px, making
		// the ring 800 px wide at x 140 for a 700 px frame at 190.
		ViewUtils.setMarginsAndSize(this.ring, frameX - halfPadding, frameY - halfPadding, frameWidth + ringPadding, ringPadding + frameHeight);
		int subtitleHeight = ViewUtils.getEffectiveHeight(this.subtitleView);
		int titleHeight = ViewUtils.getEffectiveHeight(this.titleView);
		// The title sits one spacing above the frame, and the subtitle starts 65% of its own
		// height above the title's top, clamped at 0.
		int titleY = frameY - (spacing + titleHeight);
		int textWidth = width - margin * 2;
		ViewUtils.setMarginsAndSize(this.titleView, frameX, titleY, textWidth, titleHeight);
		int subtitleY = titleY - (int) (subtitleHeight * 0.65F);
		int subtitleTop = subtitleY < 0 ? 0 : subtitleY;
		ViewUtils.setMarginsAndSize(this.subtitleView, frameX, subtitleTop, textWidth, subtitleHeight);

		// セルを 2 列で並べる
		int step = gap + cellSize;
		int cellX = startX;
		int column = 0;
		for (int index = 0; index < this.cells.size(); ++index) {
			CardItem cell = this.cells.get(index);
			ViewUtils.setMargins(cell, cellX, cellY);
			cellX += step;
			if (++column >= 2) {
				cellY += step;
				cellX = startX;
				column = 0;
			}
		}

		// The status label goes two spacings below the frame, at the left margin, one cell tall.
		ViewUtils.setMarginsAndSize(this.statusView, margin, frameY + frameHeight + spacing * 2, textWidth, cellSize);
	}

	/**
	 * pressedTextColor is reset to white here whatever the arguments are, and idleBackground is
	 * always transparent.
	 */
	public final void setColors(int pressedColor, int textColor, int backgroundColor) {
		this.idleBackground = Color.TRANSPARENT;
		this.pressedBackground = pressedColor;
		this.idleTextColor = textColor;
		this.pressedTextColor = Color.WHITE;
		this.setBackgroundColor(backgroundColor);

		for (int index = 0; index < this.cells.size(); ++index) {
			CardItem cell = this.cells.get(index);
			// Every cell is returned to idle colours; icon shapes take the textColor argument,
			// which equals idleTextColor here.
			cell.header.setTextColor2(this.idleTextColor);
			cell.body.setBackground(ViewUtils.filledCircle(this.idleBackground));
			cell.setBackgroundColor(Color.TRANSPARENT);
			View content = cell.header.content;
			if (content instanceof ShapeView) {
				ShapeView shape = (ShapeView) content;
				shape.getShape().fillColor = textColor;
				shape.getShape().strokeColor = textColor;
				shape.invalidate();
			}
		}

		this.titleView.setTextColor(this.idleTextColor);
		this.subtitleView.setTextColor(this.idleTextColor);
		this.statusView.setTextColor(this.idleTextColor);
		int statusColor;
		if (this.statusCode == 0) {
			statusColor = -5592406;
		} else {
			statusColor = this.idleTextColor;
		}

		this.statusView.setTextColor(statusColor);
		// The frame defaults to a dark fill; only a white background replaces it with a fixed
		// light one, and any other non-black background is reused as the frame fill.
		int frameColor = -15724528;
		int ringColor = backgroundColor;
		// A black background gets a transparent ring. A white background gets fixed ring and
		// frame colours. Any other value is used for both the ring and the frame.
		if (backgroundColor == Color.BLACK) {
			ringColor = Color.TRANSPARENT;
		} else if (backgroundColor == Color.WHITE) {
			ringColor = -15724528;
			frameColor = -328966;
		} else {
			frameColor = backgroundColor;
		}

		this.ring.setColor(ringColor);
		this.ring.invalidate();
		// The frame corners use twice the app's corner radius.
		this.contentFrame.setBackground(ViewUtils.roundedRect(AppConfig.cornerRadius() * 2, frameColor));
	}

	/**
	 * A null text empties the label, sets its tag to -1 and marks it inactive; any text sets tag 5
	 * and marks it active, and onClick reports that tag.
	 */
	public final void setStatus(int code, String text) {
		this.statusCode = code;
		TextView status;
		boolean inactive;
		if (text == null) {
			this.statusView.setTag(-1);
			this.statusView.setText("");
			status = this.statusView;
			inactive = true;
		} else {
			this.statusView.setTag(5);
			this.statusView.setText(text);
			status = this.statusView;
			inactive = false;
		}

		ViewUtils.setInactive(status, inactive);
		TextView statusLabel = this.statusView;
		int color;
		if (code == 0) {
			color = -5592406;
		} else {
			color = this.idleTextColor;
		}

		statusLabel.setTextColor(color);
	}

	public final void setTitles(String title, String subtitle) {
		this.titleView.setText(title);
		this.subtitleView.setText(subtitle);
	}

	/**
	 * Only the first tag-2 cell is changed; if no cell has that tag, nothing happens.
	 */
	public final void setSelectedCellInactive(boolean inactive) {
		for (int index = 0; index < this.cells.size(); ++index) {
			CardItem cell = this.cells.get(index);
			if ((Integer) cell.getTag() == 2) {
				ViewUtils.setInactive(cell, inactive);
				break;
			}
		}

	}

	/**
	 * labels needs at least four entries, since indices 0 to 3 are read; each header briefly shows
	 * labels[0] until setContent gives it the cell's own text.
	 */
	public final void createCells(String[] labels) {
		Context context = this.getContext();
		int headerWidth = AppConfig.dpToPx(120.0F);
		int headerHeight = AppConfig.dpToPx(120.0F);
		float headerWidthF = headerWidth;
		int cellWidth = (int) (headerWidthF * 1.0F);
		int cellHeight = (int) ((float) headerHeight * 1.0F);
		int iconWidth = AppConfig.iconWidth();
		int iconHeight = AppConfig.iconHeight();
		// The icon square is 40% of the header width; at 240 px this is 96 px.
		int shapeSize = (int) (0.4F * headerWidthF);
		int[] tags = new int[] { 0, 1, 2, 3 };

		for (int index = 0; index < 4; ++index) {
			CardItem cell = new CardItem(context);
			cell.setTag(tags[index]);
			ViewUtils.setClickListener(cell, this);
			cell.setOnTouchListener(this);
			cell.setLayoutParams(new FrameLayout.LayoutParams(cellWidth, cellHeight));
			LabeledIconLayout header = cell.header;
			DrawGuardView body = cell.body;
			header.setBackgroundColor(Color.TRANSPARENT);
			header.setTextColor2(AppConfig.getLabelTextColor());
			header.label.setTextSize(AppConfig.mediumTextSize());
			header.label.setText(labels[0]);
			header.setLayoutParams(new FrameLayout.LayoutParams(headerWidth, headerHeight));
			body.setLayoutParams(new FrameLayout.LayoutParams(cellWidth, cellHeight));
			String text;
			ShapeView shape;
			LinearLayout.LayoutParams params;
			// セル 0 と 1 は同じ図形、2 と 3 はそれぞれ別の図形
			if (index != 0 && index != 1) {
				if (index != 2) {
					text = labels[3];
					shape = new ShapeView(context);
					shape.setShape(new ShapeStyle(1, 30, 0.85F, Color.WHITE, Color.WHITE, (float) Math.ceil(AppConfig.getStrokeWidth() * 1.5F), 0.0F, 0.5F, 0.0F, 0));
					params = new LinearLayout.LayoutParams(iconWidth, iconHeight);
				} else {
					text = labels[2];
					shape = new ShapeView(context);
					shape.setShape(new ShapeStyle(1, 19, 0.85F, Color.WHITE, Color.WHITE, (float) Math.ceil(AppConfig.getStrokeWidth() * 1.5F), 0.0F, 0.0F, 0.0F, 0));
					params = new LinearLayout.LayoutParams(iconWidth, iconHeight);
				}
			} else {
				text = labels[index];
				shape = new ShapeView(context);
				shape.setShape(new ShapeStyle(1, 77, 0.85F, Color.WHITE, Color.WHITE, (float) Math.ceil(AppConfig.getStrokeWidth() * 1.5F), 0.0F, 0.0F, 0.0F, 0));
				params = new LinearLayout.LayoutParams(iconWidth, iconHeight);
			}

			shape.setLayoutParams(params);
			shape.setBackgroundColor(Color.TRANSPARENT);
			header.setContent(shape, text, (int) (0.375F * headerWidthF));
			// The icon-sized params passed to setContent are then replaced: at 240 px the shape
			// gets a 96 px square with offsets (240-96)/2=72 and (162-96)/2=33.
			shape.setLayoutParams(ViewUtils.linearParams((int) ((headerWidth - shapeSize) * 0.5F), (int) ((0.675F * headerWidthF - shapeSize) * 0.5F), shapeSize, shapeSize));
			int bodyWidth = ViewUtils.getEffectiveWidth(cell.body);
			int bodyHeight = ViewUtils.getEffectiveHeight(cell.body);
			int contentWidth = ViewUtils.getEffectiveWidth(cell.header);
			int contentHeight = ViewUtils.getEffectiveHeight(cell.header);
			// The header is centred inside the body using their effective sizes.
			ViewUtils.setMargins(cell.header, (int) ((bodyWidth - contentWidth) * 0.5F), (int) ((bodyHeight - contentHeight) * 0.5F));
			this.cells.add(cell);
			ViewUtils.addViewSafely(this, cell);
		}

	}

	/**
	 * A click is reported only while the view is enabled and a listener is set; the tag is unboxed
	 * to an int.
	 */
	@Override
	public final void onClick(View view) {
		if (view.isEnabled() && this.listener != null) {
			this.listener.onCellSelected((Integer) view.getTag());
			return;
		}

	}

	/**
	 * Forwards the event to the view's own onTouchEvent so its click handling still runs, and
	 * always returns true. Down records the view and paints it pressed, Move keeps that state, and
	 * any other action clears touchedView and restores idle colours.
	 */
	@Override
	public final boolean onTouch(View view, MotionEvent event) {
		// 別のビューがタッチ中の間は他のタッチを無視する
		if (this.touchedView == null || this.touchedView == view) {
			view.onTouchEvent(event);
			ShapeView shape;
			if (event.getAction() != MotionEvent.ACTION_DOWN) {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					return true;
				}

				this.touchedView = null;
				if (view instanceof CardItem) {
					CardItem cell = (CardItem) view;
					cell.header.setTextColor2(this.idleTextColor);
					cell.body.setBackground(ViewUtils.filledCircle(this.idleBackground));
					View content = cell.header.content;
					if (content instanceof ShapeView) {
						shape = (ShapeView) content;
						shape.getShape().fillColor = this.idleTextColor;
						shape.getShape().strokeColor = this.idleTextColor;
						shape.invalidate();
					}
				}

				return true;
			}

			this.touchedView = view;
			if (view instanceof CardItem) {
				CardItem cell = (CardItem) view;
				cell.header.setTextColor2(this.pressedTextColor);
				cell.body.setBackground(ViewUtils.filledCircle(this.pressedBackground));
				View content = cell.header.content;
				if (content instanceof ShapeView) {
					shape = (ShapeView) content;
					shape.getShape().fillColor = this.pressedTextColor;
					shape.getShape().strokeColor = this.pressedTextColor;
					shape.invalidate();
				}
			}

			return true;
		} else {
			return true;
		}
	}

}
