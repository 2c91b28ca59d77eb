/*
 * Draws a tinted rectangle, inset from the view's edges, and can blur it before showing it. On
 * every onDraw the rectangle is drawn into a fresh bitmap, blurred there when blurRadius is
 * positive, copied onto the view's canvas and then recycled. setColor and the public inset and
 * radius fields shape the next draw.
 */
package jp.eltabex.android.board2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import jp.eltabex.android.drawing.RenderScriptBlur;
import jp.eltabex.android.util.BitmapUtils;

public final class BlurMaskView extends View {
    private final Path path = new Path();
    private final Paint paint = new Paint(1);
    public int blurRadius = 0;
    public int insetLeft = 0;
    public int insetTop = 0;
    public int insetRight = 0;
    public int insetBottom = 0;

    public BlurMaskView(Context context) {
        super(context);
        this.paint.setColor(Color.argb(170, 0, 0, 0));
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setAntiAlias(true);
    }

    public final void setColor(int color) {
        this.paint.setColor(color);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.TRANSPARENT);
        // A fully transparent colour, or a zero width or height, draws nothing and allocates no
        // bitmap.
        if (this.paint.getColor() != Color.TRANSPARENT) {
            int width = getWidth();
            int height = getHeight();
            if (width > 0 && height > 0) {
                Path p = this.path;
                p.reset();
                // The rectangle runs from the insets to the far edges minus their insets: width
                // 200 with insetLeft and insetRight of 10 gives x from 10 to 190.
                int l = this.insetLeft;
                int t = this.insetTop;
                int r = width - this.insetRight;
                int b = height - this.insetBottom;
                Bitmap bm = BitmapUtils.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                if (bm != null) {
                    Canvas c = new Canvas(bm);
                    p.addRect((float) l, (float) t, (float) r, (float) b, Path.Direction.CW);
                    c.drawPath(p, this.paint);
                    // A blur failure is swallowed, so the unblurred rectangle is still drawn.
                    try {
                        if (this.blurRadius > 0) {
                            RenderScriptBlur.blurBitmap(getContext(), bm, width, height, this.blurRadius);
                        }
                    } catch (Exception e) {
                    }
                    canvas.drawBitmap(bm, 0.0f, 0.0f, null);
                    BitmapUtils.recycleBitmap(bm);
                }
            }
        }
    }

    @Override
    public final boolean performClick() {
        return super.performClick();
    }
}
