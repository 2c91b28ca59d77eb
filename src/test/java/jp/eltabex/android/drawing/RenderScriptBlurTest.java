/*
 * Checks RenderScriptBlur.blurBitmap, which blurs a bitmap in place, and
 * EffectRenderer.renderBlurredCircle. Each edge() input is opaque, black left of a vertical edge
 * and white from it on. The tests check that the blur spreads across the edge, is the same on
 * every row and leaves distant columns flat. A large radius must keep the bitmap's size, and the
 * circle stamp must fall off evenly from its centre.
 */
package jp.eltabex.android.drawing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import jp.eltabex.android.settings.EffectRenderer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RenderScriptBlurTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** An opaque bitmap, black left of column edge and white from it on. */
    private static Bitmap edge(int width, int height, int edge) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                bitmap.setPixel(x, y, x < edge ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }

    @Test
    public void blurBitmapSoftensAnEdgeAndLeavesFlatAreasFlat() {
        Bitmap bitmap = edge(64, 16, 32);
        // Radius 8 blurs the 64x16 bitmap in place.
        RenderScriptBlur.blurBitmap(this.context, bitmap, 64, 16, 8);

        int[] grey = new int[64];
        for (int x = 0; x < 64; x++) {
            grey[x] = Color.red(bitmap.getPixel(x, 8));
            // The edge is identical on every row, so the top row must match the middle row.
            assertEquals(grey[x], Color.red(bitmap.getPixel(x, 0)));
        }
        // The blur mixes across the edge: column 31 rises above black and column 32 drops below
        // white, each staying on its own side of 128.
        assertTrue(grey[31] > 0 && grey[31] < 128);
        assertTrue(grey[32] > 128 && grey[32] < 255);
        // The first and last 16 columns lie twice the radius from the edge and must stay pure
        // black and white.
        for (int x = 0; x < 16; x++) {
            assertEquals(0, grey[x]);
            assertEquals(255, grey[63 - x]);
        }
        // Alpha stays opaque through the blur.
        assertEquals(255, Color.alpha(bitmap.getPixel(31, 8)));
    }

    @Test
    public void aRadiusAbove24ShrinksBlursAndGrowsBackToTheOriginalSize() {
        Bitmap bitmap = edge(200, 20, 100);
        // Radius 48 is larger than 24.
        RenderScriptBlur.blurBitmap(this.context, bitmap, 200, 20, 48);

        assertEquals(200, bitmap.getWidth());
        // The blur reaches well past 24 pixels, and the edge stays at column 100.
        int left = Color.red(bitmap.getPixel(70, 10));
        int right = Color.red(bitmap.getPixel(129, 10));
        assertTrue(left > 0 && right < 255);
        assertEquals(255, left + right, 4);
        // Columns near the far ends stay flat.
        assertEquals(0, Color.red(bitmap.getPixel(2, 10)));
        assertEquals(255, Color.red(bitmap.getPixel(197, 10)));
    }

    @Test
    public void renderBlurredCircleGivesASoftRoundStamp() {
        ImageBuffer stamp = new ImageBuffer();
        // The stamp is 64x64 at one byte per pixel, built with blur radius 4.
        EffectRenderer.renderBlurredCircle(this.context, stamp, 64, 64, 4);

        assertEquals(64 * 64, stamp.pixels.length);
        int previous = 255;
        // From the centre rightwards along row 32, the values never rise. Column 32 matches the
        // row to within 1, which makes the falloff round.
        for (int x = 32; x < 64; x++) {
            int value = stamp.pixels[32 * 64 + x] & 0xFF;
            assertTrue(value <= previous);
            assertEquals(value, stamp.pixels[x * 64 + 32] & 0xFF, 1);
            previous = value;
        }
        assertTrue((stamp.pixels[32 * 64 + 32] & 0xFF) > 200);
        // Both corners fall fully to 0.
        assertEquals(0, stamp.pixels[0]);
        assertEquals(0, stamp.pixels[63 * 64 + 63]);
    }
}
