/*
 * Shows two centred ShapeView previews of one shape style, both drawn in the theme text colour.
 * The second is 62.5% the size of the first, and the two differ in style value, 2 for the first
 * and 0 for the second. layoutChildren sizes the pages and then calls setScrollOffset, which
 * positions them and lifts only the first page by the offset.
 */
package jp.eltabex.android.board;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

import jp.eltabex.android.AppConfig;
import jp.eltabex.android.board2.ColorScheme;
import jp.eltabex.android.board2.ShapeView;
import jp.eltabex.android.board2.ViewUtils;
import jp.eltabex.android.drawing.ShapeStyle;

public final class PreviewPairLayout extends FrameLayout {
   /**
    * Kept so that layoutChildren can reapply the last offset after resizing.
    */
   private float scrollOffset = 0.0F;
   private ColorScheme theme = new ColorScheme();
   private final ArrayList<ShapeView> pageViews = new ArrayList<>();

   public PreviewPairLayout(Context context) {
      super(context);
      this.initPages(context);
   }

   private void initPages(Context context) {
      for (int i = 0; i < 2; i++) {
         ShapeView view = new ShapeView(context);
         view.setShape(new ShapeStyle());
         view.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
         ViewUtils.addViewSafely(this, view);
         this.pageViews.add(view);
      }

      this.setLayoutParams(new ViewGroup.MarginLayoutParams(0, 0));
   }

   /**
    * Centres each page from its layout size, then moves the first page up by offset while the
    * second stays centred. With a 300 by 200 panel and a 100 px page, the first page's margins are
    * 100 and 50 minus offset. Page sizes come from layoutChildren and are 0 before it runs.
    */
   public final void setScrollOffset(float offset) {
      this.scrollOffset = offset;
      float[] offsets = new float[]{-offset, 0.0F};
      int w = ViewUtils.getEffectiveWidth(this);
      int h = ViewUtils.getEffectiveHeight(this);
      int cx = (int)((float)w * 0.5F);
      int cy = (int)((float)h * 0.5F);

      for (int i = 0; i < 2; i++) {
         ShapeView view = this.pageViews.get(i);
         ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
         ViewUtils.setMargins(view, cx - (int)((float)params.width * 0.5F), cy - (int)((float)params.height * 0.5F) + (int)offsets[i]);
      }

   }

   public final void layoutChildren(int w, int h) {
      // The first page's size is half the gap between the preview width and height: 400 and 200
      // give 100, so the second page is 62.
      float pageSize = (AppConfig.getPreviewWidth() - AppConfig.getPreviewHeight()) * 0.5F;

      // each following page is drawn smaller than the previous one
      for (int i = 0; i < 2; i++) {
         ShapeView view = this.pageViews.get(i);
         int size = (int)pageSize;
         ViewUtils.setSize(view, size, size);
         pageSize *= 0.625F;
      }

      ViewUtils.setSize(this, w, h);
      // Reapplies the stored offset so the pages are re-centred for the new size.
      this.setScrollOffset(this.scrollOffset);
   }

   /**
    * Each page keeps its own ShapeStyle instance and copies the fields of style into it, so later
    * changes to style do not reach the pages.
    */
   public final void applyFilter(ShapeStyle style) {
      int[] styles = {2, 0};

      for (int i = 0; i < 2; i++) {
         ShapeView view = this.pageViews.get(i);
         ShapeStyle shape = view.getShape();
         shape.copyFrom(style);
         // Theme text colour overrides the colours copied from the style. The two pages differ
         // only by style (2 strokes, 0 fills).
         shape.strokeColor = this.theme.textColor;
         shape.fillColor = this.theme.textColor;
         shape.style = styles[i];
         view.invalidate();
      }

   }

   /**
    * Recolours the existing shapes only; their style value and size stay as last set.
    */
   public final void applyTheme(ColorScheme theme) {
      this.theme = theme;
      this.setBackgroundColor(theme.backgroundColor);

      for (int i = 0; i < 2; i++) {
         ShapeView view = this.pageViews.get(i);
         view.getShape().strokeColor = this.theme.textColor;
         view.getShape().fillColor = this.theme.textColor;
         view.invalidate();
      }

   }
}
