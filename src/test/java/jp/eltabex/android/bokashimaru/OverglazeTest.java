package jp.eltabex.android.bokashimaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import jp.eltabex.android.drawing.ImageBuffer;
import jp.eltabex.android.imaging.ImageOps;
import jp.eltabex.android.settings.BlurSettings;
import jp.eltabex.android.settings.ToolTypes;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OverglazeTest {
    /** How far the red of the picture shown (the layer over the photo) is from the photo's at byte p. */
    static int shift(MainActivity activity, int p) {
        ImageBuffer photo = activity.renderer.getPiece(0).image, layer = activity.renderer.getPiece(1).image;
        byte[] shown = photo.pixels.clone();
        ImageOps.composite(shown, layer.pixels, layer.width, layer.height);
        return Math.abs((shown[p] & 0xff) - (photo.pixels[p] & 0xff));
    }

    @Test
    public void overglazePaintsEffectPixelsRestoresTheOriginalAndIsRemembered() throws Exception {
        ActivityController<MainActivity> controller = Host.start();
        MainActivity activity = controller.get();
        Host.pickEditor(activity, 1);
        Host.openPhoto(controller, OpenPhotoTest.photo(600, 400, null));
        ImageBuffer layer = activity.renderer.getPiece(1).image;
        int w = layer.width, h = layer.height;
        // On the red/blue edge of the upper half, where the blur mixes the two.
        int onStroke = (h / 4 * w + w / 2 + 1) * 4, away = ((h - 20) * w + w / 2 + 1) * 4;
        assertEquals(0, shift(activity, onStroke));

        PaintTest.stroke(activity, w * 0.2f, h * 0.25f, w * 0.8f, h * 0.25f);
        int painted = shift(activity, onStroke);
        assertTrue(painted > 40);
        assertEquals(0, shift(activity, away));
        assertEquals(List.of(6), PaintTest.undoRecords(activity));

        // The restore tool (button 2) along the same line brings the photo's pixels back.
        Host.tapButton(activity, 2);
        PaintTest.stroke(activity, w * 0.2f, h * 0.25f, w * 0.8f, h * 0.25f);
        // The soft brush (density 3) takes back most of the change in one stroke.
        assertTrue(shift(activity, onStroke) < painted / 2);
        assertEquals(List.of(6, 6), PaintTest.undoRecords(activity));

        // The choice is kept in the blur settings, and the next start shows the overglaze page.
        controller.pause().stop().destroy();
        MainActivity again = Host.start().get();
        Host.runUntil(again, () -> true);
        BlurSettings saved = new BlurSettings();
        saved.loadSettings(again, ToolTypes.getSettingLabel(8));
        assertEquals(1, saved.editor);
        assertEquals(1, again.backView.selectedIndex);
    }
}
