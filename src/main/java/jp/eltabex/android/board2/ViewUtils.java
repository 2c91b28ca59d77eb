/*
 * Static helpers for building Android view trees in code: moving children between parents, reading
 * sizes that fall back from layout params to measured size, writing margins and sizes onto
 * MarginLayoutParams, spreading items across a LinearLayout row, creating rounded and circular
 * drawables, and scrolling a HorizontalScrollView to center a point. The add helpers detach a
 * child from its current parent first, and most size logic goes through getEffectiveWidth and
 * getEffectiveHeight.
 */
package jp.eltabex.android.board2;

import android.animation.ObjectAnimator;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Space;

public final class ViewUtils
{
	/**
	 * Maps zero and negatives to 1 so the result can serve as a divisor; positive values pass
	 * through.
	 */
	public static final float nonZero(float f) {
		return f <= 0? 1: f;
	}
	
	public static final boolean isAttached(View view){
		return view != null && view.getParent() != null;
	}
	
	/**
	 * Prefers an explicit positive layout height; MATCH_PARENT, WRAP_CONTENT and 0 fall back to
	 * the measured height, which is 0 until the view has been laid out. A null view gives 0.
	 */
	public static final int getEffectiveHeight(View view)
	{
		if(view == null) return 0;
		
		if(view.getLayoutParams() != null)
		{
			final int layoutParamsHeight = view.getLayoutParams().height;
			if(layoutParamsHeight > 0)
				return layoutParamsHeight;
		}
		
		return view.getHeight();
	}
	
	/**
	 * Same rule as getEffectiveHeight, applied to width.
	 */
	public static final int getEffectiveWidth(View view)
	{
		if(view == null) return 0;
		
		if(view.getLayoutParams() != null)
		{
			final int layoutParamsWidth = view.getLayoutParams().width;
			if(layoutParamsWidth > 0)
				return layoutParamsWidth;
		}
		
		return view.getWidth();
	}
	
	/**
	 * Sums the effective width of every view, visible or not, then adds space and offset; both
	 * branches apply the same width rule.
	 */
	public static final int totalWidth(View[] layoutNeededViews, int space, int offset)
	{
		int plainWidthSum = 0;
		
		for(View v : layoutNeededViews)
		{
			if(v instanceof ViewGroup)
				plainWidthSum += getEffectiveWidth( (ViewGroup) v );
			else
				plainWidthSum += getEffectiveWidth( v);
		}
		
		return plainWidthSum + space + offset;
	}
	
	/**
	 * Returns null when there is no parent or the parent is not a ViewGroup, which ends the walk
	 * in getRelativeRect.
	 */
	private static final ViewGroup getParentGroup(View view)
	{
		if(view == null || view.getParent() == null ) return null;
		if(view.getParent() instanceof ViewGroup)
			return (ViewGroup) view.getParent();
		
		return null;
	}
	
	// ancestorまでの親のleft/topを加算した矩形(ancestor自身は含まない)
	public static final Rect getRelativeRect(View view, View ancestor)
	{
		// A view at left 10 inside a parent at left 30 that sits directly under ancestor yields
		// left 40; if ancestor is never met, offsets are summed up to the root. The size comes
		// from the effective width and height, not from the drawn bounds.
		final Rect rect = new Rect();
		
		rect.left = view.getLeft();
		rect.top = view.getTop();
		rect.right = 0;
		rect.bottom = 0;
		
		final int width = getEffectiveWidth(view);
		final int height = getEffectiveHeight(view);
		
		View current = view;
		
		while(true)
		{
			current = getParentGroup(current);
			if(current == null || current == ancestor) break;
			
			rect.left += current.getLeft();
			rect.top += current.getTop();
		}
		
		rect.right = rect.left + width;
		rect.bottom = rect.top + height;
		
		return rect;
	}

	
	/**
	 * Detaches only when the parent is a ViewGroup; in every other case it does nothing.
	 */
	public static final void removeFromParent(View view)
	{
		if( view == null	||
			view.getParent() == null	||
			(view.getParent() instanceof ViewGroup == false) ) return;
		
		((ViewGroup) view.getParent()).removeView(view);
	}
	
	/**
	 * The LinearLayout supplies only the Context; the spacer is returned unattached.
	 */
	public static final Space createSpacer(LinearLayout linearLayout, int width, int height)
	{
		final Space space = new Space(linearLayout.getContext());
		space.setLayoutParams( new LinearLayout.LayoutParams(width, height) );
		return space;
	}
	
	/**
	 * Moves newChild into container just after afterThis; with a null afterThis it is appended.
	 */
	public static final void insertViewAfter(ViewGroup container, View newChild, View afterThis)
	{
		if( container == null || newChild == null ) return;
		removeFromParent(newChild);
		
		if(afterThis == null)
		{
			container.addView(newChild);
			return;
		}
		
		int afterThisIndex = -1;
		
		final int childCount = container.getChildCount();
		
		for(int i = 0; i < childCount; i++)
		{
			if( container.getChildAt(i) == afterThis )
			{
				afterThisIndex = i;
				break;
			}
		}
		
		// When afterThis is not a child, index -1 makes addView append at the end.
		if(afterThisIndex == -1)
		{
			container.addView(newChild, afterThisIndex);
			return;
		}
		
		// afterThis at index 2 puts newChild at 3 and shifts later children right.
		container.addView(newChild, afterThisIndex + 1);
	}
	
	/**
	 * Detaching first lets a view that already has a parent be moved instead of addView throwing.
	 */
	public static final void addViewSafely(ViewGroup container, View newChild)
	{
		if( container == null || newChild == null ) return;
		removeFromParent(newChild);
		
		container.addView(newChild);
	}
	
	/**
	 * Puts newChild first; an IndexOutOfBoundsException from addView is swallowed, leaving the
	 * child unattached.
	 */
	public static final void addViewAtStart(ViewGroup container, View newChild)
	{
		if(container == null || newChild == null) return;
		removeFromParent(newChild);
		
		try
		{
			if(container.getChildCount() <= 0)
				container.addView(newChild);
			else
				container.addView(newChild, 0);
		}
		catch(IndexOutOfBoundsException e)
		{
			//IndexOutOfBoundsExceptionは無視
		}
	}
	
	// 以下、layoutParams & margins
	
	public static final void setCenterPosition(View view, float cx, float cy)
	{
		// Existing layout params must be MarginLayoutParams or the cast throws; without params, a
		// 0×0 set is created. The margins put the view's center at (cx, cy): width 40 and cx 100
		// give a left margin of 80.
		final ViewGroup.MarginLayoutParams layoutParams;
		
		if(view.getLayoutParams() != null)
			layoutParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
		else
			layoutParams = new ViewGroup.MarginLayoutParams(0, 0);
		
		layoutParams.leftMargin = (int)(cx - layoutParams.width * 0.5f);
		layoutParams.topMargin = (int)(cy - layoutParams.height * 0.5f);
		
		view.setLayoutParams(layoutParams);	
	}
	
	/**
	 * Like the setters below, this reuses or creates MarginLayoutParams and reassigns them so the
	 * view requests a new layout.
	 */
	public static final void setLeftMargin(View view, int lm)
	{
		final ViewGroup.MarginLayoutParams layoutParams;
		
		if(view.getLayoutParams() != null)
			layoutParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
		else
			layoutParams = new ViewGroup.MarginLayoutParams(0, 0);
		
		layoutParams.leftMargin = lm;
		
		view.setLayoutParams(layoutParams);	
	}
	
	public static final void setTopMargin(View view, int tm)
	{
		final ViewGroup.MarginLayoutParams layoutParams;
		
		if(view.getLayoutParams() != null)
			layoutParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
		else
			layoutParams = new ViewGroup.MarginLayoutParams(0, 0);
		
		layoutParams.topMargin = tm;
		
		view.setLayoutParams(layoutParams);	
	}
	
	public static final void setMargins(View view, int lm, int tm)
	{
		final ViewGroup.MarginLayoutParams layoutParams;
		
		if(view.getLayoutParams() != null)
			layoutParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
		else
			layoutParams = new ViewGroup.MarginLayoutParams(0, 0);
		
		layoutParams.leftMargin = lm;
		layoutParams.topMargin = tm;
		
		view.setLayoutParams(layoutParams);	
	}
	
	public static final void setHeight(View view, int height)
	{
		final ViewGroup.MarginLayoutParams layoutParams;
		
		if(view.getLayoutParams() != null)
			layoutParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
		else
			layoutParams = new ViewGroup.MarginLayoutParams(0, 0);
		
		layoutParams.height = height;
		
		view.setLayoutParams(layoutParams);	
	}
	
	/**
	 * The only setter here that accepts a null view.
	 */
	public static final void setWidth(View view, int width)
	{
		if(view == null) return;
		
		final ViewGroup.MarginLayoutParams layoutParams;
		
		if(view.getLayoutParams() != null)
			layoutParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
		else
			layoutParams = new ViewGroup.MarginLayoutParams(0, 0);
		
		layoutParams.width = width;
		
		view.setLayoutParams(layoutParams);	
	}
	
	public static final void setSize(View view, int width, int height)
	{
		final ViewGroup.MarginLayoutParams layoutParams;
		
		if(view.getLayoutParams() != null)
			layoutParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
		else
			layoutParams = new ViewGroup.MarginLayoutParams(0, 0);
		
		layoutParams.width = width;
		layoutParams.height = height;
		
		view.setLayoutParams(layoutParams);	
	}
	
	/**
	 * New params start at the target size rather than 0×0, and both values are written again right
	 * after.
	 */
	public static final void setMarginsAndSize(View view, int lm, int tm, int width, int height)
	{
		final ViewGroup.MarginLayoutParams layoutParams;
		
		if(view.getLayoutParams() != null)
			layoutParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
		else
			layoutParams = new ViewGroup.MarginLayoutParams(width, height);
		
		layoutParams.leftMargin = lm;
		layoutParams.topMargin = tm;
		
		layoutParams.width = width;
		layoutParams.height = height;
		
		view.setLayoutParams(layoutParams);	
	}
	
	public static final void setLeftMarginAndWidth(View view, int lm, int width)
	{
		final ViewGroup.MarginLayoutParams layoutParams;
		
		if(view.getLayoutParams() != null)
			layoutParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
		else
			layoutParams = new ViewGroup.MarginLayoutParams(0, 0);
		
		layoutParams.leftMargin = lm;
		layoutParams.width = width;
		
		view.setLayoutParams(layoutParams);	
	}
	
	// 以下、コントロールのユーティリティ
	
	public static final void setEnabledState(View view, boolean b)
	{
		// setEnabled that accepts null, used by LabeledIconLayout.setLabelsEnabled.
		if(view != null)
			view.setEnabled(b);
	}
	
	/**
	 * true hides the view but keeps its layout space (INVISIBLE, not GONE) and disables it; false
	 * shows and enables it. Visibility is written only when it differs.
	 */
	public static final void setInactive(View view, boolean b)
	{
		if(view == null) return;
		
		if(b)
		{
			if( view.getVisibility() != View.INVISIBLE )
				view.setVisibility(View.INVISIBLE);
			
			view.setEnabled(false);
		}
		else
		{
			if( view.getVisibility() != View.VISIBLE )
				view.setVisibility(View.VISIBLE);
			
			view.setEnabled(true);
		}
	}

	
	/* --------------------- //
	   
		Linear Layout系専用
	
	// --------------------- */
	
	public static final LinearLayout.LayoutParams linearParams(int lm, int tm, int width, int height)
	{
		// Only the left and top margins are set; right and bottom stay 0.
		final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
		layoutParams.leftMargin = lm;
		layoutParams.topMargin = tm;
		return layoutParams;
	}
	
	/**
	 * Rebuilds container as one row: an optional leading spacer of spaceOne, the views before the
	 * last one each followed by an equal Space gap, a filler that pushes the last view right, and
	 * an optional trailing spacer of spaceTwo. Existing params must be LinearLayout.LayoutParams
	 * or the casts throw.
	 */
	public static final void layoutSpaced(LinearLayout container, View[] layoutNeededViews,
		float totalWidth, int spaceOne, int spaceTwo, int itemHeight)
	{
		container.removeAllViews();
		
		if(layoutNeededViews.length == 0) return;
		
		int internalSpace = 0;
		int itemsWidthTotal = 0, realSpaceItems = 0;
		
		// Counts the views that will be placed and sums their widths; a Space counts even when
		// hidden, and a ViewGroup counts only when VISIBLE.
		for(View v : layoutNeededViews)
		{
			if(v instanceof ViewGroup)
			{
				final ViewGroup group = (ViewGroup) v;
				if(group.getVisibility() != View.VISIBLE) continue;
				itemsWidthTotal += getEffectiveWidth(group);
			}
			else
			{
				final View view = v;
				if(view instanceof Space || view.getVisibility() == View.VISIBLE)
					itemsWidthTotal += getEffectiveWidth(view);
				else
					continue;
			}
			
			realSpaceItems++;
		}
		
		// There is one fewer gap than counted items. With totalWidth 300, three 50-wide items,
		// spaceOne 10 and spaceTwo 10, each gap is (300 - 170) / 2 = 65; a negative result, when
		// the items are too wide, clamps to 0.
		realSpaceItems--;
		if(realSpaceItems > 0)
			internalSpace = (int)((totalWidth - (itemsWidthTotal + spaceOne + spaceTwo)) / realSpaceItems);
		if(internalSpace < 0) internalSpace = 0;
		
		// Running width of everything placed before the last view, used to size the filler.
		int totalItemSpace = 0;
		
		if(spaceOne > 0)
		{
			final Space spaceOneSpacer = new Space(container.getContext());
			spaceOneSpacer.setLayoutParams(new LinearLayout.LayoutParams(spaceOne, itemHeight) );
			
			addViewSafely(container, spaceOneSpacer);
			totalItemSpace += spaceOne;
		}
		
		// The last view is handled after this loop; a hidden view here is skipped along with the
		// gap that would follow it.
		for(int i = 0; i < layoutNeededViews.length -1; i++)
		{
			final View v = layoutNeededViews[i];
			
			if(v instanceof ViewGroup)
			{
				final ViewGroup group = (ViewGroup) v;
				if(group.getVisibility() != View.VISIBLE) continue;
				
				final LinearLayout.LayoutParams groupParams;
				if(group.getLayoutParams() != null)
				{
					groupParams = (LinearLayout.LayoutParams) group.getLayoutParams();
				}
				else
				{
					// Without params, the measured size is used, which is 0×0 before layout.
					groupParams = new LinearLayout.LayoutParams(
							group.getWidth(), group.getHeight()
						);
				}
				
				group.setLayoutParams(groupParams);
				addViewSafely(container, group);
				totalItemSpace += groupParams.width;
			}
			else
			{
				final View view = v;
				
				if(view instanceof Space || view.getVisibility() == View.VISIBLE)
				{
					final LinearLayout.LayoutParams params;
					if(view.getLayoutParams() != null)
					{
						params = (LinearLayout.LayoutParams) view.getLayoutParams();
					}
					else
					{
						params = new LinearLayout.LayoutParams(
								view.getWidth(), view.getHeight()
							);
					}
					
					view.setLayoutParams(params);
					addViewSafely(container, view);
					totalItemSpace += params.width;
				}
				else
					continue;
			}
			
			// A gap follows each view placed in this loop, so the filler and the last view come
			// after a gap.
			if(internalSpace > 0)
			{
				final Space itemIntervalSpacer = new Space(container.getContext());
				itemIntervalSpacer.setLayoutParams(
						new LinearLayout.LayoutParams(internalSpace, itemHeight)
					);
				addViewSafely(container, itemIntervalSpacer);
				totalItemSpace += internalSpace;
			}
		}
		
		// The last view is placed whatever its visibility.
		final View v = layoutNeededViews[layoutNeededViews.length - 1];
		if(v instanceof ViewGroup)
		{
			final ViewGroup group = (ViewGroup) v;
			final LinearLayout.LayoutParams groupParams;
			
			if(group.getLayoutParams() != null)
			{
				groupParams = (LinearLayout.LayoutParams) group.getLayoutParams();
			}
			else
			{
				groupParams = new LinearLayout.LayoutParams(
						group.getWidth(), group.getHeight()
					);
			}
			
			// Fills what is left so the last view ends spaceTwo from the right edge. In the
			// example above, 10 + 50 + 65 + 50 + 65 = 240 is already placed, so 300 - 50 - 10 -
			// 240 = 0 and no filler is added.
			final int rightSpacing = (int) totalWidth - groupParams.width - spaceTwo - totalItemSpace;
			if(rightSpacing > 0)
			{
				final Space rightSpacer = new Space(container.getContext());
				rightSpacer.setLayoutParams(new LinearLayout.LayoutParams(rightSpacing, itemHeight) );
				addViewSafely(container, rightSpacer);
			}
			
			group.setLayoutParams(groupParams);
			addViewSafely(container, group);
		}
		else
		{
			final View view = v;
			final LinearLayout.LayoutParams params;
			
			if(view.getLayoutParams() != null)
			{
				params = (LinearLayout.LayoutParams) view.getLayoutParams();
			}
			else
			{
				params = new LinearLayout.LayoutParams(
						view.getWidth(), view.getHeight()
					);
			}
			
			// Same filler rule as in the ViewGroup branch.
			final int rightSpacing = (int) totalWidth - params.width - spaceTwo - totalItemSpace;
			if(rightSpacing > 0)
			{
				final Space rightSpacer = new Space(container.getContext());
				rightSpacer.setLayoutParams(new LinearLayout.LayoutParams(rightSpacing, itemHeight) );
				addViewSafely(container, rightSpacer);
			}
			view.setLayoutParams(params);
			addViewSafely(container, view);
		}
		
		if(spaceTwo > 0)
		{
			final Space spaceTwoSpacer = new Space(container.getContext());
			spaceTwoSpacer.setLayoutParams(new LinearLayout.LayoutParams(spaceTwo, itemHeight) );
			addViewSafely(container, spaceTwoSpacer);
		}
	}
	
	// 以下、コントロールの装飾とイメージのユーティリティ
	
	public static final GradientDrawable roundedRect(int radius, int fillColor)
	{
		// A GradientDrawable defaults to a rectangle, so the radius rounds all four corners.
		final GradientDrawable drawable =new GradientDrawable();

		drawable.setCornerRadius(radius);
		drawable.setColor(fillColor);
		
		return drawable;
	}
	
	/**
	 * Adds an outline of the given width and color around the rounded fill.
	 */
	public static final GradientDrawable roundedRectWithStroke(int radius, int fillColor, int strokeWidth, int strokeColor)
	{
		final GradientDrawable drawable =new GradientDrawable();

		drawable.setCornerRadius(radius);
		drawable.setColor(fillColor);
		drawable.setStroke(strokeWidth, strokeColor);
		
		return drawable;
	}
	
	/**
	 * A solid circle that keeps SweepCircleDrawable's default stroke width of 1, which still
	 * shrinks the radius by 2.
	 */
	public static final Drawable filledCircle(int color)
	{
		final SweepCircleDrawable drawable = new SweepCircleDrawable();
		
		drawable.color = color;
		return drawable;
	}
	
	/**
	 * Outline only; stroke width 2 insets the radius by 4 pixels.
	 */
	public static final Drawable strokedCircle(int color)
	{
		final SweepCircleDrawable drawable = new SweepCircleDrawable();
		
		drawable.color = color;
		drawable.strokeWidth = 2;
		drawable.style = Paint.Style.STROKE;
		
		return drawable;
	}
	
	/**
	 * The gradient is centered on the given size, independent of the bounds the drawable later
	 * receives.
	 */
	public static final Drawable gradientCircle(int[] colors, int width, int height)
	{
		final SweepCircleDrawable drawable = new SweepCircleDrawable();
		drawable.setColors(colors, width, height);
		
		return drawable;
	}

	/**
	 * FrameLayout version of linearParams; CaptionFrameLayout uses it to set the label's top
	 * margin.
	 */
	public static final FrameLayout.LayoutParams frameParams(int lm, int tm, int width, int height)
	{
		final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);

		layoutParams.leftMargin = lm;
		layoutParams.topMargin = tm;

		return layoutParams;
	}
	
	/**
	 * Also turns off the click sound for the view.
	 */
	public static final void setClickListener(View view, android.view.View.OnClickListener listener)
	{
		view.setOnClickListener(listener);
		view.setSoundEffectsEnabled(false);
	}
	
	// 以下、スクロール位置の操作関連のユーティリティ
	
	public static final void scrollToCenter(HorizontalScrollView container, ViewGroup innerContainer, float cx, boolean doAnimation, int duration)
	{
		// Scrolls so that cx, in innerContainer's coordinates, sits at the middle of container,
		// clamped to the scroll range. With container width 400 and inner width 1000, cx 100 gives
		// -100, clamped to 0, and cx 950 gives 750, clamped to 600. Equal widths return early.
		if(container == null || innerContainer == null) return;
		
		float containerWidth = ViewUtils.getEffectiveWidth(container);
		final float innerContainerWidth = ViewUtils.getEffectiveWidth(innerContainer);
		
		if( containerWidth == innerContainerWidth ) return;
		
		// Y keeps the current scrollY, so only the horizontal position changes.
		PointF endPoint = new PointF( container.getScrollX(), container.getScrollY() );
		final PointF center = new PointF(cx, 0f);
		
		endPoint.x = center.x - containerWidth * 0.5f;
		
		if(endPoint.x < 0 ) endPoint.x = 0;
		else if(endPoint.x + containerWidth > innerContainerWidth)
			endPoint.x = innerContainerWidth - containerWidth;
		
		if(doAnimation)
		{
			// Animates the scrollX property from its current value to the target over duration
			// milliseconds.
			final ObjectAnimator scrollAnimator = ObjectAnimator.ofInt(
					container, "scrollX", (int) endPoint.x
				);
			
			scrollAnimator.setDuration(duration);
			
			scrollAnimator.start();
		}
		else
			container.scrollTo((int) endPoint.x, (int) endPoint.y);	
	}
	
	/**
	 * Uses a fixed 250 ms duration.
	 */
	public static final void scrollToView(HorizontalScrollView container, ViewGroup innerContainer,
			View targetView, boolean doAnimation)
	{
		scrollToViewWithDuration(container, innerContainer, targetView, doAnimation, 250);
	}
	
	public static final void scrollToViewWithDuration(HorizontalScrollView container, ViewGroup innerContainer,
			View targetView, boolean doAnimation, int duration)
	{
		// Centers on the target's horizontal middle; getLeft is relative to the target's parent,
		// so it matches innerContainer's coordinates when that is the direct parent.
		scrollToCenter(container, innerContainer, targetView.getLeft() + getEffectiveWidth(targetView) * 0.5f,
				doAnimation, duration);
	}
}
