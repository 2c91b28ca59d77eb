package jp.eltabex.android.bokashimaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import jp.eltabex.android.drawing.ImageBuffer;
import jp.eltabex.android.imaging.ImageOps;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PaintTest {
    /** Starts the app, opens a 600x400 four-colour photo and closes the effect tray (back button). */
    static MainActivity editor() throws Exception {
        ActivityController<MainActivity> controller = Host.start();
        Host.openPhoto(controller, OpenPhotoTest.photo(600, 400, null));
        MainActivity activity = controller.get();
        Host.tapButton(activity, 0);
        assertEquals(0, activity.mode);
        return activity;
    }

    /** The view point over pixel (x, y) of the effect layer (piece 1). */
    static PointF view(MainActivity activity, float x, float y) {
        PointF origin = new PointF();
        activity.renderer.renderer.fillSpriteOrigin(1, origin);
        float scale = activity.renderer.getPieceScale(1);
        return new PointF(origin.x + x * scale, origin.y + y * scale);
    }

    /** A stroke between two pixels of the effect layer. */
    static void stroke(MainActivity activity, float x0, float y0, float x1, float y1) {
        PointF a = view(activity, x0, y0);
        PointF b = view(activity, x1, y1);
        Host.stroke(activity, a.x, a.y, b.x, b.y);
    }

    static int alpha(ImageBuffer image, int x, int y) {
        return image.pixels[(y * image.width + x) * 4 + 3] & 0xff;
    }

    /** The kinds of the records in the undo file, oldest first (each record ends in its kind and length). */
    static List<Integer> undoRecords(MainActivity activity) throws Exception {
        List<Integer> kinds = new ArrayList<>();
        File file = new File(activity.getFilesDir(), activity.getString(R.string.fd_undo));
        try (RandomAccessFile undo = new RandomAccessFile(file, "r")) {
            for (long end = undo.length(); end > 0; end -= undo.readInt()) {
                undo.seek(end - 8);
                kinds.add(0, undo.readInt());
            }
        }
        return kinds;
    }

    @Test
    public void strokeShowsTheEffectAlongItAndTheEraserTakesItBack() throws Exception {
        MainActivity activity = editor();
        ImageBuffer mask = activity.renderer.getPiece(1).image;
        int w = mask.width, h = mask.height;
        // Across the upper half, over the red/blue edge; the brush is about 168 px wide here.
        stroke(activity, w * 0.3f, h * 0.25f, w * 0.7f, h * 0.25f);

        // The soft brush (density 3) lays about 0.4 of cover a stamp, a stamp every quarter width.
        int painted = alpha(mask, w / 2, h / 4);
        assertTrue(painted > 127);
        assertEquals(0, alpha(mask, w / 2, h - 2));
        assertEquals(0, alpha(mask, 2, h / 4));
        // Laid over the photo, the layer shows the blurred edge on the stroke and the photo elsewhere.
        ImageBuffer photo = activity.renderer.getPiece(0).image;
        byte[] composite = photo.pixels.clone();
        ImageOps.composite(composite, mask.pixels, w, h);
        int onStroke = (h / 4 * w + w / 2 + 1) * 4, away = ((h - 20) * w + w / 2 + 1) * 4;
        assertNotEquals(photo.pixels[onStroke] & 0xff, composite[onStroke] & 0xff, 40);
        assertEquals(photo.pixels[away] & 0xff, composite[away] & 0xff);
        assertEquals(List.of(3), undoRecords(activity));

        // The eraser (button 2) lowers the mask again along the same line.
        Host.tapButton(activity, 2);
        stroke(activity, w * 0.3f, h * 0.25f, w * 0.7f, h * 0.25f);
        assertTrue(alpha(mask, w / 2, h / 4) < painted / 2);
        assertEquals(List.of(3, 3), undoRecords(activity));
    }
}
