// Host stand-in: a Robolectric shadow of android.renderscript.ScriptIntrinsicResize, which
// computes nothing under the host. forEach_bicubic does a real bicubic resize of the input
// allocation to the output allocation's size, each byte of a pixel on its own: every output pixel
// centre is mapped into the input and weighs the 4x4 input pixels around it with the cubic
// convolution kernel (a = -0.5), edge pixels repeated beyond the border, the result held to 0..255.
package jp.eltabex.android.host;

import android.renderscript.Allocation;
import android.renderscript.ScriptIntrinsicResize;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(ScriptIntrinsicResize.class)
public class ShadowScriptIntrinsicResize {
    @RealObject private ScriptIntrinsicResize realResize;

    @Implementation
    protected void forEach_bicubic(Allocation output) {
        Allocation input = ReflectionHelpers.getField(this.realResize, "mInput");
        int inWidth = input.getType().getX();
        int inHeight = input.getType().getY();
        int outWidth = output.getType().getX();
        int outHeight = output.getType().getY();
        int channels = ShadowAllocation.bytesPerPixel(input);
        byte[] in = ShadowAllocation.dataOf(input);
        byte[] out = ShadowAllocation.dataOf(output);
        float[] weightX = new float[4];
        float[] weightY = new float[4];
        for (int y = 0; y < outHeight; y++) {
            float fy = (y + 0.5f) * inHeight / outHeight - 0.5f;
            int y0 = (int) Math.floor(fy);
            weights(fy - y0, weightY);
            for (int x = 0; x < outWidth; x++) {
                float fx = (x + 0.5f) * inWidth / outWidth - 0.5f;
                int x0 = (int) Math.floor(fx);
                weights(fx - x0, weightX);
                for (int c = 0; c < channels; c++) {
                    float value = 0;
                    for (int j = 0; j < 4; j++) {
                        int sy = Math.min(inHeight - 1, Math.max(0, y0 - 1 + j));
                        for (int i = 0; i < 4; i++) {
                            int sx = Math.min(inWidth - 1, Math.max(0, x0 - 1 + i));
                            value += weightY[j] * weightX[i] * (in[(sy * inWidth + sx) * channels + c] & 0xFF);
                        }
                    }
                    out[(y * outWidth + x) * channels + c] = (byte) Math.min(255, Math.max(0, Math.round(value)));
                }
            }
        }
    }

    /** The weights of the four pixels at distances 1 + t, t, 1 - t and 2 - t from the point. */
    private static void weights(float t, float[] weight) {
        weight[0] = cubic(1 + t);
        weight[1] = cubic(t);
        weight[2] = cubic(1 - t);
        weight[3] = cubic(2 - t);
    }

    private static float cubic(float d) {
        final float a = -0.5f;
        if (d <= 1) {
            return ((a + 2) * d - (a + 3)) * d * d + 1;
        }
        return ((a * d - 5 * a) * d + 8 * a) * d - 4 * a;
    }
}
