/*
 * Stacks a square content view above a caption in a vertical LinearLayout, with both sized from
 * the layout's own params. build sets those params first and only then calls setContent, which
 * reads them to size both children. Switching to horizontal orientation afterwards resizes the
 * pair into a row, with the label beside the content.
 */
package jp.eltabex.android.board2;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.eltabex.android.AppConfig;

public final class LabeledIconLayout
extends LinearLayout
{
	public View content = null;
	public TextView label = null;
	
	private int textColor = 0xFFFFFFFF;
	
	public LabeledIconLayout(Context context) {
		super(context);
		this.setOrientation(LinearLayout.VERTICAL);
		
		label = new TextView(context);
		label.setTextColor(AppConfig.getLabelTextColor() );
		label.setBackgroundColor(0x00000000);
		AppConfig.getTextScale();
		label.setTextSize(10);
		label.setGravity(Gravity.CENTER);
	}
	
	private static final LabeledIconLayout build(Context context, View content,
			String label, int width, int height, int lm, int tm, int labelRowHeight)
	{
		final LabeledIconLayout layout = new LabeledIconLayout(context);
		
		layout.setLayoutParams( ViewUtils.linearParams(lm, tm, width, height) );
		layout.setContent(content, label, labelRowHeight);
		
		return layout;
	}
	
	public static final LabeledIconLayout create(Context context, View content,
			String label, int width, int height, int lm, int tm)
	{
		return build(context, content, label, width, height, lm, tm, AppConfig.getLabelHeight() );
	}
	
	public final void setTextColor2(int color)
	{
		label.setTextColor(color);
		textColor = color;
	}
	
	/**
	 * Requires layout params that are MarginLayoutParams with a real height, as build provides; a
	 * null label text drops the label row to zero height, so the content takes the full height.
	 */
	public final void setContent(View content, String labelText, int labelHeight)
	{
		this.content = content;
		label.setText(labelText);
		
		ViewGroup.MarginLayoutParams params = (MarginLayoutParams) getLayoutParams();
		
		if(labelText == null) labelHeight = 0;
		
		// The content is a square of the height left after the label row, centered horizontally:
		// width 140, height 120 and label 20 give a 100×100 square with a left margin of 20.
		int contentSize = params.height - labelHeight;
		
		int cLM = (int)((params.width - contentSize) * 0.5f);
		
		this.content.setLayoutParams(ViewUtils.linearParams(cLM, 0,
				contentSize, contentSize) );				
		
		ViewUtils.addViewSafely(this, this.content);
		
		label.setLayoutParams(new LinearLayout.LayoutParams(params.width, labelHeight));
		
		ViewUtils.addViewSafely(this, label);
	}
	
	/**
	 * Sets the enabled state of the layout and its content view; the label is not set directly
	 * here.
	 */
	public final void setLabelsEnabled(boolean b)
	{
		ViewUtils.setEnabledState(this, b);
		ViewUtils.setEnabledState(content, b);
	}
	
	@Override
	public final boolean performClick(){
		return super.performClick();
	}
	
	/**
	 * The constructor calls this before content and label exist, so the guard skips that call; in
	 * horizontal mode the content becomes a square with the layout's height as its side, and the
	 * label takes the full width and height, aligned to the top-left.
	 */
	@Override
	public final void setOrientation(int orientation)
	{
		super.setOrientation(orientation);
		
		if(content != null && label != null
				&& orientation == LinearLayout.HORIZONTAL )
		{
			final int width = ViewUtils.getEffectiveWidth(this);
			final int height = ViewUtils.getEffectiveHeight(this);
			
			ViewUtils.setMarginsAndSize(content, 0, 0, height, height);
			ViewUtils.setMarginsAndSize(label, 0, 0, width, height);
			
			label.setGravity(Gravity.START | Gravity.TOP);
		}
	}
}
