package jp.eltabex.android.bokashimaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import jp.eltabex.android.board.PieceTrayView;
import jp.eltabex.android.board.ThumbnailPanel;
import jp.eltabex.android.board2.CaptionFrameLayout;
import jp.eltabex.android.board2.SlidePanel;
import jp.eltabex.android.drawing.ImageBuffer;
import jp.eltabex.android.model.shape.SpriteState;
import jp.eltabex.android.settings.AppSettings;
import jp.eltabex.android.settings.BlurManagerView;
import jp.eltabex.android.settings.BlurSettings;
import jp.eltabex.android.settings.ToolTypes;
import jp.eltabex.android.util.BitFlags;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The effect tray (mode 4): choosing and tuning the effect, the mosaic pattern, the blur manager. */
@RunWith(RobolectricTestRunner.class)
public class EffectsTest {
    private static final int MOTION = 2, MOSAIC = 6, PATTERN = 9;

    /** The colours of row y from x0 to x1 of the image, as RGB ints. */
    static int[] row(ImageBuffer image, int y, int x0, int x1) {
        int[] colors = new int[x1 - x0];
        for (int x = x0; x < x1; x++) {
            int p = (y * image.width + x) * 4;
            colors[x - x0] = (image.pixels[p] & 0xff) << 16 | (image.pixels[p + 1] & 0xff) << 8 | image.pixels[p + 2] & 0xff;
        }
        return colors;
    }

    /** The lengths of the runs of equal colours. */
    static List<Integer> runs(int[] colors) {
        List<Integer> runs = new ArrayList<>();
        for (int i = 0, start = 0; i <= colors.length; i++) {
            if (i == colors.length || colors[i] != colors[start]) {
                runs.add(i - start);
                start = i;
            }
        }
        return runs;
    }

    /** The largest change of the red channel between neighbours. */
    static int steepest(int[] colors) {
        int steepest = 0;
        for (int i = 1; i < colors.length; i++) {
            steepest = Math.max(steepest, Math.abs((colors[i] >> 16) - (colors[i - 1] >> 16)));
        }
        return steepest;
    }

    static PieceTrayView tray(MainActivity activity) {
        return Host.find(activity.container, PieceTrayView.class);
    }

    static BlurSettings savedBlurSettings(MainActivity activity) {
        BlurSettings saved = new BlurSettings();
        saved.loadSettings(activity, activity.getString(R.string.fd_blur_app_setting));
        return saved;
    }

    @Test
    public void aMosaicThenAMotionBlurShowInThePaintedAreaOnlyAndAreKept() throws Exception {
        ActivityController<MainActivity> controller = PaintTest.editor();
        MainActivity activity = controller.get();
        ImageBuffer layer = activity.renderer.getPiece(1).image;
        int w = layer.width, h = layer.height;
        // Across the red/blue edge of the upper half.
        PaintTest.stroke(activity, w * 0.3f, h * 0.25f, w * 0.7f, h * 0.25f);
        int[] photo = row(activity.renderer.getPiece(0).image, h / 4, w / 2 - 60, w / 2 + 60);
        assertTrue(steepest(photo) > 150);

        Host.chooseEffect(activity, MOSAIC);
        // Cells of one colour each, all as wide, across the edge.
        List<Integer> cells = runs(row(layer, h / 4, w / 2 - 60, w / 2 + 60));
        assertTrue(cells.toString(), cells.size() >= 3);
        for (int cell : cells.subList(1, cells.size() - 1)) {
            assertEquals(cells.toString(), cells.get(1), cell, 1);
        }
        // The mask the stroke painted stays: the effect shows on the stroke and nowhere else.
        assertTrue(PaintTest.alpha(layer, w / 2, h / 4) > 127);
        assertEquals(0, PaintTest.alpha(layer, w / 2, h - 2));
        assertEquals(0, PaintTest.alpha(layer, 2, h / 4));

        Host.chooseEffect(activity, MOTION);
        // The edge smoothed: no step between neighbours is more than a few grey levels.
        assertTrue(steepest(row(layer, h / 4, w / 2 - 60, w / 2 + 60)) < 30);
        assertTrue(PaintTest.alpha(layer, w / 2, h / 4) > 127);
        assertEquals(0, PaintTest.alpha(layer, w / 2, h - 2));

        // Leaving the app keeps the choice in the blur settings.
        controller.pause();
        assertEquals(MOTION, savedBlurSettings(activity).blurIndex);
    }

    @Test
    public void aSliderOfTheTrayRendersTheEffectAnew() throws Exception {
        MainActivity activity = PaintTest.editor().get();
        ImageBuffer layer = activity.renderer.getPiece(1).image;
        int w = layer.width, h = layer.height;
        PaintTest.stroke(activity, w * 0.3f, h * 0.25f, w * 0.7f, h * 0.25f);
        Host.chooseEffect(activity, MOSAIC);
        int[] before = row(layer, h / 4, w / 2 - 60, w / 2 + 60);
        SlidePanel slider = tray(activity).slideViews.get(0);
        TextView value = (TextView) slider.slider.getChildAt(2);
        String shown = value.getText().toString();

        // The first slider (the cell size) to its right end.
        Host.slide(slider, 1, 1);
        Host.rendered(activity);
        int[] after = row(layer, h / 4, w / 2 - 60, w / 2 + 60);
        assertFalse(Arrays.equals(before, after));
        assertTrue(runs(after).size() < runs(before).size());
        assertNotEquals(shown, value.getText().toString());
    }

    @Test
    public void thePatternPickerSetsTheMosaicPatternsShapeAndTurnsIt() throws Exception {
        // The app settings allow the mosaic pattern tools (customise bit 16).
        Application app = RuntimeEnvironment.getApplication();
        AppSettings settings = new AppSettings();
        settings.customize = 16;
        settings.saveSettings(app, app.getString(R.string.fd_app_setting));
        MainActivity activity = PaintTest.editor().get();
        Host.chooseEffect(activity, PATTERN);
        SpriteState pattern = (SpriteState) activity.layers.getLayer(PATTERN);
        // The tray's tool row holds the turn button, then the shape button.
        ViewGroup tools = (ViewGroup) tray(activity).getChildAt(0);

        tools.getChildAt(1).performClick();
        Host.settle();
        ThumbnailPanel picker = Host.find(activity.container, ThumbnailPanel.class);
        picker.findViewWithTag(3).performClick();
        Host.rendered(activity);
        assertEquals(3, pattern.kind);
        // Its close button takes the picker away again.
        picker.getChildAt(picker.getChildCount() - 1).performClick();
        Host.settle();
        assertEquals(null, picker.getParent());

        float angle = pattern.progress;
        tools.getChildAt(0).performClick();
        Host.rendered(activity);
        assertEquals((angle + 90) % 360, pattern.progress, 0.01f);
    }

    @Test
    public void theManagerChoosesAtMost35EffectsForTheTrayAndKeepsThemAfterARestart() throws Exception {
        ActivityController<MainActivity> controller = PaintTest.editor();
        MainActivity activity = controller.get();
        tray(activity).managerCell.performClick();
        Host.settle();
        BlurManagerView manager = Host.find((FrameLayout) activity.findViewById(R.id.mainBackView), BlurManagerView.class);
        ViewGroup tabs = (ViewGroup) PaintTest.descendant(manager, ScrollView.class).getChildAt(0);
        List<String> names = Arrays.asList(ToolTypes.getBlurNames(activity));
        int[] chosen = manager.state.blurSelect;
        Dialog before = ShadowDialog.getLatestDialog();

        // The Selected tab: the effect in use (the plain blur) is taken off.
        CaptionFrameLayout first = PaintTest.descendant(manager, CaptionFrameLayout.class);
        assertEquals(names.get(0), first.label.getText().toString());
        first.performClick();
        // Then, tab by tab, every effect not yet chosen, until the 36th is refused.
        for (int tab = 2; tab < 7 && Host.alert(before) == null; tab++) {
            tabs.findViewWithTag(tab).performClick();
            ViewGroup grid = (ViewGroup) PaintTest.descendant(manager, CaptionFrameLayout.class).getParent();
            for (int i = 0; i < grid.getChildCount() && Host.alert(before) == null; i++) {
                CaptionFrameLayout cell = (CaptionFrameLayout) grid.getChildAt(i);
                int effect = names.indexOf(cell.label.getText().toString());
                if (effect != 0 && !BitFlags.testBit(chosen, effect)) {
                    cell.performClick();
                }
            }
        }
        assertEquals(activity.getString(R.string.BMBlurManagerMessageMaxSelect), Host.alertMessage(before).toString());
        Host.alert(before).dismiss();
        assertEquals(35, BitFlags.countBits(chosen));
        assertTrue(((TextView) tabs.findViewWithTag(0)).getText().toString().endsWith("(35/35)"));
        List<Integer> effects = new ArrayList<>();
        for (int i = 0; i < 49; i++) {
            if (BitFlags.testBit(chosen, ToolTypes.getSortKey(i))) {
                effects.add(ToolTypes.getSortKey(i));
            }
        }

        // Done: the tray shows just the chosen effects, the one in use replaced by the first of them.
        manager.findViewWithTag(1).performClick();
        Host.rendered(activity);
        Host.settle();
        assertEquals(null, manager.getParent());
        assertEquals(effects, tray(activity).tileIndexes);
        controller.pause().stop().destroy();
        assertEquals((int) effects.get(0), savedBlurSettings(activity).blurIndex);

        // The next start shows the same tray.
        ActivityController<MainActivity> again = Host.start();
        Host.openPhoto(again, OpenPhotoTest.photo(600, 400, null));
        assertEquals(effects, tray(again.get()).tileIndexes);
    }
}
