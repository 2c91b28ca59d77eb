// Host stand-in: a Robolectric shadow of android.graphics.Canvas for the default (LEGACY) graphics
// mode, where drawCircle leaves no pixels. A drawCircle with a FILL paint on a canvas over a
// bitmap sets each pixel of the bitmap whose centre lies inside the circle to the paint's colour
// (no blending, no anti-aliasing). Everything else stays Robolectric's legacy canvas, and a run in
// NATIVE mode keeps its real drawing: the picker hands that mode ShadowNativeCanvas.
package jp.eltabex.android.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowNativeCanvas;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = Canvas.class, shadowPicker = ShadowFilledCircleCanvas.Picker.class, isInAndroidSdk = false)
public class ShadowFilledCircleCanvas extends ShadowLegacyCanvas {

    @Implementation
    @Override
    protected void drawCircle(float cx, float cy, float radius, Paint paint) {
        super.drawCircle(cx, cy, radius, paint);
        Bitmap bitmap = ReflectionHelpers.getField(this, "targetBitmap");
        if (bitmap == null || paint.getStyle() != Paint.Style.FILL) {
            return;
        }
        int left = Math.max(0, (int) Math.floor(cx - radius));
        int top = Math.max(0, (int) Math.floor(cy - radius));
        int right = Math.min(bitmap.getWidth(), (int) Math.ceil(cx + radius));
        int bottom = Math.min(bitmap.getHeight(), (int) Math.ceil(cy + radius));
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                float dx = x + 0.5f - cx;
                float dy = y + 0.5f - cy;
                if (dx * dx + dy * dy <= radius * radius) {
                    bitmap.setPixel(x, y, paint.getColor());
                }
            }
        }
    }

    public static final class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(ShadowFilledCircleCanvas.class, ShadowNativeCanvas.class);
        }
    }
}
