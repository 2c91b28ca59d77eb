/*
 * Holds per-image state as public fields: source Uri, decode sample size, rotation, crop offset,
 * size limit, dimensions, bounds and the decoded bitmap.
 */
package jp.eltabex.android.crop;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;

import jp.eltabex.android.util.BitmapUtils;

/** Image loading and transformation state */
public final class ImageInfo {
    public boolean isLoaded = false;
    public Uri sourceUri = null;
    public int sampleSize = 1;
    public int rotation = 0;
    public int cropX = 0, cropY = 0;
    public int maxSize = 1024;
    public Point size = new Point();
    public RectF bounds = new RectF();
    public Bitmap bitmap = null;

    /**
     * Callers must treat bitmap as null after this call.
     */
    public void recycle() {
        BitmapUtils.recycleBitmap(bitmap);
        bitmap = null;
    }
}
