/*
 * An image view that skips drawing whenever the bitmap BitmapUtils.getViewBitmap finds for it is
 * null or recycled.
 */
package jp.eltabex.android.board2;

import android.content.Context;
import android.graphics.Canvas;

import jp.eltabex.android.util.BitmapUtils;

public final class DrawGuardView extends androidx.appcompat.widget.AppCompatImageView {
    public DrawGuardView(Context context) {
        super(context);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        if (!BitmapUtils.isNullOrRecycled(BitmapUtils.getViewBitmap(this))) {
            super.onDraw(canvas);
        }
    }
}
