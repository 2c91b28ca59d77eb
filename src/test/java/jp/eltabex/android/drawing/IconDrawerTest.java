/*
 * Checks the outline paths that IconDrawer builds, by measuring the bounds of each path in a
 * 100-unit square. The aspect card's offsetX sets its proportions: a negative value narrows it and
 * a positive one flattens it, always centred. The smooth polygon test checks a five-point star
 * that starts at the top vertex.
 */
package jp.eltabex.android.drawing;

import static org.junit.Assert.assertEquals;

import android.graphics.Path;
import android.graphics.RectF;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IconDrawerTest {

    /** Bounds of the outline that a trim aspect card (mode 0, code 27004) gets in a 100 square. */
    private static RectF aspectCardOutline(float offsetX) {
        ShapeStyle style = new ShapeStyle();
        style.mode = 0;
        style.code = 27004;
        style.offsetX = offsetX;
        IconDrawer drawer = new IconDrawer();
        drawer.settings = style;
        Path path = new Path();
        // The shape is added to the path for the given rectangle, and its bounds are then measured
        // exactly.
        drawer.addShapePath(path, new RectF(0, 0, 100, 100));
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        return bounds;
    }

    private static void assertBounds(float left, float top, float right, float bottom, RectF actual) {
        assertEquals(left, actual.left, 0.001f);
        assertEquals(top, actual.top, 0.001f);
        assertEquals(right, actual.right, 0.001f);
        assertEquals(bottom, actual.bottom, 0.001f);
    }

    @Test
    public void aspectCardNarrowsForANegativeRatioAndFlattensForAPositiveOne() {
        // -0.75 gives a card 75 wide, centred (12.5..87.5); 0.8 gives one 80 high (10..90); 0
        // fills the square.
        assertBounds(12.5f, 0, 87.5f, 100, aspectCardOutline(-0.75f));
        assertBounds(0, 10, 100, 90, aspectCardOutline(0.8f));
        assertBounds(0, 0, 100, 100, aspectCardOutline(0f));
    }

    @Test
    public void smoothPolygonDrawsAStarFromTheTopVertex() {
        Path path = new Path();
        IconDrawer.addSmoothPolygon(path, new RectF(0, 0, 100, 100), 5, 0.4f, 0f);
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        // five outer points from straight up: the lowest two lie at 50 + 50 cos 36 degrees
        assertBounds(50 - 50 * (float) Math.cos(Math.toRadians(18)), 0,
                50 + 50 * (float) Math.cos(Math.toRadians(18)), 50 + 50 * (float) Math.cos(Math.toRadians(36)), bounds);
    }
}
