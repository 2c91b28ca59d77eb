/*
 * Shows a horizontal strip of bitmap thumbnails above a close button and reports taps to a single
 * OnThumbnailClickListener as an index plus a close flag. setBitmaps replaces the strip and takes
 * over the given array. Like clearThumbs, it first recycles the previously held bitmaps and nulls
 * their array slots. The selected thumbnail is marked with the theme accent colour. selectedIndex
 * survives a new set of bitmaps and is only applied while it is a valid index.
 */
package jp.eltabex.android.board;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Iterator;

import jp.eltabex.android.AppConfig;
import jp.eltabex.android.bokashimaru.R;
import jp.eltabex.android.board2.ColorScheme;
import jp.eltabex.android.board2.DrawGuardView;
import jp.eltabex.android.board2.ScrollContainer;
import jp.eltabex.android.board2.SelectionView;
import jp.eltabex.android.board2.ViewUtils;
import jp.eltabex.android.util.BitmapUtils;
import jp.eltabex.android.util.MathUtils;

public final class ThumbnailPanel extends LinearLayout implements View.OnClickListener, SelectionView.PagerCallback {
   public ThumbnailPanel.OnThumbnailClickListener listener = null;
   private ScrollContainer thumbScroller = null;
   private final ArrayList<DrawGuardView> thumbViews = new ArrayList<>();
   private Bitmap[] bitmaps = null;
   private Button closeButton = null;
   private ColorScheme theme;
   /**
    * Starts at -1, meaning none. After a shorter setBitmaps it can point past the end, and then it
    * is not drawn.
    */
   private int selectedIndex;

   public ThumbnailPanel(Context context) {
      super(context);
      this.theme = new ColorScheme();
      this.selectedIndex = -1;
      int closeH = AppConfig.getButtonHeight();
      // 1 is LinearLayout.VERTICAL, so the scroller is stacked above the close button.
      this.setOrientation(1);
      ScrollContainer sc = new ScrollContainer(context);
      sc.setHorizontalScrollBarEnabled(false);
      this.thumbScroller = sc;
      Button closeBtn = new Button(context);
      // onClick recognises the close button by identity, not by this tag.
      closeBtn.setTag(1);
      closeBtn.setTextColor(AppConfig.getTextColor());
      closeBtn.setBackgroundColor(AppConfig.getBackgroundColor());
      AppConfig.getLabelTextSize();
      closeBtn.setTextSize(18.0F);
      closeBtn.setGravity(Gravity.CENTER);
      closeBtn.setText(context.getString(R.string.close));
      closeBtn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, closeH));
      ViewUtils.setClickListener(closeBtn, this);
      this.closeButton = closeBtn;
      // The scroller starts 0 px tall; setBitmaps re-adds it at the thumbnail height.
      this.addView(this.thumbScroller, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
      this.addView(this.closeButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, closeH));
   }

   /**
    * Detaches every thumbnail and recycles each bitmap in the held array, nulling its slots. That
    * array is the one the caller passed to setBitmaps, so the caller's entries become null too.
    */
   public final void clearThumbs() {
      Iterator<DrawGuardView> thumbIterator = this.thumbViews.iterator();

      while(thumbIterator.hasNext()) {
         DrawGuardView thumb = thumbIterator.next();
         thumb.setImageBitmap(null);
         ViewUtils.removeFromParent(thumb);
      }

      if (this.bitmaps != null) {
         for(int i = 0; i < this.bitmaps.length; ++i) {
            BitmapUtils.recycleBitmap(this.bitmaps[i]);
            this.bitmaps[i] = null;
         }
      }

      this.thumbViews.clear();
      this.bitmaps = null;
   }

   /**
    * Moves the accent highlight to index. Any index outside the thumbnail list is ignored and the
    * old highlight stays.
    */
   public final void selectThumb(int index) {
      if (MathUtils.isInRange(index, this.thumbViews.size() - 1)) {
         if (MathUtils.isInRange(this.selectedIndex, this.thumbViews.size() - 1)) {
            this.thumbViews.get(this.selectedIndex).setBackgroundColor(Color.TRANSPARENT);
         }

         this.thumbViews.get(index).setBackgroundColor(this.theme.accentColor);
         this.selectedIndex = index;
      }

   }

   public final void applyTheme(ColorScheme theme) {
      this.theme = theme;
      this.setBackgroundColor(theme.backgroundColor);
      // Re-marks the current thumbnail so it picks up the new accent colour.
      this.selectThumb(this.selectedIndex);
      this.thumbScroller.setBackgroundColor(Color.TRANSPARENT);
      this.closeButton.setTextColor(-32897);
      this.closeButton.setBackgroundColor(this.theme.backgroundColor);
   }

   public final void scrollToSelected(boolean animated) {
      // Nothing happens without a valid selection.
      if (MathUtils.isInRange(this.selectedIndex, this.thumbViews.size() - 1)) {
         DrawGuardView thumb = this.thumbViews.get(this.selectedIndex);
         ViewUtils.scrollToViewWithDuration(this.thumbScroller, this.thumbScroller.content, thumb, animated, 200);
      }

   }

   /**
    * bitmaps must not be null and must not be the array currently held, because the held array's
    * bitmaps are recycled before the new ones are shown. Each thumbnail is width by height and
    * tagged with its index.
    */
   public final void setBitmaps(Bitmap[] bitmaps, int width, int height) {
      Iterator<DrawGuardView> thumbIterator = this.thumbViews.iterator();

      while(thumbIterator.hasNext()) {
         DrawGuardView thumb = thumbIterator.next();
         thumb.setImageBitmap(null);
         ViewUtils.removeFromParent(thumb);
      }

      if (this.bitmaps != null) {
         for(int i = 0; i < this.bitmaps.length; ++i) {
            BitmapUtils.recycleBitmap(this.bitmaps[i]);
            this.bitmaps[i] = null;
         }
      }

      this.thumbViews.clear();
      this.bitmaps = bitmaps;
      Context context = this.getContext();
      LinearLayout container = this.thumbScroller.content;

      for(int i = 0; i < bitmaps.length; ++i) {
         DrawGuardView thumb = new DrawGuardView(context);
         thumb.setTag(i);
         thumb.setImageBitmap(bitmaps[i]);
         thumb.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
         thumb.setBackgroundColor(Color.TRANSPARENT);
         ViewUtils.setClickListener(thumb, this);
         this.thumbViews.add(thumb);
         container.addView(thumb, new LinearLayout.LayoutParams(width, height));
      }

      this.selectThumb(this.selectedIndex);
      // Removing and re-adding both children keeps the scroller first and the close button last,
      // and gives the scroller the new height.
      ViewUtils.removeFromParent(this.thumbScroller);
      this.addView(this.thumbScroller, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
      ViewUtils.removeFromParent(this.closeButton);
      this.addView(this.closeButton);
   }

   @Override
   public final void onSelected(int index) {
      if (this.listener != null) {
         this.listener.onThumbnailClick(index, 0);
      }

   }

   @Override
   public final void onClick(View v) {
      int index = 0;
      int close = 0;
      if (v == this.closeButton) {
         close = 1;
      } else {
         index = ((Integer)v.getTag()).intValue();
         this.selectThumb(index);
         this.scrollToSelected(true);
      }

      if (this.listener != null) {
         this.listener.onThumbnailClick(index, close);
      }

   }

   public interface OnThumbnailClickListener {
      void onThumbnailClick(int index, int closed);
   }
}
