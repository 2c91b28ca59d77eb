/*
 * Wraps a content view in a FrameLayout with a centered caption strip laid over its bottom edge;
 * the label is styled from AppConfig when constructed, and setContent needs the frame to already
 * have a height, because that height places the label.
 */
package jp.eltabex.android.board2;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import jp.eltabex.android.AppConfig;

public final class CaptionFrameLayout
extends FrameLayout
{
	public View content = null;	
	public TextView label = null;
	
	public CaptionFrameLayout(Context context)
	{
		super(context);
		
		label = new TextView(context);
		
		label.setTextColor(AppConfig.getLabelTextColor() );
		label.setBackgroundColor(AppConfig.getLabelBackgroundColor() );
		AppConfig.getTextScale();
		label.setTextSize(10);
		label.setGravity(Gravity.CENTER);
	}
	
	public final void setColors(int bg, int fnt)
	{
		label.setBackgroundColor(bg);
		label.setTextColor(fnt);
	}
	
	public final void setContent(View content, String labelText)
	{
		this.content = content;
		label.setText(labelText);
		
		this.content.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT
			));
		
		ViewUtils.addViewSafely(this, this.content);
		
		final int labelHeight = AppConfig.getLabelHeight();
		// The label's top margin puts it at the bottom: a frame height of 120 and a label height
		// of 20 give an offset of 100; with no positive layout height and no layout pass yet, the
		// height is 0 and the offset goes negative.
		final int offset = ViewUtils.getEffectiveHeight(this) - labelHeight;
		
		label.setLayoutParams(ViewUtils.frameParams(0, offset, LayoutParams.FILL_PARENT, labelHeight) );
		// Added after the content so the FrameLayout draws it on top.
		ViewUtils.addViewSafely(this, label);
	}
}
