/*
 * Round-trips pixel surfaces through BoardCodec's byte records and compares the decoded pixels
 * with those written. Rect records are read back two ways: into a new buffer, or in place into a
 * buffer first allocated at another size. Whole-surface records come in two forms: packed, which
 * keeps one byte a pixel and is checked only on alpha, and raw, which keeps every byte.
 */
package jp.eltabex.android.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Rect;
import java.nio.ByteBuffer;
import jp.eltabex.android.drawing.ImageBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BoardCodecTest {
    private static ImageBuffer surface(int width, int height, int channels) {
        ImageBuffer buffer = new ImageBuffer();
        buffer.allocate(width, height, channels);
        for (int i = 0; i < buffer.pixels.length; i++) {
            // Each byte gets i * 7 + 3, so bytes 0, 1, 2 hold 3, 10, 17 and a shifted or dropped
            // byte shows; the cast wraps values past 255.
            buffer.pixels[i] = (byte) (i * 7 + 3);
        }
        return buffer;
    }

    @Test
    public void rectRecordsReadBackIntoASurfaceOfTheirOwnSize() {
        Rect rect = new Rect(1, 2, 5, 4);
        ImageBuffer mask = surface(6, 4, 1);
        byte[] record = BoardCodec.writeRect(3, mask, rect);
        // 32-byte header, the pixels, then the action type and the total length
        assertEquals(24 + 40, record.length);
        // The type 3 sits at 56 (64 - 8) and the length 64 at 60, read big-endian, ByteBuffer's
        // default.
        assertEquals(3, ByteBuffer.wrap(record, 56, 4).getInt());
        assertEquals(64, ByteBuffer.wrap(record, 60, 4).getInt());

        ImageBuffer maskBack = new ImageBuffer();
        Rect rectBack = new Rect();
        // readRect sizes maskBack to the stored 6x4 surface and fills rectBack with the stored
        // bounds.
        BoardCodec.readRect(record, maskBack, rectBack);
        assertEquals(rect, rectBack);
        assertEquals(6, maskBack.width);
        assertEquals(4, maskBack.height);
        assertArrayEquals(mask.pixels, maskBack.pixels);

        ImageBuffer picture = surface(3, 2, 4);
        // Starts at 1x1, so the width of 3 asserted below shows the in-place read resizes the
        // buffer to the record's surface.
        ImageBuffer pictureBack = surface(1, 1, 4);
        BoardCodec.readRectInPlace(BoardCodec.writeRectAlt(6, picture, rect), pictureBack, new Rect());
        assertEquals(3, pictureBack.width);
        assertArrayEquals(picture.pixels, pictureBack.pixels);
    }

    @Test
    public void aPackedSurfaceKeepsItsAlphaAndARawOneEveryByte() {
        ImageBuffer picture = surface(5, 3, 4);
        // 5x3 gives 15 pixels, one byte each, so the record is 39 bytes.
        byte[] packed = BoardCodec.writePixels(picture);
        // one byte a pixel plus the 16-byte header and the 8-byte trailer
        assertEquals(15 + 24, packed.length);
        ImageBuffer back = new ImageBuffer();
        back.allocate(5, 3, 4);
        BoardCodec.readPixels(packed, back);
        // Only byte i * 4 + 3, the alpha, is compared; the packed form keeps no colour bytes.
        for (int i = 0; i < 15; i++) {
            assertEquals(picture.pixels[i * 4 + 3], back.pixels[i * 4 + 3]);
        }

        ImageBuffer raw = new ImageBuffer();
        raw.allocate(5, 3, 4);
        // The alternate writer keeps all four bytes of each pixel, so the whole array must match.
        BoardCodec.readPixelsInPlace(BoardCodec.writePixelsAlt(picture), raw);
        assertArrayEquals(picture.pixels, raw.pixels);
    }
}
