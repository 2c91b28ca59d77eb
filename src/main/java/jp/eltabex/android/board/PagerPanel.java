/*
 * Builds a vertical panel with three overlapping indicator icons above a SelectionView strip, and
 * reports user actions to one PagerListener through onPageAction(page, which). Pager selections
 * arrive through onSelected and are sent with which 0. Taps on the indicator frames go through
 * onClick and are sent with page 0 and which 2, 3 or 1. The highlight, enable and visibility
 * methods later change single thumbs or frames. listener may stay null, and then both paths drop
 * the event.
 */
package jp.eltabex.android.board;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import jp.eltabex.android.AppConfig;
import jp.eltabex.android.board2.ColorScheme;
import jp.eltabex.android.board2.SelectionView;
import jp.eltabex.android.board2.ShapeView;
import jp.eltabex.android.board2.ViewUtils;
import jp.eltabex.android.drawing.ShapeStyle;

/**
 * ページインジケータとタブ選択機能を持つViewの実装
 */
public final class PagerPanel
extends LinearLayout
implements View.OnClickListener, SelectionView.PagerCallback
{
	/**
	 * ページストリップ
	 */
	public SelectionView pager = null;
	
	/**
	 * ページイベントを受け取るコンポーネント
	 */
	public PagerListener listener = null;
	
	/**
	 * ページインジケータの領域を重ねて配置するコンテナ
	 */
	private FrameLayout wrapper = null;
	
	/**
	 * ページインジケータ１に相当するアイコン
	 */
	private ShapeView firstThumb = null;
	
	/**
	 * ページインジケータ１の領域
	 */
	public FrameLayout firstFrame = null;
	
	/**
	 * ページインジケータ２に相当するアイコン
	 */
	private ShapeView secondThumb = null;
	
	/**
	 * ページインジケータ２の領域
	 */
	public FrameLayout secondFrame = null;
	
	/**
	 * ページインジケータ３に相当するアイコン
	 */
	private ShapeView thirdThumb = null;
	
	/**
	 * ページインジケータの領域
	 */
	public FrameLayout thirdFrame = null;
	
	/**
	 * ページインジケータ１（ビット１）と２（ビット２）を表示するかどうかのフラグ
	 */
	public int visibleMask = 3;
	
	/**
	 * カラースタイル
	 */
	private ColorScheme style = new ColorScheme();
	
	/**
	 * ページインジケータ３がクリックされたとき真になるフラグ
	 */
	public boolean selected = false;
	
	/**
	 * コンポーネントを構成するコンストラクタ
	 * @param context コンテキスト
	 */
	public PagerPanel(final Context context)
	{
		super(context);
		
		// step is the width and height of every frame and thumb, and the height of the indicator
		// row.
		final int step = AppConfig.getIconSize();
		
		this.setOrientation(VERTICAL);
		{
			{
				this.pager = new SelectionView(context);
				this.pager.listener3 = this;
				this.pager.setHorizontalScrollBarEnabled(false);
				
				this.wrapper = new FrameLayout(context);
				
				this.firstFrame = new FrameLayout(context);
				this.firstFrame.setBackgroundColor(Color.TRANSPARENT);
				// Clicks are registered on each frame, not on its thumb, so onClick compares the
				// clicked view against the three frame fields.
				ViewUtils.setClickListener(this.firstFrame, this);
					{
						final ShapeStyle s = new ShapeStyle();
						// The three thumbs share mode 1, a 0.75 size ratio and the same stroke
						// settings, and differ only in shape code; their starting colours come
						// from the default ColorScheme until applyStyle runs.
						s.mode = 1;
						s.code = 151;
						s.sizeRatio = 0.75f;
						s.strokeColor = this.style.textColor;
						s.fillColor = this.style.accentColor;
						s.strokeRatio = AppConfig.getStrokeWidth();
						
						firstThumb = new ShapeView(context);
						firstThumb.setShape(s);
						firstThumb.setBackgroundColor(Color.TRANSPARENT);
						firstThumb.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
						this.firstFrame.addView(firstThumb, new FrameLayout.LayoutParams(step, step));
					}
				
				this.secondFrame = new FrameLayout(context);
				ViewUtils.setClickListener(this.secondFrame, this);
					{
						final ShapeStyle s = new ShapeStyle();
						s.mode = 1;
						s.code = 22;
						s.sizeRatio = 0.75f;
						s.strokeColor = this.style.textColor;
						s.fillColor = this.style.accentColor;
						s.strokeRatio = AppConfig.getStrokeWidth();
						
						secondThumb = new ShapeView(context);
						secondThumb.setShape(s);
						secondThumb.setBackgroundColor(Color.TRANSPARENT);
						secondThumb.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
						this.secondFrame.addView(secondThumb, new FrameLayout.LayoutParams(step, step));
					}
				
				this.thirdFrame = new FrameLayout(context);
				ViewUtils.setClickListener(this.thirdFrame, this);
					{
						final ShapeStyle s = new ShapeStyle();
						s.mode = 1;
						s.code = 20;
						s.sizeRatio = 0.75f;
						s.strokeColor = this.style.textColor;
						s.fillColor = this.style.accentColor;
						s.strokeRatio = AppConfig.getStrokeWidth();
						
						thirdThumb = new ShapeView(context);
						thirdThumb.setShape(s);
						thirdThumb.setBackgroundColor(Color.TRANSPARENT);
						thirdThumb.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
						this.thirdFrame.addView(thirdThumb, new FrameLayout.LayoutParams(step, step));
					}
				
				// No gravity is given, so all three frames sit at the wrapper's top-left corner,
				// stacked on one another; thirdFrame is added last and is drawn above the others.
				this.wrapper.addView(firstFrame, new FrameLayout.LayoutParams(step, step));
				this.wrapper.addView(secondFrame, new FrameLayout.LayoutParams(step, step));
				this.wrapper.addView(thirdFrame, new FrameLayout.LayoutParams(step, step));
				
				this.addView(this.wrapper, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, step));
				this.addView(this.pager, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
			}
		}
	}
	
	/**
	 * カレントページを選択します
	 * @param i ページ番号
	 */
	public final void setCurrentPage(final int i)
	{
		this.pager.select(i, false);
	}

	/**
	 * カラースタイルを適用します
	 * @param style カラースタイル
	 */
	public final void applyStyle(ColorScheme style)
	{
		// The scheme is stored for later use, and each thumb gets a backgroundColor circle behind
		// it; the third thumb gets Color.TRANSPARENT as its second colour, where the first two get
		// textColor.
		this.style = style;
		this.setBackgroundColor(Color.TRANSPARENT);
		this.pager.setColors(this.style);
		this.pager.setBackgroundColor(this.style.backgroundColor);
		
		this.firstThumb.setColors(this.style.textColor, this.style.textColor);
		this.firstThumb.setBackground(ViewUtils.filledCircle(this.style.backgroundColor));
		
		this.secondThumb.setColors(this.style.textColor, this.style.textColor);
		this.secondThumb.setBackground(ViewUtils.filledCircle(this.style.backgroundColor));
		
		this.thirdThumb.setColors(this.style.textColor, Color.TRANSPARENT);
		this.thirdThumb.setBackground(ViewUtils.filledCircle(this.style.backgroundColor));
	}

	/**
	 * invalidate redraws the thumb in its new state; onClick ignores taps on secondFrame while
	 * this thumb's isActive is false.
	 */
	public final void setSecondHighlight(final boolean b) {
		this.secondThumb.setActive(b);
		this.secondThumb.invalidate();
	}
	
	public final void setFirstHighlight(final boolean b) {
		this.firstThumb.setActive(b);
		this.firstThumb.invalidate();
	}

	/**
	 * which 0 separates pager selections from indicator taps, which use 1 to 3.
	 */
	@Override
	public final void onSelected(int index) {
		if(this.listener != null)
		{
			this.listener.onPageAction(index, 0);
		}
	}

	/**
	 * When the argument is true, both the first and second frames are removed, whatever
	 * visibleMask says. When it is false, each frame is added or removed by its bit; with
	 * visibleMask 2, firstFrame is removed and secondFrame kept. thirdFrame is never touched here.
	 */
	public final void setSelectionVisible(final boolean hide) {
		if(hide)
		{
			ViewUtils.removeFromParent(firstFrame);
			ViewUtils.removeFromParent(secondFrame);
		}
		else
		{
			if((this.visibleMask & 1) == 0)
				ViewUtils.removeFromParent(firstFrame);
			else
				ViewUtils.addViewSafely(wrapper, firstFrame);
			
			if((this.visibleMask & 2) == 0)
				ViewUtils.removeFromParent(secondFrame);
			else
				ViewUtils.addViewSafely(wrapper, secondFrame);
		}
	}

	public final void setPagerSwipe(final boolean hidden) {
		this.pager.list.hideCells(hidden, new int[]{0, 1});
	}

	/**
	 * The flag goes straight to ViewUtils.setInactive, so true makes the second thumb inactive.
	 */
	public final void setSecondEnabled(final boolean inactivate) {
		ViewUtils.setInactive(this.secondThumb, inactivate);
	}

	public final void setFirstEnabled(final boolean inactivate) {
		ViewUtils.setInactive(this.firstThumb, inactivate);
	}

	/**
	 * ページイベントを伝達するインターフェース
	 */
	public interface PagerListener {
		/**
		 * ページ切り替えイベントを受け取ります
		 * @param i ページ番号
		 * @param which ページインジケータ符号
		 */
		void onPageAction(final int i, final int which);
	}
	
	/**
	 * Maps the tapped frame to a which code (first 2, second 3, third 1). The tap is dropped if
	 * that frame's thumb is not active or if the view is none of the three frames.
	 */
	@Override
	public final void onClick(final View v) {
		int which = 0;
		
		if(v == this.firstFrame)
		{
			if(!this.firstThumb.isActive())
				return;
			
			which = 2;
		}
		else if(v == this.secondFrame)
		{
			if(!this.secondThumb.isActive())
				return;
			
			which = 3;
		}
		else if(v == this.thirdFrame)
		{
			if(!this.thirdThumb.isActive())
				return;
			
			// Once set by an active tap on thirdFrame, selected stays true; no code in this class
			// clears it.
			this.selected = true;
			which = 1;
		}
		else
		{
			return;
		}
		
		if(this.listener != null)
		{
			// Indicator taps always report page 0, so the listener tells them apart by which.
			this.listener.onPageAction(0, which);
		}
	}
}
