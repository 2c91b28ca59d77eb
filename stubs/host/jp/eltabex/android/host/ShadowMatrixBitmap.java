// Host stand-in: a Robolectric shadow of android.graphics.Bitmap for the default (LEGACY) graphics
// mode, where Bitmap.createBitmap(source, x, y, width, height, matrix, filter) with a matrix that
// turns or scales gives a bitmap with no pixels. Here it gives a bitmap of the size the matrix maps
// the region to, each pixel taken from the source pixel that its centre maps back onto (nearest
// pixel, no filtering). Everything else stays Robolectric's legacy bitmap, and a run in NATIVE
// mode keeps its real drawing: the picker hands that mode ShadowNativeBitmap.
package jp.eltabex.android.host;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowNativeBitmap;

@Implements(value = Bitmap.class, shadowPicker = ShadowMatrixBitmap.Picker.class, isInAndroidSdk = false)
public class ShadowMatrixBitmap extends ShadowLegacyBitmap {

    @Implementation
    protected static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height, Matrix matrix,
            boolean filter) {
        if (matrix == null || matrix.isIdentity()) {
            return ShadowLegacyBitmap.createBitmap(source, x, y, width, height, matrix, filter);
        }
        RectF bounds = new RectF(0, 0, width, height);
        matrix.mapRect(bounds);
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        int outWidth = Math.round(bounds.width());
        int outHeight = Math.round(bounds.height());
        int[] in = new int[width * height];
        source.getPixels(in, 0, width, x, y, width, height);
        int[] out = new int[outWidth * outHeight];
        float[] point = new float[2];
        for (int j = 0; j < outHeight; j++) {
            for (int i = 0; i < outWidth; i++) {
                point[0] = bounds.left + i + 0.5f;
                point[1] = bounds.top + j + 0.5f;
                inverse.mapPoints(point);
                int sx = (int) Math.floor(point[0]);
                int sy = (int) Math.floor(point[1]);
                if (sx >= 0 && sx < width && sy >= 0 && sy < height) {
                    out[j * outWidth + i] = in[sy * width + sx];
                }
            }
        }
        Bitmap result = Bitmap.createBitmap(outWidth, outHeight, source.getConfig());
        result.setPixels(out, 0, outWidth, 0, 0, outWidth, outHeight);
        return result;
    }

    public static final class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(ShadowMatrixBitmap.class, ShadowNativeBitmap.class);
        }
    }
}
