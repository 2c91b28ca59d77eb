package jp.eltabex.android.settings;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransformTest {
    @Test
    public void getFlagsSetsOneBitPerValueAwayFromItsNeutral() {
        Transform t = new Transform();
        t.offsetX = 0.5f;
        t.offsetY = 0.5f;
        assertEquals(0, t.getFlags());
        // within the 0.00001 tolerance a value still counts as neutral
        t.offsetY = 0.500005f;
        t.scale = 0.999995f;
        assertEquals(0, t.getFlags());
        // rotation has no bit here: the caller adds 32 for it
        t.rotation = 0.3f;
        assertEquals(0, t.getFlags());

        t.offsetY = 0.75f;
        assertEquals(1, t.getFlags());
        t.offsetX = 0.25f;
        assertEquals(1 | 2, t.getFlags());
        t.scale = 1.5f;
        assertEquals(1 | 2 | 4, t.getFlags());
        t.skewX = -0.2f;
        assertEquals(1 | 2 | 4 | 8, t.getFlags());
        t.skewY = 0.1f;
        assertEquals(1 | 2 | 4 | 8 | 16, t.getFlags());
        t.alpha = 0.5f;
        assertEquals(1 | 2 | 4 | 8 | 16 | 64, t.getFlags());

        // a fresh Transform has both offsets at 0, away from their neutral 0.5
        assertEquals(1 | 2, new Transform().getFlags());
    }
}
