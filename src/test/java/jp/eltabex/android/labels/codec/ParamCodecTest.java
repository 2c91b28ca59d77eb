/*
 * Writes a shadow record and then a glow record into one buffer through ParamCodec, and reads them
 * back. Each write and read call returns the offset just past its record, and that offset feeds
 * the next call. The fields are given the distinct values 1..7 and 11..17, so any swap of offsets
 * shows up as a wrong number.
 */
package jp.eltabex.android.labels.codec;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import jp.eltabex.android.d.geometry.CircleEffect;
import jp.eltabex.android.d.geometry.GlowParams;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParamCodecTest {

    @Test
    public void shadowAndGlowRecordsReadBackFieldForFieldAtTheirOffsets() {
        CircleEffect circle = new CircleEffect();
        circle.centerX = 1; circle.centerY = 2; circle.radius = 3; circle.alpha = 4;
        circle.angle = 5; circle.softness = 6; circle.mode = 7;
        GlowParams glow = new GlowParams();
        glow.radiusX = 11; glow.strength = 12; glow.centerX = 13; glow.centerY = 14; glow.radiusY = 15;
        glow.alpha = 16; glow.angle = 17; glow.mode = 0xFF102030;

        ByteBuffer buff = ByteBuffer.allocate(64);
        // The shadow record starts at 4. Its end offset is where the glow record starts.
        int end = ParamCodec.writeGlow(buff, ParamCodec.writeShadow(buff, 4, circle), glow);
        // 28 bytes hold the shadow's seven 4-byte fields, and 32 bytes hold the glow's eight.
        assertEquals(4 + 28 + 32, end);

        CircleEffect c = new CircleEffect();
        GlowParams g = new GlowParams();
        // Reading walks the same offsets and must end where writing ended.
        assertEquals(end, ParamCodec.readGlow(g, buff.array(), ParamCodec.readShadow(c, buff.array(), 4)));
        float[] circleFields = {c.centerX, c.centerY, c.radius, c.alpha, c.angle, c.softness, c.mode};
        float[] glowFields = {g.radiusX, g.strength, g.centerX, g.centerY, g.radiusY, g.alpha, g.angle};
        for (int i = 0; i < circleFields.length; i++) assertEquals(i + 1, circleFields[i], 0f);
        for (int i = 0; i < glowFields.length; i++) assertEquals(i + 11, glowFields[i], 0f);
        // The glow mode, a packed value with its top bits set, comes back unchanged.
        assertEquals(0xFF102030, g.mode);
    }
}
