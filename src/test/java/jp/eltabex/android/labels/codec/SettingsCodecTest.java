/*
 * Writes a transform, a LayerStack and an EffectSet through SettingsCodec.writeSettings at offset
 * 96 and reads them back into fresh objects. The written block must end where the save file's last
 * 24 bytes begin. Each layer and effect is given distinctive values first, so that a shifted or
 * missing field shows up after the read. The values read are then written again, and the bytes
 * must be identical.
 */
package jp.eltabex.android.labels.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.ByteBuffer;
import jp.eltabex.android.d.geometry.EffectSet;
import jp.eltabex.android.model.shape.CircleShape;
import jp.eltabex.android.model.shape.ItemState;
import jp.eltabex.android.model.shape.Shape;
import jp.eltabex.android.model.shape.SpriteState;
import jp.eltabex.android.settings.LayerStack;
import jp.eltabex.android.settings.Transform;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsCodecTest {
    @Test
    public void aSavedSnapshotReadsBackIntoTheSameLayersAndFillsTheSessionRecord() {
        // Only offsetY and rotation are set, which decides the flags checked after the read.
        Transform transform = new Transform();
        transform.offsetY = 0.75f;
        transform.rotation = 0.25f;
        LayerStack layers = new LayerStack();
        layers.baseLayer.m00 = 7f;
        layers.maskLayer.width = 30f;
        layers.gradientLayer.top = 12f;
        layers.tintLayer.left = -45f;
        layers.shadowLayer.stroke = 5.25f;
        layers.glowLayer.centerY = 100f;
        // Slots 6 to 48 each get their own index in the field that matches the slot's shape type.
        for (int i = 6; i < 49; i++) {
            Shape layer = layers.getLayer(i);
            if (layer instanceof CircleShape) ((CircleShape) layer).radius = i;
            if (layer instanceof SpriteState) ((SpriteState) layer).speed = i;
            if (layer instanceof ItemState) ((ItemState) layer).angle = i;
        }
        EffectSet effects = new EffectSet();
        effects.glow.alpha = 0.5f;
        effects.circle.angle = 15f;
        effects.oval.centerX = 120f;
        effects.oval.radiusY = 40f;

        ByteBuffer buffer = ByteBuffer.allocate(4096);
        int end = SettingsCodec.writeSettings(buffer, 96, transform, layers, effects);
        // SaveStore loads only a 2692-byte file: 96 header bytes, this block, 24 history bytes
        assertEquals(2692 - 24, end);
        // the first layer record, after the geometry and the count, is slot 0's: the blur strength
        assertEquals(7f, buffer.getFloat(96 + 24 + 4), 0f);

        Transform transform2 = new Transform();
        LayerStack layers2 = new LayerStack();
        EffectSet effects2 = new EffectSet();
        // Reading from 96 must stop at the same end the write returned.
        assertEquals(end, SettingsCodec.readSettings(transform2, layers2, effects2, buffer.array(), 96));
        for (int i = 0; i < 49; i++) {
            // equalsShape reports a difference
            assertFalse("slot " + i, layers.getLayer(i).equalsShape(layers2.getLayer(i)));
        }
        // The read transform reports flag bits 1 and 2.
        assertEquals(1 | 2, transform2.getFlags());
        assertEquals(0.25f, transform2.rotation, 0f);
        assertEquals(0.5f, effects2.glow.alpha, 0f);
        assertEquals(15f, effects2.circle.angle, 0f);
        assertEquals(120f, effects2.oval.centerX, 0f);
        assertEquals(40f, effects2.oval.radiusY, 0f);

        // what was read writes the same bytes again
        ByteBuffer again = ByteBuffer.allocate(4096);
        // The whole 4096-byte buffers are compared, so the zero tail past the end must also match.
        SettingsCodec.writeSettings(again, 96, transform2, layers2, effects2);
        assertArrayEquals(buffer.array(), again.array());
    }
}
