package jp.eltabex.android.bokashimaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.RectF;
import java.util.List;
import jp.eltabex.android.board.PagerPanel;
import jp.eltabex.android.board2.TransformView;
import jp.eltabex.android.drawing.ImageBuffer;
import jp.eltabex.android.settings.AppSettings;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The blur fill (mode 7): the effect over the picture through a gradation's shape, applied by OK. */
@RunWith(RobolectricTestRunner.class)
public class FillTest {
    /** Pages of the gradation pager. */
    private static final int NONE = 0, INVERT = 1, ARC = 4, LINEAR = 7;

    /** The app settings file the app reads at its start, with the fill tool allowed (customise bit 65536). */
    @Before
    public void allowFill() {
        Application app = RuntimeEnvironment.getApplication();
        AppSettings settings = new AppSettings();
        settings.customize = 65536;
        settings.saveSettings(app, app.getString(R.string.fd_app_setting));
    }

    /**
     * Taps the fill tool, the gradation's page, drags its frame dx px to the right from its
     * middle, and OK; returns when the effect tray is back.
     */
    static void fill(MainActivity activity, int page, float dx) {
        activity.editToolBar.getToolItem(1).performClick();
        Host.runUntil(activity, () -> activity.mode == 7);
        Host.find(activity.container, PagerPanel.class).pager.list.cells.get(page).performClick();
        Host.runUntil(activity, () -> true);
        if (dx != 0) {
            TransformView frame = Host.find(activity.container, TransformView.class);
            RectF bounds = new RectF(frame.bounds);
            Host.drag(activity, frame, bounds.centerX(), bounds.centerY(), bounds.centerX() + dx, bounds.centerY());
        }
        activity.bottomBar2.findCellByTag(3).performClick();
        Host.runUntil(activity, () -> activity.mode == 4 && activity.busyCount == 0);
    }

    static int[] alphaRow(ImageBuffer layer, int y) {
        int[] alpha = new int[layer.width];
        for (int x = 0; x < layer.width; x++) {
            alpha[x] = PaintTest.alpha(layer, x, y);
        }
        return alpha;
    }

    @Test
    public void anArcThenALinearGradationShowTheEffectThroughTheMovedFrame() throws Exception {
        MainActivity activity = PaintTest.editor().get();
        ImageBuffer layer = activity.renderer.getPiece(1).image;
        int w = layer.width, h = layer.height;

        // The arc's frame moved 100 px to the right of the screen.
        fill(activity, ARC, 100);
        int[] middle = alphaRow(layer, h / 2);
        // The circle stays clear of the effect, which covers the picture around it and fades in
        // at the circle's edge.
        assertEquals(255, middle[0]);
        int in = 0, out = w - 1;
        while (middle[in] != 0) {
            in++;
        }
        while (middle[out] != 0) {
            out--;
        }
        assertTrue(middle[in - 10] > 0 && middle[in - 10] < 255);
        assertEquals(0, PaintTest.alpha(layer, (in + out) / 2, h / 3));
        // Its middle moved with the frame, from the picture's middle.
        assertEquals(w / 2f + 100 / activity.renderer.getPieceScale(1), (in + out) / 2f, 6);
        assertEquals(List.of(2), PaintTest.undoRecords(activity));

        fill(activity, LINEAR, 0);
        middle = alphaRow(layer, h / 2);
        // The effect on the right of the line, fading in toward it, none on the left.
        assertEquals(0, middle[0]);
        assertEquals(255, middle[w - 1]);
        for (int x = 1; x < w; x++) {
            assertTrue(middle[x] >= middle[x - 1]);
        }
        assertTrue(middle[w / 2 + w / 10] > 0 && middle[w / 2 + w / 10] < 255);
        assertEquals(List.of(2, 2), PaintTest.undoRecords(activity));
    }

    @Test
    public void noneKeepsThePaintedMaskAndInvertTakesItsComplement() throws Exception {
        MainActivity activity = PaintTest.editor().get();
        ImageBuffer layer = activity.renderer.getPiece(1).image;
        int w = layer.width, h = layer.height;
        PaintTest.stroke(activity, w * 0.3f, h * 0.25f, w * 0.7f, h * 0.25f);
        int painted = PaintTest.alpha(layer, w / 2, h / 4);

        fill(activity, NONE, 0);
        assertEquals(painted, PaintTest.alpha(layer, w / 2, h / 4), 8);
        assertEquals(0, PaintTest.alpha(layer, w / 2, h * 3 / 4));

        fill(activity, INVERT, 0);
        assertEquals(255 - painted, PaintTest.alpha(layer, w / 2, h / 4), 8);
        assertEquals(255, PaintTest.alpha(layer, w / 2, h * 3 / 4));
        assertEquals(List.of(3, 2, 2), PaintTest.undoRecords(activity));
    }
}
