/*
 * Runs EffectRenderer.applyEffect on a 40x40 RGBA test picture for two effect ids and checks the
 * output pixels. Id 6 is tested as a pixel mosaic whose cell size comes from the shape in layer 6.
 * Id 2 is tested as a motion blur set through the stack's gradient layer. apply builds a fresh
 * source and result on each call and passes the same source for both picture arguments, null, four
 * 1f factors, the full size and 0.
 */
package jp.eltabex.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import jp.eltabex.android.drawing.ImageBuffer;
import jp.eltabex.android.model.shape.CircleShape;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EffectRendererTest {
    /**
     * 40 is a multiple of 8, so the 8x8 mosaic cells tile the picture with no partial cells.
     */
    private static final int SIZE = 40;

    /** An RGBA picture whose red channel is a diagonal ramp and whose green is a vertical edge at x=20. */
    private static ImageBuffer picture() {
        ImageBuffer source = new ImageBuffer();
        source.allocate(SIZE, SIZE, 4);
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                int p = (y * SIZE + x) * 4;
                // (x + y) * 3 reaches at most 234 at (39, 39), so the ramp never wraps; blue stays
                // 0.
                source.pixels[p] = (byte) ((x + y) * 3);
                source.pixels[p + 1] = (byte) (x < 20 ? 0 : 255);
                source.pixels[p + 3] = (byte) 255;
            }
        }
        return source;
    }

    private static int at(ImageBuffer image, int x, int y, int channel) {
        // Masking with 0xff turns the signed byte into 0..255.
        return image.pixels[(y * image.width + x) * 4 + channel] & 0xff;
    }

    private static ImageBuffer apply(int fieldId, LayerStack layers) {
        ImageBuffer source = picture();
        ImageBuffer result = new ImageBuffer();
        result.allocate(SIZE, SIZE, 4);
        EffectRenderer.applyEffect(RuntimeEnvironment.getApplication(), fieldId, result, source, source,
                layers, null, 1f, 1f, 1f, 1f, SIZE, SIZE, 0);
        return result;
    }

    @Test
    public void pixelMosaicGivesOneColourPerCell() {
        LayerStack layers = new LayerStack();
        // The cast holds only while LayerStack keeps a CircleShape at index 6.
        CircleShape cells = (CircleShape) layers.getLayer(6);
        cells.width = 8;
        cells.height = 8;
        ImageBuffer result = apply(6, layers);
        for (int cy = 0; cy < SIZE; cy += 8) {
            for (int cx = 0; cx < SIZE; cx += 8) {
                for (int y = cy; y < cy + 8; y++) {
                    for (int x = cx; x < cx + 8; x++) {
                        // Every pixel of a cell must equal the cell's top-left pixel.
                        assertEquals(at(result, cx, cy, 0), at(result, x, y, 0));
                    }
                }
            }
        }
        // The red ramp makes cells differ, so a picture filled with one colour would fail here.
        assertNotEquals(at(result, 0, 0, 0), at(result, 32, 32, 0));
    }

    @Test
    public void motionBlurSmoothsTheEdgeAlongItsAngleAndLeavesFlatAreas() {
        LayerStack layers = new LayerStack();
        // With left 0 and top 6, the blur must reach x = 20 but neither x = 5 nor x = 35, which
        // stay at 0 and 255, so its reach is under 15 pixels.
        layers.gradientLayer.left = 0f;
        layers.gradientLayer.top = 6f;
        ImageBuffer result = apply(2, layers);
        // Channel 1 is green, which holds the step from 0 to 255 at x = 20.
        int nearEdge = at(result, 20, 10, 1);
        assertTrue("near the edge: " + nearEdge, nearEdge > 0 && nearEdge < 255);
        assertEquals(0, at(result, 5, 10, 1));
        assertEquals(255, at(result, 35, 10, 1));
        // the blur runs along the angle (horizontal), so each row is blurred alike
        assertEquals(nearEdge, at(result, 20, 30, 1));
    }
}
