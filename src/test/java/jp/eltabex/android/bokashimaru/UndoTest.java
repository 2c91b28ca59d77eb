package jp.eltabex.android.bokashimaru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import java.util.Arrays;
import jp.eltabex.android.drawing.ImageBuffer;
import jp.eltabex.android.util.BitmapUtils;
import jp.eltabex.android.view.SceneRenderer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UndoTest {
    /** A finger goes down on (true) or lifts from (false) the view; then the app settles. */
    static void press(MainActivity activity, View view, boolean down) {
        Host.touch(view, down ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 1);
        Host.runUntil(activity, () -> true);
    }

    /** Taps the tool bar's undo or redo cell: down, held until the first step changes the layer, up. */
    static void tap(MainActivity activity, View cell) {
        ImageBuffer layer = activity.renderer.getPiece(1).image;
        byte[] before = layer.pixels.clone();
        Host.touch(cell, MotionEvent.ACTION_DOWN, 1);
        Host.runUntil(activity, () -> !Arrays.equals(before, layer.pixels));
        press(activity, cell, false);
    }

    /** Three strokes across the layer at a quarter, half and three quarters of its height. */
    static byte[][] threeStrokes(MainActivity activity) {
        ImageBuffer layer = activity.renderer.getPiece(1).image;
        byte[][] steps = new byte[4][];
        steps[0] = layer.pixels.clone();
        for (int i = 1; i <= 3; i++) {
            PaintTest.stroke(activity, layer.width * 0.3f, layer.height * i / 4f, layer.width * 0.7f, layer.height * i / 4f);
            steps[i] = layer.pixels.clone();
        }
        return steps;
    }

    @Test
    public void undoAndRedoStepThroughTheStrokesAndANewStrokeClearsTheRedoSide() throws Exception {
        MainActivity activity = PaintTest.editor().get();
        ImageBuffer image = activity.renderer.getPiece(1).image;
        byte[] layer = image.pixels;
        View undo = activity.editToolBar.getToolItem(3), redo = activity.editToolBar.getToolItem(4);
        byte[][] steps = threeStrokes(activity);
        assertTrue(undo.isEnabled());
        assertFalse(redo.isEnabled());

        // The third stroke's mask goes, the other two stay; then the second, then the first.
        for (int i = 2; i >= 0; i--) {
            tap(activity, undo);
            assertArrayEquals(steps[i], layer);
        }
        assertFalse(undo.isEnabled());
        for (int i = 1; i <= 3; i++) {
            tap(activity, redo);
            assertArrayEquals(steps[i], layer);
        }
        assertFalse(redo.isEnabled());

        tap(activity, undo);
        assertTrue(redo.isEnabled());
        PaintTest.stroke(activity, image.width * 0.2f, image.height * 0.1f, image.width * 0.2f, image.height * 0.9f);
        assertFalse(redo.isEnabled());
        tap(activity, undo);
        assertArrayEquals(steps[2], layer);
    }

    @Test
    public void undoHeldDownRepeatsToTheStartAfterTheAppWasLeft() throws Exception {
        ActivityController<MainActivity> controller = PaintTest.editor();
        MainActivity activity = controller.get();
        View undo = activity.editToolBar.getToolItem(3);
        byte[][] steps = threeStrokes(activity);
        // Leaving the app compacts the history files; back in, every step is there.
        controller.pause().stop().restart().start().resume();
        Host.runUntil(activity, () -> true);

        Host.touch(undo, MotionEvent.ACTION_DOWN, 1);
        Host.runUntil(activity, () -> !undo.isEnabled());
        press(activity, undo, false);
        assertArrayEquals(steps[0], activity.renderer.getPiece(1).image.pixels);
        assertTrue(activity.editToolBar.getToolItem(4).isEnabled());
    }

    @Test
    public void holdingCompareShowsTheOriginalAndReleasingBringsTheEditBack() throws Exception {
        // The compare button is on (customize bit 256, set in the settings screen at an earlier run).
        SettingsTest.savedByAnEarlierRun(0, 196880);
        ActivityController<MainActivity> controller = PaintTest.editor();
        MainActivity activity = controller.get();
        ImageBuffer layer = activity.renderer.getPiece(1).image;
        PaintTest.stroke(activity, layer.width * 0.3f, layer.height * 0.25f, layer.width * 0.7f, layer.height * 0.25f);
        byte[] painted = layer.pixels.clone();
        assertFalse(activity.renderer.renderer.getSprite(1).hidden);
        SessionTest.pressBack(activity);
        ImageBuffer original = BitmapUtils.loadEntry(activity, activity.getString(R.string.fd_worg_01));
        // Away from the app the medium original is deleted; back in, it is made again.
        controller.pause().stop();
        assertFalse(Arrays.asList(activity.fileList()).contains(activity.getString(R.string.fd_worg_01)));
        controller.restart().start().resume();
        Host.runUntil(activity, () -> true);
        SceneRenderer screen = activity.renderer.renderer;
        View compare = activity.bottomPanel.getButton(4);

        press(activity, compare, true);
        // Only the untouched original shows: the photo and its effect layer are hidden, and a
        // stroke paints nothing.
        assertFalse(screen.getSprite(2).hidden);
        assertArrayEquals(original.pixels, activity.renderer.getPiece(2).image.pixels);
        assertTrue(screen.getSprite(0).hidden);
        assertTrue(screen.getSprite(1).hidden);
        PaintTest.stroke(activity, layer.width * 0.3f, layer.height * 0.75f, layer.width * 0.7f, layer.height * 0.75f);
        assertArrayEquals(painted, layer.pixels);

        press(activity, compare, false);
        assertTrue(screen.getSprite(2).hidden);
        assertFalse(screen.getSprite(0).hidden);
        assertFalse(screen.getSprite(1).hidden);
    }
}
