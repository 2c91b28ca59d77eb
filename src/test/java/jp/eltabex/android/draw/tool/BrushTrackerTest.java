/*
 * Exercises the stroke trackers on small buffers. LineTracer plots a 5x5 stamp at x 5, 15 and 25
 * along row 10. Each tracker handles the plots the same way: it needs its source set, and an
 * overlay when it has one, and then refreshFlags() and setPieceInfo(stamp) before the stroke.
 * BrushTracker raises the alpha under the stamp and PenTracker lowers it. LineTracker copies the
 * overlay into the picture, and RectTracker does the same, so with the original as its overlay it
 * brings the original back.
 */
package jp.eltabex.android.draw.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import jp.eltabex.android.d.trace.LineTracer;
import jp.eltabex.android.d.trace.PlotListener;
import jp.eltabex.android.drawing.ImageBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrushTrackerTest {

    /**
     * The layer holds 4 bytes per pixel, and byte 3 of each is the alpha.
     */
    private static int alpha(ImageBuffer image, int x, int y) {
        return image.pixels[(y * image.width + x) * 4 + 3] & 0xff;
    }

    /** A 5x5 stamp, full in the middle and half strength around it. */
    private static ImageBuffer stamp() {
        ImageBuffer brush = new ImageBuffer();
        // One byte per pixel, so index 12 = 2 * 5 + 2 is the centre.
        brush.allocate(5, 5, 1);
        Arrays.fill(brush.pixels, (byte) 128);
        brush.pixels[12] = (byte) 255;
        return brush;
    }

    /** Draws a horizontal stroke at y 10 from x 5 to 34; the tracer plots x 5, 15 and 25. */
    private static void stroke(PlotListener tracker) {
        LineTracer tracer = new LineTracer();
        tracer.setListener(tracker);
        tracer.setInterval(10);
        tracer.start(5, 0);
        tracer.traceSegment(5, 34, 10, 10);
    }

    @Test
    public void brushRaisesTheMaskAlongTheStrokeOnlyAndTheEraserLowersIt() {
        ImageBuffer layer = new ImageBuffer();
        layer.allocate(40, 20, 4);
        BrushTracker brush = new BrushTracker();
        brush.source = layer;
        brush.refreshFlags();
        brush.setPieceInfo(stamp());
        stroke(brush);

        // (15, 10) is the centre of the second plot, so it gets the full 255.
        assertEquals(255, alpha(layer, 15, 10));
        // One pixel up and left of a centre lies in the stamp's 128 ring.
        assertEquals(128, alpha(layer, 14, 9));
        // Three rows below the stroke is past the stamp's reach of 2.
        assertEquals(0, alpha(layer, 15, 13));
        // The last plot at x 25 covers x 23 to 27, so x 36 stays untouched even though the segment
        // ends at 34.
        assertEquals(0, alpha(layer, 36, 10));
        for (int x = 0; x < 40; x++) {
            assertEquals(0, alpha(layer, x, 2));
        }
        brush.clampBounds();
        // The bounds run from 5 - 2 = 3 to 25 + 2 = 27.
        assertEquals(3, brush.bounds.left);
        assertEquals(27, brush.bounds.right);

        PenTracker eraser = new PenTracker();
        eraser.source = layer;
        eraser.refreshFlags();
        eraser.setPieceInfo(stamp());
        stroke(eraser);
        // The eraser takes the full-strength centre down to 0, but only part of the 128 ring.
        assertEquals(0, alpha(layer, 15, 10));
        assertTrue(alpha(layer, 14, 9) < 128 && alpha(layer, 14, 9) > 0);
    }

    @Test
    public void overglazeLaysTheEffectUnderTheStrokeAndRestoreBringsTheOriginalBack() {
        ImageBuffer picture = new ImageBuffer();
        picture.allocate(40, 20, 4);
        ImageBuffer effect = new ImageBuffer();
        effect.allocate(40, 20, 4);
        Arrays.fill(effect.pixels, (byte) 200);
        ImageBuffer original = new ImageBuffer();
        original.allocate(40, 20, 4);
        Arrays.fill(original.pixels, (byte) 40);

        LineTracker paint = new LineTracker();
        paint.source = picture;
        paint.overlay = effect;
        paint.refreshFlags();
        paint.setPieceInfo(stamp());
        stroke(paint);
        // Under the stamp centre, the picture takes the effect's value of 200.
        assertEquals(200, picture.pixels[(10 * 40 + 15) * 4] & 0xff);
        // x 10 falls between the stamps at 3..7 and 13..17, so nothing is laid there.
        assertEquals(0, picture.pixels[(10 * 40 + 10) * 4] & 0xff);

        RectTracker restore = new RectTracker();
        restore.source = picture;
        restore.overlay = original;
        restore.refreshFlags();
        restore.setPieceInfo(stamp());
        stroke(restore);
        // The restore copies the original's 40 back over the effect under the stroke.
        assertEquals(40, picture.pixels[(10 * 40 + 15) * 4] & 0xff);
        assertEquals(0, picture.pixels[(10 * 40 + 10) * 4] & 0xff);
    }
}
