/*
 * Builds a two-page editor picker: a horizontal ScrollContainer holding two CardLayout pages, a
 * strip below them with two half-width tab labels, a half-width indicator over that strip, and a
 * privacy-policy link at the bottom. The indicator and the page scroll move together at a 1:2
 * ratio. Dragging the indicator in the strip scrolls the pages to twice its left edge, and
 * scrolling the pages moves the indicator to half the offset. Cell taps on a card and a click on
 * the policy link both reach the single OnTabSelectedListener as an int code. layoutChildren must
 * run once sizes are known, because selectTab and the touch maths read effective widths.
 */
package jp.eltabex.android.board;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import jp.eltabex.android.AppConfig;
import jp.eltabex.android.settings.AppSettings;
import jp.eltabex.android.bokashimaru.R;
import jp.eltabex.android.board2.ContentFrame;
import jp.eltabex.android.board2.ColorScheme;
import jp.eltabex.android.board2.ScrollContainer;
import jp.eltabex.android.board2.TouchScrollView;
import jp.eltabex.android.board2.ViewUtils;
import jp.eltabex.android.util.MathUtils;

public final class BlurEditorPanel
  extends FrameLayout
  implements View.OnClickListener, View.OnTouchListener, CardLayout.OnCellSelectedListener, TouchScrollView.ScrollListener
{
  /**
   * Receives codes 0 to 5 from cell taps and 6 from the policy link. While null, both kinds of
   * event are dropped.
   */
  public OnTabSelectedListener listener = null;
  private ScrollContainer scroller = null;
  /**
   * Card pages in scroll order. Card i matches tab label i and sits at scroll offset i times the
   * scroller width.
   */
  public final ArrayList<CardLayout> items = new ArrayList();
  private final ArrayList<TextView> tabLabels = new ArrayList();
  private FrameLayout touchFrame = null;
  private View indicator = null;
  private TextView policyLink = null;
  private ColorScheme theme = new ColorScheme();
  /**
   * Text colour of unselected labels. applyTheme replaces it.
   */
  private int normalColor = -11184811;
  /**
   * Given to the selected label only when an animated selectTab ends or is cancelled.
   */
  private int selectedColor = Color.WHITE;
  private float downX = 0.0F;
  private float downY = 0.0F;
  private float lastX = 0.0F;
  private float lastY = 0.0F;
  /**
   * Drag threshold. The constructor sets it to 15 times the screen density; see
   * checkDragThreshold.
   */
  private float touchSlop = 10.0F;
  /**
   * Set once a strip gesture passes the threshold. It stays set until the next ACTION_DOWN.
   */
  private boolean dragging = false;
  /**
   * True from the first onScrolled of a page scroll until onSettled, so the label reset and cell
   * disabling happen once per scroll.
   */
  private boolean scrolling = false;
  /**
   * Must stay 0 or 1, because selectTab indexes tabLabels with it before checking anything.
   */
  public int selectedIndex = 0;
  
  public BlurEditorPanel(Context ctx)
  {
    super(ctx);
    this.touchSlop = (AppConfig.getDensity() * 15.0F);
    int edgeW = AppConfig.dpToPx(30.0F);
    int tabH = (int)(AppConfig.getRowHeight() * 0.5F);
    ScrollContainer sc = new ScrollContainer(ctx);
    // The panel receives onScrolled and onSettled from the scroller, which it uses to keep the
    // indicator in step with the pages.
    sc.listener = this;
    sc.setHorizontalScrollBarEnabled(false);
    sc.maxOverScroll = edgeW;
    sc.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    this.scroller = sc;
    // Each card is added both to items, for layout and selection, and to the scroller content. The
    // order of these calls sets which scroll page each card occupies.
    CardLayout blurOneTab = createTab(ctx, ctx.getString(R.string.BlurOneBlurEditor), ctx.getString(R.string.BlurOneBlurEditorJpnTitle));
    CardLayout overglazeTab = createTab(ctx, ctx.getString(R.string.BlurOverglazeEditor), ctx.getString(R.string.BlurOverglazeEditorJpnTitle));
    LinearLayout content = this.scroller.content;
    this.items.add(blurOneTab);
    this.items.add(overglazeTab);
    this.indicator = new View(ctx);

    ViewUtils.addViewSafely(content, blurOneTab);
    ViewUtils.addViewSafely(content, overglazeTab);

    // The touch frame is the editor strip under the pages. layoutChildren reads back its
    // effective height to work out how much room the pages get.
    int touchH = tabH;
    ContentFrame tf = new ContentFrame(ctx);
    tf.setLayoutParams(ViewUtils.frameParams(0, 0, FrameLayout.LayoutParams.MATCH_PARENT, touchH));
    tf.setOnTouchListener(this);
    this.touchFrame = tf;

    // Each label's tag is its tab index. The labels get no click listener; taps on them are
    // handled by onTouch on the strip.
    TextView sel0 = createTabLabel(ctx, touchH);
    sel0.setTag(Integer.valueOf(0));
    sel0.setText(ctx.getString(R.string.BlurOneBlurEditor));
    this.tabLabels.add(sel0);
    ViewUtils.addViewSafely(this.touchFrame, sel0);

    TextView sel1 = createTabLabel(ctx, touchH);
    sel1.setTag(Integer.valueOf(1));
    sel1.setText(ctx.getString(R.string.BlurOverglazeEditor));
    this.tabLabels.add(sel1);
    ViewUtils.addViewSafely(this.touchFrame, sel1);

    // The policy link is a separate child of the panel, not part of the strip. Its tag 6 is what
    // onClick passes to the listener.
    TextView link = createTabLabel(ctx, tabH);
    link.setTag(Integer.valueOf(6));
    link.setTextColor(Color.WHITE);
    link.setTextSize(AppConfig.getSmallTextSize());
    link.setBackgroundColor(Color.BLACK);
    ViewUtils.setClickListener(link, this);
    link.setText(ctx.getString(R.string.privacypolicy));
    this.policyLink = link;

    // The order of these calls sets the drawing order in the FrameLayout: the indicator draws over
    // the pages, and the strip with its labels draws over the indicator.
    ViewUtils.addViewSafely(this, this.scroller);
    ViewUtils.addViewSafely(this, this.indicator);
    ViewUtils.addViewSafely(this, this.touchFrame);
    ViewUtils.addViewSafely(this, this.policyLink);
  }
  
  /**
   * Makes a centred, transparent label that fills the parent width at height h, with a fixed 18 sp
   * text size. The caller sets the text and the tag.
   */
  private static TextView createTabLabel(Context ctx, int h)
  {
    TextView tv = new TextView(ctx);
    tv.setTextColor(-11184811);
    tv.setBackgroundColor(Color.TRANSPARENT);
    AppConfig.getLabelTextSize();
    tv.setTextSize(18.0F);
    tv.setGravity(Gravity.CENTER);
    tv.setText("");
    tv.setLayoutParams(ViewUtils.frameParams(0, 0, FrameLayout.LayoutParams.MATCH_PARENT, h));
    return tv;
  }
  
  /**
   * Builds one card page that reports cell taps to onCellSelected, with four cells labelled from
   * the tool icon strings. Its selected cell starts inactive, and setItemSelected later toggles
   * that.
   */
  private CardLayout createTab(Context ctx, String title, String sub)
  {
    CardLayout tab = new CardLayout(ctx);
    tab.listener = this;
    tab.setBackgroundColor(AppConfig.getBackgroundColor());
    tab.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    tab.setTitles(title, sub);
    String[] labels = {
      ctx.getString(R.string.tool_load_photo_icon), ctx.getString(R.string.tool_load_album_icon), ctx.getString(R.string.tool_load_session_icon), ctx.getString(R.string.tool_load_setting_icon) };
    tab.createCells(labels);
    tab.setSelectedCellInactive(true);
    return tab;
  }
  
  /**
   * Scales both the movement and the slop by density, so density cancels out and the threshold is
   * 15 px. With density 2 the slop is 30: a 16 px move gives 32 and passes, while a 15 px move
   * never does. The method only sets dragging and never clears it.
   */
  private void checkDragThreshold(float x, float y)
  {
    float dx = Math.abs(x - this.downX) * AppConfig.getDensity();
    float dy = Math.abs(y - this.downY) * AppConfig.getDensity();
    if ((dx > this.touchSlop) || (dy > this.touchSlop)) {
      this.dragging = true;
    }
  }
  
  /**
   * Enables or disables every cell of every card. It blocks cell taps while the strip is touched
   * or the pages are scrolling.
   */
  private void setTabsEnabled(boolean en)
  {
    Iterator localIterator1 = this.items.iterator();
    while (localIterator1.hasNext())
    {
      CardLayout tab = (CardLayout)localIterator1.next();
      Iterator localIterator2 = tab.cells.iterator();
      while (localIterator2.hasNext())
      {
        View cell = (View)localIterator2.next();
        cell.setEnabled(en);
      }
    }
  }
  
  /**
   * Passes cell indices 0 to 5 through unchanged as the tab code and drops any other index. It
   * also drops the event while the panel itself is disabled or no listener is set.
   */
  @Override
  public final void onCellSelected(int idx)
  {
    int tab = 5;
    switch (idx)
    {
    case 0: 
      tab = 0;
      break;
    case 1: 
      tab = 1;
      break;
    case 2: 
      tab = 2;
      break;
    case 3: 
      tab = 3;
      break;
    case 4: 
      tab = 4;
      break;
    case 5: 
      tab = 5;
      break;
    default: 
      return;
    }
    if ((isEnabled()) && (this.listener != null)) {
      this.listener.onTabSelected(this, tab);
    }
  }
  
  /**
   * Places every child for a panel w by h. The pages get h minus the strip height minus a half-row
   * for the policy link. With h 1000, a 60 px half-row and a 60 px strip, contentH is 880, the
   * strip and indicator sit at y 880, and the link sits at 940. Each label is half of w wide and
   * they are laid left to right, so with w 720 they start at 0 and 360, and the indicator is also
   * 360 wide.
   */
  public final void layoutChildren(int w, int h)
  {
    int tabH = (int)(AppConfig.getRowHeight() * 0.5F);
    // The strip height is read from its current layout, which the constructor set to the half-row
    // height.
    int tfH = ViewUtils.getEffectiveHeight(this.touchFrame);
    int contentH = h - tfH - tabH;
    
    int tabW = w;
    
    ViewUtils.setSize(this.scroller, tabW, contentH);
    
    Iterator localIterator = this.items.iterator();
    while (localIterator.hasNext())
    {
      CardLayout t = (CardLayout)localIterator.next();
      ViewUtils.setSize(t, tabW, contentH);
      t.arrangeViews(tabW, contentH);
    }
    int labelW = (int)(tabW * 0.5F);
    int indW = labelW;
    ViewUtils.setMarginsAndSize(this.touchFrame, 0, contentH, w, tfH);
    int lx = 0;
    Iterator localIterator1 = this.tabLabels.iterator();
    while (localIterator1.hasNext())
    {
      TextView l = (TextView)localIterator1.next();
      ViewUtils.setMarginsAndSize(l, lx, 0, labelW, tfH);
      lx += labelW;
    }
    ViewUtils.setMarginsAndSize(this.indicator, 0, contentH, indW, tfH);
    ViewUtils.setMarginsAndSize(this.policyLink, 0, h - tabH, w, tabH);
    // Reapplies the current selection without animation, so the scroll position and the indicator
    // match the new sizes.
    selectTab(this.selectedIndex, true, false);
  }
  
  public final void setItemSelected(int idx, boolean selected)
  {
    // The card's session cell is hidden and disabled unless selected is true.
    if (MathUtils.isInRange(idx, this.items.size() - 1)) {
      this.items.get(idx).setSelectedCellInactive(!selected);
    }
  }
  
  /**
   * Accepts only 0 and 1 and ignores any other index. The pages scroll to idx times the scroller
   * width, and the indicator moves to idx times its own width, for example 360 for tab 1 on a 720
   * px panel. The new label gets the theme hint colour first. When animated, it switches to
   * selectedColor once the 250 ms animation ends or is cancelled; without animation it keeps the
   * hint colour.
   */
  public final void selectTab(int idx, boolean scroll, boolean animate)
  {
    if ((idx != 0) && (idx != 1)) {
      return;
    }
    // The previous label is reset before selectedIndex changes, so this step relies on
    // selectedIndex already being 0 or 1.
    TextView old = this.tabLabels.get(this.selectedIndex);
    old.setBackgroundColor(Color.TRANSPARENT);
    old.setTextColor(this.normalColor);
    TextView sel = this.tabLabels.get(idx);
    sel.setBackgroundColor(Color.TRANSPARENT);
    sel.setTextColor(this.theme.hintColor);
    this.selectedIndex = idx;
    
    int sx;
    if (scroll)
    {
      sx = ViewUtils.getEffectiveWidth(this.scroller) * this.selectedIndex;
      ScrollContainer sc = this.scroller;
      if (animate)
      {
        if (sc != null) {
          // Animates the View scrollX property over 250 ms, starting from the current scroll
          // position.
          ObjectAnimator anim = ObjectAnimator.ofInt(sc, "scrollX", new int[] { sx });
          anim.setDuration(250L);
          anim.start();
        }
      }
      else
      {
        sc.scrollTo(sx, 0);
      }
    }
    sx = ViewUtils.getEffectiveWidth(this.indicator) * this.selectedIndex;
    View iv = this.indicator;
    if (animate)
    {
      // The animation works on translationX, relative to the indicator's current layout left. The
      // listener below then moves that offset into the left margin.
      int targetLeft = sx - iv.getLeft();
      List<Animator> members = new ArrayList();
      if (iv != null)
      {
        ObjectAnimator moveAnim = ObjectAnimator.ofFloat(iv, "translationX", new float[] { targetLeft });
        members.add(moveAnim);
      }
      AnimatorSet set = new AnimatorSet();
      set.setDuration(250L);
      set.addListener(new AnimatorListenerAdapter()
      {
        @Override
        public final void onAnimationCancel(Animator animation)
        {
          BlurEditorPanel p = BlurEditorPanel.this;
          // Moves the translation into the left margin so the next move starts from the new layout
          // position. Cancel and end do the same, so an animation that is cut short leaves the
          // indicator where it stopped.
          int currentLeft = (int)(p.indicator.getTranslationX() + BlurEditorPanel.this.indicator.getLeft());
          p.indicator.setTranslationX(0.0F);
          ViewUtils.setLeftMargin(p.indicator, currentLeft);
          p.tabLabels.get(p.selectedIndex).setTextColor(p.selectedColor);
        }
        
        @Override
        public final void onAnimationEnd(Animator animation)
        {
          BlurEditorPanel p = BlurEditorPanel.this;
          int currentLeft = (int)(p.indicator.getTranslationX() + BlurEditorPanel.this.indicator.getLeft());
          p.indicator.setTranslationX(0.0F);
          ViewUtils.setLeftMargin(p.indicator, currentLeft);
          p.tabLabels.get(p.selectedIndex).setTextColor(p.selectedColor);
        }
      });
      set.playTogether(members);
      set.start();
    }
    else
    {
      ViewUtils.setLeftMargin(iv, sx);
    }
  }
  
  /**
   * On the selected card, shows the Usage_01 hint with status 1 only when all three of these hold:
   * not all of the low three bits of settings.hint001 are set, bit 0 is clear, and a one-in-three
   * random draw hits. Every other card, and the selected card when no hint is chosen, gets status
   * 0 with its page's usage text. settings must not be null.
   */
  public final void setUsageHint(AppSettings settings)
  {
    String hintText = null;
    int hintStatus = 0;
    if ((settings.hint001 & 0x7) != 7) {
      if (new Random().nextInt(3) == 0) {
        if ((settings.hint001 & 0x1) == 0)
        {
          hintText = getContext().getString(R.string.Usage_01);
          hintStatus = 1;
        }
      }
    }
    for (int i = 0; i < this.items.size(); i++)
    {
      CardLayout ti = this.items.get(i);
      if ((this.selectedIndex == i) && (hintStatus != 0))
      {
        ti.setStatus(hintStatus, hintText);
      }
      else
      {
        String noneMsg = null;
        // Only indices 0 and 1 have a usage text; any other card would get null.
        switch (i)
        {
        case 0: 
          noneMsg = getContext().getString(R.string.Usage_OneBlur);
          break;
        case 1: 
          noneMsg = getContext().getString(R.string.Usage_OverPaint);
        }
        ti.setStatus(0, noneMsg);
      }
    }
  }
  
  /**
   * Stores the scheme and recolours the cards, labels and indicator. Every label goes back to
   * normalColor, so the selected label loses its highlight until the next selectTab.
   */
  public final void applyTheme(ColorScheme th)
  {
    this.theme = th;
    setBackgroundColor(th.backgroundColor);
    int col = Color.WHITE;
    // Labels are white only on a black app background, otherwise dark grey.
    if (AppConfig.getBackgroundColor() != Color.BLACK) {
      col = Color.DKGRAY;
    }
    this.normalColor = col;
    this.selectedColor = Color.WHITE;
    Iterator localIterator1 = this.items.iterator();
    while (localIterator1.hasNext())
    {
      CardLayout item = (CardLayout)localIterator1.next();
      item.setColors(AppConfig.getPrimaryColor(), col, AppConfig.getBackgroundColor());
    }
    localIterator1 = this.tabLabels.iterator();
    while (localIterator1.hasNext())
    {
      TextView tl = (TextView)localIterator1.next();
      tl.setTextColor(this.normalColor);
    }
    this.indicator.setBackgroundColor(this.theme.accentColor);
  }
  
  @Override
  public final boolean performClick()
  {
    return super.performClick();
  }
  
  /**
   * Indices that MathUtils.isInRange rejects are ignored.
   */
  public final void resetItem(int idx)
  {
    if (MathUtils.isInRange(idx, this.items.size() - 1)) {
      this.items.get(idx).fadeOutSelected();
    }
  }
  
  /**
   * Called while the pages scroll. The first call of a scroll greys the labels and disables the
   * cells. Each call places the indicator at half the page offset, because it is half as wide as a
   * page: an offset of 360 on a 720 px scroller puts it at 180, midway between the two tabs.
   */
  @Override
  public final void onScrolled(int offsetX, boolean changed)
  {
    if (!this.scrolling)
    {
      this.scrolling = true;
      Iterator localIterator = this.tabLabels.iterator();
      while (localIterator.hasNext())
      {
        TextView tl = (TextView)localIterator.next();
        tl.setTextColor(this.normalColor);
      }
      setTabsEnabled(false);
    }
    float indicatorTrans = offsetX * 0.5F - this.indicator.getLeft();
    this.indicator.setTranslationX(indicatorTrans);
  }
  
  @Override
  public final void onSettled(int offsetX)
  {
    this.scrolling = false;
    // Picks the page nearest to where the scroll came to rest. For example, 500 / 720 is about
    // 0.69, which rounds to page 1.
    int idx = MathUtils.round(MathUtils.safeDivide(offsetX, ViewUtils.getEffectiveWidth(this.scroller)));
    if (MathUtils.isInRange(idx, this.items.size() - 1))
    {
      // selectTab does not scroll the pages here; scrollToView aligns them while the indicator
      // animates.
      selectTab(idx, false, true);
      CardLayout item = this.items.get(idx);
      ViewUtils.scrollToView(this.scroller, this.scroller.content, item, true);
    }
    // Cells are re-enabled even when idx is out of range.
    setTabsEnabled(true);
  }
  
  /**
   * Only the policy link registers this listener, so the code sent is its tag 6. A tag that is not
   * an Integer would fail the cast.
   */
  @Override
  public final void onClick(View v)
  {
    if (!v.isEnabled()) {
      return;
    }
    Integer type = (Integer)v.getTag();
    int tab = type.intValue();
    if (this.listener != null) {
      this.listener.onTabSelected(this, tab);
    }
  }
  
  /**
   * ACTION_DOWN records the start point, greys the labels and disables the cells. ACTION_MOVE
   * drags the indicator and scrolls the pages once the slop is passed. ACTION_UP picks the tab and
   * re-enables the cells. Other actions do nothing.
   */
  @Override
  public final boolean onTouch(View v, MotionEvent event)
  {
    // Returning true keeps the whole gesture on this frame.
    if (v == this.touchFrame) {
      switch (event.getAction())
      {
      case MotionEvent.ACTION_DOWN: 
        this.lastX = event.getX();
        this.lastY = event.getY();
        this.downX = this.lastX;
        this.downY = this.lastY;
        Iterator localIterator1 = this.tabLabels.iterator();
        while (localIterator1.hasNext())
        {
          TextView tl = (TextView)localIterator1.next();
          tl.setTextColor(this.normalColor);
        }
        setTabsEnabled(false);
        this.dragging = false;
        break;
      case MotionEvent.ACTION_MOVE: 
        // Measured from the down point, not from the last event, so the indicator follows the
        // total drag from its layout left.
        float deltaX = event.getX() - this.downX;
        this.lastX = event.getX();
        this.lastY = event.getY();
        checkDragThreshold(this.lastX, this.lastY);
        if (this.dragging)
        {
          float newLeft = this.indicator.getLeft() + deltaX;
          int maxLeft = ViewUtils.getEffectiveWidth(this.touchFrame) - ViewUtils.getEffectiveWidth(this.indicator);
          
          // damp the indicator when it is dragged past either edge
          int eDelta = (int)(AppConfig.getDensity() * 5.0F);
          float overRight = maxLeft + eDelta;
          float underLeft = -eDelta;
          // Beyond either edge plus 5 dp, 62.5% of the overshoot is removed. With overRight 370
          // and newLeft 410, newLeft becomes 410 - 25 = 385.
          if (newLeft >= overRight) {
            newLeft += (overRight - newLeft) * 0.625F;
          } else if (newLeft < underLeft) {
            newLeft += (underLeft - newLeft) * 0.625F;
          }
          float transX = newLeft - this.indicator.getLeft();
          this.indicator.setTranslationX(transX);
          // Pages are twice as wide as the indicator, so the scroll is twice the indicator's
          // absolute left: a left of 180 gives a scroll of 360.
          int scrollX = (int)((this.indicator.getLeft() + transX) * 2.0F);
          this.scroller.scrollTo(scrollX, 0);
        }
        break;
      case MotionEvent.ACTION_UP: 
        this.lastX = event.getX();
        this.lastY = event.getY();
        checkDragThreshold(this.lastX, this.lastY);
        // A tap uses the touch x itself. On a 720 px strip, x 500 gives about 0.69 and tab 1,
        // while x 300 gives about 0.42 and tab 0. A drag uses the indicator's centre instead.
        float touchX = this.lastX;
        if (this.dragging) {
          touchX = (int)(this.indicator.getLeft() + this.indicator.getTranslationX() + ViewUtils.getEffectiveWidth(this.indicator) * 0.5F);
        }
        float scrollW = ViewUtils.getEffectiveWidth(this.scroller);
        float val = MathUtils.safeDivide(touchX, scrollW);
        int idx = MathUtils.round(val);
        
        // selectTab ignores any index other than 0 or 1, and in that case the labels stay grey.
        selectTab(idx, true, true);
        setTabsEnabled(true);
      }
    }
    return true;
  }
  
  public static interface OnTabSelectedListener
  {
    public abstract void onTabSelected(BlurEditorPanel panel, int tab);
  }
}
