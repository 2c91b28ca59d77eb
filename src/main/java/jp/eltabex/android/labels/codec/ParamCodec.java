/*
 * Packs three effect-parameter objects into fixed-size records of 4-byte fields and unpacks them,
 * with each writer and reader pair sharing one field order. Every method takes a starting offset
 * and returns the offset after its record, which lets SettingsCodec chain them. Writers use
 * absolute puts on a ByteBuffer. Readers wrap each 4-byte slice of a byte array in a new
 * big-endian buffer, so the writing buffer must stay big-endian for values to survive the round
 * trip.
 */
package jp.eltabex.android.labels.codec;

import java.nio.ByteBuffer;

import jp.eltabex.android.d.geometry.CircleEffect;
import jp.eltabex.android.d.geometry.GlowParams;
import jp.eltabex.android.d.geometry.ZoomRect;

public final class ParamCodec {

    /**
     * 28 bytes: six floats, then the int mode at byte 24; readShadow expects exactly this order.
     */
    public static int writeShadow(ByteBuffer buff, int offset, CircleEffect p) {
        buff.putFloat(offset, p.centerX);
        offset += 4;
        buff.putFloat(offset, p.centerY);
        offset += 4;
        buff.putFloat(offset, p.radius);
        offset += 4;
        buff.putFloat(offset, p.alpha);
        offset += 4;
        buff.putFloat(offset, p.angle);
        offset += 4;
        buff.putFloat(offset, p.softness);
        offset += 4;
        buff.putInt(offset, p.mode);
        offset += 4;
        return offset;
    }

    /**
     * 32 bytes: seven floats, then the int mode.
     */
    public static int writeGlow(ByteBuffer buff, int offset, GlowParams p) {
        // radiusY comes after the two center coordinates, not next to radiusX, and readGlow relies
        // on this placement.
        buff.putFloat(offset, p.radiusX);
        offset += 4;
        buff.putFloat(offset, p.strength);
        offset += 4;
        buff.putFloat(offset, p.centerX);
        offset += 4;
        buff.putFloat(offset, p.centerY);
        offset += 4;
        buff.putFloat(offset, p.radiusY);
        offset += 4;
        buff.putFloat(offset, p.alpha);
        offset += 4;
        buff.putFloat(offset, p.angle);
        offset += 4;
        buff.putInt(offset, p.mode);
        offset += 4;
        return offset;
    }

    /**
     * 36 bytes: seven floats, then the int mode at byte 28, then margin last at byte 32, so margin
     * sits after mode rather than with the other floats.
     */
    public static int writeStroke(ByteBuffer buff, int offset, ZoomRect p) {
        buff.putFloat(offset, p.zoom);
        offset += 4;
        buff.putFloat(offset, p.alpha);
        offset += 4;
        buff.putFloat(offset, p.left);
        offset += 4;
        buff.putFloat(offset, p.top);
        offset += 4;
        buff.putFloat(offset, p.width);
        offset += 4;
        buff.putFloat(offset, p.height);
        offset += 4;
        buff.putFloat(offset, p.angle);
        offset += 4;
        buff.putInt(offset, p.mode);
        offset += 4;
        buff.putFloat(offset, p.margin);
        offset += 4;
        return offset;
    }

    /**
     * Mirrors writeShadow. A wrap range past the array end throws IndexOutOfBoundsException before
     * that field is set, and any earlier fields of p are already overwritten.
     */
    public static int readShadow(CircleEffect p, byte[] buff, int offset) {
        p.centerX = ByteBuffer.wrap(buff, offset, 4).getFloat();
        offset += 4;
        p.centerY = ByteBuffer.wrap(buff, offset, 4).getFloat();
        offset += 4;
        p.radius = ByteBuffer.wrap(buff, offset, 4).getFloat();
        offset += 4;
        p.alpha = ByteBuffer.wrap(buff, offset, 4).getFloat();
        offset += 4;
        p.angle = ByteBuffer.wrap(buff, offset, 4).getFloat();
        offset += 4;
        p.softness = ByteBuffer.wrap(buff, offset, 4).getFloat();
        offset += 4;
        // mode is read with getInt so its bits are taken as an integer, matching the putInt in
        // writeShadow.
        p.mode = ByteBuffer.wrap(buff, offset, 4).getInt();
        offset += 4;
        return offset;
    }

    /**
     * Reads the 32-byte glow record in the writeGlow order and returns offset + 32.
     */
    public static int readGlow(GlowParams p, byte[] buff, int offset) {
        p.radiusX = ByteBuffer.wrap(buff, offset, 4).getFloat();
        offset += 4;
        p.strength = ByteBuffer.wrap(buff, offset, 4).getFloat();
        offset += 4;
        p.centerX = ByteBuffer.wrap(buff, offset, 4).getFloat();
        offset += 4;
        p.centerY = ByteBuffer.wrap(buff, offset, 4).getFloat();
        offset += 4;
        p.radiusY = ByteBuffer.wrap(buff, offset, 4).getFloat();
        offset += 4;
        p.alpha = ByteBuffer.wrap(buff, offset, 4).getFloat();
        offset += 4;
        p.angle = ByteBuffer.wrap(buff, offset, 4).getFloat();
        offset += 4;
        p.mode = ByteBuffer.wrap(buff, offset, 4).getInt();
        offset += 4;
        return offset;
    }

    public static int readStroke(ZoomRect p, byte[] buff, int offset) {
        p.zoom = ByteBuffer.wrap(buff, offset, 4).getFloat();
        offset += 4;
        p.alpha = ByteBuffer.wrap(buff, offset, 4).getFloat();
        offset += 4;
        p.left = ByteBuffer.wrap(buff, offset, 4).getFloat();
        offset += 4;
        p.top = ByteBuffer.wrap(buff, offset, 4).getFloat();
        offset += 4;
        p.width = ByteBuffer.wrap(buff, offset, 4).getFloat();
        offset += 4;
        p.height = ByteBuffer.wrap(buff, offset, 4).getFloat();
        offset += 4;
        p.angle = ByteBuffer.wrap(buff, offset, 4).getFloat();
        offset += 4;
        // The int mode is read between angle and margin, where writeStroke placed it; the method
        // returns offset + 36 after margin.
        p.mode = ByteBuffer.wrap(buff, offset, 4).getInt();
        offset += 4;
        p.margin = ByteBuffer.wrap(buff, offset, 4).getFloat();
        offset += 4;
        return offset;
    }

}
