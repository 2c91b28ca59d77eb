// Host stand-in: a Robolectric shadow of android.renderscript.ScriptIntrinsicBlur, which computes
// nothing under the host. forEach does a real Gaussian blur of the input allocation into the
// output one (same size), each byte of a pixel on its own (U8: one, RGBA_8888: four): the kernel
// reaches out radius pixels on each side with a standard deviation of radius / 2.5, run across and
// then down, edge pixels repeated beyond the border. setRadius keeps the radius (0 < r <= 25).
package jp.eltabex.android.host;

import android.renderscript.Allocation;
import android.renderscript.RSIllegalArgumentException;
import android.renderscript.ScriptIntrinsicBlur;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(ScriptIntrinsicBlur.class)
public class ShadowScriptIntrinsicBlur {
    @RealObject private ScriptIntrinsicBlur realBlur;
    private float radius;

    @Implementation
    protected void setRadius(float radius) {
        if (radius <= 0 || radius > 25) {
            throw new RSIllegalArgumentException("Radius out of range (0 < r <= 25).");
        }
        this.radius = radius;
    }

    @Implementation
    protected void forEach(Allocation output) {
        Allocation input = ReflectionHelpers.getField(this.realBlur, "mInput");
        int width = input.getType().getX();
        int height = input.getType().getY();
        int channels = ShadowAllocation.bytesPerPixel(input);
        byte[] in = ShadowAllocation.dataOf(input);
        byte[] out = ShadowAllocation.dataOf(output);

        int reach = (int) Math.ceil(this.radius);
        double sigma = this.radius / 2.5;
        float[] kernel = new float[reach * 2 + 1];
        float sum = 0;
        for (int i = -reach; i <= reach; i++) {
            kernel[i + reach] = (float) Math.exp(-(i * i) / (2 * sigma * sigma));
            sum += kernel[i + reach];
        }
        for (int i = 0; i < kernel.length; i++) {
            kernel[i] /= sum;
        }

        float[] across = new float[width * height * channels];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                for (int c = 0; c < channels; c++) {
                    float value = 0;
                    for (int i = -reach; i <= reach; i++) {
                        int sx = Math.min(width - 1, Math.max(0, x + i));
                        value += kernel[i + reach] * (in[(y * width + sx) * channels + c] & 0xFF);
                    }
                    across[(y * width + x) * channels + c] = value;
                }
            }
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                for (int c = 0; c < channels; c++) {
                    float value = 0;
                    for (int i = -reach; i <= reach; i++) {
                        int sy = Math.min(height - 1, Math.max(0, y + i));
                        value += kernel[i + reach] * across[(sy * width + x) * channels + c];
                    }
                    out[(y * width + x) * channels + c] = (byte) Math.min(255, Math.round(value));
                }
            }
        }
    }
}
