package jp.eltabex.android.bokashimaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import jp.eltabex.android.board2.SliderView;
import jp.eltabex.android.crop.EditorPanel;
import jp.eltabex.android.drawing.ImageBuffer;
import jp.eltabex.android.imaging.ImageOps;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PaintTest {
    /** Starts the app and opens a 600x400 four-colour photo: the editor shows it with the effect tray (mode 4). */
    static ActivityController<MainActivity> editor() throws Exception {
        ActivityController<MainActivity> controller = Host.start();
        Host.openPhoto(controller, OpenPhotoTest.photo(600, 400, null));
        return controller;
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

    /** The first view of the type in the tree under group. */
    static <T extends View> T descendant(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            T found = type.isInstance(child) ? type.cast(child)
                    : child instanceof ViewGroup ? descendant((ViewGroup) child, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** How many rows of column x the mask covers between rows from and to. */
    static int band(ImageBuffer mask, int x, int from, int to) {
        int rows = 0;
        for (int y = from; y < to; y++) {
            rows += alpha(mask, x, y) > 0 ? 1 : 0;
        }
        return rows;
    }

    @Test
    public void strokeShowsTheEffectAlongItAndTheEraserTakesItBack() throws Exception {
        MainActivity activity = editor().get();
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

    @Test
    public void theSizePanelSetsTheBrushWidthAndKeepsIt() throws Exception {
        ActivityController<MainActivity> controller = editor();
        MainActivity activity = controller.get();
        ImageBuffer mask = activity.renderer.getPiece(1).image;
        int w = mask.width, h = mask.height;
        // The first stroke has the size the app starts with, the largest.
        stroke(activity, w * 0.2f, h * 0.25f, w * 0.8f, h * 0.25f);
        Host.tapButton(activity, 3);
        assertEquals(6, activity.mode);
        EditorPanel panel = Host.find(activity.container, EditorPanel.class);
        SliderView slider = descendant(panel, SliderView.class);
        // The thumb from its place at the right end to the left end: the smallest size.
        int side = slider.getHeight();
        Host.drag(activity, slider, slider.getWidth() - side / 2f, side / 2f, 0, side / 2f);
        // The last density sample, the opaque one.
        panel.findViewWithTag(4).performClick();
        // Closing the panel goes back to the effect tray.
        Host.tapButton(activity, 3);
        assertEquals(4, activity.mode);
        stroke(activity, w * 0.2f, h * 0.75f, w * 0.8f, h * 0.75f);

        int wide = band(mask, w / 2, 0, h / 2), narrow = band(mask, w / 2, h / 2, h);
        assertTrue(wide + " > 2 * " + narrow, narrow > 0 && wide > 2 * narrow);
        // The soft density leaves the wide band's middle part covered, the opaque one covers all.
        assertTrue(alpha(mask, w / 2, h / 4) < 255);
        assertEquals(255, alpha(mask, w / 2, h * 3 / 4));
        // Leaving the app saves the brush: version 1, density 4, the smallest size 16, offset 0.
        controller.pause();
        byte[] summary = Files.readAllBytes(new File(activity.getFilesDir(), activity.getString(R.string.fd_app_data)).toPath());
        assertEquals(List.of(1, 4, 16, 0), List.of(ByteBuffer.wrap(summary).getInt(0), ByteBuffer.wrap(summary).getInt(4),
                ByteBuffer.wrap(summary).getInt(8), ByteBuffer.wrap(summary).getInt(12)));
    }

    @Test
    public void aTapPaintsNothingAndAPinchScalesAndMovesThePictureAndTheBrush() throws Exception {
        MainActivity activity = editor().get();
        ImageBuffer mask = activity.renderer.getPiece(1).image;
        int w = mask.width, h = mask.height;
        // A tap starts no stroke: nothing is painted and nothing is recorded.
        PointF middle = view(activity, w / 2f, h / 2f);
        Host.stroke(activity, middle.x, middle.y, middle.x, middle.y);
        assertEquals(0, band(mask, w / 2, 0, h));
        assertEquals(List.of(), undoRecords(activity));
        stroke(activity, w * 0.2f, h * 0.25f, w * 0.8f, h * 0.25f);

        // Two fingers over the middle spread from 200 to 300 px apart and move 40 px right.
        float scale = activity.renderer.getPieceScale(1);
        Host.pinch(activity, middle.x, middle.y, middle.x + 40, middle.y, 200, 300);
        // Each step adds the step's spread (old gap / new gap - 1, weighted by the picture's share
        // of the view's width) to the scale: about 1.3 times here.
        float zoom = activity.renderer.getPieceScale(1) / scale;
        assertEquals(1.3f, zoom, 0.05f);
        // The picture's middle moved with the fingers.
        assertEquals(middle.x + 40, view(activity, w / 2f, h / 2f).x, 3);
        assertEquals(middle.y, view(activity, w / 2f, h / 2f).y, 2);
        // The brush keeps its size on the screen, so it covers fewer pixels of the zoomed picture.
        stroke(activity, w * 0.3f, h * 0.75f, w * 0.7f, h * 0.75f);
        int before = band(mask, w / 2, 0, h / 2), after = band(mask, w / 2, h / 2, h);
        assertEquals(before / zoom, after, 3);
        assertEquals(List.of(3, 3), undoRecords(activity));
    }
}
