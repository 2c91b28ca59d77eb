// Host stand-in: a Robolectric shadow of android.renderscript.Allocation. Under the host an
// Allocation holds no memory, so each one keeps its pixels here, getBytesSize() bytes (one a pixel
// for U8 and A_8, four for RGBA_8888, in R, G, B, A order), and createFromBitmap, copyFrom and
// copyTo move real data. A bitmap's colours are held premultiplied by their alpha, as in a
// bitmap's memory. The rest of Allocation (createTyped, getType) runs as Robolectric gives it.
package jp.eltabex.android.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

@Implements(Allocation.class)
public class ShadowAllocation {
    @RealObject private Allocation realAllocation;
    private byte[] data;

    static byte[] dataOf(Allocation allocation) {
        ShadowAllocation shadow = Shadow.extract(allocation);
        if (shadow.data == null) {
            shadow.data = new byte[allocation.getBytesSize()];
        }
        return shadow.data;
    }

    static int bytesPerPixel(Allocation allocation) {
        return allocation.getType().getElement().getBytesSize();
    }

    @Implementation
    protected static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap, Allocation.MipmapControl mips, int usage) {
        Allocation allocation = reflector(AllocationReflector.class).createFromBitmap(rs, bitmap, mips, usage);
        allocation.copyFrom(bitmap);
        return allocation;
    }

    @Implementation
    protected void copyFrom(byte[] bytes) {
        byte[] data = dataOf(realAllocation);
        System.arraycopy(bytes, 0, data, 0, data.length);
    }

    @Implementation
    protected void copyFrom(Allocation allocation) {
        byte[] data = dataOf(realAllocation);
        System.arraycopy(dataOf(allocation), 0, data, 0, data.length);
    }

    @Implementation
    protected void copyTo(byte[] bytes) {
        byte[] data = dataOf(realAllocation);
        System.arraycopy(data, 0, bytes, 0, data.length);
    }

    /**
     * Android's Allocation rejects a bitmap whose size or format differs from its type; this stub
     * checks neither, keeping only alpha for a one-byte element.
     */
    @Implementation
    protected void copyFrom(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] colors = new int[width * height];
        bitmap.getPixels(colors, 0, width, 0, 0, width, height);
        byte[] data = dataOf(realAllocation);
        boolean rgba = bytesPerPixel(realAllocation) == 4;
        for (int i = 0; i < colors.length; i++) {
            int alpha = Color.alpha(colors[i]);
            if (rgba) {
                data[i * 4] = (byte) (Color.red(colors[i]) * alpha / 255);
                data[i * 4 + 1] = (byte) (Color.green(colors[i]) * alpha / 255);
                data[i * 4 + 2] = (byte) (Color.blue(colors[i]) * alpha / 255);
                data[i * 4 + 3] = (byte) alpha;
            } else {
                data[i] = (byte) alpha;
            }
        }
    }

    /**
     * A real Allocation copies its bytes unchanged; this stub divides the colours by alpha and
     * writes a one-byte element as black with that alpha.
     */
    @Implementation
    protected void copyTo(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] colors = new int[width * height];
        byte[] data = dataOf(realAllocation);
        boolean rgba = bytesPerPixel(realAllocation) == 4;
        for (int i = 0; i < colors.length; i++) {
            if (rgba) {
                int alpha = data[i * 4 + 3] & 0xFF;
                colors[i] = alpha == 0 ? 0 : Color.argb(alpha, unpremultiply(data[i * 4], alpha),
                        unpremultiply(data[i * 4 + 1], alpha), unpremultiply(data[i * 4 + 2], alpha));
            } else {
                colors[i] = Color.argb(data[i] & 0xFF, 0, 0, 0);
            }
        }
        bitmap.setPixels(colors, 0, width, 0, 0, width, height);
    }

    private static int unpremultiply(byte value, int alpha) {
        return Math.min(255, ((value & 0xFF) * 255 + alpha / 2) / alpha);
    }

    @ForType(Allocation.class)
    interface AllocationReflector {
        @Static
        @Direct
        Allocation createFromBitmap(RenderScript rs, Bitmap bitmap, Allocation.MipmapControl mips, int usage);
    }
}
