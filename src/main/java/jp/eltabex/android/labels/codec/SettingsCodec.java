/*
 * Threads a single offset through GeometryCodec, StructCodec and ParamCodec, so each optional part
 * starts exactly where the previous one ended. writeSettings and readSettings walk the same three
 * parts in the same order. Inside the layer block, both choose the record type for each index from
 * ToolTypes.getFieldKind, so the two methods and that table must change together. Reading writes
 * into the objects the caller passes in.
 */
package jp.eltabex.android.labels.codec;

import java.nio.ByteBuffer;

import jp.eltabex.android.d.geometry.EffectSet;
import jp.eltabex.android.model.shape.CircleShape;
import jp.eltabex.android.model.shape.ItemState;
import jp.eltabex.android.model.shape.SpriteState;
import jp.eltabex.android.struct.StructCodec;
import jp.eltabex.android.settings.LayerStack;
import jp.eltabex.android.settings.ToolTypes;
import jp.eltabex.android.settings.Transform;

/**
 * Serializes a settings snapshot into a flat byte layout: optional geometry (24 bytes), an
 * optional layer block (an int count, then one record per entry), and an optional effect block
 * (312 bytes). Nothing in the bytes records which parts are present, so the reader must pass
 * non-null arguments in exactly the same places the writer did.
 */
public final class SettingsCodec {

    private final GeometryCodec geometryCodec = new GeometryCodec();
    private final StructCodec blockCodec = new StructCodec();
    private final ParamCodec paramCodec = new ParamCodec();


    /**
     * Writes the present parts at offset and returns the offset after the last byte written; with
     * all three arguments null, nothing is written and offset comes back unchanged. buff must have
     * room for every record, because an absolute put past its limit throws
     * IndexOutOfBoundsException.
     */
    public static int writeSettings(ByteBuffer buff, int offset, Transform contentsGeometry, LayerStack layerStack, EffectSet effectSet) {
        if (contentsGeometry != null) {
            offset = GeometryCodec.writeGeometry(buff, offset, contentsGeometry);
        }
        if (layerStack != null) {
            // The count is the fixed 49, the size of the ToolTypes kind table. It is stored so
            // readSettings loops over the same number of entries.
            buff.putInt(offset, 49);
            offset += 4;
            // Each entry is encoded according to its field kind.
            for (int i = 0; i < 49; i++) {
                // Kinds 0 to 6 write one of the stack's named layers, while kinds 14 to 18 write
                // whatever getLayer(i) returns. For example, index 7 has kind 15, so getLayer(7)
                // is written as a CircleShape and must be one, or the cast throws
                // ClassCastException.
                switch (ToolTypes.getFieldKind(i)) {
                    case 0:
                        offset = StructCodec.write(buff, offset, layerStack.baseLayer);
                        break;
                    case 1:
                        offset = StructCodec.write(buff, offset, layerStack.frameLayer);
                        break;
                    case 2:
                        offset = StructCodec.write(buff, offset, layerStack.maskLayer);
                        break;
                    case 3:
                        offset = StructCodec.write(buff, offset, layerStack.shadowLayer);
                        break;
                    case 4:
                        offset = StructCodec.write(buff, offset, layerStack.glowLayer);
                        break;
                    case 5:
                        offset = StructCodec.write(buff, offset, layerStack.gradientLayer);
                        break;
                    case 6:
                        offset = StructCodec.write(buff, offset, layerStack.tintLayer);
                        break;
                    case 14:
                    case 15:
                    case 16:
                        offset = StructCodec.write(buff, offset, (CircleShape) layerStack.getLayer(i));
                        break;
                    case 17:
                        offset = StructCodec.write(buff, offset, (SpriteState) layerStack.getLayer(i));
                        break;
                    case 18:
                        offset = StructCodec.write(buff, offset, (ItemState) layerStack.getLayer(i));
                        break;
                    // An unlisted kind writes nothing and leaves offset alone; readSettings skips
                    // the same indexes, so the two stay aligned.
                    default:
                        break;
                }
            }
        }
        // Nine records in fixed order: seven stroke (36 bytes each), one shadow (28) and one glow
        // (32), so 252 + 28 + 32 = 312 bytes. The order must match readSettings exactly.
        if (effectSet != null) {
            offset = ParamCodec.writeStroke(buff, offset, effectSet.outline);
            offset = ParamCodec.writeStroke(buff, offset, effectSet.stroke);
            offset = ParamCodec.writeStroke(buff, offset, effectSet.glow);
            // circle and oval are the only non-stroke records. Swapping either with a stroke
            // record changes its size by 8 or 4 bytes and shifts every later field.
            offset = ParamCodec.writeShadow(buff, offset, effectSet.circle);
            offset = ParamCodec.writeGlow(buff, offset, effectSet.oval);
            offset = ParamCodec.writeStroke(buff, offset, effectSet.rect);
            offset = ParamCodec.writeStroke(buff, offset, effectSet.blur);
            offset = ParamCodec.writeStroke(buff, offset, effectSet.mask);
            offset = ParamCodec.writeStroke(buff, offset, effectSet.tint);
        }
        return offset;
    }

    /**
     * Fills the passed objects in place and returns the offset after the last field read. A wrap
     * past the end of buff throws IndexOutOfBoundsException, leaving earlier parts already
     * overwritten.
     */
    public static int readSettings(Transform contentsGeometry, LayerStack layerStack, EffectSet effectSet, byte[] buff, int offset) {
        if (contentsGeometry != null) {
            offset = GeometryCodec.readGeometry(contentsGeometry, buff, offset);
        }
        if (layerStack != null) {
            // The loop uses the stored count, not 49. With n = 10, only indexes 0 to 9 are read;
            // indexes at or beyond 49 get kind -1 from getFieldKind and read nothing.
            int n = ByteBuffer.wrap(buff, offset, 4).getInt();
            offset += 4;
            for (int i = 0; i < n; i++) {
                switch (ToolTypes.getFieldKind(i)) {
                    case 0:
                        offset = StructCodec.read(layerStack.baseLayer, buff, offset);
                        break;
                    case 1:
                        offset = StructCodec.read(layerStack.frameLayer, buff, offset);
                        break;
                    case 2:
                        offset = StructCodec.read(layerStack.maskLayer, buff, offset);
                        break;
                    case 3:
                        offset = StructCodec.read(layerStack.shadowLayer, buff, offset);
                        break;
                    case 4:
                        offset = StructCodec.read(layerStack.glowLayer, buff, offset);
                        break;
                    case 5:
                        offset = StructCodec.read(layerStack.gradientLayer, buff, offset);
                        break;
                    case 6:
                        offset = StructCodec.read(layerStack.tintLayer, buff, offset);
                        break;
                    case 14:
                    case 15:
                    case 16:
                        // Same cast rule as the writer: for kinds 14 to 18, getLayer(i) must
                        // return the type named in the cast.
                        offset = StructCodec.read((CircleShape) layerStack.getLayer(i), buff, offset);
                        break;
                    case 17:
                        offset = StructCodec.read((SpriteState) layerStack.getLayer(i), buff, offset);
                        break;
                    case 18:
                        offset = StructCodec.read((ItemState) layerStack.getLayer(i), buff, offset);
                        break;
                    default:
                        break;
                }
            }
        }
        // The same nine records in the same order as the writer, 312 bytes.
        if (effectSet != null) {
            offset = ParamCodec.readStroke(effectSet.outline, buff, offset);
            offset = ParamCodec.readStroke(effectSet.stroke, buff, offset);
            offset = ParamCodec.readStroke(effectSet.glow, buff, offset);
            offset = ParamCodec.readShadow(effectSet.circle, buff, offset);
            offset = ParamCodec.readGlow(effectSet.oval, buff, offset);
            offset = ParamCodec.readStroke(effectSet.rect, buff, offset);
            offset = ParamCodec.readStroke(effectSet.blur, buff, offset);
            offset = ParamCodec.readStroke(effectSet.mask, buff, offset);
            offset = ParamCodec.readStroke(effectSet.tint, buff, offset);
        }
        return offset;
    }

}
