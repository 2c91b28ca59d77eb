package jp.eltabex.android.settings;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToolRangeTest {
    @Test
    public void eachStepValueMapsBackToItsLevel() {
        LayerStack stack = new LayerStack();
        for (int level = 0; level < 5; level++) {
            // slot 0 (the blur strength) scales the shrink table, slot 7 (a mosaic) the grow table
            assertEquals(level, ToolRange.findLevel(ToolRange.frameScale(stack, 0, 0, level, 37f), 37f, ToolRange.getShrinkSteps()));
            assertEquals(level, ToolRange.findLevel(ToolRange.frameScale(stack, 7, 0, level, 37f), 37f, ToolRange.getGrowSteps()));
            // slot 5 (the angle, falling steps) and slot 2's second value (rising steps) are read
            // from the middle of their slider
            assertEquals(level, ToolRange.findLevelByMode(ToolRange.frameScale(stack, 5, 0, level, 90f) - 45f, 0, 90f));
            assertEquals(level, ToolRange.findLevelByMode(ToolRange.frameScale(stack, 2, 1, level, 90f) - 45f, 1, 90f));
        }
        // between two steps the higher level, past the last one level 4
        assertEquals(3, ToolRange.findLevel(21f, 50f, ToolRange.getGrowSteps()));
        assertEquals(4, ToolRange.findLevel(80f, 50f, ToolRange.getGrowSteps()));
        // the centred search falls through to 0 past its table, and knows only modes 0 and 1
        assertEquals(0, ToolRange.findLevelByMode(60f, 0, 90f));
        assertEquals(0, ToolRange.findLevelByMode(60f, 1, 90f));
        assertEquals(0, ToolRange.findLevelByMode(-30f, 2, 90f));
    }
}
