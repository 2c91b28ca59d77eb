/*
 * Builds a SelectionView from three ShapeStyle items, registers a listener that records the
 * reported value, clicks a cell and checks both the value the listener receives and which cell
 * shows the accent stroke colour.
 */
package jp.eltabex.android.board2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import jp.eltabex.android.drawing.ShapeStyle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelectionViewTest {

    @Test
    public void aClickHighlightsTheClickedCellPastAnUntaggedOne() {
        SelectionView view = new SelectionView(RuntimeEnvironment.getApplication());
        ShapeStyle[] items = new ShapeStyle[3];
        for (int i = 0; i < items.length; i++) {
            items[i] = new ShapeStyle();
            // Item 0 gets code -1 and the others get 9, so the first cell is the untagged one
            // named in the test.
            items[i].code = i == 0 ? -1 : 9;
        }
        view.list.setCells(items, null, 50, 50, 0, 0);
        int[] picked = {-1};
        // The lambda can only capture effectively final locals, so it writes into a one-element
        // array.
        view.listener3 = which -> picked[0] = which;

        view.list.cells.get(2).performClick();
        // the third cell carries tag 1: the listener gets the tag, the highlight stays on that cell
        assertEquals(1, picked[0]);
        ColorScheme colors = new ColorScheme();
        assertEquals(colors.accentColor, ((ShapeView) view.list.cells.get(2).content).renderer.settings.strokeColor);
        // The second cell, which was not clicked, must not show the accent colour.
        assertNotEquals(colors.accentColor, ((ShapeView) view.list.cells.get(1).content).renderer.settings.strokeColor);
    }
}
