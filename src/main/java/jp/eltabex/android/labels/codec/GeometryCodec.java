/*
 * Encodes a Transform as six consecutive 4-byte floats (offsetX, offsetY, scale, skewX, skewY,
 * rotation) and decodes them in the same order. Each method returns the offset just past the
 * 24-byte record, so calls can be chained.
 */
package jp.eltabex.android.labels.codec;

import java.nio.ByteBuffer;

import jp.eltabex.android.settings.Transform;

public final class GeometryCodec {

    /**
     * Absolute puts leave the buffer's position unchanged and follow its byte order. readGeometry
     * always decodes big-endian, so buff must keep the default order for values to round-trip.
     */
    public static int writeGeometry(ByteBuffer buff, int offset, Transform p) {
        buff.putFloat(offset, p.offsetX);
        offset += 4;
        buff.putFloat(offset, p.offsetY);
        offset += 4;
        buff.putFloat(offset, p.scale);
        offset += 4;
        buff.putFloat(offset, p.skewX);
        offset += 4;
        buff.putFloat(offset, p.skewY);
        offset += 4;
        buff.putFloat(offset, p.rotation);
        offset += 4;
        return offset;
    }

    public static int readGeometry(Transform p, byte[] buff, int offset) {
        p.offsetX = ByteBuffer.wrap(buff, offset, 4).getFloat();
        offset += 4;
        p.offsetY = ByteBuffer.wrap(buff, offset, 4).getFloat();
        offset += 4;
        p.scale = ByteBuffer.wrap(buff, offset, 4).getFloat();
        offset += 4;
        p.skewX = ByteBuffer.wrap(buff, offset, 4).getFloat();
        offset += 4;
        p.skewY = ByteBuffer.wrap(buff, offset, 4).getFloat();
        offset += 4;
        p.rotation = ByteBuffer.wrap(buff, offset, 4).getFloat();
        offset += 4;
        return offset;
    }

}
