/*
 * Packs seven shape and state types into flat byte storage and unpacks them again, each as a run
 * of 4-byte float or int slots in a fixed order for that type. Each write overload stores fields
 * into a ByteBuffer at absolute indices. The read overload for the same type pulls them back from
 * a byte array, so both must list the same fields with the same put and get types. Offsets are
 * threaded through the calls, so callers can chain them to lay several structs back to back.
 */
package jp.eltabex.android.struct;

import java.nio.ByteBuffer;

import jp.eltabex.android.model.shape.BoxShape;
import jp.eltabex.android.model.shape.CircleShape;
import jp.eltabex.android.model.shape.ItemState;
import jp.eltabex.android.model.shape.MatrixShape;
import jp.eltabex.android.model.shape.RectangleShape;
import jp.eltabex.android.model.shape.SpriteState;
import jp.eltabex.android.model.shape.SquareShape;

/**
 * Writes and reads fixed-layout structs as consecutive 4-byte fields.
 * Every method returns the offset just past the last field it handled.
 */
public final class StructCodec {

    /**
     * Writes 36 bytes: nine floats in the order m00, m01, m02, m10 through m22. Absolute puts
     * leave the buffer's position and limit untouched and use whatever byte order the buffer has.
     * If fewer than offset + 36 bytes lie below the limit, it throws IndexOutOfBoundsException
     * after the fields before the overflow are already stored.
     */
    public static int write(ByteBuffer buffer, int offset, MatrixShape value) {
        buffer.putFloat(offset, value.m00); offset += 4;
        buffer.putFloat(offset, value.m01); offset += 4;
        buffer.putFloat(offset, value.m02); offset += 4;
        buffer.putFloat(offset, value.m10); offset += 4;
        buffer.putFloat(offset, value.m11); offset += 4;
        buffer.putFloat(offset, value.m12); offset += 4;
        buffer.putFloat(offset, value.m20); offset += 4;
        buffer.putFloat(offset, value.m21); offset += 4;
        buffer.putFloat(offset, value.m22); offset += 4;
        return offset;
    }

    /**
     * Writes 16 bytes as left, top, right, bottom; for example, offset 100 returns 116.
     */
    public static int write(ByteBuffer buffer, int offset, BoxShape value) {
        buffer.putFloat(offset, value.left); offset += 4;
        buffer.putFloat(offset, value.top); offset += 4;
        buffer.putFloat(offset, value.right); offset += 4;
        buffer.putFloat(offset, value.bottom); offset += 4;
        return offset;
    }

    /**
     * Writes 24 bytes: five floats, then the int order at offset + 20. Starting at offset 8, order
     * lands at 28 and the call returns 32.
     */
    public static int write(ByteBuffer buffer, int offset, CircleShape value) {
        buffer.putFloat(offset, value.centerX); offset += 4;
        buffer.putFloat(offset, value.centerY); offset += 4;
        buffer.putFloat(offset, value.radius); offset += 4;
        buffer.putFloat(offset, value.width); offset += 4;
        buffer.putFloat(offset, value.height); offset += 4;
        // putInt stores the int's own bits, not a float conversion, so the read side must decode
        // this slot with getInt.
        buffer.putInt(offset, value.order); offset += 4;
        return offset;
    }

    /**
     * Writes 52 bytes in 13 slots. The first six slots (x, y, scaleX, scaleY, angle, kind) match
     * ItemState's layout at the same offsets. From index at +24 onward the two types differ, so
     * these bytes decode correctly only through SpriteState's read.
     */
    public static int write(ByteBuffer buffer, int offset, SpriteState value) {
        buffer.putFloat(offset, value.x); offset += 4;
        buffer.putFloat(offset, value.y); offset += 4;
        buffer.putFloat(offset, value.scaleX); offset += 4;
        buffer.putFloat(offset, value.scaleY); offset += 4;
        buffer.putFloat(offset, value.angle); offset += 4;
        // From here int and float slots alternate (kind, index, progress, phase, and so on). Every
        // slot is 4 bytes, so changing one field's put type misdecodes only that slot without
        // shifting the others.
        buffer.putInt(offset, value.kind); offset += 4;
        buffer.putInt(offset, value.index); offset += 4;
        buffer.putFloat(offset, value.progress); offset += 4;
        buffer.putInt(offset, value.phase); offset += 4;
        buffer.putFloat(offset, value.speed); offset += 4;
        buffer.putInt(offset, value.frames); offset += 4;
        buffer.putFloat(offset, value.duration); offset += 4;
        buffer.putInt(offset, value.state); offset += 4;
        return offset;
    }

    /**
     * Writes 52 bytes, the same size as SpriteState. Ints run from kind at +20 through count at
     * +40, then weight is a float at +44 and state an int at +48.
     */
    public static int write(ByteBuffer buffer, int offset, ItemState value) {
        buffer.putFloat(offset, value.x); offset += 4;
        buffer.putFloat(offset, value.y); offset += 4;
        buffer.putFloat(offset, value.scaleX); offset += 4;
        buffer.putFloat(offset, value.scaleY); offset += 4;
        buffer.putFloat(offset, value.angle); offset += 4;
        buffer.putInt(offset, value.kind); offset += 4;
        buffer.putInt(offset, value.groupId); offset += 4;
        buffer.putInt(offset, value.column); offset += 4;
        buffer.putInt(offset, value.row); offset += 4;
        buffer.putInt(offset, value.rotation); offset += 4;
        buffer.putInt(offset, value.count); offset += 4;
        buffer.putFloat(offset, value.weight); offset += 4;
        buffer.putInt(offset, value.state); offset += 4;
        return offset;
    }

    /**
     * Writes 20 bytes, with the centre last at offset + 12 and + 16 after shadow at + 8.
     */
    public static int write(ByteBuffer buffer, int offset, SquareShape value) {
        buffer.putFloat(offset, value.stroke); offset += 4;
        buffer.putFloat(offset, value.detail); offset += 4;
        buffer.putFloat(offset, value.shadow); offset += 4;
        buffer.putFloat(offset, value.centerX); offset += 4;
        buffer.putFloat(offset, value.centerY); offset += 4;
        return offset;
    }

    /**
     * Writes 28 bytes. The centre sits between detail and shadow, unlike SquareShape.
     */
    public static int write(ByteBuffer buffer, int offset, RectangleShape value) {
        // Only the first 8 bytes (stroke, detail) line up with SquareShape. From + 8 this type
        // stores centerX where SquareShape stores shadow, and it adds width and height at + 20 and
        // + 24.
        buffer.putFloat(offset, value.stroke); offset += 4;
        buffer.putFloat(offset, value.detail); offset += 4;
        buffer.putFloat(offset, value.centerX); offset += 4;
        buffer.putFloat(offset, value.centerY); offset += 4;
        buffer.putFloat(offset, value.shadow); offset += 4;
        buffer.putFloat(offset, value.width); offset += 4;
        buffer.putFloat(offset, value.height); offset += 4;
        return offset;
    }

    /**
     * Reads 36 bytes into an existing MatrixShape, overwriting its fields in place. Each field
     * wraps a fresh 4-byte view of the array, and a newly wrapped ByteBuffer is big-endian, so the
     * round trip matches only if the writing buffer was big-endian too. An array shorter than
     * offset + 36 throws IndexOutOfBoundsException partway, leaving the earlier fields already
     * assigned.
     */
    public static int read(MatrixShape value, byte[] buffer, int offset) {
        value.m00 = java.nio.ByteBuffer.wrap(buffer, offset, 4).getFloat(); offset += 4;
        value.m01 = java.nio.ByteBuffer.wrap(buffer, offset, 4).getFloat(); offset += 4;
        value.m02 = java.nio.ByteBuffer.wrap(buffer, offset, 4).getFloat(); offset += 4;
        value.m10 = java.nio.ByteBuffer.wrap(buffer, offset, 4).getFloat(); offset += 4;
        value.m11 = java.nio.ByteBuffer.wrap(buffer, offset, 4).getFloat(); offset += 4;
        value.m12 = java.nio.ByteBuffer.wrap(buffer, offset, 4).getFloat(); offset += 4;
        value.m20 = java.nio.ByteBuffer.wrap(buffer, offset, 4).getFloat(); offset += 4;
        value.m21 = java.nio.ByteBuffer.wrap(buffer, offset, 4).getFloat(); offset += 4;
        value.m22 = java.nio.ByteBuffer.wrap(buffer, offset, 4).getFloat(); offset += 4;
        return offset;
    }

    /**
     * Mirrors the BoxShape write: 16 bytes in the same four-float order, returning offset + 16.
     */
    public static int read(BoxShape value, byte[] buffer, int offset) {
        value.left = java.nio.ByteBuffer.wrap(buffer, offset, 4).getFloat(); offset += 4;
        value.top = java.nio.ByteBuffer.wrap(buffer, offset, 4).getFloat(); offset += 4;
        value.right = java.nio.ByteBuffer.wrap(buffer, offset, 4).getFloat(); offset += 4;
        value.bottom = java.nio.ByteBuffer.wrap(buffer, offset, 4).getFloat(); offset += 4;
        return offset;
    }

    /**
     * Reads 24 bytes. order comes from the sixth slot via getInt, matching the putInt on the write
     * side.
     */
    public static int read(CircleShape value, byte[] buffer, int offset) {
        value.centerX = java.nio.ByteBuffer.wrap(buffer, offset, 4).getFloat(); offset += 4;
        value.centerY = java.nio.ByteBuffer.wrap(buffer, offset, 4).getFloat(); offset += 4;
        value.radius = java.nio.ByteBuffer.wrap(buffer, offset, 4).getFloat(); offset += 4;
        value.width = java.nio.ByteBuffer.wrap(buffer, offset, 4).getFloat(); offset += 4;
        value.height = java.nio.ByteBuffer.wrap(buffer, offset, 4).getFloat(); offset += 4;
        value.order = java.nio.ByteBuffer.wrap(buffer, offset, 4).getInt(); offset += 4;
        return offset;
    }

    /**
     * Reads 52 bytes with exactly the float/int sequence of the SpriteState write. For offset 0 it
     * returns 52, ready to pass as the offset for the next struct's read.
     */
    public static int read(SpriteState value, byte[] buffer, int offset) {
        value.x = java.nio.ByteBuffer.wrap(buffer, offset, 4).getFloat(); offset += 4;
        value.y = java.nio.ByteBuffer.wrap(buffer, offset, 4).getFloat(); offset += 4;
        value.scaleX = java.nio.ByteBuffer.wrap(buffer, offset, 4).getFloat(); offset += 4;
        value.scaleY = java.nio.ByteBuffer.wrap(buffer, offset, 4).getFloat(); offset += 4;
        value.angle = java.nio.ByteBuffer.wrap(buffer, offset, 4).getFloat(); offset += 4;
        value.kind = java.nio.ByteBuffer.wrap(buffer, offset, 4).getInt(); offset += 4;
        value.index = java.nio.ByteBuffer.wrap(buffer, offset, 4).getInt(); offset += 4;
        value.progress = java.nio.ByteBuffer.wrap(buffer, offset, 4).getFloat(); offset += 4;
        value.phase = java.nio.ByteBuffer.wrap(buffer, offset, 4).getInt(); offset += 4;
        value.speed = java.nio.ByteBuffer.wrap(buffer, offset, 4).getFloat(); offset += 4;
        value.frames = java.nio.ByteBuffer.wrap(buffer, offset, 4).getInt(); offset += 4;
        value.duration = java.nio.ByteBuffer.wrap(buffer, offset, 4).getFloat(); offset += 4;
        value.state = java.nio.ByteBuffer.wrap(buffer, offset, 4).getInt(); offset += 4;
        return offset;
    }

    /**
     * Reads the 52-byte ItemState layout. Its first six slots coincide with SpriteState's, and
     * both sizes are equal. So reading an ItemState where a SpriteState was written raises no
     * error; groupId onward simply take the bits of index, progress, phase and the rest.
     */
    public static int read(ItemState value, byte[] buffer, int offset) {
        value.x = java.nio.ByteBuffer.wrap(buffer, offset, 4).getFloat(); offset += 4;
        value.y = java.nio.ByteBuffer.wrap(buffer, offset, 4).getFloat(); offset += 4;
        value.scaleX = java.nio.ByteBuffer.wrap(buffer, offset, 4).getFloat(); offset += 4;
        value.scaleY = java.nio.ByteBuffer.wrap(buffer, offset, 4).getFloat(); offset += 4;
        value.angle = java.nio.ByteBuffer.wrap(buffer, offset, 4).getFloat(); offset += 4;
        value.kind = java.nio.ByteBuffer.wrap(buffer, offset, 4).getInt(); offset += 4;
        value.groupId = java.nio.ByteBuffer.wrap(buffer, offset, 4).getInt(); offset += 4;
        value.column = java.nio.ByteBuffer.wrap(buffer, offset, 4).getInt(); offset += 4;
        value.row = java.nio.ByteBuffer.wrap(buffer, offset, 4).getInt(); offset += 4;
        value.rotation = java.nio.ByteBuffer.wrap(buffer, offset, 4).getInt(); offset += 4;
        value.count = java.nio.ByteBuffer.wrap(buffer, offset, 4).getInt(); offset += 4;
        value.weight = java.nio.ByteBuffer.wrap(buffer, offset, 4).getFloat(); offset += 4;
        value.state = java.nio.ByteBuffer.wrap(buffer, offset, 4).getInt(); offset += 4;
        return offset;
    }

    /**
     * Reads 20 bytes in SquareShape's order, taking shadow from + 8 and the centre from + 12 and +
     * 16.
     */
    public static int read(SquareShape value, byte[] buffer, int offset) {
        value.stroke = java.nio.ByteBuffer.wrap(buffer, offset, 4).getFloat(); offset += 4;
        value.detail = java.nio.ByteBuffer.wrap(buffer, offset, 4).getFloat(); offset += 4;
        value.shadow = java.nio.ByteBuffer.wrap(buffer, offset, 4).getFloat(); offset += 4;
        value.centerX = java.nio.ByteBuffer.wrap(buffer, offset, 4).getFloat(); offset += 4;
        value.centerY = java.nio.ByteBuffer.wrap(buffer, offset, 4).getFloat(); offset += 4;
        return offset;
    }

    /**
     * Reads 28 bytes in RectangleShape's order. The centre comes from + 8 and + 12, where
     * SquareShape keeps shadow and centerX, so the two reads are not interchangeable even over
     * their common first 20 bytes.
     */
    public static int read(RectangleShape value, byte[] buffer, int offset) {
        value.stroke = java.nio.ByteBuffer.wrap(buffer, offset, 4).getFloat(); offset += 4;
        value.detail = java.nio.ByteBuffer.wrap(buffer, offset, 4).getFloat(); offset += 4;
        value.centerX = java.nio.ByteBuffer.wrap(buffer, offset, 4).getFloat(); offset += 4;
        value.centerY = java.nio.ByteBuffer.wrap(buffer, offset, 4).getFloat(); offset += 4;
        value.shadow = java.nio.ByteBuffer.wrap(buffer, offset, 4).getFloat(); offset += 4;
        value.width = java.nio.ByteBuffer.wrap(buffer, offset, 4).getFloat(); offset += 4;
        value.height = java.nio.ByteBuffer.wrap(buffer, offset, 4).getFloat(); offset += 4;
        return offset;
    }
}
